/*
 * Provides string-to-hex helpers, UTF-8 file writing, reading of a file's first line, and the
 * little-endian int decoding used by the JNI result parsing. main appends a line to a file and
 * reads the first line back twice.
 */
package com.icbc.engine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class Utils {
	public static String stringToHexString(String strPart) {
		String hexString = "";
		for (int i = 0; i < strPart.length(); i++) {
			int ch = strPart.charAt(i);
			// Integer.toHexString drops leading zeros, so each char adds a variable number of
			// digits: '\n' gives "a" and 'A' gives "41".
			String strHex = Integer.toHexString(ch);
			hexString = hexString + strHex;
		}
		return hexString;
	}

	public static String str2HexStr(String str) {

		char[] chars = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder("");
		// getBytes uses the platform default charset. Each byte becomes two uppercase hex digits
		// and a space, so "Hi" gives "48 69" once trim removes the final space.
		byte[] bs = str.getBytes();
		int bit;
		for (int i = 0; i < bs.length; i++) {
			bit = (bs[i] & 0x0f0) >> 4;
			sb.append(chars[bit]);
			bit = bs[i] & 0x0f;
			sb.append(chars[bit]);
			sb.append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * 写入文件（UTF-8），末尾追加换行
	 * 
	 * @param fileName
	 * @param content
	 * @param append
	 * @throws IOException
	 */
	public static boolean writeToFile(String fileName, String content, boolean append) throws IOException {

		return writeToFile(fileName, content, append, true);
	}

	/**
	 * 写入文件（UTF-8）
	 * 
	 * @param fileName
	 * @param content
	 * @param append
	 * @param wrap 是否追加换行
	 * @throws IOException
	 */
	public static boolean writeToFile(String fileName, String content, boolean append, boolean wrap)
			throws IOException {
		boolean flag = false;
		// The stream is opened before the try, so a failure to open propagates as IOException,
		// while a failed write is swallowed and only leaves flag false.
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileName, append),
				StandardCharsets.UTF_8);
		try {
			out.write(content);
			if (wrap) {
				out.write("\n");
			}
			flag = true;

		} catch (Exception e) {
		} finally {
			out.flush();
			out.close();
		}
		return flag;
	}

	public static String readToFile(String fileName) throws IOException {
		InputStreamReader input = null;
		try {
			// Uses the platform default charset, unlike the UTF-8 used by writeToFile; a file that
			// cannot be opened returns null.
			input = new InputStreamReader(new FileInputStream(fileName));
		} catch (Exception e) {

			return null;
		}

		BufferedReader read = null;

		String line = null;
		try {
			read = new BufferedReader(input);
			// Only the first line is read, and an empty file yields null.
			line = read.readLine();
		} catch (Exception e) {

			return null;
		} finally {
			try {
				if (read != null) {
					read.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return line;
	}

	public static int byteToInt(byte[] b) {
		int iOutcome = 0;
		byte bLoop;
		for (int i = 0; i < 4; i++) {
			bLoop = b[i];
			// Byte i lands at bit 8*i, so {0x01,0x02,0,0} gives 0x0201 = 513.
			iOutcome |= (bLoop & 0xff) << (8 * i);
		}
		return iOutcome;
	}

	public static void main(String[] args) throws IOException {// 单元测试
		String key_noencrpt = "test message3";
		Utils.writeToFile("iplist2", key_noencrpt, true);
		String str = Utils.readToFile("iplist2");
		System.out.println(str);
		String str2 = Utils.readToFile("iplist2");
		System.out.println(str2);
	}

}
