package com.quavivik.framework.exception;

import java.util.Arrays;

/**
 * Unchecked exception carrying a message code plus parameters; the message itself is only set by
 * the zero-argument branch.
 */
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
		// With no arguments this branch reads args[0] and throws ArrayIndexOutOfBoundsException.
		if (args.length == 0) {
			this.message = args[0];
		} else {
			code = args[0];
			parameters = Arrays.copyOfRange(args, 1, args.length);
		}
	}

	public String getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}

	public String[] getMessageParameters() {
		return parameters;
	}


}
