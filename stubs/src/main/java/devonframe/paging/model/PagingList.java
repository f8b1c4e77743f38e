/*
 * Holds one page's rows as a list, plus paging figures fixed at construction and exposed only
 * through getters.
 */
package devonframe.paging.model;

import java.util.ArrayList;

/**
 * Replaces outside code that no registry serves: the rows of one page and the paging figures.
 */
public class PagingList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	private int rows;
	private int pages;
	private int pageSize;
	private int rowSize;
	private int targetRow;
	private String orderBy;
	private int defaultRowSize;
	private int[] customRowSize;

	public PagingList(int rows, int pages, int pageSize, int rowSize, int targetRow, String orderBy, int defaultRowSize, int[] customRowSize) {
		this.rows = rows;
		this.pages = pages;
		this.pageSize = pageSize;
		this.rowSize = rowSize;
		this.targetRow = targetRow;
		this.orderBy = orderBy;
		this.defaultRowSize = defaultRowSize;
		this.customRowSize = customRowSize;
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
