/*
 * A MyBatis plugin around ResultSetHandler.handleResultSets that captures the column metadata of a
 * query result before its rows are mapped. For each column it records a camelized label, the JDBC
 * type code, the precision and the scale in a MetaInfoItem, and publishes that through
 * ResultSetMetaDataThreadLocal. It then lets MyBatis map the rows and stamps the metadata's string
 * form onto each row that is a DataItem.
 */
package com.quavivik.framework.dao.interceptor;

import com.quavivik.framework.threadLocal.ResultSetMetaDataThreadLocal;
import com.quavivik.framework.util.Util;
import com.quavivik.framework.vo.DataItem;
import com.quavivik.framework.vo.MetaInfoItem;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Intercepts({
		@Signature(
				type = ResultSetHandler.class,
				method = "handleResultSets",
				args = { Statement.class }
		)
})
public class CursorMetaInterceptor implements Interceptor {
	private static final Logger logger = LoggerFactory.getLogger(CursorMetaInterceptor.class);

	@SuppressWarnings("unchecked")
	public Object intercept(Invocation invocation) throws Throwable {
		Statement stmt = (Statement)invocation.getArgs()[0];
		final ResultSet resultSet = stmt.getResultSet();

		if (resultSet == null) {
			// With no result set there is nothing to describe, so the thread-local is not updated.
			return invocation.proceed();
		}

		// Interception before sql
		MetaInfoItem columnMeta = new MetaInfoItem();
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

		// JDBC column indexes are 1-based, so a 3-column result reads indexes 1, 2 and 3.
		for(int inx = 1;inx <= resultSetMetaData.getColumnCount();inx++) {
			columnMeta.addColumnInfo(
					Util.camelize(resultSetMetaData.getColumnLabel(inx), true),
					resultSetMetaData.getColumnType(inx) + "",
					resultSetMetaData.getPrecision(inx),
					resultSetMetaData.getScale(inx)
					);
		}

		String meta = columnMeta.toString();
		// Set before proceed, so code that maps rows on this thread can already read the metadata.
		ResultSetMetaDataThreadLocal.set(columnMeta);
		logger.debug("meta  : " + meta);

		// invoke original
		Object object = invocation.proceed();

		// After the interception
		if (object instanceof List){
			List<Object> list = (List<Object>)object;
			for(Object obj : Util.emptyIfNull(list)) {
				// Rows mapped to other types are returned unchanged.
				if (obj instanceof DataItem) {
					DataItem item = (DataItem)obj;
					item.setMeta(meta);
				}
			}
		}

		return object;
	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties properties) {
	}



}
