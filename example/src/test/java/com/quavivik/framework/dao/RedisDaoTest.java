/*
 * Checks RedisDao as bound to redisSessionDao: storing and reading an item or list under a key, a
 * time-to-live in seconds, a list that replaces an older one, and null for a missing key.
 */
package com.quavivik.framework.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.quavivik.framework.vo.DataItem;

import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class RedisDaoTest {

	@Resource
	RedisDao redisSessionDao;

	@Test
	void putAndGetAnItem() {
		DataItem item = new DataItem().append("id", 1).append("child", new DataItem("a", "b"));

		redisSessionDao.put("test:item", item);

		// The results are compared as JSON so the nested child item is checked as well.
		assertEquals(item.toJson(), redisSessionDao.get("test:item").toJson());
	}

	@Test
	void anItemExpiresAfterItsTtl() {
		// Stored with a time-to-live of one second.
		redisSessionDao.put("test:ttl", new DataItem("id", 1), 1);
		assertNotNull(redisSessionDao.get("test:ttl"));

		// waits 2 s on the same connection, which the TTL must not cut short
		assertNull(redisSessionDao.getCommand().blpop(2, "test:none"));
		// Two seconds later the key has expired.
		assertNull(redisSessionDao.get("test:ttl"));
	}

	@Test
	void aListComesBackInOrderAndReplacesTheOldOne() {
		redisSessionDao.put("test:list", List.of(new DataItem("n", 9)));
		// The second put replaces the first list; it does not append, so only three rows remain,
		// now with a 60-second lifetime.
		redisSessionDao.put("test:list", List.of(new DataItem("n", 1), new DataItem("n", 2), new DataItem("n", 3)), 60);

		assertEquals("[{n=1}, {n=2}, {n=3}]", redisSessionDao.getList("test:list").toString());
		assertTrue(redisSessionDao.getCommand().ttl("test:list") > 0);
	}

	@Test
	void aMissingKeyGivesNull() {
		redisSessionDao.getCommand().del("test:missing");

		assertNull(redisSessionDao.get("test:missing"));
		// Both the item and the list read give null for a missing key, not an empty value.
		assertNull(redisSessionDao.getList("test:missing"));
	}
}
