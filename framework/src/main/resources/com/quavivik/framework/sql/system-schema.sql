-- CachedDao: replication checksum written after each write (com.system.insertChecksum)
CREATE TABLE IF NOT EXISTS txn_checksum (
	txn_id VARCHAR(64) NOT NULL PRIMARY KEY,
	created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
