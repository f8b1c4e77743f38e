/*
 * Each query or insert opens a new connection to an in-memory H2 database named after the project
 * and kept open after close, so tables and rows persist across calls within one JVM.
 */
package com.quavivik.stubs.bigquery;

import com.google.api.client.util.Data;
import com.google.api.services.bigquery.model.ErrorProto;
import com.google.api.services.bigquery.model.QueryParameter;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableDataInsertAllRequest;
import com.google.api.services.bigquery.model.TableDataInsertAllResponse;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableRow;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.cloud.ServiceRpc;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.spi.BigQueryRpcFactory;
import com.google.cloud.bigquery.spi.v2.HttpBigQueryRpc;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the BigQuery service, which can't be had here: the client's query and insertAll
 * calls run on an in-memory H2 database of the project (a dataset is an H2 schema). Plugged in
 * through the client's service loader (META-INF/services); nothing else of the service is served.
 */
public class H2BigQueryRpc extends HttpBigQueryRpc {
	private static final Pattern PARAMETER = Pattern.compile("@(\\w+)");
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	public static class Factory implements BigQueryRpcFactory {
		@Override
		public ServiceRpc create(BigQueryOptions options) {
			return new H2BigQueryRpc(options);
		}
	}

	public H2BigQueryRpc(BigQueryOptions options) {
		super(options);
	}

	private Connection connect(String projectId) throws IOException {
		try {
			return DriverManager.getConnection("jdbc:h2:mem:bigquery-" + projectId + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Runs the query with its named parameters (@name) bound as values; a failing statement gives
	 * the error in the response, as the service does.
	 */
	@Override
	public QueryResponse queryRpcSkipExceptionTranslation(String projectId, QueryRequest content) throws IOException {
		Map<String, String> parameters = new HashMap<>();
		if (content.getQueryParameters() != null) {
			for (QueryParameter parameter : content.getQueryParameters()) {
				parameters.put(parameter.getName(), parameter.getParameterValue().getValue());
			}
		}
		List<String> values = new ArrayList<>();
		StringBuffer sql = new StringBuffer();
		Matcher matcher = PARAMETER.matcher(content.getQuery());
		while (matcher.find()) {
			values.add(parameters.get(matcher.group(1)));
			matcher.appendReplacement(sql, "?");
		}
		matcher.appendTail(sql);

		QueryResponse response = new QueryResponse().setJobComplete(true);
		try (Connection connection = connect(projectId); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			for (int inx = 0; inx < values.size(); inx++) {
				// Every parameter is bound as a string, whatever its declared type, unlike the
				// service, which types each parameter value.
				statement.setString(inx + 1, values.get(inx));
			}
			if (!statement.execute()) {
				return response.setSchema(new TableSchema().setFields(new ArrayList<>())).setNumDmlAffectedRows((long) statement.getUpdateCount());
			}
			ResultSet resultSet = statement.getResultSet();
			ResultSetMetaData meta = resultSet.getMetaData();
			List<TableFieldSchema> fields = new ArrayList<>();
			for (int inx = 1; inx <= meta.getColumnCount(); inx++) {
				fields.add(new TableFieldSchema().setName(meta.getColumnLabel(inx)).setType(typeOf(meta.getColumnType(inx))).setMode("NULLABLE"));
			}
			List<TableRow> rows = new ArrayList<>();
			while (resultSet.next()) {
				List<TableCell> cells = new ArrayList<>();
				for (int inx = 1; inx <= fields.size(); inx++) {
					String value = resultSet.getString(inx);
					cells.add(new TableCell().setV(value == null ? Data.NULL_STRING : value));
				}
				rows.add(new TableRow().setF(cells));
			}
			return response.setSchema(new TableSchema().setFields(fields)).setRows(rows).setTotalRows(BigInteger.valueOf(rows.size()));
		} catch (SQLException e) {
			return response.setErrors(List.of(new ErrorProto().setReason("invalidQuery").setMessage(e.getMessage())));
		}
	}

	/**
	 * NUMERIC and DECIMAL columns come back as FLOAT, and dates and timestamps as STRING, unlike
	 * the service, which has its own NUMERIC, DATE and TIMESTAMP types.
	 */
	private static String typeOf(int sqlType) {
		switch (sqlType) {
			case Types.BOOLEAN:
				return "BOOLEAN";
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				return "INTEGER";
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.DECIMAL:
			case Types.NUMERIC:
				return "FLOAT";
			default:
				return "STRING";
		}
	}

	/**
	 * Inserts each row into the H2 table dataset.table; a row that fails is reported in the
	 * response's insert errors.
	 */
	@Override
	public TableDataInsertAllResponse insertAllSkipExceptionTranslation(String projectId, String datasetId, String tableId, TableDataInsertAllRequest request) throws IOException {
		List<TableDataInsertAllResponse.InsertErrors> errors = new ArrayList<>();
		try (Connection connection = connect(projectId)) {
			for (int inx = 0; inx < request.getRows().size(); inx++) {
				// Each row's insertId is ignored, so a repeated row is stored again, unlike the
				// service's best-effort deduplication on insertId.
				Map<String, Object> row = request.getRows().get(inx).getJson();
				List<String> names = new ArrayList<>(row.keySet());
				names.add(datasetId);
				names.add(tableId);
				for (String name : names) {
					if (!IDENTIFIER.matcher(name).matches()) throw new IOException("Invalid name: " + name);
				}
				String sql = "INSERT INTO " + datasetId + "." + tableId + " (" + String.join(", ", row.keySet()) + ") VALUES (" + "?, ".repeat(row.size() - 1) + "?)";
				try (PreparedStatement statement = connection.prepareStatement(sql)) {
					int column = 1;
					for (Object value : row.values()) {
						statement.setObject(column++, value);
					}
					statement.executeUpdate();
				} catch (SQLException e) {
					errors.add(new TableDataInsertAllResponse.InsertErrors().setIndex((long) inx).setErrors(List.of(new ErrorProto().setReason("invalid").setMessage(e.getMessage()))));
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		return new TableDataInsertAllResponse().setInsertErrors(errors.isEmpty() ? null : errors);
	}
}
