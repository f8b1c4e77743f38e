/*
 * Stores one session DataItem per thread through a raw ThreadLocal; get casts it back and returns
 * null on a thread that never set one.
 */
package com.quavivik.framework.threadLocal;

import com.quavivik.framework.vo.DataItem;

public class SessionThreadLocal {
	private static ThreadLocal local = new ThreadLocal();

	public static void set(DataItem sessionInfo) {
		local.remove();
		local.set(sessionInfo);
	}

	public static DataItem get() {
		return (DataItem) local.get();
	}
}
