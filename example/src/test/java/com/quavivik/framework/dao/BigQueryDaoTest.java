/*
 * Tests BigQueryDao against the project named by gcp.project-id. Each test starts from a newly
 * created ds.items table holding two rows, the second without a note. The tests cover a
 * named-parameter query, CSV export, failures thrown as FrameworkException, and a DAO set to the
 * local environment whose calls reach nothing.
 */
package com.quavivik.framework.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.quavivik.framework.exception.FrameworkException;
import com.quavivik.framework.vo.DataItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(locations = "classpath:applicationContext.xml")
class BigQueryDaoTest {

	@Resource
	BigQueryDao bigQueryDao;
	@Value("${gcp.project-id}")
	String projectId;

	@BeforeEach
	void createTable() {
		bigQueryDao.execute("CREATE SCHEMA IF NOT EXISTS ds");
		bigQueryDao.execute("DROP TABLE IF EXISTS ds.items");
		// Dropping and recreating the table before each test keeps it at exactly two rows,
		// whatever earlier tests did.
		bigQueryDao.execute("CREATE TABLE ds.items (id INT, name VARCHAR(20), note VARCHAR(20))");
		bigQueryDao.insertAll(projectId, "ds", "items", List.of(
				new DataItem().append("id", 1).append("name", "a").append("note", "x"),
				new DataItem().append("id", 2).append("name", "b")));
	}

	@Test
	void queryWithANamedParameterLeavesNullColumnsOut() {
		List<DataItem> rows = bigQueryDao.executeQuery("SELECT id, name, note FROM ds.items WHERE name = @name", new DataItem("name", "b"));

		// Row 2 has no note, so that column is absent from its DataItem rather than present with a
		// null value.
		assertEquals("[{id=2, name=b}]", rows.toString());
	}

	@Test
	void exportCsvWritesHeaderAndOneLineARow() throws Exception {
		File file = bigQueryDao.exportCsv("SELECT id, name, note FROM ds.items ORDER BY id");

		// The null note becomes an empty field, so row 2 ends with a trailing comma.
		assertEquals(List.of("id,name,note", "1,a,x", "2,b,"), Files.readAllLines(file.toPath()));
		// The test deletes the exported file itself.
		file.delete();
	}

	@Test
	void aFailingStatementThrowsFrameworkException() {
		assertThrows(FrameworkException.class, () -> bigQueryDao.execute("SELECT * FROM ds.missing"));
		assertThrows(FrameworkException.class, () -> bigQueryDao.executeQuery("SELECT * FROM ds.missing", new DataItem()));
		assertThrows(FrameworkException.class, () -> bigQueryDao.exportCsv("SELECT * FROM ds.missing"));
	}

	@Test
	void localEnvBuildsNoClient() throws Exception {
		BigQueryDao local = new BigQueryDao();
		// env is set before afterPropertiesSet so that the initialization sees the local setting.
		local.env = "local";
		local.afterPropertiesSet();

		local.execute("DROP TABLE ds.items");
		local.insertAll(projectId, "ds", "items", List.of(new DataItem("id", 3)));
		assertNull(local.exportCsv("SELECT 1"));
		assertEquals(List.of(), local.executeQuery("SELECT * FROM ds.items", new DataItem()));
		// The configured DAO still counts both rows, which shows the local DROP and insert never
		// ran.
		assertEquals(2, bigQueryDao.executeQuery("SELECT id FROM ds.items", new DataItem()).size());
	}
}
