/*
 * Unit tests of DataItem: JSON round trips, how parsed JSON numbers are typed, the lenient typed
 * getters, camel-casing of keys, and XML ordered and filtered by column meta taken from the item
 * or else from the thread.
 */
package com.quavivik.framework.vo;

import static org.junit.jupiter.api.Assertions.*;

import com.quavivik.framework.threadLocal.ResultSetMetaDataThreadLocal;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataItemTest {

	@Test
	void jsonRoundTripKeepsNestedItemsAndLists() {
		DataItem item = new DataItem().append("id", 7).append("name", "Ann")
				.append("child", new DataItem("x", "y"))
				.append("rows", List.of(new DataItem("n", 1), new DataItem("n", 2)));

		DataItem back = DataItem.parse(item.toJson());

		assertEquals(item.toJson(), back.toJson());
		assertEquals("y", back.getDataItem("child").getString("x"));
		assertEquals(2, back.getList("rows").get(1).getInt("n"));

		DataItem values = DataItem.parse("{\"tags\":[\"a\",\"b\"],\"ids\":[1,3000000000]}");
		assertEquals(List.of("a", "b"), values.get("tags"));
		// 3000000000 exceeds the int range, so it parses as a Long while 1 stays an Integer, even
		// inside a list.
		assertEquals(List.of(1, 3000000000L), values.get("ids"));
	}

	@Test
	void jsonNumbersAreTypedByValue() {
		DataItem item = DataItem.parse("{\"i\":5,\"l\":3000000000,\"w\":1.0,\"d\":1.5,\"b\":true,\"n\":null}");

		assertEquals(Integer.valueOf(5), item.get("i"));
		assertEquals(Long.valueOf(3000000000L), item.get("l"));
		// 1.0 has no fraction, so it parses as Integer 1; only 1.5 stays a Double.
		assertEquals(Integer.valueOf(1), item.get("w"));
		assertEquals(Double.valueOf(1.5), item.get("d"));
		assertEquals(Boolean.TRUE, item.get("b"));
		assertNull(item.get("n"));
	}

	@Test
	void typedGettersReadBlankAsNullAndBadNumbersAsZero() {
		DataItem item = new DataItem().append("blank", "").append("space", "  ").append("num", "12").append("bad", "x").append("flag", "TRUE");

		// An empty string reads back as null, so the default "-" is used and isNull is true.
		assertNull(item.get("blank"));
		assertEquals("-", item.getString("blank", "-"));
		assertTrue(item.isNull("blank"));
		assertEquals(12, item.getInt("num"));
		assertEquals(12L, item.getLong("num"));
		// Text that does not parse as a number gives 0 instead of throwing.
		assertEquals(0, item.getInt("bad"));
		assertEquals(0.0, item.getDouble("missing"));
		assertTrue(item.getBoolean("flag"));
		assertFalse(item.getBoolean("missing"));

		item.emptyToNull();
		// emptyToNull keeps the key but nulls the whitespace-only value, so only blank text
		// counts.
		assertTrue(item.containsKey("space"));
		assertNull(item.get("space"));
		// Non-blank values stay as they were, still a String.
		assertEquals("12", item.getString("num"));
	}

	@Test
	void toCamelCaseRenamesKeysOnce() {
		DataItem item = new DataItem().append("MEMBER_ID", 1).append("NAME", "a").append("user_name", "b");

		item.toCamelCase();
		assertEquals(List.of("memberId", "name", "userName"), List.copyOf(item.keySet()));

		item.put("LATE_KEY", 2);
		item.toCamelCase();
		// The second call leaves LATE_KEY unchanged, so keys added after the first call are not
		// renamed.
		assertTrue(item.containsKey("LATE_KEY"));
	}

	@Test
	void toXmlFollowsMetaOrderAndSplitsCdataEnd() {
		DataItem item = new DataItem().append("name", "a]]>b").append("id", 3).append("extra", "skipped");
		// The meta orders id before name and leaves out extra, which is therefore not written.
		item.setMeta("id|4|10|0,name|12|20|0");

		String xml = item.toXml();

		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"));
		// "]]>" is split across two CDATA sections so the text cannot end the section early.
		assertTrue(xml.endsWith("<id><![CDATA[3]]></id>\n<name><![CDATA[a]]]]><![CDATA[>b]]></name>\n"), xml);
		assertFalse(xml.contains("extra"));
	}

	@Test
	void toXmlWithoutOwnMetaUsesThreadMetaAndNestsItems() {
		// Set on the thread because the item has no meta of its own; it is cleared in finally so
		// it does not leak into other tests on this thread.
		ResultSetMetaDataThreadLocal.set("row|12|0|0,id|4|10|0");
		try {
			DataItem item = new DataItem().append("row", new ArrayList<>(List.of(new DataItem("id", 1)))).append("id", 2);

			// The list is written as a nested element indented four spaces; the inner item uses
			// the same thread meta, so its absent row column appears as an empty CDATA element.
			assertTrue(item.toXml().endsWith("<row>\n    <row><![CDATA[]]></row>\n    <id><![CDATA[1]]></id>\n</row>\n<id><![CDATA[2]]></id>\n"));
		} finally {
			ResultSetMetaDataThreadLocal.clear();
		}
	}
}
