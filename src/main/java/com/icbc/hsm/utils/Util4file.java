package com.icbc.hsm.utils;

import java.io.File;

/**
 * 
 * <p>
 * Description: 文件操作的工具包
 */

public class Util4file {

	/**
	 * 静态方法：检查文件是否存在；
	 * 
	 * @param f
	 *            输入的java.io.File类型的文件对象；
	 * 
	 * @return 如果存在返回true，否则返回false；如果输入的文件对象为空返回false。
	 */
	public static boolean checkFileExists(File f) {
		if (f == null) { // 判断传入的文件对象是否为空
			return false;
		}
		return f.exists(); // 判断文件是否存在
	}

	/**
	 * 静态方法：检查文件是否存在；
	 * 
	 * @param filepath
	 *            输入的文件名称
	 * 
	 * @return 如果存在返回true，否则返回false；如果输入的文件对象为空返回false。
	 */
	public static boolean checkFileExists(String filepath) {
		// Whitespace-only paths count as empty, so "   " is reported as missing.
		if (!isStringNotNullAndNotEmpty(filepath)) { // 判断传入的字符串是否合法
			return false;
		}

		return checkFileExists(new File(filepath)); // 判断文件是否存在
	}

	/**
	 * 静态方法：检查指定文件是否可读；
	 * 
	 * @param filepath
	 *            输入的文件名称
	 * 
	 * @return 如果可读返回true，否则返回false。
	 */
	public static boolean checkFileReadAccess(String filepath) {
		// A missing file gives false before permissions are checked, and any exception during the
		// check also gives false.
		if (!isStringNotNullAndNotEmpty(filepath)) { // 判断传入的字符串是否合法
			return false;
		}

		if (!checkFileExists(filepath)) // 判断文件是否存在
			return false;

		try {
			File f = new File(filepath);
			return f.canRead(); // 判断文件是否可读
		} catch (Exception e) {
		} // 出现任何异常返回false
		return false;
	}

	/**
	 * 静态方法：检查指定文件是否可写；
	 * 
	 * @param filepath
	 *            输入的文件名称
	 * 
	 * @return 如果可写返回true，否则返回false。
	 */
	public static boolean checkFileWriteAccess(String filepath) {
		if (!isStringNotNullAndNotEmpty(filepath)) { // 判断传入的字符串是否合法
			return false;
		}

		if (!checkFileExists(filepath)) // 判断文件是否存在
			return false;

		try {
			File f = new File(filepath);
			return f.canWrite(); // 判断文件是否可写
		} catch (Exception e) {
		} // 出现任何异常返回false
		return false;
	}

	/**
	 * 静态方法：获取输入参数指定的文件完整路径；
	 * 
	 * @param filepath
	 *            文件的路径名。可以是文件名称，也可以包含相对路径、绝对路径；
	 * 
	 * @return 指定文件的完整路径。
	 */
	public static String getAbsoluteFilePath(String filepath) {
		// Blank input gives null. A relative path is resolved against the working directory, and
		// existence is not checked.
		if (!isStringNotNullAndNotEmpty(filepath)) { // 判断传入的字符串是否合法
			return null;
		}
		File f = new File(filepath);
		return f.getAbsolutePath(); // 获取文件的完整路径
	}

	/**
	 * 静态方法：判断一个字符串是否合法——是否非空；
	 * 
	 * @param s
	 *            需要判断的字符串
	 * 
	 * @return 如果非空返回true；否则返回false。
	 */
	public static boolean isStringNotNullAndNotEmpty(String s) {
		// trim() drops leading and trailing chars up to U+0020, so tabs and newlines alone count
		// as empty too.
		if (s != null && s.trim().length() > 0) { // 字符串非空
			return true;
		}

		return false;
	}
}
