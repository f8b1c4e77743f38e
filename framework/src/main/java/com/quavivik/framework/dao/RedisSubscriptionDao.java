/*
 * Opens a Redis client with two connections: a plain one used only to publish DataItems as JSON,
 * and a pub/sub connection that passes messages on the fixed channel to the given listener.
 * RedisDao publishes to the same channel name. All setup happens in the constructor, so the
 * listener is live once construction ends. destroy, which Spring calls for a DisposableBean,
 * unsubscribes and closes both connections before shutting the client down.
 */
package com.quavivik.framework.dao;

import com.quavivik.framework.vo.DataItem;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class RedisSubscriptionDao implements InitializingBean, DisposableBean {
	static final Logger logger = LoggerFactory.getLogger(RedisSubscriptionDao.class);
	public static final String	MESSAGE_CHANNEL = "_message_channel_";

    private RedisClient client;
    private StatefulRedisPubSubConnection<String, String> pubsubConnection;
    private StatefulRedisConnection<String, String> connection;

    private String host;
    private int port;
    private int db;

    private String env = System.getProperty("env");
    private String auth;

    private RedisPubSubAdapter<String, String> listener;

    public RedisSubscriptionDao(final String host, final int port, final int db, final RedisPubSubAdapter listener) {
    		this.host = host;
    		this.port = port;
    		this.db = db;

    		// 基于环境设定
    		switch(env == null ? "lodal" : env) {
	    		case "local":
	    			auth = "<redis-password>";
	        		break;
	    		case "dev":
	    			auth = "<redis-password>";
	        		break;
	    		case "stg":
	    			auth = "<redis-password-stg>";
	    			break;
	    		case "prod":
	    			auth = "<redis-password>";
	    			break;
	    		default:
	    			auth = "<redis-password>";
    		}

    		// Stored before init, because init attaches this listener to the pub/sub connection.
    		this.listener = listener;
    		init();

    		logger.debug("RedisSubscriptionDao init.");
    }
    private void init() {
        RedisURI redisUri = RedisURI.Builder.redis(host, port)
        								.withPassword(auth.toCharArray())
        								.withDatabase(db)
        								.build();

        client = RedisClient.create(redisUri);
        connection = client.connect();

        pubsubConnection = client.connectPubSub();
        // The listener is added before subscribing, so it is already in place when the first
        // message on the channel arrives.
        pubsubConnection.addListener(listener);

        pubsubConnection.async().subscribe(MESSAGE_CHANNEL);
		logger.debug(MESSAGE_CHANNEL + " has been subscribed.");
    }

    public void publish(DataItem message) {
		if (message == null) message = new DataItem();

		// Messages published here also reach this instance's own listener, since it subscribes to
		// the same channel.
		connection.async().publish(MESSAGE_CHANNEL, message.toJson());
    }

    public void destroy() {
        if (pubsubConnection != null) {
        		// Unsubscribing and removing the listener come before closing, and the client is
        		// shut down only after both connections are closed.
        		pubsubConnection.async().unsubscribe(MESSAGE_CHANNEL);
        		pubsubConnection.removeListener(listener);
        		pubsubConnection.close();
        }
        if (connection != null) {
        		connection.close();
        }
        if (client != null) {
        		client.shutdown();
        }
    		logger.debug("Redis RedisSubscriptionDao destroyed!!");
    }
	public void afterPropertiesSet() throws Exception {
	}

}
