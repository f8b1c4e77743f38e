/*
 * Keeps one Lettuce client and one shared connection to a given Redis host, port and database, and
 * stores DataItem values as JSON strings. The constructor picks a password from the env system
 * property and then opens the connection, so later calls reuse it. Single items live in string
 * keys and lists in Redis lists, parsed back item by item. destroy closes the connection before
 * shutting the client down.
 */
package com.quavivik.framework.dao;

import com.quavivik.framework.util.Util;
import com.quavivik.framework.vo.DataItem;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisDao {
	static final Logger logger = LoggerFactory.getLogger(RedisDao.class);

	public static final String	MESSAGE_CHANNEL = "_message_channel_";

    private RedisClient client;
    private StatefulRedisConnection<String, String> connection;

    private String host;
    private int port;
    private int db;

    /**
     * Read once per instance from the JVM system property; when it is unset, the switch below
     * falls to its default branch.
     */
    private String env = System.getProperty("env");
    private String auth = "";

    public RedisDao(final String host, final int port, final int db) {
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
	    		case "prd":
	    			auth = "<redis-password>";
	    			break;
	    		default:
	    			auth = "<redis-password>";
    		}

    		// Must run after host, port, db and auth are set, because init reads all four to build
    		// the URI.
    		init();
    }
    private void init() {
        RedisURI redisUri = RedisURI.Builder.redis(host, port)
        								.withPassword(auth.toCharArray())
        								.withDatabase(db)
        								.build();

        client = RedisClient.create(redisUri);
        connection = client.connect();
    }

    public DataItem get(String key) {
    		RedisCommands command = getCommand();
    		String content = ((String)command.get(key));

    		// A missing key yields null, not an empty DataItem.
    		if (content == null) return null;

    		return DataItem.parse(content);
    }
    public List<DataItem> getList(String key) {
    		RedisCommands command = getCommand();

    		long len = command.llen(key);
    		// An empty or missing list returns null, not an empty list.
    		if (len == 0) return null;

    		// The stop index len is one past the last element, and Redis clamps it, so a 3-item
    		// list read as 0..3 returns all 3 items.
    		List<String> slist = command.lrange(key, 0, len);
		List<DataItem> list = new ArrayList<DataItem>();
		for (String str : Util.emptyIfNull(slist)) {
			list.add(DataItem.parse(str));
		}

    		return list;
    }
    public void put(String key, DataItem item) {
    		put(key, item, 0);
    	}
    public void put(String key, DataItem item, int timeout) {
    		RedisCommands command = getCommand();

		// A zero or negative timeout stores the value with no expiry; 30 gives a 30-second expiry.
		if (timeout > 0) {
			command.set(key, item.toJson(), new SetArgs().px(Duration.ofSeconds(timeout)));
		} else {
			command.set(key, item.toJson());
		}
    }
    public void put(String key, List<DataItem> list) {
		put(key, list, 0);
    }

    public void put(String key, List<DataItem> list, int timeout) {
		RedisCommands command = getCommand();
		// Deleting first replaces any old list instead of appending to it; a null or empty list
		// leaves the key absent.
		command.del(key);

		for (DataItem item : Util.emptyIfNull(list)) {
			command.rpush(key, item.toJson());
		}

		// The expiry is set after the pushes, because the key does not exist until the first push.
		if (timeout > 0) {
			command.expire(key, Duration.ofSeconds(timeout));
		}

    }
    public void publish(DataItem message) {
		// A null message goes out as an empty DataItem; the publish is asynchronous and the call
		// does not wait for it.
		if (message == null) message = new DataItem();

		connection.async().publish(MESSAGE_CHANNEL, message.toJson());
    }

    @SuppressWarnings("unchecked")
	public RedisCommands getCommand() {
	    	if (client==null) {
	    		init();
	    	}
	    return connection.sync();
    }

    @SuppressWarnings("unchecked")
	public RedisAsyncCommands getAsyncCommand() {
	    	// Unlike getCommand, this does not call init first.
	    	return connection.async();
    }

    public void destroy() {
        if (connection != null) {
        	connection.close();
        }
        if (client != null) {
        	client.shutdown();
        }
    		logger.debug("Redis RedisDao destroyed!!");
    }

}
