/*
 * Runtime exception that splits one varargs list into a message code and its parameters; null or
 * empty input leaves no code and only a fixed error text.
 */
package com.quavivik.framework.exception;

import java.util.Arrays;

public class BizException extends RuntimeException {

	String code;
	
	String[] parameters;
	
	String message;
	
	/**
	 * first value is code.
	 * next values are messageParameters.
	 * @param args
	 */
	public BizException(String... args) {
		if (args == null || args.length == 0) {
			this.message = "[ERROR] Message code is not defined!!";
		} else {
			code = args[0];
			parameters = Arrays.copyOfRange(args, 1, args.length);
		}
	}

	public String getCode() {
		return code;
	}
	
	/**
	 * Returns null whenever a code was given, because only the empty-input branch sets message.
	 */
	public String getMessage() {
		return message;
	}

	public String[] getMessageParameters() {
		return parameters;
	}


}
