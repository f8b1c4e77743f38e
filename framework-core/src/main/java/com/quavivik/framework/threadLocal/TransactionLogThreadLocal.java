/*
 * Collects, per thread, a log of data-source uses together with an id for that log. clear starts a
 * fresh log holding an empty DATASOURCE_LOG list and gives it a new uuid id. addDataSourceLog
 * appends entries stamped with the time and Spring's read-only flag, creating the log first if
 * needed. getDataSourceLog and printDataSourceLog read the log back as JSON or as a debug text
 * block.
 */
package com.quavivik.framework.threadLocal;

import com.quavivik.framework.util.Util;
import com.quavivik.framework.vo.DataItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionLogThreadLocal {
	/**
	 * Per thread, like the log: each thread keeps the id that its last clear created.
	 */
	private static ThreadLocal<String> transactionId = new ThreadLocal<String>();
	/**
	 * Per-thread log DataItem whose DATASOURCE_LOG key holds the list of entries; it is null until
	 * clear or addDataSourceLog runs on the thread.
	 */
	private static ThreadLocal<DataItem> local = new ThreadLocal<DataItem>();
	/**
	 * SimpleDateFormat is not thread-safe, so each thread has its own instance.
	 */
	private static ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

	@SuppressWarnings("unchecked")
	public static void addDataSourceLog(DataItem dataSourceInfo) {
		// First use on a thread starts a fresh log, which also replaces the thread's transaction id.
		if (local.get() == null) {
			TransactionLogThreadLocal.clear();
		}

		DataItem log = local.get();
		List<DataItem> list = (List<DataItem>) log.get("DATASOURCE_LOG");
		if (list == null) {
			list = new ArrayList<DataItem>();
			log.put("DATASOURCE_LOG", list);
		}
		dataSourceInfo.put("date", TransactionLogThreadLocal.format.get().format(new Date()));
		// The read-only status comes from the transaction Spring has bound to the current thread,
		// not from the entry itself.
		dataSourceInfo.put("readOnly", TransactionSynchronizationManager.isCurrentTransactionReadOnly());
		// useReplica is true only for the session named mainSqlSession inside a read-only
		// transaction; getBoolean reads the stored Boolean back through its text.
		if ("mainSqlSession".equals(dataSourceInfo.getString("sqlSessionName")) && dataSourceInfo.getBoolean("readOnly")) {
			// mainSqlSession to readonly DataSource
			dataSourceInfo.put("useReplica", true);
		} else {
			dataSourceInfo.put("useReplica", false);
		}

		list.add(dataSourceInfo);
	}

	public static String getDataSourceLog() {
		DataItem log = local.get();
		if (log != null) {
			return log.toJson();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static void printDataSourceLog(Logger logger) {

		// With no log yet, this creates one and also replaces the thread's id; the fresh list is
		// empty, so only the header and footer are logged.
		if (local.get() == null) {
			TransactionLogThreadLocal.clear();
		}
		DataItem log = local.get();
		List<DataItem> list = (List<DataItem>) log.get("DATASOURCE_LOG");
		if (list == null) {
			return;
		}

		StringBuilder sb = new StringBuilder("\n");
		sb.append("###### DataSource Log #######" + "\n");
		int inx = 1;
		for (DataItem item : Util.emptyIfNull(list)) {
			// Fields other than date and readOnly come from the caller; a missing one prints as
			// null.
			sb.append("[" + inx++ + "]" + " \t" + item.getString("date") + "\t" + item.getString("queryId") + "\t" + item.getString("sqlSessionNameBase") + " ==> " + item.getString("sqlSessionName") + "\t" + "readOnly:" + item.getBoolean("readOnly") + "\t" + "checksum:" + item.getString("checksum") + "\t" + "(lap : " + item.getString("lap") + " ms)" + "\n");
		}
		sb.append("#############################" + "\n");
		logger.debug(sb.toString());
	}

	/**
	 * Null on a thread where clear has never run.
	 */
	public static String getId() {
		return TransactionLogThreadLocal.transactionId.get();
	}

	public static void clear() {
		
		TransactionLogThreadLocal.transactionId.set(Util.uuid());
		local.remove();

		DataItem log = new DataItem();
		List<DataItem> list = new ArrayList<DataItem>();
		log.put("DATASOURCE_LOG", list);
		local.set(log);
	}

}
