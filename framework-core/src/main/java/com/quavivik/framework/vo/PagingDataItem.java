/*
 * Search-parameter DataItem; setPaginInfo copies all keys of the given item, overwriting
 * same-named ones.
 */
package com.quavivik.framework.vo;

/**
 * 検索パラメータにページング情報(targetRow, rowSize, pageSize, orderBy, ...)を持つDataItem
 */
public class PagingDataItem extends DataItem {
	private static final long serialVersionUID = 1L;

	public void setPaginInfo(DataItem pagingInfo) {
		putAll(pagingInfo);
	}
}
