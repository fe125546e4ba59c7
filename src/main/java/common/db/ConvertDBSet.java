/*
 * Turns JDBC result sets into lists of Properties, one per row keyed by lower-cased column name,
 * or into a text line describing the columns. Every method closes the ResultSet it is given, so
 * callers cannot read it afterwards. Errors are logged and swallowed, leaving whatever rows were
 * read before the failure.
 */
package common.db;

import common.db.apache.dbpools.ApacheDbPools;
import common.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

public class ConvertDBSet {

	/**
	 * return each row of the result(ResultSet) as Properties
	 */

	public static ArrayList ResultSetToArrayList(ResultSet query) {

		ArrayList list = new ArrayList();

		try {

			ResultSetMetaData rsmd = query.getMetaData();

			int numberOfColumn = rsmd.getColumnCount();

			while (query.next()) {

				Properties p = new Properties();

				for (int i = 1; i <= numberOfColumn; i++) {

					// null 值的列不放入
					if (query.getString(i) != null) {
						// Columns whose names match when case is ignored share one key, so the
						// later column's put replaces the earlier entry.
						p.put(rsmd.getColumnName(i).toLowerCase(), query
								.getString(rsmd.getColumnName(i)));

					}
				}
				list.add(p);
			}

		} catch (Exception e) {

			Log.error(e);

		} finally {

			// This close runs on success and on failure alike, so the caller's ResultSet is always
			// closed on return.
			try {

				query.close();

			} catch (Exception ex) {

				Log.error(ex);

			}

		}

		return list;

	}
	
	public static String PrintColumn(ResultSet rs){
		// Each column adds "ColumnName=<name>,ColumnTypeName=<type>," so two columns give two such
		// pairs with a trailing comma.
		StringBuffer result = new StringBuffer();
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			for ( int i = 1; i <= rsmd.getColumnCount(); ++i ) {
				result.append("ColumnName=").append(rsmd.getColumnName(i)).append(",");
				result.append("ColumnTypeName=").append(rsmd.getColumnTypeName(i)).append(",");
			}
		} catch (SQLException e) {
			System.out.println(e.getLocalizedMessage());
		}finally{
			try {
				rs.close();
			} catch (SQLException e) {
				System.out.println(e.getLocalizedMessage());
			}
		}
		return result.toString();
	}

	/**
	 * add each row of the result(ResultSet) as Properties to the given list
	 */

	public static void ResultSetToArrayList(ResultSet query, ArrayList map) {

		try {

			ResultSetMetaData rsmd = query.getMetaData();

			int numberOfColumn = rsmd.getColumnCount();

			while (query.next()) {

				Properties p = new Properties();

				for (int i = 1; i <= numberOfColumn; i++) {

					if (query.getString(i) != null) {

						p.put(rsmd.getColumnName(i).toLowerCase(), query
								.getString(rsmd.getColumnName(i)));

					}
				}
				// Rows are appended to the caller's list, keeping any entries it already holds.
				map.add(p);
			}
		} catch (Exception e) {

			Log.error(e);

		} finally {

			try {

				query.close();

			} catch (Exception ex) {

				Log.error(ex);

			}

		}

	}
	
	public static void main(String args[]){
		String testSql = "select 1 from dual";
		String testSql2 = "select 2 from dual";
		try {
			// Reads pool settings from conf/dbo.properties and prints the column description of a
			// one-column query.
			ApacheDbPools pool = new ApacheDbPools("conf/dbo.properties");
			Connection conn = pool.getConnection();
			Statement stmt=conn.createStatement();
			
			ResultSet rs=stmt.executeQuery(testSql2);
			System.out.println(PrintColumn(rs));
		} catch (SQLException e1) {
			System.out.println(e1.getLocalizedMessage());
		}
	}
	
}
