/*
 * Wraps devonframe's CommonDao so that each call runs against a named SQL session chosen per call,
 * converts result keys to camel case, and appends a routing and timing entry to
 * TransactionLogThreadLocal (the row-handler selectList skips all three). Reads switch to the
 * archive session when ArchiveSelectorThreadLocal is set. Otherwise, with replication enabled,
 * reads inside a read-only transaction go to the replica. Reads may be cached in Redis under
 * queryId plus an MD5 of the parameter JSON. Writes always use the base session and are refused in
 * archive or read-only context; with replication on, each write also stores a fresh UUID through
 * the com.system.insertChecksum statement and in an hourly Redis list.
 */
package com.quavivik.framework.dao;

import com.quavivik.framework.exception.FrameworkException;
import com.quavivik.framework.threadLocal.ArchiveSelectorThreadLocal;
import com.quavivik.framework.threadLocal.SessionThreadLocal;
import com.quavivik.framework.threadLocal.TransactionLogThreadLocal;
import com.quavivik.framework.util.Constants;
import com.quavivik.framework.util.Util;
import com.quavivik.framework.vo.DataItem;
import com.quavivik.framework.vo.DataItemRowHandler;
import com.quavivik.framework.vo.PagingDataItem;
import com.quavivik.framework.vo.PagingResult;

import devonframe.dataaccess.CommonDao;
import devonframe.paging.model.PagingList;

import io.lettuce.core.api.sync.RedisCommands;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * DB access with optional Redis caching and routing to main, replica or archive sessions.
 */
public class CachedDao {
    private static final Logger logger = LoggerFactory.getLogger(CachedDao.class);
    /**
     * Session names handed to CommonDao to pick the target database; reads may switch among them,
     * while writes always use sqlSessionName.
     */
    private final String REPLICA = "replicaSqlSession";
    private final String MAIN = "mainSqlSession";
    private final String ARCHIVE = "archiveSqlSession";

    /**
     * Holds cached query results; checksum lists live in the separately named
     * redisTransactionTrackingDao.
     */
    @Autowired
	RedisDao redisCacheDao;

	@Resource(name="redisTransactionTrackingDao")
    RedisDao redisTransactionTrackingDao;
    
    @Resource(name="commonDao")
	CommonDao commonDao;
    
	@Value("${redis.default.ttl}")
	int redisDefaultTtl;

	/**
	 * Global switch: a read is cached only when this and the per-call useCache flag are both true.
	 */
	@Value("${project.use-redis-cache}")
	boolean projectUseCache;

    /**
     * Turns on replica routing for reads and checksum recording for writes.
     */
    @Value("${project.use-replication}")
    boolean useReplication;
    
    /**
     * Base session fixed at construction; writes always use it and every read starts from it
     * before routing.
     */
    private String sqlSessionName;

    public CachedDao(String sqlSessionName) {
        this.sqlSessionName = sqlSessionName;
    }


    /**
     * Row-handler path with no routing, caching, camel-casing or logging; the "session" entry is
     * added only if the caller did not supply one.
     */
    public void selectList(String queryId, DataItem parameter, DataItemRowHandler handler) {

        if (parameter==null) parameter = new DataItem();
        if (!parameter.containsKey("session")) parameter.put("session", SessionThreadLocal.get());
        
        commonDao.selectList(queryId, parameter, handler);
    }
    
    public List<DataItem> selectList(String queryId, DataItem parameter, boolean useCache) {
        // Reflects the surrounding Spring transaction, so it is false when no transaction is
        // active.
        boolean isReadOnly = TransactionSynchronizationManager.isCurrentTransactionReadOnly();
        logger.debug("## Transaction ReadOnly : "+isReadOnly+", Use Replication : "+useReplication);

        if (parameter==null) parameter = new DataItem();
        if (!parameter.containsKey("session")) parameter.put("session", SessionThreadLocal.get());

        long lap = System.currentTimeMillis();
        String _sqlSessionName = this.sqlSessionName;
        String checksum = null;

        // Archive mode takes precedence over replication; readOnly is forced to true here only for
        // the log entry.
        if (ArchiveSelectorThreadLocal.isArchive()) {
            _sqlSessionName = ARCHIVE;
            isReadOnly = true;
            logger.debug("## Archive mode applied - selectList !!");
        } else if (useReplication) {
            // 読み取り専用の場合はコピーに振る
            if (isReadOnly) _sqlSessionName = REPLICA;
            
            // レプリカ同期チェック
            checksum = getLatestChecksum();
            // isChecksumExists always returns true, so this never falls back to MAIN;
            // getLatestChecksum still queries Redis on every replicated read, read-only or not,
            // and its value only reaches the log.
            if (isChecksumExists(checksum) == false) _sqlSessionName = MAIN;
        } 

        List<DataItem> list = null;
		if (projectUseCache && useCache) {
            logger.debug("## Cache data !!!!");
        
			// The key includes the "session" entry added above, so different session values get
			// separate entries; for example, queryId "user.list" gives "user.list-" followed by 32
			// uppercase hex digits.
			String key = queryId + "-" + DigestUtils.md5Hex(parameter.toJson()).toUpperCase();
			// On a hit the stored, already camel-cased list is returned, and the chosen session is
			// logged even though no query ran.
			list = redisCacheDao.getList(key);

			if (list == null) {
                list = commonDao.selectList(queryId, parameter, _sqlSessionName);
                for (DataItem item : Util.emptyIfNull(list)) {
                    item.toCamelCase();
                }

                // The camel-cased list is what gets stored, so hits and misses return the same key
                // style.
                redisCacheDao.put(key, list, redisDefaultTtl);
			}
		} else {
            list = commonDao.selectList(queryId, parameter, _sqlSessionName);
            for (DataItem item : Util.emptyIfNull(list)) {
                item.toCamelCase();
            }
        }
        
        DataItem log = new DataItem();
        log.put("method", "selectList");
        log.put("queryId", queryId);
        log.put("readOnly", isReadOnly);
        log.put("sqlSessionNameBase", this.sqlSessionName);
        log.put("sqlSessionName", _sqlSessionName);
        // Prefixing with "" keeps a null base name from throwing; for example, base mainSqlSession
        // routed to replicaSqlSession logs true.
        log.put("sqlSessionNameChanged", (!(""+this.sqlSessionName).equals(_sqlSessionName)));
        log.put("checksum", checksum);
        // Elapsed milliseconds include Redis lookups and routing, not just the DB call.
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

		return list;
    }

    public List<DataItem> selectList(String queryId, DataItem parameter) {
        return selectList(queryId, parameter, false);
    }
 
    public List<DataItem> selectList(String queryId) {
        return selectList(queryId, (DataItem) null, false);
    }

    public List<DataItem> selectList(String queryId, boolean useCache) {
        return selectList(queryId, (DataItem) null, useCache);
    }

    public DataItem select(String queryId) {
        return select(queryId, (DataItem) null, false);
    }

    public DataItem select(String queryId, boolean useCache) {
        return select(queryId, (DataItem) null, useCache);
    }
    
    public DataItem select(String queryId, DataItem parameter) {
        return select(queryId, parameter, false);
    }

    /**
     * Unlike selectList, this always overwrites any caller-supplied "session" entry and applies
     * routing before the parameter is normalized.
     */
    public DataItem select(String queryId, DataItem parameter, boolean useCache) {
        boolean isReadOnly = TransactionSynchronizationManager.isCurrentTransactionReadOnly();
        logger.debug("## Transaction ReadOnly : "+isReadOnly+", Use Replication : "+useReplication);

        long lap = System.currentTimeMillis();

        String _sqlSessionName = sqlSessionName;
        String checksum = null;

        if (ArchiveSelectorThreadLocal.isArchive()) {
            _sqlSessionName = ARCHIVE;
            isReadOnly = true;
            logger.debug("## Archive mode applied - select !!");
        } else if (useReplication) {
            // 読み取り専用の場合はコピーに振る
            if (isReadOnly) _sqlSessionName = REPLICA;
            
            // レプリカ同期チェック
            checksum = getLatestChecksum();
            if (isChecksumExists(checksum) == false) _sqlSessionName = MAIN;
        } 
        
        logger.debug("## select queryId : "+queryId);
        logger.debug("## sqlSessionName : "+_sqlSessionName);
        logger.debug("## useCache : "+useCache);
        if (parameter==null) parameter = new DataItem();
        parameter.put("session", SessionThreadLocal.get());
        
        DataItem result = null;
		if (projectUseCache && useCache) {
            logger.debug("## Cache data !!!!");

			String key = queryId + "-" + DigestUtils.md5Hex(parameter.toJson()).toUpperCase();
			result = redisCacheDao.get(key);

			if (result == null) {
                result = (DataItem) commonDao.select(queryId, parameter, _sqlSessionName);

                // A null result is not cached, so a query that matches no row reaches the database
                // on every call.
                if (result != null) {
                    result.toCamelCase();

                    redisCacheDao.put(key, result, redisDefaultTtl);
                }
			}
		} else {
            result = (DataItem) commonDao.select(queryId, parameter, _sqlSessionName);
            if (result != null) result.toCamelCase();
        }

        DataItem log = new DataItem();
        log.put("method", "select");
        log.put("queryId", queryId);
        log.put("readOnly", isReadOnly);
        log.put("sqlSessionNameBase", sqlSessionName);
        log.put("sqlSessionName", _sqlSessionName);
        log.put("sqlSessionNameChanged", (!(""+sqlSessionName).equals(_sqlSessionName)) );
        log.put("checksum", checksum);
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

        return result;
    }

    /**
     * Not cached; meta must be non-null and carry paging info, and archive mode here leaves
     * readOnly as the transaction reports it.
     */
    public PagingResult selectPagedList(String queryId, DataItem parameter, DataItem meta) {
        boolean isReadOnly = TransactionSynchronizationManager.isCurrentTransactionReadOnly();
        logger.debug("## Transaction ReadOnly : "+isReadOnly+", Use Replication : "+useReplication);

        // The caller's map is also stamped with the session, even though pagingParam is stamped
        // again below.
        if (parameter!=null) parameter.put("session", SessionThreadLocal.get());

        long lap = System.currentTimeMillis();
        String _sqlSessionName = this.sqlSessionName;
        String checksum = null;

        if (ArchiveSelectorThreadLocal.isArchive()) {
            _sqlSessionName = ARCHIVE;
            logger.debug("## Archive mode applied - selectPagedList !!");
        } else if (useReplication) {
            // 読み取り専用の場合はコピーに振る
            if (isReadOnly) _sqlSessionName = REPLICA;
            
            // レプリカ同期チェック
            checksum = getLatestChecksum();
            if (isChecksumExists(checksum) == false) _sqlSessionName = MAIN;
        }
        
        logger.debug("## selectPagedList queryId : "+queryId);
        logger.debug("## sqlSessionName : "+_sqlSessionName);

        PagingDataItem pagingParam = new PagingDataItem() ;
        if (parameter!=null) pagingParam.putAll(parameter);
        // Paging settings come from meta under Constants.PAGING_INFO, not from parameter.
        pagingParam.setPaginInfo(meta.getDataItem(Constants.PAGING_INFO));
        pagingParam.put("session", SessionThreadLocal.get());

        PagingList<PagingDataItem> pagedList = (PagingList<PagingDataItem>) commonDao.selectPagedList(queryId, pagingParam, _sqlSessionName);
        // Built from the paging metadata only; the rows are appended by the loop below.
        PagingResult result = new PagingResult(pagedList.getRows(), pagedList.getPages(), pagedList.getPageSize(), pagedList.getRowSize(), pagedList.getTargetRow(), pagedList.getOrderBy(), pagedList.getDefaultRowSize(), pagedList.getCustomRowSize()) ;
        // Null rows are skipped, and each remaining row is camel-cased in place and appended; a
        // row that is not a DataItem would throw ClassCastException.
        for (Object item : Util.emptyIfNull(pagedList)) {
            if (item==null) continue;
            DataItem _item = (DataItem) item;
            result.getList().add(_item.toCamelCase());
        }

        DataItem log = new DataItem();
        log.put("method", "selectPagedList");
        log.put("queryId", queryId);
        log.put("readOnly", isReadOnly);
        log.put("sqlSessionNameBase", this.sqlSessionName);
        log.put("sqlSessionName", _sqlSessionName);
        log.put("sqlSessionNameChanged", (!(""+this.sqlSessionName).equals(_sqlSessionName)));
        log.put("checksum", checksum);
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

        return result;
    }

    /**
     * checkReadOnly runs before any database work, so a refused write leaves no row and no
     * checksum; the checksum is recorded only after the insert returns.
     */
    public int insert(String queryId, DataItem parameter) {
        long lap = System.currentTimeMillis();
        checkReadOnly();

        // A null parameter is passed through as null rather than replaced.
        if (parameter!=null) parameter.put("session", SessionThreadLocal.get());
        int result = commonDao.insert(queryId, parameter, sqlSessionName);

        String checksum = insertChecksum(sqlSessionName);

        DataItem log = new DataItem();
        log.put("method", "insert");
        log.put("queryId", queryId);
        log.put("sqlSessionName", sqlSessionName);
        log.put("checksum", checksum);
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

		return result;
    }

    public int insertList(String queryId, List<DataItem> parameter) {
        long lap = System.currentTimeMillis();
        checkReadOnly();

        // Each element is stamped individually; a null list skips the loop and is handed to
        // batchInsert as null.
        for (DataItem paramItem : Util.emptyIfNull(parameter)) {
            paramItem.put("session", SessionThreadLocal.get());
        }
        int result = commonDao.batchInsert(queryId, parameter, sqlSessionName);

        String checksum = insertChecksum(sqlSessionName);

        DataItem log = new DataItem();
        log.put("method", "insertList");
        log.put("queryId", queryId);
        log.put("sqlSessionName", sqlSessionName);
        log.put("checksum", checksum);
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

		return result;
    }

    public int update(String queryId, DataItem parameter) {
		long lap = System.currentTimeMillis();
        checkReadOnly();

        if (parameter!=null)  parameter.put("session", SessionThreadLocal.get());
        int result = commonDao.update(queryId, parameter, sqlSessionName);

        String checksum = insertChecksum(sqlSessionName);

        DataItem log = new DataItem();
        log.put("method", "update");
        log.put("queryId", queryId);
        log.put("sqlSessionName", sqlSessionName);
        log.put("checksum", checksum);
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

		return result;
    }
    
    public int updateList(String queryId, List<DataItem> parameter) {
		long lap = System.currentTimeMillis();
        checkReadOnly();

        for (DataItem paramItem : Util.emptyIfNull(parameter)) {
            paramItem.put("session", SessionThreadLocal.get());
        }
        int result = commonDao.batchUpdate(queryId, parameter, sqlSessionName);

        String checksum = insertChecksum(sqlSessionName);

        DataItem log = new DataItem();
        log.put("method", "updateList");
        log.put("queryId", queryId);
        log.put("sqlSessionName", sqlSessionName);
        log.put("checksum", checksum);
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

		return result;
    }

    /**
     * Unlike insert and update, the parameter is not stamped with the session value.
     */
    public int delete(String queryId, DataItem parameter) {
		long lap = System.currentTimeMillis();
        checkReadOnly();

        int result = commonDao.delete(queryId, parameter, sqlSessionName);

        String checksum = insertChecksum(sqlSessionName);

        DataItem log = new DataItem();
        log.put("method", "delete");
        log.put("queryId", queryId);
        log.put("sqlSessionName", sqlSessionName);
        log.put("checksum", checksum);
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

		return result;
    }

    public int deleteList(String queryId, List<DataItem> parameter) {
		long lap = System.currentTimeMillis();
        checkReadOnly();

        // Elements are passed without a session entry, matching delete.
        int result = commonDao.batchDelete(queryId, parameter, sqlSessionName);

        String checksum = insertChecksum(sqlSessionName);

        DataItem log = new DataItem();
        log.put("method", "deleteList");
        log.put("queryId", queryId);
        log.put("sqlSessionName", sqlSessionName);
        log.put("checksum", checksum);
        log.put("lap", System.currentTimeMillis() - lap);

        TransactionLogThreadLocal.addDataSourceLog(log);

		return result;
    }


    ////////////////////////////////////////////////////////////////
    // Utilities
    ////////////////////////////////////////////////////////////////

    private void checkReadOnly() {
        // Any of the three conditions refuses the write with error SYS_004 and the base session
        // name as its argument.
        if (
            ArchiveSelectorThreadLocal.isArchive()
            || ARCHIVE.equals(sqlSessionName)
            || TransactionSynchronizationManager.isCurrentTransactionReadOnly()
            ) {
            throw new FrameworkException(new String[]{"SYS_004", sqlSessionName});
        }
    }

    /**
     * The parameter shadows the field and callers pass the field; returns "N/A" when replication
     * is off, otherwise the UUID that was written as txnId.
     */
    private String insertChecksum(String sqlSessionName) {
        if (useReplication == false) {
            return "N/A";
        }

        String checksum = generateChecksum();

        commonDao.insert("com.system.insertChecksum", new DataItem().append("txnId", checksum), sqlSessionName);

        return checksum;
    }

    // The replica is always treated as in sync
    private boolean isChecksumExists(String checksum) {
        return true;
    }

    /**
     * Hour-granular key pattern, so every write within the same clock hour pushes into one Redis
     * list.
     */
    DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH");
    private String generateChecksum() {
        String key = LocalDateTime.now().format(format);
        String checksum = Util.uuid();
        
		RedisCommands command = redisTransactionTrackingDao.getCommand();

        // １時間分のチェックサムを取得できるようにする
        command.lpush(key, checksum);
        // The expiry is reset to 3600 seconds on each push, so an hour's list survives one hour
        // past its most recent write.
        command.expire(key, 3600);

        logger.debug("########## CheckSum Insert key : ["+key+"] checksum :["+checksum+"]");

		return checksum;
    }

    /**
     * Reads one entry from the current hour's list and one from the previous hour's, substituting
     * "dummy" for an empty or expired list; for example, an expired previous hour gives
     * "<uuid>,dummy".
     */
    private String getLatestChecksum() {
        String checksum = "";
        String key1 = LocalDateTime.now().format(format);
        String key2 = LocalDateTime.now().minusHours(1).format(format);
        
        RedisCommands command = redisTransactionTrackingDao.getCommand();

        List<String> list = new ArrayList<>();
        // lrange from -1 to -1 returns the tail element, which with lpush is the earliest checksum
        // pushed under that key.
        List<String> l1 = command.lrange(key1, -1, -1);
        if (l1!=null && l1.size()>0) { list.add(l1.get(0));} else { list.add("dummy"); }
        List<String> l2 = command.lrange(key2, -1, -1);
        if (l2!=null && l2.size()>0) { list.add(l2.get(0));} else { list.add("dummy"); }

        checksum = String.join(",", list);

        logger.debug("########## CheckSum for Replica  checksum :["+checksum+"]");

		return checksum;
    }
}
