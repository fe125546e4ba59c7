package common.db;

import com.aircom.my.log.MyLogger;

import common.exception.MyException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * 本类为数据库操作一些基本或通用方法的实现
 *
 */

public class DB {
	// Connection对象
	protected Connection conn = null;
	// Db驱动
	protected String DBDriver = null;
	// Db连接地址
	protected String DBURL = null;
	// Db用户名
	protected String DBUser = null;
	// Db密码
	protected String DBPassword = null;
	// Db配置的文件名
	protected String ConfFileName = null;
	// user statement
	protected Statement stmt = null;

	/**
	 * 默认的构造方法
	 */
	public DB() {

	}

	/**
	 * 自定义Configruation 计文件的构造方法
	 * 
	 * @param configFile
	 *            String
	 */
	public DB(String configFile) {

		ConfFileName = configFile;

	}

	/**
	 * 
	 * 获取数据库连接的参数信息
	 * 
	 * @exception MyException
	 *                数据库连接错误
	 */

	public void readConfig() throws MyException {
		DBConfig dbConfig = null;
		if (ConfFileName == null) {
			dbConfig = new DBConfig();
		} else {
			dbConfig = new DBConfig(ConfFileName);
		}
		DBDriver = dbConfig.getrDBDriver();
		DBURL = dbConfig.getDBURL();
		DBUser = dbConfig.getDBUser();
		DBPassword = dbConfig.getDBPassword();

	}

	/**
	 * 
	 * 数据库连接
	 * 
	 * @exception MyException
	 *                数据库连接错误
	 */
	public void connect() throws MyException {

		try {

			// Configuration is re-read on every connect, so file changes take effect on the next
			// connection.
			readConfig();
			// 加载驱动
			Class.forName(DBDriver);
			// 获取连接对象
			conn = DriverManager.getConnection(DBURL, DBUser, DBPassword);
			// 若连接成功则记录输出
			MyLogger.debug("Database connect success!");

		} catch (MyException mye) {
			MyLogger.error(mye);
			throw new MyException("Db connect failed!");
		} catch (ClassNotFoundException cnfe) {
			MyLogger.error(cnfe);
			throw new MyException("Db connect failed!");
		} catch (SQLException sqle) {
			MyLogger.error(sqle);
			throw new MyException("Db connect failed!");
		}

	}

	/**
	 * 
	 * 数据库连接关闭
	 */

	public void close() {
		if (conn != null) {
			try {
				// conn becomes null only after a successful close; if close fails the old
				// reference is kept and getConnection will not reconnect.
				conn.close();
				conn = null;
			} catch (SQLException e) {
				MyLogger.error(e);
			}
		}
	}

	/**
	 * 
	 * 获取连接对象
	 * 
	 * @return Connection
	 */

	public Connection getConnection() throws MyException {
		if (conn == null)
			connect();
		return conn;
	}

	/**
	 * 
	 * 执行一条select 语句，返回所查询到的结果
	 * 
	 * @return ResultSet 结果集
	 */
	public ResultSet query(String sql) throws MyException {
		if (conn == null)
			connect();
		ResultSet rs = null;

		// The Statement is kept in the stmt field and left open so the returned ResultSet stays
		// usable; call CloseStatement after reading. A later query replaces the field.
		try {
			// 创建一个Statement
			stmt = conn.createStatement();
			// 执行一个sql语句
			rs = stmt.executeQuery(sql);
		} catch (SQLException e) {
			MyLogger.error(e);
			MyLogger.debug("sql:" + sql);
			throw new MyException("Db sql query failed!");
		}
		return rs;
	}

	/**
	 * 
	 * 执行一条select 语句，返回所查询到的结果
	 * 
	 * @return ResultSet 结果集
	 * @param resultSetType
	 *            (初始化的类型 is
	 *            ResultSet.TYPE_FORWARD_ONLY、ResultSet.TYPE_SCROLL_INSENSITIVE
	 *            or ResultSet.TYPE_SCROLL_SENSITIVE、ResultSet.TYPE_SCROLL_INSENSITIVE
	 *            )
	 * @param resultSetConcurrency
	 *            (是否是只读:ResultSet.CONCUR_UPDATABLE or
	 *            ResultSet.CONCUR_READ_ONLY、ResultSet.CONCUR_READ_ONLY)
	 * @param maxRows
	 *            要保存的最大记录数,如果为0则保存全部记录
	 */

	public ResultSet query(String sql, int resultSetType,
			int resultSetConcurrency, int maxRows) throws MyException {

		if (conn == null)
			connect();

		ResultSet rs = null;
		Statement stateme = null;

		try {
			// This Statement is stored in stmt once the query succeeds, so CloseStatement closes it.
			stateme = conn.createStatement(resultSetType,
					resultSetConcurrency);

			// Zero means no row limit, matching the JDBC default.
			if (maxRows != 0) {
				stateme.setMaxRows(maxRows);
			}

			rs = stateme.executeQuery(sql);
			stmt = stateme;

			return rs;

		} catch (SQLException sqle) {
			if (stateme != null) {
				try {
					stateme.close();
				} catch (SQLException e) {
					MyLogger.error(e);
				}
			}
			MyLogger.error(sqle);
			MyLogger.debug("sql:" + sql);
			throw new MyException("Db sql query failed!");
		}
	}

	private static int findFrom(String lower) {
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (quoted) {
				// 字符串常量中的括号与from不计
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && lower.startsWith("from", i)
					&& (i == 0 || !Character.isJavaIdentifierPart(lower.charAt(i - 1)))
					&& i + 4 < lower.length()
					&& !Character.isJavaIdentifierPart(lower.charAt(i + 4))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 
	 * 执行一条count(*)语句，返回所查询到的条数，sql 语句的ORDER BY子句无效
	 * 注意:sql必须要有"from"这个字段!
	 * 
	 * @param sql 查询串
	 * @return 总记录数
	 * @throws MyException
	 */

	public int count(String sql) throws MyException {

		int count = 0;

		ResultSet rs = null;

		try {

			int pos = findFrom(sql.toLowerCase());

			if (pos == -1) {
				throw new MyException("not correct sql !");
			} else {
				// Skips "from" plus one following character, taken to be a space. Example: "select
				// a from t order by a" becomes "select count(*) from t order by a", then is cut to
				// "select count(*) from t ".
				pos += 5;
			}

			sql = "select count(*) from " + sql.substring(pos);

			pos = sql.toLowerCase().indexOf("order by");

			if (pos != -1) {
				sql = sql.substring(0, pos);
			}

			rs = query(sql);

			// An empty result leaves the count at 0.
			if (rs.next()) {
				count = rs.getInt(1);
			}

		} catch (Exception e) {

			MyLogger.error(e);
			MyLogger.debug("sql:" + sql);
			throw new MyException("Db sql count failed!");

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// Closes the Statement that query left in stmt.
			CloseStatement();
		}

		return count;

	}

	/**
	 * 
	 * 执行一条SQL语句(INSERT、UPDATE、DELETE)
	 * 
	 * @return 影响数据库记录的个数
	 */

	public int execute(String sql) throws MyException {

		if (conn == null)
			connect();

		int affect = 0;
		// 创建一个Statement; it is closed at once and leaves stmt (a query's) to CloseStatement.
		try (Statement update = conn.createStatement()) {
			// Returns the update count.
			affect = update.executeUpdate(sql);

		} catch (SQLException e) {
			MyLogger.error(e);
			MyLogger.debug("sql:" + sql);
			throw new MyException("Db sql execute failed!");
		}
		return affect;
	}

	/**
	 * 建立存储过程调用
	 * 
	 * @param sql
	 *            String
	 * @return CallableStatement
	 * @throws MyException
	 *             MyException
	 */
	public CallableStatement prepareCall(String sql) throws MyException {
		if (conn == null)
			connect();

		try {
			return conn.prepareCall(sql);
		} catch (SQLException sqle) {
			// Reconnects so the next call gets a new connection; the exception is still thrown.
			connect();
			MyLogger.error(sqle);
			throw new MyException("Db prepare call execute failed!"
					+ "Connection had been reset.");
		}
	}

	/**
	 * 关闭一个Statement
	 */
	public void CloseStatement() {
		if (stmt != null) {
			try {
				stmt.close();
				stmt = null;
			} catch (SQLException e) {
				MyLogger.info("Close statement error");
			}
		}
	}

}
