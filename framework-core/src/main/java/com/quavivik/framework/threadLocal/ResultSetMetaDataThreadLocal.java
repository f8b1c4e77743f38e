/*
 * Keeps one MetaInfoItem per thread, set directly or parsed from its name|type|size|scale string,
 * and hands it back as an object or as that string.
 */
package com.quavivik.framework.threadLocal;

import com.quavivik.framework.vo.MetaInfoItem;

public class ResultSetMetaDataThreadLocal {
	private static ThreadLocal<MetaInfoItem> local = new ThreadLocal<>();
	
	public static void set(MetaInfoItem meta) {
		local.remove();
		local.set(meta);
	}
	
	/**
	 * Parsing happens before the old value is removed, so a malformed string throws and leaves the
	 * previous metadata in place.
	 */
	public static void set(String metaStr) {
		MetaInfoItem meta = new MetaInfoItem();
		meta.parse(metaStr);
		local.remove();
		local.set(meta);
	}

	public static MetaInfoItem get() {
		return local.get();
	}

	public static String getMetaString() {
		MetaInfoItem meta = local.get();
		if (meta == null) {
			return null;
		}
		return meta.toString();
	}

	public static void clear() {
		local.remove();
	}
}
