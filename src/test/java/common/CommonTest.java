/*
 * Checks three helpers of the common package: the MonthDef table, line-by-line file writing, and
 * the exception that Jdom throws for an unreadable XML path.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import common.date.MonthDef;
import common.exception.MyException;
import common.file.FileWriter;
import common.xml.Jdom;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CommonTest {

	@Test
	public void monthDefIndexesByMonthNumberAndNamesAugust() {
		// monthDef is indexed by month number, so index 8 holds AUG.
		assertSame(MonthDef.AUG, MonthDef.monthDef[8]);
		assertEquals("AUGUST", MonthDef.AUG.toString());
	}

	@Test
	public void fileWriterWritesOneLinePerEntry() throws Exception {
		File file = File.createTempFile("lines", ".txt");
		List<String> lines = new ArrayList<String>();
		lines.add("a");
		lines.add("b");
		FileWriter.writeForLine(lines, file.getPath());
		// Each entry is followed by CRLF.
		assertEquals("a\r\nb\r\n", new String(Files.readAllBytes(file.toPath())));
		// The keyed writer replaces the earlier contents rather than appending, writing key,
		// space, value.
		FileWriter.writeForLineHasKey(Collections.singletonMap("k", "v"), file.getPath());
		assertEquals("k v\r\n", new String(Files.readAllBytes(file.toPath())));
		file.delete();
	}

	@Test
	public void jdomAnswersABadXmlPathWithItsOwnError() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("Port");
		try {
			// A missing file comes back as MyException with a fixed message, not as an I/O
			// exception.
			Jdom.getElementValue("conf/missing.xml", names);
			throw new AssertionError("read a missing file");
		} catch (MyException e) {
			assertEquals("Get element value error!", e.getMessage());
		}
	}
}
