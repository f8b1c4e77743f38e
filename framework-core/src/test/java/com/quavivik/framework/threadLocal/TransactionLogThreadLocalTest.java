/*
 * Checks that the transaction log id belongs to one thread: a clear on another thread gives that
 * thread its own new id and leaves the calling thread's id unchanged.
 */
package com.quavivik.framework.threadLocal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class TransactionLogThreadLocalTest {

	@Test
	void anotherThreadsClearLeavesThisThreadsId() throws InterruptedException {
		TransactionLogThreadLocal.clear();
		String id = TransactionLogThreadLocal.getId();
		AtomicReference<String> otherId = new AtomicReference<>();

		Thread other = new Thread(() -> {
			TransactionLogThreadLocal.clear();
			otherId.set(TransactionLogThreadLocal.getId());
		});
		other.start();
		// join makes the other thread's id visible here before the assertions.
		other.join();

		assertNotNull(otherId.get());
		assertNotEquals(id, otherId.get());
		assertEquals(id, TransactionLogThreadLocal.getId());
	}
}
