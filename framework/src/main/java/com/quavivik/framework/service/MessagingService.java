/*
 * Sends messages to users by tagging a DataItem with a "_target_" field and publishing it through
 * the RedisDao bean named redisSessionDao. That DAO posts it on its fixed message channel.
 */
package com.quavivik.framework.service;

import com.quavivik.framework.dao.RedisDao;
import com.quavivik.framework.vo.DataItem;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class MessagingService {
 	@Resource(name="redisSessionDao")
    RedisDao redisSessionDao;

 	// メッセージをユーザーに送信する（受信先、メッセージ種類、メッセージタイトル、メッセージ本文）
 	public void sendMessageToUser(String userId, String type, String title, String message) {
 		// Nothing is sent without a title and a body, but userId and type may be null.
 		if (title == null || message == null) return;

 		DataItem msg = new DataItem();
 		msg.put("_target_", userId);
 		msg.put("type", type);
 		msg.put("title", title);
 		msg.put("message", message);

 		redisSessionDao.publish(msg);
 	}

 	// メッセージを送信する（受信先、メッセージ本文）
 	public void sendToTarget(String userId, DataItem message) {
 		if (message == null) return;

 		// Changes the caller's DataItem and overwrites any existing "_target_".
 		message.put("_target_", userId);

 		redisSessionDao.publish(message);
 	}

 	// 放送メッセージを全員に送信する（メッセージ本文）
 	public void broadcast(DataItem message) {
 		if (message == null) return;
 		// The fixed "_all_" target is what sets a broadcast apart from a message for one user.
 		message.put("_target_", "_all_");

 		redisSessionDao.publish(message);
 	}
}
