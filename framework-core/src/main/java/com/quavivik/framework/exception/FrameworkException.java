/*
 * Runtime exception holding a message code and parameters, built either from a varargs list with
 * the code first or by wrapping a cause under one fixed code.
 */
package com.quavivik.framework.exception;

import java.util.Arrays;

public class FrameworkException extends RuntimeException {
    
    String code;
    
    String[] parameters;
    
    String message;

    /**
     * first value is code.
     * next values are messageParameters.
     * @param args
     */
    public FrameworkException(String... args) {

    	if (args == null || args.length == 0) {
    		this.message = "[ERROR] Message code is not defined!!";
    	} else {
	        code = args[0];
	        parameters = Arrays.copyOfRange(args, 1, args.length);
    	}
    }
    
    /**
     * Wrapping keeps the cause but leaves parameters and message null, so getMessage returns null
     * rather than the cause's text.
     */
    public FrameworkException(Throwable e) {
        super(e);
        code = "ngff.com.error";
    }


    public String getCode() {
        return code;
    }
    
    public String getMessage() {
        return this.message;
    }

    public String[] getMessageParameters() {
        return parameters;
    }
    



}
