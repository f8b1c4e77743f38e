/*
 * Column metadata kept as four parallel lists of name, type, size and scale, where one index
 * describes one column in every list. addColumnInfo and parse append to these lists. toString
 * writes the comma-separated name|type|size|scale text that parse reads, so the two round-trip.
 */
package com.quavivik.framework.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaInfoItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final static Logger logger = LoggerFactory.getLogger(MetaInfoItem.class);

	public static final String COLUMN_META_KEY = "_column_meta_key_";
	
	public MetaInfoItem() {
		
	}

	public MetaInfoItem(String meta) {
		parse(meta);
	}

	/**
	 * addColumnInfo appends to all four lists together, which keeps their lengths equal and the
	 * indexes aligned.
	 */
	private List<String> columnNames = new ArrayList<>();

	private List<String> columnTypes = new ArrayList<>();

	private List<Integer> columnSizes = new ArrayList<>();

	private List<Integer> columnScales = new ArrayList<>();
	
	public void addColumnInfo(String columnName, String columnType, int columnSize, int columnScale) {
		columnNames.add(columnName);
		columnTypes.add(columnType);
		columnSizes.add(columnSize);
		columnScales.add(columnScale);
	}

	public String getColumnName(int index) {
		return columnNames.get(index);
	}

	public String getColumnType(int index) {
		return columnTypes.get(index);
	}

	public int getColumnSize(int index) {
		return columnSizes.get(index);
	}

	public int getColumnScale(int index) {
		return columnScales.get(index);
	}

	/**
	 * Returns the live list rather than a copy; DataItem.toXml uses its order as the element
	 * order.
	 */
	public List<String> getColumnNames() {
		return columnNames;
	}

	public boolean containsColumnName(String columnName) {
		return columnNames.contains(columnName);
	}

	public int indexOfColumnName(String columnName) {
		return columnNames.indexOf(columnName);
	}

	public int count() {
		return columnNames.size();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For columns a Varchar 20 0 and b Numeric 10 2 this gives a|Varchar|20|0,b|Numeric|10|2
		// with no trailing comma, and no columns give an empty string.
		for (int inx = 0; inx < columnNames.size(); inx++) {
			sb.append(columnNames.get(inx) + "|" + columnTypes.get(inx) + "|" + columnSizes.get(inx) + "|" + columnScales.get(inx));
			if (inx < columnNames.size() - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	// column1|BataTimestamp|23|3,column2|Varchar|20|0
	// column_name|column_type|precision|scale_of_integer
	public void parse(String meta) {
		// Appends to any columns already present. Each segment needs at least four parts, with
		// integers in the third and fourth, or it throws, and a name containing a comma or a pipe
		// splits wrongly.
		String[] arr = meta.split("\\,");
		for (String seg : arr) {
			String[] segs = seg.split("\\|");
			addColumnInfo(segs[0], segs[1], Integer.parseInt(segs[2]), Integer.parseInt(segs[3]));
		}
	}

}
