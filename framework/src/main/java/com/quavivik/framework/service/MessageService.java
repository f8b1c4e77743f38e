/*
 * Looks up localized texts through the message source bean named redisMessageSource, using the
 * locale of the current HTTP request. The first string is the message code, and any further
 * strings become positional arguments.
 */
package com.quavivik.framework.service;

import java.util.Arrays;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class MessageService {
	@Resource(name="redisMessageSource")
	private MessageSource messageSource;

	@Autowired
	HttpServletRequest request;

	public String getMessage(String... strings) {
		// With no code at all, no lookup happens and an empty string is returned.
		if (strings == null || strings.length == 0) return "";

		if (strings.length == 1) {
			return messageSource.getMessage(strings[0], null, request.getLocale());
		} else {
			// The code is dropped, so getMessage("greet", "a", "b") passes {"a", "b"} as {0} and
			// {1}.
			Object[] args = Arrays.copyOfRange(strings, 1, strings.length);

			return messageSource.getMessage(strings[0], args, request.getLocale());
		}

	}
	
	public String getUiWord(String... strings) {
		if (strings == null || strings.length == 0) return "";

		if (strings.length == 1) {
			// UI words share the message store under a "ui_word_" prefix, so "save" resolves the
			// code "ui_word_save".
			return messageSource.getMessage("ui_word_" + strings[0], null, request.getLocale());
		} else {
			Object[] args = Arrays.copyOfRange(strings, 1, strings.length);

			return messageSource.getMessage("ui_word_" + strings[0], args, request.getLocale());
		}

	}
}
