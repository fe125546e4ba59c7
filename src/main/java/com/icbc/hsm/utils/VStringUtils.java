/*
 * Joins string arrays into one string with the "#@" separator, splits such strings back into
 * arrays, and compares arrays element by element without regard to case. split drops trailing
 * empty strings, so {"a", ""} is joined to "a#@" but splits back to {"a"}. Null elements are
 * joined as the text "null".
 */
package com.icbc.hsm.utils;

public class VStringUtils {

	public static final String	SPEPARSIGN	= "#@";
	public static final String	DELIMITER	= "\n";

	/**
	 * Both-null arrays are equal; otherwise lengths must match, and a null element matches only a
	 * null element.
	 */
	public static boolean StringsIsSample(String[] o1, String[] o2) {
		if (o1 == null && o2 == null) {
			return true;
		} else if (o1 != null && o2 != null) {
			if (o1.length != o2.length) {
				return false;
			} else {
				for (int i = 0; i < o1.length; i++) {
					if (o1[i] == null) {
						if (o2[i] != null) {
							return false;
						} else {
							continue;
						}
					} else if (!o1[i].equalsIgnoreCase(o2[i])) {
						return false;
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Produces a debug string such as " ret[0] = a |" for each element.
	 */
	public static String getRetString(String[] ret) {
		if (ret == null) {
			return null;
		}
		String ss = "";
		for (int i = 0, len = ret.length; i < len; i++) {
			ss += " ret[" + i + "] = " + ret[i] + " |";
		}
		return ss;
	}

	public static String[] stringToStringS(String source) {
		String[] ret = null;
		if (source != null) {
			ret = source.split(SPEPARSIGN);
		}

		return ret;
	}

	public static String stringsToString(String[] source) {
		String ret = null;
		if (source != null) {
			StringBuffer tmp = new StringBuffer();
			for (int i = 0, length = source.length; i < length; i++) {
				if (i != length - 1) {
					tmp.append(source[i] + SPEPARSIGN);
				} else {
					tmp.append(source[i]);
				}
			}
			ret = tmp.toString();
		}

		return ret;
	}

}
