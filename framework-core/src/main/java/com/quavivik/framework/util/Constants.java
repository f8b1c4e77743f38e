/*
 * Shared constant keys and header names for paging, the user session and the session token, plus
 * two integer HTTP status values.
 */
package com.quavivik.framework.util;

public class Constants {
	public static final String PAGING_INFO = "_paging_";

	/** セッション情報格納キー */
	public static final String USER_SESSION = "_user_session_";

	public static final String SESSION_TOKEN = "SESSION_TOKEN";
	public static final String X_SESSION_TOKEN = "x-session-token";

	public static final int HTTP_ERROR_SYS_003 = 531;
	public static final int HTTP_ERROR_SYS_004 = 532;
}
