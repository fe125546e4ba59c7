/*
 * Writes the values of a Map or List to a text file, one entry per line ended by CR LF, replacing
 * any file already at that path. Each static method opens its own buffered stream in the platform
 * default encoding and flushes and closes it in finally. Any I/O error is printed rather than
 * thrown, and the boolean result reports success.
 */
package common.file;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Title: writer setting file
 * </p>
 * <p>
 * Description: write it by lines
 * </p>
 * 
 */
public class FileWriter {
	public FileWriter() {
	}

	/**
	 * Only the map's values are written, in the order the map's key set iterates. A null value
	 * becomes the text "null" through string concatenation. Returns true only when every line was
	 * written, and false after a caught I/O failure.
	 */
	public static boolean writeForLine(Map setting, String pathFile) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathFile)));
			Set keySet = setting.keySet();
			Iterator iter = keySet.iterator();
			while (iter.hasNext()) {
				out.write(setting.get(iter.next()) + "");
				out.write("\r\n");
			}
			out.flush();
			return true;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return false;
	}
	public static boolean writeForLineHasKey(Map setting, String pathFile) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathFile)));
			Object key;
			Set keySet = setting.keySet();
			Iterator iter = keySet.iterator();
			while (iter.hasNext()) {
				key = iter.next();
				
				// Each line is the key, one space, then the value, so key "port" with value 8080
				// gives the line "port 8080".
				out.write(key +" "+ setting.get(key));
				out.write("\r\n");
			}
			out.flush();
			return true;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Uses the same line format as the Map version, in list order; an empty list leaves an empty
	 * file.
	 */
	public static boolean writeForLine(List settingList, String pathFile) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathFile)));
			Iterator iter = settingList.iterator();
			while (iter.hasNext()) {
				out.write((iter.next() + ""));
				out.write("\r\n");
			}
			out.flush();
			return true;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	public static void main(String[] args) {
		List strList = new ArrayList();
		strList.add(new Date());
		strList.add(new Date());
		strList.add(new Date());
		System.out.println(System.currentTimeMillis());
	}
}
