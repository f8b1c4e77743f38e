/*
 * Tests publishing DataItems on the Redis message channel and receiving them through the
 * subscribed MessageListener bean. Before each test it waits for exactly one subscriber and
 * empties the listener's queue, so leftover messages cannot satisfy an assertion. The tests check
 * the _target_ key each send sets, that null inputs publish nothing, and that an extra
 * RedisSubscriptionDao receives messages until destroyed.
 */
package com.quavivik.framework.service;

import static org.junit.jupiter.api.Assertions.*;

import com.quavivik.example.MessageListener;
import com.quavivik.framework.dao.RedisDao;
import com.quavivik.framework.dao.RedisSubscriptionDao;
import com.quavivik.framework.vo.DataItem;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class MessagingServiceTest {

	@Resource
	MessagingService messagingService;
	@Resource
	MessageListener messageListener;
	@Resource
	RedisDao redisSessionDao;
	@Value("${redis.host}")
	String host;
	@Value("${redis.port}")
	int port;

	@BeforeEach
	void waitForTheSubscription() throws InterruptedException {
		waitForSubscribers(1);
		while (messageListener.take(0) != null);
	}

	void waitForSubscribers(long count) throws InterruptedException {
		// Polls PUBSUB NUMSUB up to 50 times, 100 ms apart (about 5 s), and gives up silently,
		// leaving any mismatch to the assertions.
		for (int inx = 0; inx < 50 && (Long) redisSessionDao.getCommand().pubsubNumsub(RedisDao.MESSAGE_CHANNEL).get(RedisDao.MESSAGE_CHANNEL) != count; inx++) {
			Thread.sleep(100);
		}
	}

	@Test
	void eachSendReachesTheListenerWithItsTarget() throws InterruptedException {
		messagingService.sendMessageToUser("u1", "info", "Hello", "Body");
		// sendMessageToUser builds a new item: _target_ first, then type, title and message.
		assertEquals("{_target_=u1, type=info, title=Hello, message=Body}", messageListener.take(5000).toString());

		messagingService.sendToTarget("u2", new DataItem("text", "a"));
		// sendToTarget adds _target_ after the caller's keys.
		assertEquals("{text=a, _target_=u2}", messageListener.take(5000).toString());

		messagingService.broadcast(new DataItem().append("_target_", "u3").append("text", "b"));
		// broadcast replaces the given target with _all_.
		assertEquals("{_target_=_all_, text=b}", messageListener.take(5000).toString());
	}

	@Test
	void aNullTitleOrMessagePublishesNothing() throws InterruptedException {
		messagingService.sendMessageToUser("u1", "info", null, "Body");
		messagingService.sendMessageToUser("u1", "info", "Hello", null);
		messagingService.sendToTarget("u1", null);
		messagingService.broadcast(null);
		messagingService.broadcast(new DataItem("text", "last"));

		// Had any of the null calls published, its message would have been taken first instead of
		// "last".
		assertEquals("last", messageListener.take(5000).getString("text"));
		// After a 300 ms wait nothing more has arrived.
		assertNull(messageListener.take(300));
	}

	@Test
	void subscriptionPublishesToItsListenerUntilDestroyed() throws InterruptedException {
		MessageListener listener = new MessageListener();
		// A second subscriber on the same channel, so the count to wait for becomes 2.
		RedisSubscriptionDao subscription = new RedisSubscriptionDao(host, port, 0, listener);
		waitForSubscribers(2);

		subscription.publish(new DataItem("text", "c"));
		assertEquals("c", listener.take(5000).getString("text"));

		subscription.destroy();
		waitForSubscribers(1);
		redisSessionDao.publish(new DataItem("text", "d"));
		// The bean's listener shares the channel, so it got "c" too, before "d".
		assertEquals("c", messageListener.take(5000).getString("text"));
		assertEquals("d", messageListener.take(5000).getString("text"));
		// The destroyed subscription received nothing after it was removed.
		assertNull(listener.take(300));
	}
}
