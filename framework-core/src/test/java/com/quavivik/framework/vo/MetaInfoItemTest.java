/*
 * Checks that MetaInfoItem turns comma-separated name|type|size|scale segments back into the same
 * text and reads each column's fields by position, and that it refuses a segment with a
 * non-numeric size or too few fields.
 */
package com.quavivik.framework.vo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MetaInfoItemTest {

	@Test
	void parsesAndWritesBackTheSameMeta() {
		String text = "memberId|4|10|0,price|3|12|2";
		MetaInfoItem meta = new MetaInfoItem(text);

		assertEquals(text, meta.toString());
		assertEquals(2, meta.count());
		assertEquals(1, meta.indexOfColumnName("price"));
		assertTrue(meta.containsColumnName("memberId"));
		assertEquals("3", meta.getColumnType(1));
		assertEquals(12, meta.getColumnSize(1));
		assertEquals(2, meta.getColumnScale(1));
	}

	@Test
	void refusesAMalformedSegment() {
		assertThrows(RuntimeException.class, () -> new MetaInfoItem("id|4|x|0"));
		assertThrows(RuntimeException.class, () -> new MetaInfoItem("id|4"));
	}
}
