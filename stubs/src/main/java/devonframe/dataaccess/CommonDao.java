/*
 * Passes each call straight to MyBatis: the ResultHandler select uses the default session, the
 * others look the session up by name and throw IllegalArgumentException when it is absent; batch
 * methods run one statement per item and sum the counts, and selectPagedList fetches every row and
 * cuts the page in memory.
 */
package devonframe.dataaccess;

import devonframe.paging.model.PagingList;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;

/**
 * Replaces outside code that no registry serves: runs each statement through MyBatis on the
 * application's SqlSession of the given name, or on the default one.
 */
public class CommonDao {

	private SqlSession sqlSession;

	private Map<String, SqlSession> sqlSessions;

	public CommonDao(SqlSession sqlSession, Map<String, SqlSession> sqlSessions) {
		this.sqlSession = sqlSession;
		this.sqlSessions = sqlSessions;
	}

	private SqlSession session(String sqlSessionName) {
		SqlSession session = sqlSessions.get(sqlSessionName);
		if (session == null) {
			throw new IllegalArgumentException("No SqlSession named " + sqlSessionName);
		}
		return session;
	}

	public void selectList(String queryId, Object parameter, ResultHandler handler) {
		sqlSession.select(queryId, parameter, handler);
	}

	public <E> List<E> selectList(String queryId, Object parameter, String sqlSessionName) {
		return session(sqlSessionName).selectList(queryId, parameter);
	}

	public <T> T select(String queryId, Object parameter, String sqlSessionName) {
		return session(sqlSessionName).selectOne(queryId, parameter);
	}

	/**
	 * Only the page asked for: targetRow is the 1-based first row, rowSize the rows of a page
	 * (defaultRowSize when absent); rows is the statement's total row count.
	 */
	@SuppressWarnings("unchecked")
	public List<?> selectPagedList(String queryId, Object parameter, String sqlSessionName) {
		Map<String, Object> paging = (Map<String, Object>) parameter;
		int defaultRowSize = intOf(paging.get("defaultRowSize"), 0);
		int rowSize = intOf(paging.get("rowSize"), defaultRowSize);
		int targetRow = intOf(paging.get("targetRow"), 1);

		List<Object> all = selectList(queryId, parameter, sqlSessionName);
		int rows = all.size();
		int pages = rowSize > 0 ? (rows + rowSize - 1) / rowSize : 0;
		PagingList<Object> page = new PagingList<>(rows, pages, intOf(paging.get("pageSize"), 0), rowSize, targetRow,
				(String) paging.get("orderBy"), defaultRowSize, (int[]) paging.get("customRowSize"));
		int from = Math.min(Math.max(targetRow - 1, 0), rows);
		page.addAll(all.subList(from, rowSize > 0 ? Math.min(from + rowSize, rows) : rows));
		return page;
	}

	private static int intOf(Object value, int defaultValue) {
		return value == null ? defaultValue : Integer.parseInt(String.valueOf(value));
	}

	public int insert(String queryId, Object parameter, String sqlSessionName) {
		return session(sqlSessionName).insert(queryId, parameter);
	}

	public int update(String queryId, Object parameter, String sqlSessionName) {
		return session(sqlSessionName).update(queryId, parameter);
	}

	public int delete(String queryId, Object parameter, String sqlSessionName) {
		return session(sqlSessionName).delete(queryId, parameter);
	}

	public int batchInsert(String queryId, List<?> parameters, String sqlSessionName) {
		int count = 0;
		for (Object parameter : parameters) {
			count += insert(queryId, parameter, sqlSessionName);
		}
		return count;
	}

	public int batchUpdate(String queryId, List<?> parameters, String sqlSessionName) {
		int count = 0;
		for (Object parameter : parameters) {
			count += update(queryId, parameter, sqlSessionName);
		}
		return count;
	}

	public int batchDelete(String queryId, List<?> parameters, String sqlSessionName) {
		int count = 0;
		for (Object parameter : parameters) {
			count += delete(queryId, parameter, sqlSessionName);
		}
		return count;
	}
}
