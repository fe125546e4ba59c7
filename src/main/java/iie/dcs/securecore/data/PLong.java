/*
 * Mutable long holder that a call writes back into, such as a retry count or a container type; it
 * reads zero until set.
 */
package iie.dcs.securecore.data;

/**
 * 长整型(输出参数)
 */
public final class PLong
{
	private long mValue = 0;

	public long getValue()
	{
		return mValue;
	}

	public void setValue(long value)
	{
		this.mValue = value;
	}
}
