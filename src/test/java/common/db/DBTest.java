/*
 * Runs the DB helpers against a live database: it fills t_operator through a prepared call and
 * checks row counts, Properties rows and delete counts, checks that CloseStatement closes an
 * earlier query's statement after updates, and checks a properties-file connection plus
 * ConvertDBSet.main output.
 */
package common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

/** Against the PostgreSQL that .ci/run starts (conf/db.xml, conf/dbo.properties). */
public class DBTest {

	@Test
	public void sqlserverDbExecutesCountsAndQueriesTheOperatorRows() throws Exception {
		SqlserverDB db = new SqlserverDB();
		// Clears the table first so both counts start from exactly the two inserted rows.
		db.execute("delete from t_operator");
		CallableStatement insert = db.prepareCall("insert into t_operator (id, name) values (?, ?)");
		for (int i = 1; i <= 2; i++) {
			insert.setInt(1, i);
			insert.setString(2, "op" + i);
			insert.executeUpdate();
		}
		insert.close();
		assertEquals(2, db.count("select id from t_operator order by id"));
		// The scalar subquery adds a column, not rows, so the count stays 2.
		assertEquals(2, db.count("select id, (select max(name) from t_operator) as top from t_operator"));
		ArrayList rows = ConvertDBSet.ResultSetToArrayList(db.query("select * from t_operator order by id"));
		assertEquals(2, rows.size());
		// With order by id, index 1 is the row with id 2.
		assertEquals("op2", ((Properties) rows.get(1)).getProperty("name"));
		// Returns the number of deleted rows, here 2.
		assertEquals(2, db.execute("delete from t_operator"));
		db.close();
	}

	@Test
	public void updatesBetweenAQueryAndCloseStatementLeaveNoStatementOpen() throws Exception {
		DB db = new DB();
		db.query("select dummy from dual");
		// Kept before the execute calls so the assertion checks the query's own statement.
		Statement query = db.stmt;
		db.execute("delete from t_operator where id < 0");
		db.execute("delete from t_operator where id < 0");
		db.CloseStatement();
		assertTrue(query.isClosed());
		db.close();
	}

	@Test
	public void propertiesConfigConnectsAndConvertDBSetMainPrintsTheColumn() throws Exception {
		DB db = new DB("conf/dbo.properties");
		ArrayList rows = ConvertDBSet.ResultSetToArrayList(db.query("select dummy from dual"));
		assertEquals("X", ((Properties) rows.get(0)).getProperty("dummy"));
		db.close();

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output from main is captured here; the finally block restores System.out even if main
		// throws.
		System.setOut(new PrintStream(buf));
		try {
			ConvertDBSet.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The captured output is the failure message.
		assertTrue(buf.toString(), buf.toString().contains("ColumnTypeName=int4,"));
	}
}
