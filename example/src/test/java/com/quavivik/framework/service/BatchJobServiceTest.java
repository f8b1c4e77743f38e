/*
 * Tests BatchJobService against a stub batch server listening on the port of the configured server
 * URL. The stub accepts only requests carrying the token it was started with. The after-each hook
 * stops the stub and clears the session. The tests cover the items a job request carries, status
 * lookups, the English locale used without a session, and null ids when the server refuses a
 * request or is down.
 */
package com.quavivik.framework.service;

import static org.junit.jupiter.api.Assertions.*;

import com.quavivik.framework.threadLocal.SessionThreadLocal;
import com.quavivik.framework.vo.DataItem;
import com.quavivik.stubs.batch.BatchJobServer;

import java.net.URL;

import javax.annotation.Resource;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class BatchJobServiceTest {

	@Resource
	BatchJobService batchJobService;
	@Value("${project.batch.server-url}")
	String serverUrl;
	@Value("${project.batch.private-token}")
	String token;

	BatchJobServer server;

	BatchJobServer start(String serverToken) throws Exception {
		// Taking the port from the configured URL lets the service reach the stub with no other
		// setup.
		server = new BatchJobServer(new URL(serverUrl).getPort(), serverToken);
		server.start();
		return server;
	}

	@AfterEach
	void stop() {
		SessionThreadLocal.set(null);
		// The server is null when no stub was started or a test already stopped it.
		if (server != null) server.stop();
	}

	@Test
	void requestSendsTheJobSessionAndParameter() throws Exception {
		start(token);
		SessionThreadLocal.set(new DataItem().append("userId", "u1").append("localeCd", "ja"));

		String reqId = batchJobService.request("dailyJob", new DataItem("name", "x"));

		assertEquals("dailyJob", server.getRequest(reqId).getString("job"));
		JSONArray items = server.getRequest(reqId).getJSONArray("items");
		// The items are the job name, the log level, the locale, each session entry prefixed with
		// "session.", and last the parameter as a JSON string.
		assertEquals("[{\"name\":\"dailyJob\"},{\"logLvl\":\"TT\"},{\"name\":\"localeCd\",\"value\":\"ja\"},"
				+ "{\"name\":\"session.userId\",\"value\":\"u1\"},{\"name\":\"session.localeCd\",\"value\":\"ja\"},"
				+ "{\"name\":\"parameter\",\"value\":\"{\\\"name\\\":\\\"x\\\"}\"}]", items.toString());
		assertEquals(BatchJobServer.STATUS, batchJobService.requestStatus(reqId));
		// An unknown id gives REQ_NOT_FOUND rather than an error.
		assertEquals("REQ_NOT_FOUND", batchJobService.requestStatus("unknown"));
	}

	@Test
	void withoutSessionTheLocaleIsEnglish() throws Exception {
		start(token);

		String reqId = batchJobService.request("job2");

		// With no session there are no session items, so index 3 is the parameter, an empty object
		// because none was passed.
		assertEquals("{\"name\":\"localeCd\",\"value\":\"en\"}", server.getRequest(reqId).getJSONArray("items").get(2).toString());
		assertEquals("{}", server.getRequest(reqId).getJSONArray("items").getJSONObject(3).getString("value"));
	}

	@Test
	void aRefusedOrFailedRequestGivesNoId() throws Exception {
		// The stub expects a different token and refuses the request, so no id is returned.
		start("another-token");
		assertNull(batchJobService.request("job3"));
		server.stop();
		// Nulled so the after-each hook does not stop the stub a second time.
		server = null;

		assertNull(batchJobService.request("job3"));
		// With no server reachable, the status is SERVER_ERROR.
		assertEquals("SERVER_ERROR", batchJobService.requestStatus("any"));
	}
}
