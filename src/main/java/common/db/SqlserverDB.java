package common.db;

import com.aircom.my.log.MyLogger;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import common.exception.MyException;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connects to SQL Server by registering a driver instance with DriverManager instead of loading
 * the configured driver class by name; querying is inherited from DB.
 */
public class SqlserverDB extends DB {

	/**
	 * 默认的构造方法
	 */
	public SqlserverDB() {
		
	}
	
	/**
	 * 自定义Configruation 计文件的构造方法
	 * 
	 * @param configFile
	 *            String
	 */
	public SqlserverDB(String configFile){
		
		super(configFile);
		
		ConfFileName = configFile;
		
	}
	
	 /**
	  * 
	  * 数据库连接
	  * 
	  * @exception MyException
	  *                数据库连接错误
	  */
	
	@Override
	public void connect() throws MyException {
		
		try {
			
			readConfig();
			
			// 加载驱动
			DriverManager.registerDriver(new SQLServerDriver());
			
			// Logs the URL and the user but not the password.
			MyLogger.debug("DBURL " + DBURL + " DBUser " + DBUser);
			
			// 获取连接对象
			conn = DriverManager.getConnection(DBURL, DBUser, DBPassword);
			
			// 若连接成功则记录输出
			MyLogger.debug("Database connect success!");
			
		} catch (MyException mye) {
			
			MyLogger.error(mye);
			
			throw new MyException("Db connect failed!");
			
		} catch (SQLException sqle) {
			
			MyLogger.error(sqle);
			
			throw new MyException("Db connect failed!");
			
		}
		
	}

	public static void main(String args[]){
		// With no file given, readConfig falls back to conf/db.xml, and query connects first
		// because conn is null.
		SqlserverDB db = new SqlserverDB();
		try {
			db.query("select * from t_operator ");
		} catch (MyException e) {
			e.printStackTrace();
		}
		
	}
	
}
