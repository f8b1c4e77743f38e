/*
 * Holds one page of DataItem rows together with the paging figures and sort order it was built
 * with; the figures are fixed at construction and read through getters.
 */
package com.quavivik.framework.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * ページング検索機能のページングクラス
 */
public class PagingResult {
	
	private List<DataItem> list;
	
	private int rows;
	
	private int pages;
	private int pageSize;
	private int rowSize;
	private int targetRow;
	private int defaultRowSize;
	private int customRowSize[];
	
	private String orderBy;
	
	
	public PagingResult() {
		list = new ArrayList<DataItem>();
	}
	
	public PagingResult(int rows, int pages, int pageSize, int rowSize, int targetRow,String orderBy,int defaultRowSize,int[] customRowSize) {
		this.rows = rows;
		this.pages = pages;
		this.pageSize = pageSize;
		this.rowSize = rowSize;
		this.targetRow = targetRow;
		
		this.orderBy = orderBy;
		
		this.defaultRowSize = defaultRowSize;
		// The array is stored as passed, so later changes made by the caller show through
		// getCustomRowSize.
		this.customRowSize = customRowSize;
		
		list = new ArrayList<DataItem>();
	}




	/**
	 * Returns the live list, which both constructors start empty; there is no setter, so rows are
	 * added through this reference.
	 */
	public List<DataItem> getList() {
		return list;
	}

	public int getRows() {
		return rows;
	}

	public int getPages() {
		return pages;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public int getRowSize() {
		return rowSize;
	}
	
	public int getTargetRow() {
		return targetRow;
	}

	public String getOrderBy() {
		return orderBy;
	}
	
	public int getDefaultRowSize() {
		return defaultRowSize;
	}
	
	public int[] getCustomRowSize() {
		return customRowSize;
	}
}
