/*
 * Algorithm identifiers with fixed long codes; value() returns the code, so SGD_SM4_CBC.value() is
 * 0x402.
 */
package iie.dcs.securecore.data;

/**
 * 国密算法标识(GM/T 0006)
 */
public enum SMAlgorithm
{
	SGD_SM4_ECB(0x00000401L),
	SGD_SM4_CBC(0x00000402L),
	SGD_SM2_1  (0x00020100L),
	SGD_SM3    (0x00000001L);

	private final long mValue;

	private SMAlgorithm(long value)
	{
		mValue = value;
	}

	public long value()
	{
		return mValue;
	}
}
