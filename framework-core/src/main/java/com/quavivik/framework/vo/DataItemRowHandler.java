/*
 * MyBatis result handler that casts each row to DataItem, renames its keys to camel case in place,
 * attaches the thread's current column metadata string, then passes the row to the subclass's
 * processDataItemRow.
 */
package com.quavivik.framework.vo;

import com.quavivik.framework.threadLocal.ResultSetMetaDataThreadLocal;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public abstract class DataItemRowHandler implements ResultHandler {

	@Override
	public void handleResult(ResultContext resultContext) {
		DataItem item = (DataItem) resultContext.getResultObject();
		
		item.toCamelCase();
		item.setMeta(ResultSetMetaDataThreadLocal.getMetaString());
		
		this.processDataItemRow(item);
	}
	
	protected abstract void processDataItemRow(DataItem item);
	

}
