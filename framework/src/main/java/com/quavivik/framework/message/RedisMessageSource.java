/*
 * Resolves message codes from Redis hashes keyed by code, with one field per lowercase language
 * code. It falls back to the "en" field and then to the default message or the code itself, and
 * finally replaces positional placeholders with the arguments.
 */
package com.quavivik.framework.message;

import com.quavivik.framework.dao.RedisDao;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

public class RedisMessageSource implements MessageSource {

	private RedisDao redisMessageStoreDao;

	public RedisMessageSource(RedisDao dao) {
    	redisMessageStoreDao = dao;
    }

	public String getMessage(String code, Object[] args, String defaultMsg, Locale locale) {
		// locale must not be null; for example Locale.JAPAN reads field "ja" of the hash named by
		// code.
		String msg = (String)redisMessageStoreDao.getCommand().hget(code, locale.getLanguage().toLowerCase());

		if (msg == null) {
			// 存在しない言語のため、englishを取得
			msg = (String)redisMessageStoreDao.getCommand().hget(code, "en");
		}
		if (msg == null) {
			// englishでも存在しない場合、defaultMsgまたはcodeを返却
			msg = defaultMsg == null ? code : defaultMsg;
		}
		for(int inx = 0; args != null && inx < args.length;inx++) {
			// Each {n} is replaced by args[n] as text, with null becoming "null"; "Hi {0}" with
			// args {7} gives "Hi 7".
			msg = msg.replace("{" + inx + "}", args[inx] + "");
		}

	    return msg;
	}

    @Override
    public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {

        // Without a default, an unresolved code comes back as itself instead of throwing
        // NoSuchMessageException.
        return getMessage(code, args, null, locale);
    }

	@Override
	public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
		// TODO 未対応

		return null;
	}

}
