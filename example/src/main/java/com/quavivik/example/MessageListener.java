/*
 * Receives Redis pub/sub messages through Lettuce's adapter, parses each JSON text into a DataItem
 * and queues it. Another thread can then wait on take for the next message.
 */
package com.quavivik.example;

import com.quavivik.framework.vo.DataItem;

import io.lettuce.core.pubsub.RedisPubSubAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's listener on the message channel: logs each message and keeps it until taken.
 */
public class MessageListener extends RedisPubSubAdapter<String, String> {
	private static final Logger logger = LoggerFactory.getLogger(MessageListener.class);

	/**
	 * The queue is unbounded, so add never blocks the subscriber thread, but unread messages pile
	 * up.
	 */
	private final BlockingQueue<DataItem> messages = new LinkedBlockingQueue<>();

	@Override
	public void message(String channel, String message) {
		logger.debug(channel + " : " + message);
		messages.add(DataItem.parse(message));
	}

	/**
	 * Gives null when nothing arrives within the timeout; a timeout of 0 returns at once, which
	 * lets a caller drain the queue.
	 */
	public DataItem take(long timeoutMillis) throws InterruptedException {
		return messages.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
