/*
 * Reads driver, URL, user and password from DBConfig into one commons-dbcp2 BasicDataSource per
 * instance and hands out pooled connections from it.
 */
package common.db.apache.dbpools;

import common.db.DBConfig;
import common.exception.MyException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * 按配置文件(DBConfig: .xml 或 .properties)建立的 commons-dbcp2 连接池
 */
public class ApacheDbPools {

	private BasicDataSource dataSource = new BasicDataSource();

	public ApacheDbPools(String file) throws SQLException {
		try {
			DBConfig config = new DBConfig(file);
			dataSource.setDriverClassName(config.getrDBDriver());
			dataSource.setUrl(config.getDBURL());
			dataSource.setUsername(config.getDBUser());
			dataSource.setPassword(config.getDBPassword());
		} catch (MyException e) {
			// A configuration failure surfaces as a SQLException that keeps the MyException as its
			// cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	public Connection getConnection() throws SQLException {
		// The pool is built on the first call. Each connection must be closed to return it to the
		// pool.
		return dataSource.getConnection();
	}
}
