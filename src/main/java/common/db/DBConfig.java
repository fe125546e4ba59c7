/*
 * Loads four database connection settings (driver class, URL, user and password) from either an
 * XML file or a properties file, choosing the parser by the file name's extension with case
 * ignored. Parsing happens in the constructor, so a built object already holds its values and the
 * getters only return them; DB.readConfig reads them this way. An unreadable file or an
 * unsupported extension raises MyException.
 */
package common.db;

import com.aircom.my.log.MyLogger;

import common.exception.MyException;
import common.xml.Jdom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 
 * 本类为从不同的配置文件内提取数据库连接信息参数
 * 
 */

public class DBConfig {

	/**
	 * Each field stays null when its key is absent from the file.
	 */
	private String DBDriver = null;
	private String DBURL = null;
	private String DBUser = null;
	private String DBPassword = null;
	private String FileName = null;

	/**
	 * 默认的构造方法
	 * @throws MyException
	 */
	public DBConfig() throws MyException {
		FileName = "conf/db.xml";
		// The printed path joins the working directory with the relative name, showing where the
		// file is looked for.
		System.out.println("DB config files at  "
				+ System.getProperty("user.dir") + File.separator + FileName);
		if (FileName.toLowerCase().endsWith(".xml"))
			parseXML();
		else if (FileName.toLowerCase().endsWith(".properties")) 
			parseProperties();
		else 
			throw new MyException("DB config file format unsupport. <"
							+ FileName + ">");
	}

	/**
	 * 
	 * DBConfig 构造方法
	 * 
	 * @param fileName
	 *            String
	 */
	public DBConfig(String fileName) throws MyException {
		FileName = fileName;
		System.out.println("DB config files at  "
				+ System.getProperty("user.dir") + File.separator + FileName);
		if (FileName.toLowerCase().endsWith(".xml"))
			parseXML();
		else if (FileName.toLowerCase().endsWith(".properties")) 
			parseProperties();
		else 
			throw new MyException("DB config file format unsupport. <"
							+ FileName + ">");
	}

	/**
	 * 
	 * 分析properties文件获得数据库连接的参数信息
	 * 
	 * @exception MyException
	 *                读取配置文件失败
	 */
	private void parseProperties() throws MyException {
		Properties dbConfig = new Properties();
		try {
			// Keys are matched exactly, so lower-case names in the file leave the fields null.
			dbConfig.load(new FileInputStream(FileName));
			DBDriver = dbConfig.getProperty("DBDRIVER");
			DBURL = dbConfig.getProperty("DBURL");
			DBUser = dbConfig.getProperty("DBUSER");
			DBPassword = dbConfig.getProperty("DBPASSWORD");
		} catch (FileNotFoundException fnfe) {
			MyLogger.error(fnfe);
			throw new MyException("Read db config error!");
		} catch (IOException ioe) {
			MyLogger.error(ioe);
			throw new MyException("Read db config error!");
		}
	}

	/**
	 * 
	 * 分析XML获得数据库连接的参数信息
	 * 
	 * @exception MyException
	 *                读取配置文件失败
	 */
	@SuppressWarnings("unchecked")
	private void parseXML() throws MyException {
		try {
			ArrayList<String> path = new ArrayList<String>();
			path.add("DBDRIVER");
			path.add("DBURL");
			path.add("DBUSER");
			path.add("DBPASSWORD");
			// The values are looked up under the same element names that were passed in the list.
			Properties dbConfig = Jdom.getElementValue(FileName, path);
			DBDriver = (String) dbConfig.get("DBDRIVER");
			DBURL = (String) dbConfig.get("DBURL");
			DBUser = (String) dbConfig.get("DBUSER");
			DBPassword = (String) dbConfig.get("DBPASSWORD");
		} catch (MyException e) {
			MyLogger.error(e);
			// The underlying cause is only logged; callers get a generic message.
			throw new MyException("Read db config error!");

		}
	}

	/**
	 * 
	 * 获取数据库驱动
	 * 
	 * @return DBDriver 数据库
	 */

	public String getrDBDriver() {
		// Returns the driver class name, which DB.connect passes to Class.forName.
		return DBDriver;
	}

	/**
	 * 
	 * 获取数据库URL
	 * 
	 * @return DBURL
	 */

	public String getDBURL() {
		return DBURL;
	}

	/**
	 * 
	 * 获取数据库用户名
	 * 
	 * @return DBUser
	 */

	public String getDBUser() {
		return DBUser;
	}

	/**
	 * 
	 * 获取数据库密码
	 * 
	 * @return DBPassword
	 */

	public String getDBPassword() {
		return DBPassword;
	}
}
