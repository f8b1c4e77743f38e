/*
 * Tests message lookup from Redis hashes, one hash per code with one field per language, using the
 * locale of the current HTTP request. The hashes are rewritten before each test. A mock request
 * bound to the thread supplies the locale and is unbound afterwards.
 */
package com.quavivik.framework.service;

import static org.junit.jupiter.api.Assertions.*;

import com.quavivik.framework.dao.RedisDao;
import com.quavivik.framework.message.RedisMessageSource;

import java.util.Locale;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class MessageServiceTest {

	@Resource
	MessageService messageService;
	@Resource
	RedisMessageSource redisMessageSource;
	@Resource
	RedisDao redisMessageStoreDao;

	@BeforeEach
	void storeMessages() {
		redisMessageStoreDao.getCommand().del("msg_hello", "ui_word_save", "msg_missing");
		// The Japanese text has one placeholder; the English text has two.
		redisMessageStoreDao.getCommand().hset("msg_hello", "ja", "こんにちは {0}さん");
		redisMessageStoreDao.getCommand().hset("msg_hello", "en", "Hello {0} and {1}");
		redisMessageStoreDao.getCommand().hset("ui_word_save", "ja", "保存");
	}

	@AfterEach
	void endRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	void requestIn(Locale locale) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addPreferredLocale(locale);
		// Binding to RequestContextHolder makes this the request the service sees on the calling
		// thread.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@Test
	void messagesInTheRequestLanguageWithArguments() {
		requestIn(Locale.JAPANESE);

		assertEquals("こんにちは Annさん", messageService.getMessage("msg_hello", "Ann"));
		// getUiWord looks the word up under the ui_word_ prefix, so "save" reads ui_word_save.
		assertEquals("保存", messageService.getUiWord("save"));
		// With no code, both lookups give an empty string.
		assertEquals("", messageService.getMessage());
		assertEquals("", messageService.getUiWord());
	}

	@Test
	void otherLanguagesFallBackToEnglishThenToTheCode() {
		requestIn(Locale.FRENCH);

		// No French field exists, so English is used; the missing second argument leaves {1} as
		// written.
		assertEquals("Hello Ann and {1}", messageService.getMessage("msg_hello", "Ann"));
		// ui_word_save has no English field either, so the code itself comes back.
		assertEquals("ui_word_save", messageService.getUiWord("save"));
		assertEquals("msg_missing", messageService.getMessage("msg_missing", "x"));
		// When a default text is given, it is formatted with the arguments instead of returning
		// the code.
		assertEquals("Default x", redisMessageSource.getMessage("msg_missing", new Object[] { "x" }, "Default {0}", Locale.FRENCH));
	}
}
