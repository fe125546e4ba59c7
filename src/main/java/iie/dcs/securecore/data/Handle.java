/*
 * Mutable long holder for a native handle passed out of a call; it reads zero until set.
 */
package iie.dcs.securecore.data;

/**
 * 句柄(输出参数)
 */
public final class Handle
{
	private long mHandle = 0;

	public long getHandle()
	{
		return mHandle;
	}

	public void setHandle(long handle)
	{
		this.mHandle = handle;
	}
}
