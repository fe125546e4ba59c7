/*
 * Names two padding modes with numeric codes and supplies static helpers that pad data up to
 * 16-byte blocks and strip that padding off again.
 */
package iie.dcs.securecore.data;

import java.util.Arrays;

public enum PaddingType
{
	NoPadding   (0),
	PKCS5Padding(1);
	
	private int mType = 0;
	
	static public byte[] PKCS5Pad(byte[] plainData)
	{
		if (plainData == null) { return null; }
		
		// Padding always adds at least one byte. 5 bytes give (0+1)*16 = 16, padded with eleven
		// bytes of value 11. 16 bytes give 32, with a full block of value 16. An empty array gives
		// 16 bytes of value 16.
		int padLength = (plainData.length/16 + 1) * 16;			
		
		byte[] paddedData = new byte[padLength];
		if (plainData.length > 0) { System.arraycopy(plainData, 0, paddedData, 0, plainData.length); }
		byte paddingValue = (byte)(padLength - plainData.length);
		Arrays.fill(paddedData, plainData.length, paddedData.length, paddingValue);
		
		return paddedData;
	}
	
	static public byte[] PKCS5Unpad(byte[] paddedData)
	{
		if ((paddedData == null) || (paddedData.length == 0)) { return null; }
		if (paddedData.length % 16 != 0) { return null; }
		
		// The last byte is read as a signed value, so bytes above 127 come out negative and are
		// rejected by the range check below. A trailing 11, for example, cuts eleven bytes off the
		// end.
		int paddingValue = paddedData[paddedData.length-1];
		if (paddingValue == 0) { return null; }
		if (paddingValue > 16 || paddingValue < 0) { return null; }
		
		return Arrays.copyOfRange(paddedData, 0, paddedData.length - paddingValue);
	}
	
	private PaddingType(int type)
	{
		mType = type;
	}
	
	public int value()
	{
		return mType;
	}
	
	@Override
	public String toString()
	{
		return mType + "";
	}
}
