/*
 * Exercises CachedDao against the databases and Redis stores wired in applicationContext.xml. Each
 * test starts with an empty member table, a flushed cache database, and a cleared session, archive
 * selector and transaction log on the thread. The tests cover read routing (main; replica inside a
 * read-only transaction; archive while a selector is set) and cached reads that outlast database
 * changes. They also cover row handlers, paging, session users on writes, SYS_004 refusals, and
 * the checksum a write leaves.
 */
package com.quavivik.framework.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.quavivik.framework.exception.FrameworkException;
import com.quavivik.framework.threadLocal.ArchiveSelectorThreadLocal;
import com.quavivik.framework.threadLocal.SessionThreadLocal;
import com.quavivik.framework.threadLocal.TransactionLogThreadLocal;
import com.quavivik.framework.vo.DataItem;
import com.quavivik.framework.vo.DataItemRowHandler;
import com.quavivik.framework.vo.PagingResult;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class CachedDaoTest {
	static final String MEMBERS = "example.member.selectMembers";

	@Resource
	CachedDao cachedDao;
	@Resource
	RedisDao redisCacheDao;
	@Resource
	RedisDao redisTransactionTrackingDao;
	@Resource
	DataSource mainDataSource;
	@Resource
	PlatformTransactionManager transactionManager;

	/**
	 * Reads and changes rows directly on the main database, past the DAO and its cache.
	 */
	JdbcTemplate main;

	@BeforeEach
	void reset() {
		main = new JdbcTemplate(mainDataSource);
		main.update("DELETE FROM member");
		// Empties only the cache DAO's Redis database, so cached rows from an earlier test cannot
		// answer a read.
		redisCacheDao.getCommand().flushdb();
		// Thread-local values outlive a test on the same thread, so all three are reset.
		SessionThreadLocal.set(null);
		ArchiveSelectorThreadLocal.set(null);
		TransactionLogThreadLocal.clear();
	}

	static DataItem member(int id, String name) {
		return new DataItem().append("memberId", id).append("name", name);
	}

	List<String> names() {
		return main.queryForList("SELECT name FROM member ORDER BY member_id", String.class);
	}

	<T> T readOnly(Supplier<T> call) {
		// Inside this read-only transaction the DAO sends reads to the replica and refuses writes,
		// as the tests below check.
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setReadOnly(true);
		return template.execute(status -> call.get());
	}

	@Test
	void readsGoToMainReplicaOrArchiveAndAreLogged() {
		cachedDao.insert("example.member.insertMember", member(1, "main"));

		assertEquals("main", cachedDao.selectList(MEMBERS).get(0).getString("name"));
		// The replica and archive answer member 1 with their own names, so the name shows which
		// database served each read.
		assertEquals("replica", readOnly(() -> cachedDao.selectList(MEMBERS)).get(0).getString("name"));
		ArchiveSelectorThreadLocal.set("old");
		assertEquals("archive", cachedDao.select("example.member.selectMember", new DataItem("memberId", 1)).getString("name"));
		ArchiveSelectorThreadLocal.set(null);

		// Entries are in call order, one per DAO call made on this thread since the clear.
		List<DataItem> log = DataItem.parse(TransactionLogThreadLocal.getDataSourceLog()).getList("DATASOURCE_LOG");
		List<String> sessions = new ArrayList<>();
		for (DataItem entry : log) {
			sessions.add(entry.getString("method") + ":" + entry.getString("sqlSessionName"));
		}
		// The insert and the plain read go to main, the read-only read to the replica, and the
		// selector read to the archive.
		assertEquals(List.of("insert:mainSqlSession", "selectList:mainSqlSession", "selectList:replicaSqlSession", "select:archiveSqlSession"), sessions);
		// Entry 2 is the replica read, flagged readOnly because it ran in the read-only
		// transaction.
		assertTrue(log.get(2).getBoolean("readOnly"));
	}

	@Test
	void cachedReadsGiveTheSameRowsInTheSameOrder() {
		cachedDao.insert("example.member.insertMember", member(1, "a"));

		DataItem first = cachedDao.select(MEMBERS, true);
		// Changed behind the cache, so an identical second answer shows it came from the cache.
		main.update("UPDATE member SET name = 'changed'");
		assertEquals(first.toJson(), cachedDao.select(MEMBERS, true).toJson());

		cachedDao.insertList("example.member.insertMember", List.of(member(3, "c"), member(2, "b")));
		// The flush forces the next cached read to the database, which now holds ids 1, 2 and 3.
		redisCacheDao.getCommand().flushdb();
		List<DataItem> rows = cachedDao.selectList(MEMBERS, true);
		main.update("DELETE FROM member");
		// Even after every row is deleted, the cached list comes back with the same rows in the
		// same order.
		assertEquals(rows.toString(), cachedDao.selectList(MEMBERS, true).toString());
		// The rows are in memberId order (1, 2, 3), not insert order (3, then 2), and member 1
		// keeps the name set directly.
		assertEquals("[changed, b, c]", rows.stream().map(row -> row.getString("name")).toList().toString());
		// Without the cache flag the read goes to the emptied table.
		assertTrue(cachedDao.selectList(MEMBERS).isEmpty());
	}

	@Test
	void rowHandlerGetsCamelCasedRowsCarryingMeta() {
		// The name holds "]]>" so that the XML check below sees the CDATA split.
		cachedDao.insert("example.member.insertMember", member(1, "a]]>"));
		List<DataItem> rows = new ArrayList<>();

		cachedDao.selectList(MEMBERS, null, new DataItemRowHandler() {
			protected void processDataItemRow(DataItem item) {
				rows.add(item);
			}
		});

		// With no session created_by is null, so createdBy is missing from the keys even though
		// the meta still lists that column.
		assertEquals(List.of("memberId", "name"), List.copyOf(rows.get(0).keySet()));
		assertEquals("memberId|4|32|0,name|12|100|0,createdBy|12|100|0", rows.get(0).getMeta());
		// "]]>" is split across two CDATA sections so it cannot end the section early; the null
		// createdBy is written as an empty CDATA element.
		assertTrue(cachedDao.selectList(MEMBERS).get(0).toXml().endsWith("<memberId><![CDATA[1]]></memberId>\n<name><![CDATA[a]]]]><![CDATA[>]]></name>\n<createdBy><![CDATA[]]></createdBy>\n"));
	}

	@Test
	void pagedListGivesThePageAskedFor() {
		for (int id = 1; id <= 5; id++) {
			cachedDao.insert("example.member.insertMember", member(id, "m" + id));
		}
		// With 5 rows, targetRow 3 and rowSize 2 give rows 3 and 4, and 5 / 2 rounded up gives 3
		// pages; pageSize is echoed back.
		DataItem paging = new DataItem().append("targetRow", 3).append("rowSize", 2).append("pageSize", 10);

		// The paging settings travel under the _paging_ key of the third argument.
		PagingResult page = cachedDao.selectPagedList(MEMBERS, new DataItem(), new DataItem("_paging_", paging));

		assertEquals("[m3, m4]", page.getList().stream().map(row -> row.getString("name")).toList().toString());
		assertEquals(5, page.getRows());
		assertEquals(3, page.getPages());
		assertEquals(2, page.getRowSize());
		assertEquals(3, page.getTargetRow());
		assertEquals(10, page.getPageSize());
		// A null parameter item is accepted and gives the same total.
		assertEquals(5, cachedDao.selectPagedList(MEMBERS, null, new DataItem("_paging_", paging)).getRows());
	}

	@Test
	void eachWriteChangesTheDatabaseAndCarriesTheSession() {
		// Every insert below records u1 as created_by.
		SessionThreadLocal.set(new DataItem("userId", "u1"));

		assertEquals(1, cachedDao.insert("example.member.insertMember", member(1, "a")));
		// insertList returns the summed row count, 2 for two rows.
		assertEquals(2, cachedDao.insertList("example.member.insertMember", List.of(member(2, "b"), member(3, "c"))));
		assertEquals(List.of("u1", "u1", "u1"), main.queryForList("SELECT created_by FROM member", String.class));
		assertEquals(1, cachedDao.update("example.member.updateMember", member(1, "A")));
		assertEquals(2, cachedDao.updateList("example.member.updateMember", List.of(member(2, "B"), member(3, "C"))));
		assertEquals(List.of("A", "B", "C"), names());
		assertEquals(1, cachedDao.delete("example.member.deleteMember", member(1, null)));
		assertEquals(2, cachedDao.deleteList("example.member.deleteMember", List.of(member(2, null), member(3, null))));
		assertEquals(List.of(), names());
	}

	@Test
	void writesAreRefusedInArchiveModeOnTheArchiveAndReadOnly() {
		// With a selector set, even an empty list is refused, so the check happens before any
		// statement runs.
		ArchiveSelectorThreadLocal.set("old");
		assertSys004(() -> cachedDao.insert("example.member.insertMember", member(1, "a")));
		assertSys004(() -> cachedDao.deleteList("example.member.deleteMember", List.of()));
		ArchiveSelectorThreadLocal.set(null);
		assertSys004(() -> readOnly(() -> cachedDao.update("example.member.updateMember", member(1, "a"))));
		// A DAO built on the archive session refuses writes even without a selector.
		assertSys004(() -> new CachedDao("archiveSqlSession").insertList("example.member.insertMember", List.of()));
		// None of the refused calls wrote a row.
		assertEquals(List.of(), names());
	}

	void assertSys004(Runnable write) {
		// Checks the code, so a refusal cannot be mistaken for another FrameworkException.
		assertEquals("SYS_004", assertThrows(FrameworkException.class, write::run).getCode());
	}

	@Test
	void replicatedWriteLeavesItsChecksum() {
		cachedDao.insert("example.member.insertMember", member(1, "a"));

		// Entry 0 is the insert; its checksum is the id the write left behind.
		DataItem log = DataItem.parse(TransactionLogThreadLocal.getDataSourceLog()).getList("DATASOURCE_LOG").get(0);
		String checksum = log.getString("checksum");
		// The main database keeps the checksum as txn_id in txn_checksum.
		assertEquals(1, main.queryForObject("SELECT COUNT(*) FROM txn_checksum WHERE txn_id = ?", Integer.class, checksum));
		// The tracking store keeps checksums in a Redis list keyed by the current hour in
		// yyyy-MM-dd-HH form.
		String hour = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH"));
		assertTrue(redisTransactionTrackingDao.getCommand().lrange(hour, 0, -1).contains(checksum));
	}
}
