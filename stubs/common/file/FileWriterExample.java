package common.file;

import common.date.MonthDef;
import common.xml.Jdom;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Example: stands in for a caller of the line writers (FileWriter's main writes nothing): writes
 * the settings that Jdom reads from conf/upload.xml as "key value" lines, and the twelve MonthDef
 * names one per line, to the files given as arguments.
 */
public class FileWriterExample {

	public static void main(String[] args) throws Exception {
		ArrayList names = new ArrayList(Arrays.asList("UploadPath", "TempPath", "MaxSize", "HoldSize"));
		Properties settings = Jdom.getElementValue("conf/upload.xml", names);
		FileWriter.writeForLineHasKey(settings, args[0]);
		FileWriter.writeForLine(new ArrayList(Arrays.asList(MonthDef.monthDef).subList(1, 13)), args[1]);
		for (String file : args) {
			System.out.print(file + ":\n" + new String(Files.readAllBytes(Paths.get(file))));
		}
	}
}
