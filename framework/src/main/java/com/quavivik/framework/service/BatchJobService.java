/*
 * A client for a remote batch server's HTTP API, using the server URL and private token injected
 * from project.batch properties. request POSTs a job run that carries the calling thread's session
 * user and a parameter DataItem, and returns the server's request id, or null on any failure.
 * requestStatus fetches the state of such an id and maps error replies to fixed status strings.
 */
package com.quavivik.framework.service;

import com.quavivik.framework.threadLocal.SessionThreadLocal;
import com.quavivik.framework.util.HttpUtil;
import com.quavivik.framework.vo.DataItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class BatchJobService {
	private static final Logger logger = LoggerFactory.getLogger(BatchJobService.class);

	@Value("${project.batch.server-url}")
	String batchJobServer;

	@Value("${project.batch.private-token}")
	String batchPrivateToken;

	// バッチサーバーにジョブ実行を依頼し、reqIdを返却
	public String request(String jobName) {
		return request(jobName, null);
	}
	// バッチサーバーにジョブ実行を依頼し、reqIdを返却
	public String request(String jobName, DataItem param) {
		// Session data comes from the calling thread; without a session, no session entries are
		// sent and localeCd falls back to "en".
		DataItem sessionUser = SessionThreadLocal.get();
		String reqId = null;

		if (param == null) param = new DataItem();
		if (sessionUser == null) sessionUser = new DataItem();

		// call remote batch server
		JSONArray array = new JSONArray();
		JSONObject item = new JSONObject();

		item.put("name", jobName);
		array.put(item);

		item = new JSONObject();
		item.put("logLvl", "TT");
		array.put(item);

		item = new JSONObject();
		item.put("name", "localeCd");
		// Any localeCd in the session is also sent a second time, as session.localeCd, by the loop
		// below.
		item.put("value", sessionUser.getString("localeCd", "en"));
		array.put(item);

		for (String key : sessionUser.keySet()) {
			item = new JSONObject();
			item.put("name", "session." + key);
			item.put("value", sessionUser.getString(key));
			array.put(item);
		}

		item = new JSONObject();
		item.put("name", "parameter");
		item.put("value", param.toJson());
		array.put(item);

		String url = batchJobServer + "/api/v1/job/" + jobName + "/run";

		try {
			URL urlObj = new URL(url);
			HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("private-token", batchPrivateToken);

			IOUtils.write(array.toString(), connection.getOutputStream());

			List<String> lines = IOUtils.readLines(connection.getInputStream());
			DataItem result = new DataItem();
			// Lines are joined with no separator, which keeps the JSON valid because line breaks
			// in it can only be whitespace.
			if(lines != null) result = DataItem.parse(String.join("", lines));

			// Only a reply whose status.result.dev_message is "success" yields
			// status.result.reqId; any other reply leaves reqId null.
			if (result != null
					&& result.getDataItem("status") != null
					&& result.getDataItem("status").getDataItem("result") != null
					&& "success".equals(result.getDataItem("status").getDataItem("result").getString("dev_message"))) {
				reqId = result.getDataItem("status").getDataItem("result").getString("reqId");
			}
		} catch (Exception e) {
			// Connection, HTTP-status and parse errors are printed and swallowed, so callers only
			// see a null return.
			e.printStackTrace();
		}

		return reqId;
	}


	public String requestStatus(String jobReqId) {
		String url = batchJobServer + "/api/v1/job/request/" + jobReqId;

		// call remote batch server
		DataItem header = new DataItem();
		header.put("Content-Type", "application/json; charset=UTF-8");
		header.put("private-token", batchPrivateToken);

		DataItem result = HttpUtil.get(url, new DataItem(), header);

		if (result == null) {
			return "SERVER_ERROR";
		} else if (result.containsKey("vo")) {
			return result.getDataItem("vo").getString("status");
		} else if (result.containsKey("dev_message")) {
			return "REQ_NOT_FOUND";
		} else {
			// 何か想定外なエラーが発生
			return "SERVER_ERROR";
		}

	}
}
