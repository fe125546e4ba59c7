/*
 * Static helpers for fixed-width field formatting, number and date checks, file copying and
 * reading, Unicode escaping, and local host identity. The local IP and MAC lookups cache their
 * first result in the public static fields ipAddr and macStr, so later calls return the cached
 * value instead of querying the network again. fieldTrim and zeroTrim turn strings into bytes with
 * getEncoding, so their byte checks are made on UTF-8 bytes.
 */
package com.icbc.hsm.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Empty string means not yet looked up; getIp stores its result here, including the failure
	 * value "0".
	 */
	public static String	ipAddr	= "";
	/**
	 * Empty string means not yet looked up; getMacAddress stores its formatted result here.
	 */
	public static String	macStr	= "";

	private Util() {
	}

	/**
	 * Missing sources are ignored silently; directories are walked recursively and each regular
	 * file is handed to copyFile, whose boolean result is not checked here.
	 */
	public static void FileToFile(String source, String dest) throws Exception {

		File fromFile = new File(source);
		File toFile = new File(dest);

		if (!fromFile.exists()) {
			return;
		}
		if (!toFile.exists()) {
			// mkdir creates only the last path element, so the parent of dest must already exist.
			toFile.mkdir();
		}
		if (fromFile.isDirectory()) {
			File[] file = fromFile.listFiles();
			for (int i = 0; i < file.length; i++) {
				File file1 = file[i];
				String oldPath = file1.getAbsolutePath();
				String fileName = file1.getName();
				String newPath = dest + File.separator + fileName;
				if (file1.isDirectory()) {
					File newFile = new File(newPath);
					if (!newFile.exists()) {
						newFile.mkdir();
					}
					FileToFile(oldPath, newPath);
				} else {
					copyFile(oldPath, newPath);
				}
			}

		} else {
			copyFile(source, dest);
		}
	}

	public static boolean PathIsExist(String somePath) {
		File file = new File(somePath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null, empty or unparsable input all give 0, so "0" and "abc" cannot be told apart from the
	 * result.
	 */
	public static int StringToInt(String sSource) {
		int iRet = 0;
		try {
			if (sSource != null && !"".equals(sSource)) {
				iRet = Integer.parseInt(sSource);
			}
		} catch (Exception e) {
			iRet = 0;
		}
		return iRet;
	}

	/**
	 * Unlike the one-argument form, an empty string reaches parseInt, fails, and yields
	 * iDefaultValue.
	 */
	public static int StringToInt(String sSource, int iDefaultValue) {
		if (sSource == null)
			return iDefaultValue;
		int num = iDefaultValue;
		try {
			num = Integer.parseInt(sSource);
		} catch (Exception e) {
			return iDefaultValue;
		}
		return num;
	}

	/**
	 * Returns null unless both arrays are non-null and of equal length; for example {0x0F} XOR
	 * {0xFF} gives {0xF0}.
	 */
	public static byte[] Xor(byte[] bSource1, byte[] bSource2) {
		if (bSource1 == null || bSource2 == null || bSource1.length != bSource2.length) {
			return null;
		}
		byte[] bRet = new byte[bSource1.length];
		for (int i = 0; i < bSource1.length; i++) {
			bRet[i] = (byte) ((bSource1[i] ^ bSource2[i]) & 0xFF);
		}
		return bRet;
	}

	/**
	 * Returns true only if every byte was copied and both streams closed; any exception is
	 * swallowed and reported only through the false result.
	 */
	public static boolean copyFile(String source, String dest) {
		boolean flag = false;
		File src = null;
		FileInputStream fi = null;
		FileOutputStream fo = null;
		try {
			byte[] buf = new byte[2048];
			int i = 0;
			src = new File(source);
			fi = new FileInputStream(src);
			fo = new FileOutputStream(dest);
			while ((i = fi.read(buf)) != -1) {
				fo.write(buf, 0, i);
			}
			fo.flush();
			flag = true;
		} catch (Exception e) {

		} finally {
			try {
				fi.close();
			} catch (Exception e) {
				flag = false;
			}
			try {
				fo.close();
			} catch (Exception e) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * java.lang.String ts 字符串 java.lang.String pattern 正则表达式
	 * 
	 * @exception java.lang.Exception
	 *                异常
	 * @return int
	 */
	public static int countTax(String ts, String pattern) throws Exception {
		try {
			// The leading backslash escapes the first character, so a one-character pattern such
			// as "|" is counted as a literal pipe instead of a regex operator.
			Pattern p = Pattern.compile("\\" + pattern, Pattern.DOTALL);
			Matcher m = p.matcher(ts);
			int count = 0;
			while (m.find()) {
				count++;
			}
			return count;
		} catch (Exception e) {
			throw new Exception("统计字符串的" + pattern + "数目时发生错误!");
		}
	}

	/**
	 * 函数功能： 将内容字段变成相应的存储字段长度，数字型字段在前面补"0"，其他在内容字段后面补" "
	 * 
	 * @param fieldContent
	 * @param fieldType
	 * @param fieldLength
	 * @param enCoding
	 * @return
	 */
	public static String fieldFormatWithEnCoding(String fieldContent, String fieldType, int fieldLength, String enCoding)
			throws UnsupportedEncodingException {

		String fillStr = "";
		if (fieldContent == null) {
			fieldContent = "";
		}
		// Padding is based on the encoded byte length, not the character count; content already at
		// or over fieldLength is returned unchanged, never truncated.
		int byteLength = fieldContent.getBytes(enCoding).length;
		if ("c".equals(fieldType)) {
			for (int i = 0; i < (fieldLength - byteLength); i++) {
				fillStr = fillStr + " ";
			}
			return fieldContent + fillStr;
		}
		// Numeric fields are right-aligned with leading zeros, for example "12" with length 5
		// becomes "00012".
		if ("n".equals(fieldType)) {

			for (int i = 0; i < (fieldLength - byteLength); i++) {
				fillStr = fillStr + "0";
			}
			return fillStr + fieldContent;
		}
		// 如果什么都不是，则当字符处理
		for (int i = 0; i < (fieldLength - byteLength); i++) {
			fillStr = fillStr + " ";
		}
		return fieldContent + fillStr;

	}

	/**
	 * For "c", trailing space bytes (32) are removed one at a time; for "n", every byte must be an
	 * ASCII digit (48 to 57) and the value is returned unchanged; any other type passes through.
	 */
	public static String fieldTrim(String filedValue, String fieldType) throws Exception {

		if ("c".equals(fieldType)) {
			byte[] fileBytes = filedValue.getBytes(getEncoding());
			int byteLength = fileBytes.length;

			byte[] retByte = fileBytes;
			while (true) {
				if (byteLength - 1 >= 0 && fileBytes[byteLength - 1] == 32) {
					byteLength--;
					retByte = new byte[byteLength];
					System.arraycopy(fileBytes, 0, retByte, 0, byteLength);
				} else {
					break;
				}
			}
			return new String(retByte, getEncoding());
		}
		if ("n".equals(fieldType)) {

			byte[] fileBytes = filedValue.getBytes(getEncoding());
			int byteLength = fileBytes.length;

			for (int i = 0; i < byteLength; i++) {
				if (fileBytes[i] < 48 || fileBytes[i] > 57) {
					throw new Exception(filedValue + ":数字型字段必须全部为数字组成");
				}
			}
			return new String(fileBytes, getEncoding());
		}

		return filedValue;
	}

	/**
	 * 函数功能： 替换字符串中的回车换行符 \r\n 取代成空格之类
	 * 
	 * @param str
	 * @return String
	 */
	public static String filterNewLine(String str) {
		if (str == null) {
			str = "";
		}
		// Each \r and each \n is replaced separately, so a "\r\n" pair becomes two spaces.
		return str.replaceAll("\\r|\\n", " ");
	}

	/**
	 * 将时间转换成： yyyy-MM-dd HH:mm:ss
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String formatTime(long milliseconds) {
		Calendar calendar = Calendar.getInstance();
		// The millisecond epoch value is rendered in the default time zone of the JVM.
		calendar.setTimeInMillis(milliseconds);
		java.util.Date date = calendar.getTime();
		SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dataformat.format(date);
	}

	public static String getDate(java.util.Date date) {
		return (new SimpleDateFormat("yyyy-MM-dd")).format(date);
	}

	/**
	 * 获取当前时间
	 * 
	 * @return String
	 */
	public static String getDateTime() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	public static String getEncoding() {
		return "UTF-8";
	}

	public static String getIp() {
		// Cached after the first call, including the failure value "0", so a lookup that failed
		// once is not retried.
		if (!"".equalsIgnoreCase(ipAddr)) {
			return ipAddr;
		}
		try {
			InetAddress address = InetAddress.getLocalHost();
			ipAddr = address.getHostAddress();
		} catch (UnknownHostException e) {
			ipAddr = "0";
		}
		return ipAddr;
	}

	public static String getMacAddress() {

		String sMac = "00-00-00-00-00-00";
		StringBuffer sb = new StringBuffer();

		if (!"".equalsIgnoreCase(macStr)) {
			return macStr;
		}
		byte[] mac;
		try {
			// Any failure, including a null interface for the local address, returns the zero MAC
			// without caching it, so the next call tries again.
			mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
		} catch (Throwable ex) {
			return sMac;
		}

		if (mac != null) {
			for (int i = 0; i < mac.length; i++) {
				if (i > 0) {
					sb.append("-");
				}
				// Each byte is masked to 0..255 and padded to two hex digits, so bytes 0x0A and
				// 0xFF give "0A-FF".
				String s = Integer.toHexString(mac[i] & 0xFF);
				if (s.length() == 1) {
					s = "0" + s;
				}
				sb.append(s);
			}
			// When getHardwareAddress returns null the zero MAC is cached in macStr.
			sMac = sb.toString().toUpperCase();
		}

		macStr = sMac;
		return macStr;
	}

	// 整理一个字符串，从左从右，把给定的正则表达式匹配的结果 加入到List
	public static List<String> getStrForRegex(String sSource, String sRegex) throws Exception {

		Pattern pattern = Pattern.compile(sRegex);
		Matcher matcher = pattern.matcher(sSource);
		List<String> lstRet = new ArrayList<String>();
		while (matcher.find()) {
			lstRet.add(matcher.group());
		}
		return lstRet;
	}

	/**
	 * 函数功能： 求字符串数组中每个字符串的长度，然后求得总长度
	 * 
	 * @param str
	 * @return int
	 */
	public static int getStrLenth(String[] str) {
		int lenth = 0;
		String tmp = "";
		// Null entries count as length 0; lengths are char counts, not byte counts.
		for (int i = 0; i < str.length; i++) {
			if (str[i] == null) {
				tmp = "";
			} else {
				tmp = str[i];
			}
			lenth += tmp.length();
		}
		return lenth;
	}

	/**
	 * SimpleDateFormat is lenient by default, so out-of-range values such as month 13 roll over
	 * and still return true; null or unparsable input returns false.
	 */
	public static boolean isDate(String date) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		try {
			Date retDate = dateFormat.parse(date);
			if (retDate != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception pe) {
			return false;
		}
	}

	public static boolean isLongTime(String time) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		try {
			Date retDate = dateFormat.parse(time);
			if (retDate != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception pe) {
			return false;
		}
	}

	public static boolean isNum(String num) {
		if (num == null) {
			return false;
		} else {
			// Requires at least one ASCII digit, so the empty string returns false.
			if (num.matches("[0-9]+")) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean isTime(String time) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss");
		try {
			Date retDate = dateFormat.parse(time);
			if (retDate != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception pe) {
			return false;
		}
	}

	public static byte[] readFile(String fileName) {
		File file = new File(fileName);
		// The buffer is sized from the file length taken before opening; a missing file gives a
		// length of 0 and then an empty array from the catch.
		int fileLength = (int) file.length();
		BufferedInputStream rfstream = null;

		try {
			rfstream = new BufferedInputStream(new FileInputStream(file), 4 * 1024);
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
		byte[] fileContent = new byte[fileLength];

		try {
			// A single read call is made; if it returns fewer bytes, a message is printed and the
			// unread tail of the array stays zero-filled.
			int readLenth = rfstream.read(fileContent, 0, fileLength);
			if (rfstream.available() > 0 || readLenth < fileLength) {
				System.out.println("文件没有读完");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			rfstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fileContent;
	}

	/**
	 * Recursively collects absolute paths of regular files into the returned list and appends
	 * their bare names to the caller's filename list in the same order.
	 */
	private static List<String> selectAllFile(File[] fileList, String fileType, List<String> filename) {
		List<String> fileListName = new ArrayList<String>();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isFile()) {
				fileListName.add(fileList[i].getAbsolutePath());
				filename.add(fileList[i].getName());
			} else {
				fileListName.addAll(selectAllFile(fileList[i].listFiles(), fileType, filename));
			}
		}
		return fileListName;
	}

	public static List<String> selectFiles(String fileName, String fileType, List<String> filename) {
		File files = new File(fileName);
		File fileList[] = files.listFiles();
		return selectAllFile(fileList, fileType, filename);
	}

	/**
	 * Letters are replaced by their decimal char codes and digits are kept, so "A1" becomes "651";
	 * any other character, or null or empty input, gives null.
	 */
	public static String strToNum(String str) {
		StringBuffer numStr = new StringBuffer();

		if (str == null || "".equals(str)) {
			return null;
		}

		char[] strChar = str.toCharArray();
		for (int i = 0, len = strChar.length; i < len; i++) {
			int numTmp = strChar[i];
			if (String.valueOf(strChar[i]).matches("[a-zA-Z]")) {
				numTmp = numTmp + 0;
				numStr.append(numTmp);
			} else if (String.valueOf(strChar[i]).matches("[0-9]")) {
				numStr.append(strChar[i]);
			} else {
				return null;
			}
		}

		return numStr.toString();
	}

	public static String unicodeToGbk(String utf) {
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		int cnt = utf.length();
		while (pos < cnt) {
			if (pos < cnt - 1 && "\\u".equals(utf.substring(pos, pos + 2))) {
				sb.append((char) Integer.parseInt(utf.substring(pos + 2, pos + 6), 16));
				pos += 6;
			} else {
				sb.append(utf.charAt(pos));
				pos++;
			}
		}
		return sb.toString();
	}

	/**
	 * 把非基本拉丁字符转换成以反斜杠u开头的十六进制编码，全角字符转换成半角字符
	 * 
	 * @param utfString
	 * @return
	 */
	public static String utf8ToUnicode(String utfString) {
		char[] myBuffer = utfString.toCharArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < utfString.length(); i++) {
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(myBuffer[i]);
			if (ub == Character.UnicodeBlock.BASIC_LATIN) {
				// 英文及数字等
				sb.append(myBuffer[i]);
			} else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				// 全角半角字符
				sb.append((char) (myBuffer[i] - 65248));
			} else {
				// 汉字
				short n = (short) myBuffer[i];
				// Emits four lowercase hex digits in the escape form that unicodeToGbk reads back.
				sb.append("\\u" + String.format("%04x", n & 0xFFFF));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns false when the file cannot be opened or written; failures are printed.
	 */
	public static boolean writeFile(byte[] fileContent, String fileName) {
		File file = new File(fileName);
		BufferedOutputStream wfstream = null;
		try {
			// Uses a 512 KB buffer; an existing file is overwritten.
			wfstream = new BufferedOutputStream(new FileOutputStream(file), 512 * 1024);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		boolean written = true;
		try {
			wfstream.write(fileContent);
			wfstream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			written = false;
		}
		try {
			wfstream.close();
		} catch (IOException e) {
			e.printStackTrace();
			written = false;
		}

		return written;
	}

	/**
	 * Rejects any non-digit byte, then strips leading '0' bytes by re-copying the tail at each
	 * step: "0042" gives "42", and "000" gives "".
	 */
	public static String zeroTrim(String filedValue) throws Exception {
		byte[] fileBytes = filedValue.getBytes(getEncoding());
		int byteLength = fileBytes.length;

		for (int i = 0; i < byteLength; i++) {
			if (fileBytes[i] < 48 || fileBytes[i] > 57) {
				throw new Exception(filedValue + ":数字型字段必须全部为数字组成");
			}
		}

		byte[] retByte = fileBytes;
		int count = 0;
		while (true) {
			if (count < byteLength && fileBytes[count] == 48) {
				int newLength = byteLength - count - 1;
				retByte = new byte[newLength];
				count++;
				System.arraycopy(fileBytes, count, retByte, 0, newLength);
			} else {
				break;
			}
		}
		return new String(retByte, getEncoding());
	}

	/**
	 * A null list gives ""; an index at or past the size throws with the list and index in the
	 * message.
	 */
	public String getListCyscly(List<String> lst, int i) throws Exception {
		try {
			if (null == lst) {
				return "";
			}
			if (i >= lst.size()) {
				throw new Exception("集合" + lst + " 大小跟循环数" + i + "不符!");
			}
			return lst.get(i);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A null map or a missing key both give "", so callers never receive null.
	 */
	public String getMapValue(Map<String, String> map, String key) throws Exception {
		if (null == map) {
			return "";
		}
		String value = map.get(key);
		if (null == value) {
			value = "";
		}
		return value;
	}
}
