/*
 * Checks the code and message parameters that BizException and FrameworkException carry across
 * their constructors.
 */
package com.quavivik.framework.exception;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BizExceptionTest {

	@Test
	void carriesCodeAndParameters() {
		BizException biz = new BizException("ERR_001", "a", "b");
		FrameworkException fw = new FrameworkException("SYS_004", "main");

		assertEquals("ERR_001", biz.getCode());
		// The arguments after the code come back as an array, in order.
		assertArrayEquals(new String[] { "a", "b" }, biz.getMessageParameters());
		assertEquals("SYS_004", fw.getCode());
		assertArrayEquals(new String[] { "main" }, fw.getMessageParameters());
		// A code alone gives an empty array, not null.
		assertArrayEquals(new String[0], new BizException("ERR_002").getMessageParameters());
	}

	@Test
	void withoutArgumentsHasAMessageAndNoCode() {
		BizException biz = new BizException();
		FrameworkException fw = new FrameworkException();

		assertNull(biz.getCode());
		// Both no-argument constructors give the same non-null default message.
		assertEquals(fw.getMessage(), biz.getMessage());
		assertNotNull(biz.getMessage());
		assertNull(fw.getCode());
	}

	@Test
	void wrapsAThrowableWithTheFixedCode() {
		IllegalStateException cause = new IllegalStateException();
		FrameworkException fw = new FrameworkException(cause);

		// Wrapping a throwable sets the fixed code ngff.com.error and keeps the cause.
		assertEquals("ngff.com.error", fw.getCode());
		assertSame(cause, fw.getCause());
	}
}
