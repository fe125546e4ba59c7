package common.db;

import java.sql.CallableStatement;
import java.sql.ResultSet;

/**
 * Example: stands in for a caller of the JDBC utility DB (no main of its own), over the default
 * conf/db.xml: inserts rows with parameters, counts, queries and deletes them with execute.
 */
public class DBExample {

	public static void main(String[] args) throws Exception {
		DB db = new DB();
		CallableStatement insert = db.prepareCall("insert into t_operator (id, name) values (?, ?)");
		for (int i = 1; i <= 2; i++) {
			insert.setInt(1, i);
			insert.setString(2, "operator" + i);
			insert.executeUpdate();
		}
		insert.close();
		System.out.println("count: " + db.count("select * from t_operator order by id"));
		System.out.println("rows: " + ConvertDBSet.ResultSetToArrayList(db.query("select * from t_operator order by id")));
		db.CloseStatement();
		System.out.println("deleted: " + db.execute("delete from t_operator"));
		db.CloseStatement();
		db.close();
	}
}
