/*
 * Checks that component scanning of this package picks up classes marked @Batch or @Process and
 * registers them as Spring services.
 */
package com.quavivik.framework.annotation;

import static org.junit.jupiter.api.Assertions.*;

import com.quavivik.framework.service.AbstractBatchService;
import com.quavivik.framework.vo.DataItem;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Service;

class AnnotationScanTest {

	@Batch
	static class DailyBatch implements AbstractBatchService {
		public void execute(DataItem param, DataItem sessionUser) {
		}
	}

	@Process
	static class OrderProcess {
	}

	@Test
	void batchAndProcessClassesAreScannedAsServices() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(getClass().getPackageName())) {
			assertNotNull(context.getBean(DailyBatch.class));
			assertNotNull(context.getBean(OrderProcess.class));
			// The scan covers this whole test package, so any other service-annotated class added
			// here changes this count of two.
			assertEquals(2, context.getBeansWithAnnotation(Service.class).size());
		}
	}
}
