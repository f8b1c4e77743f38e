/*
 * Holds one string flag per thread; isArchive is false for an unset flag or any value other than
 * the exact lowercase one tested.
 */
package com.quavivik.framework.threadLocal;

public class ArchiveSelectorThreadLocal {
	private static ThreadLocal<String> local = new ThreadLocal<>();

	public static void set(String archiveFlag) {
		local.set(archiveFlag);
	}

	public static boolean isArchive() {
		// "old"だったらtrue
		if ("old".equals(local.get())) {
			return true;
		}
		return false;
	}

}
