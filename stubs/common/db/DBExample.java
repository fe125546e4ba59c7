package common.db;

import java.sql.CallableStatement;
import java.sql.ResultSet;

/**
 * Example: stands in for a caller of the JDBC utility DB (no main of its own), over the default
 * conf/db.xml: inserts rows with parameters, counts, queries and deletes only the rows it inserted.
 */
public class DBExample {

	/** The example's own ids, clear of the rows other callers keep in t_operator. */
	private static final int FIRST_ID = 9001;

	public static void main(String[] args) throws Exception {
		DB db = new DB();
		CallableStatement insert = db.prepareCall("insert into t_operator (id, name) values (?, ?)");
		for (int i = 1; i <= 2; i++) {
			insert.setInt(1, FIRST_ID + i - 1);
			insert.setString(2, "operator" + i);
			insert.executeUpdate();
		}
		insert.close();
		System.out.println("count: " + db.count("select * from t_operator order by id"));
		System.out.println("rows: " + ConvertDBSet.ResultSetToArrayList(db.query("select * from t_operator order by id")));
		db.CloseStatement();
		CallableStatement delete = db.prepareCall("delete from t_operator where id between ? and ?");
		delete.setInt(1, FIRST_ID);
		delete.setInt(2, FIRST_ID + 1);
		System.out.println("deleted: " + delete.executeUpdate());
		delete.close();
		db.close();
	}
}
