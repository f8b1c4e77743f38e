/*
 * Starts the Spring context from applicationContext.xml and puts a session on the calling thread.
 * It then writes one member per command-line argument through CachedDao and reads the members back
 * with the cache flag set. Last, it prints the data-source log that the DAO calls collected for
 * this thread. The context is closed by try-with-resources when main ends.
 */
package com.quavivik.example;

import com.quavivik.framework.dao.CachedDao;
import com.quavivik.framework.threadLocal.SessionThreadLocal;
import com.quavivik.framework.threadLocal.TransactionLogThreadLocal;
import com.quavivik.framework.util.Util;
import com.quavivik.framework.vo.DataItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Inserts one row for each value given, reads the rows back (the second time from the Redis cache)
 * and prints them as JSON and XML, then the data-source log.
 */
public class Main {
	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	public static void main(String[] args) {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			CachedDao cachedDao = context.getBean("cachedDao", CachedDao.class);
			// Writes take the user from this thread's session; CachedDaoTest shows its userId
			// ending up in created_by.
			SessionThreadLocal.set(new DataItem().append("userId", "example").append("sessionId", Util.uuid()));

			List<DataItem> rows = new ArrayList<>();
			for (int inx = 0; inx < args.length; inx++) {
				// Ids count from 1 in argument order, so the arguments "a b" give (1, a) and (2,
				// b).
				rows.add(new DataItem().append("memberId", inx + 1).append("name", args[inx]));
			}
			cachedDao.insertList("example.member.insertMember", rows);

			// The result is dropped; this first cached read only fills the cache that the next
			// call reads.
			cachedDao.selectList("example.member.selectMembers", true);
			for (DataItem row : cachedDao.selectList("example.member.selectMembers", true)) {
				System.out.println(row.toJson());
				System.out.println(row.toXml());
			}

			// The log is JSON text holding a DATASOURCE_LOG list, one entry per DAO call, which is
			// how the tests parse it.
			System.out.println(TransactionLogThreadLocal.getDataSourceLog());
			TransactionLogThreadLocal.printDataSourceLog(logger);
		}
	}
}
