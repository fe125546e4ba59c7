/*
 * Boolean validators for text fields, each checking a string against one of the regular-expression
 * constants above. Every public method first rejects null (and, for most, empty) input, then
 * compiles its pattern and uses Matcher.matches(), so the whole string must fit the pattern, not
 * just a part of it. The class holds no state, so the methods can be called in any order.
 */
package iie.dcs.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexsUtils {
	static final String VAILD_CHINA_IDENTITY_ID_REGEX = "(^\\d{15}$)|(^\\d{17}([0-9]|[xX])$)";
	static final String EMAIL_REGEX = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	static final String VAILD_PHONE_NUMBER = "^[1][0-9]{10}$";
	static final String OCT_NUMBER_REGEX = "^\\d{6,}$";
	static final String DUP_WORD_REGEX = "(?<=\\b)(\\w+)\\s+\\1(?=\\b)";
	static final String HEX_NUMBER_REGEX = "(?i)[0-9a-fA-F]+";
	static final String VALID_PIN_REGEX = "(^[a-z0-9A-Z]{1,32}$)";
	static final String VALID_KEYID_REGEX = "(^[a-z0-9A-Z]{1,32}$)";
	static final String VAILD_PAY_KEY = "^\\d{6}$";
	static final String VALID_APPSECRET_REGEX = "(^[a-z0-9-A-Z]{64}$)";
	static final String VALID_APPID_REGEX = "(^[a-z0-9-A-Z]{20}$)";
	
	static final String VALID_NAME_REGEX = "(^[\\u4E00-\\u9FA5A-Za-z0-9._/-/(/)]{1,64}$)";
	static final String VALID_UNIT_REGEX = "(^[\\u4E00-\\u9FA5A-Za-z0-9_/-/(/)]{0,64}$)";
	static final String VALID_ORG_REGEX = "(^[\\u4E00-\\u9FA5A-Za-z0-9_/-/(/)]{0,64}$)";
	static final String VALID_CN_REGEX = "(^[a-zA-Z]{2}$)";
	static final String VALID_CON_NAME_REGEX = "(^[\\u4E00-\\u9FA5A-Za-z0-9._/-]{1,64}$)";
	static final String VALID_APP_NAME_REGEX = "(^[\\u4E00-\\u9FA5A-Za-z0-9._/-]{1,64}$)";
	static final String VALID_FILE_NAME_REGEX = "(^[A-Za-z0-9._/-]{1,32}$)";
	static final String VALID_IP_REGEX= "^(?:(?:1[0-9][0-9]\\.)|(?:2[0-4][0-9]\\.)|(?:25[0-5]\\.)|(?:[1-9][0-9]\\.)|(?:[0-9]\\.)){3}(?:(?:1[0-9][0-9])|(?:2[0-4][0-9])|(?:25[0-5])|(?:[1-9][0-9])|(?:[0-9]))$";
	/**
	 * Throwing here stops instantiation even through reflection, so the class is used only through
	 * its static methods.
	 */
	private RegexsUtils() {
		throw new IllegalAccessError();
	}

	/**
	 * Accepts 15 digits, or 17 digits followed by a digit or x/X; for example, a 17-digit string
	 * ending in "X" passes, while 16 digits fail both alternatives.
	 */
	public static boolean isVaildChinaIdentityID(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}

		return Pattern.compile(VAILD_CHINA_IDENTITY_ID_REGEX).matcher(value)
				.matches();
	}

	public static boolean isVaildEmail(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return Pattern.compile(EMAIL_REGEX).matcher(value).matches();
	}

	/**
	 * VAILD_PAY_KEY allows exactly six digits: "123456" passes and "1234567" fails.
	 */
	public static boolean isVaildPayPin(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		Pattern pattern = Pattern.compile(VAILD_PAY_KEY);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}
	
	/**
	 * Passes 11 digits whose first digit is 1, such as "13800000000".
	 */
	public static boolean isVaildPhoneNumber(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		Pattern pattern = Pattern.compile(VAILD_PHONE_NUMBER);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	/**
	 * Uses OCT_NUMBER_REGEX, which accepts six or more digits with no upper bound, unlike
	 * isValidPIN, which accepts 1 to 32 letters or digits.
	 */
	public static boolean isVaildPin(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}

		return Pattern.compile(OCT_NUMBER_REGEX).matcher(value).matches();
	}
	
	/**
	 * Requires exactly 20 characters drawn from letters, digits and '-'; isValidAppSecret uses the
	 * same set but requires 64.
	 */
	public static boolean isValidAppID(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return Pattern.compile(VALID_APPID_REGEX).matcher(value).matches();
	}
	
	public static boolean isValidAppSecret(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return Pattern.compile(VALID_APPSECRET_REGEX).matcher(value).matches();
	}
	
	public static boolean isValidApplicationName(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return Pattern.compile(VALID_APP_NAME_REGEX).matcher(value).matches();
	}
	
	public static boolean isValidContainerName(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return Pattern.compile(VALID_CON_NAME_REGEX).matcher(value).matches();
	}
	
	public static boolean isValidFileName(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return Pattern.compile(VALID_FILE_NAME_REGEX).matcher(value).matches();
	}
	public static boolean isValidIP(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		value = value.trim();
		return Pattern.compile(VALID_IP_REGEX).matcher(value).matches();
	}
	/**
	 * The separate null and "" checks reject the same inputs as TextUtils.isEmpty in the other
	 * methods.
	 */
	public static boolean isValidKeyID(String value) {
		if (value == null) {
			return false;
		}
		if (value.equals("")) {
			return false;
		}
		Pattern pattern = Pattern.compile(VALID_KEYID_REGEX);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}
	
	public static boolean isValidPIN(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		Pattern pattern = Pattern.compile(VALID_PIN_REGEX);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}
	
	/**
	 * Matches exactly two ASCII letters, so "AB" passes and "ABC" fails.
	 */
	public static boolean isValidPKCS10CN(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		Pattern pattern = Pattern.compile(VALID_CN_REGEX);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}
	
	public static boolean isValidPKCS10CommonName(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return Pattern.compile(VALID_NAME_REGEX).matcher(value).matches();
	}
	
	/**
	 * Only null is rejected here. The {0,64} quantifier lets an empty string match, so "" returns
	 * true; isValidPKCS10UnitName behaves the same way.
	 */
	public static boolean isValidPKCS10OrgName(String value) {
		if (value == null) {
			return false;
		}
		return Pattern.compile(VALID_ORG_REGEX).matcher(value).matches();
	}
	
	public static boolean isValidPKCS10UnitName(String value) {
		if (value == null) {
			return false;
		}
		return Pattern.compile(VALID_UNIT_REGEX).matcher(value).matches();
	}
}
