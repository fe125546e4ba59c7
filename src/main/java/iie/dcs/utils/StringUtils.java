/*
 * Encodes byte arrays as hex, two uppercase digits per byte and twice the input length, with
 * bytes2HexString as an alias.
 */
package iie.dcs.utils;

/**
 * 字节数组与十六进制字符串转换
 */
public final class StringUtils
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private StringUtils()
	{
	}

	/**
	 * 字节数组转十六进制字符串(大写), null 返回 null
	 */
	public static String bytesToHexString(byte[] bytes)
	{
		if (bytes == null) { return null; }
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// The & 0x0F after the shift drops the sign-extended bits, so byte -1 gives index 15,
			// which is 'F', instead of a negative index.
			hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(hex);
	}

	/**
	 * 同 bytesToHexString
	 */
	public static String bytes2HexString(byte[] bytes)
	{
		return bytesToHexString(bytes);
	}
}
