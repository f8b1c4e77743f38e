/*
 * Wraps one BigQuery client that afterPropertiesSet builds from a credential file under gcp/ on
 * the classpath, scoped to cloud-platform and bound to the configured project. insertAll streams
 * DataItem maps as table rows and only logs row errors. execute runs a statement and discards its
 * result. exportCsv writes a query result to a temporary CSV file. executeQuery binds parameters
 * by name and maps each result row to a DataItem. All four read the shared client field and return
 * early when it is null, so they depend on initialization having succeeded.
 */
package com.quavivik.framework.dao;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableResult;
import com.google.common.collect.Lists;
import com.quavivik.framework.exception.FrameworkException;
import com.quavivik.framework.util.Util;
import com.quavivik.framework.vo.DataItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

/**
 * BigQuery access; when env is "local" no client is built, and every method then returns early
 * without contacting BigQuery.
 */
public class BigQueryDao implements InitializingBean, DisposableBean {
    static final Logger logger = LoggerFactory.getLogger(BigQueryDao.class);
   
    /**
     * Read through SpEL from the JVM system property 'env', not from application properties; when
     * the property is unset this is null, which is not "local", so the client is still built.
     */
    @Value("#{systemProperties['env']}")
	String env ;
	
	@Value("${gcp.project-id}")
	String gcpProjectId ;
	
	/**
	 * File name resolved relative to the gcp/ folder on the classpath in afterPropertiesSet.
	 */
	@Value("${gcp.credential}")
	String gcpCredential ;
	
	/**
	 * Stays null in local mode or when building throws BigQueryException; every method checks it
	 * before use.
	 */
	BigQuery bigquery;

    /**
     * Each DataItem becomes one row keyed by column name, all sent in a single request; rows must
     * be non-null, since a null list throws NullPointerException in the loop.
     */
    public void insertAll(String projectId, String datasetName, String tableName, List<DataItem> rows) {
        if (bigquery==null) {
            logger.debug("BigQueryDao : bigquery instance is Null!!!!!!! ");
            return;
        }
        
        TableId tableId = TableId.of(projectId, datasetName, tableName);
        
        InsertAllRequest.Builder builder = InsertAllRequest.newBuilder(tableId);

        for (DataItem row : rows) {
            builder.addRow(row);
        }
        
        InsertAllResponse response = bigquery.insertAll(builder.build());
        // Per-row failures are only logged at error level; the caller receives no exception or
        // return value showing that rows were rejected.
        if (response.hasErrors()) {
            logger.error(response.getInsertErrors().toString());
        } 
    }
   
    /**
     * Runs the statement and waits for the job; the result is thrown away, and any failure is
     * rethrown as FrameworkException carrying the stack trace text.
     */
    public void execute(String query) {
        if (bigquery==null) {
            logger.debug("BigQueryDao : bigquery instance is Null!!!!!!! ");
            return;
        }
        logger.debug("BigQueryDao query :"+query);

        QueryJobConfiguration queryConfig =
            QueryJobConfiguration.newBuilder(query).build();

        
        try {
            bigquery.query(queryConfig);
        } catch (Exception e) {
            throw new FrameworkException(new String[]{Util.getThrowableTrace(e)});
        }
    }
   
    /**
     * Returns null in local mode, otherwise a CSV file in java.io.tmpdir whose first line is the
     * column names; values are joined with commas without quoting or escaping.
     */
    public File exportCsv(String query) {
        if (bigquery==null) {
            logger.debug("BigQueryDao : bigquery instance is Null!!!!!!! ");
            return null;
        }
        

        // The file is created before the query runs; if the query or a write fails it is deleted
        // and FrameworkException is thrown.
        File file = new File (System.getProperty("java.io.tmpdir") + "/" + Util.getId()+".csv");
        // try-with-resources closes the writer before the catch block runs, so the delete there
        // acts on a closed file.
        try (FileWriter writer = new FileWriter(file)) {

            QueryJobConfiguration queryConfig =
                QueryJobConfiguration.newBuilder(query).build();

    
            TableResult results = bigquery.query(queryConfig);
            
            FieldList fields = results.getSchema().getFields();

            int colCount = fields.size();
            logger.debug("colCount : " + colCount);

            StringBuilder line = new StringBuilder();
            // The comma is added only between columns, so three columns a, b, c give "a,b,c".
            for (int inx=0; inx<colCount; inx++) {
                Field field = fields.get(inx);
                logger.debug("colCount : " + colCount);

                line.append(field.getName());
                if (inx < colCount-1) line.append(",");
            }


            IOUtils.write(line.toString() + "\n", writer);

            // iterateAll walks every result page in turn, writing each row as it arrives instead
            // of collecting them first.
            results.iterateAll().forEach(row->{

                StringBuilder record = new StringBuilder();
                for (int inx=0; inx<colCount; inx++) {
                    // Cells are read by position, matching the header order built from the schema.
                    FieldValue value = row.get(inx);
                    // A missing or SQL NULL cell becomes an empty field, so a row of 1, NULL, x is
                    // written as "1,,x".
                    if (value==null || value.isNull()) {
                        record.append("");
                    } else {
                        record.append(value.getStringValue());
                    }

                    if (inx < colCount-1) record.append(",");
                }

                // The write is wrapped here because the lambda cannot throw IOException; a failed
                // line ends the export through the catch below.
                try {
                    IOUtils.write(record.toString() + "\n", writer);
                } catch (IOException e1) {
                    throw new UncheckedIOException(e1);
                }
            });
        } catch (Exception e) {
            logger.error(Util.getThrowableTrace(e));
            file.delete();
            throw new FrameworkException(new String[]{Util.getThrowableTrace(e)});
        }

            
        // On success the caller owns the file; nothing here removes it later.
        return file;
    }

    /**
     * Returns an empty list rather than null in local mode; parameter must be non-null once a
     * client exists, as keySet is called on it.
     */
    public List<DataItem> executeQuery(String query, DataItem parameter) {
        List<DataItem> result = new ArrayList<>();
        if (bigquery==null) {
            logger.debug("BigQueryDao : bigquery instance is Null!!!!!!! ");
            return result;
        }
        QueryJobConfiguration.Builder builder = QueryJobConfiguration.newBuilder(query);
        for (String key : parameter.keySet()) {
            // Every entry is bound as a STRING named parameter, so the query refers to it as @key
            // and must cast it for numeric or date comparisons.
            builder.addNamedParameter(key, QueryParameterValue.string(parameter.getString(key)));
        }
        QueryJobConfiguration queryConfig = builder.build();
        try {
            TableResult results = bigquery.query(queryConfig);
            List<String> keyList = new ArrayList<>();
            // Column names are kept exactly as BigQuery reports them; unlike the DB path, no
            // camel-case conversion is applied.
            for (Field field : results.getSchema().getFields()) {
                keyList.add(field.getName());
            }
            results.iterateAll().forEach(row->{
                DataItem item = new DataItem();

                for (String key : Util.emptyIfNull(keyList)) {
                    FieldValue value = row.get(key);
                    // NULL columns are left out of the item entirely, so callers see an absent key
                    // rather than a null value.
                    if (value != null && !value.isNull()) {
                        item.put(key, value.getStringValue());
                    }
                }

                result.add(item);
            });
        } catch (Exception e) {
            logger.error(Util.getThrowableTrace(e));
            e.printStackTrace();
            throw new FrameworkException(new String[]{Util.getThrowableTrace(e)});
        }
        
        return result;
    }

	@Override
	public void afterPropertiesSet() throws Exception {
		// Local mode skips the client entirely, which turns every other method into a no-op.
		if ("local".equals(env)) return;
        logger.debug("BigQueryDao : afterPropertiesSet ");

        // An IOException from reading the credential stream is not caught here and propagates out
        // of afterPropertiesSet, so Spring fails to initialize the bean.
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream("gcp/"+gcpCredential)) {
			
			GoogleCredentials credentials = GoogleCredentials.fromStream(is)
			.createScoped(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"));

			bigquery = 
				BigQueryOptions
				.newBuilder()
				.setCredentials(credentials)
				.setProjectId(gcpProjectId)
				.build()
				.getService();
            logger.debug("BigQueryDao : bigquery instance Init ");

        } catch (BigQueryException e) {
            logger.error(Util.getThrowableTrace(e));
        }
	}

	@Override
	public void destroy() throws Exception {
	}
}
