/*
 * Output holder that ILocalApplication.SKF_GetFileInfo fills with name, size and read and write
 * rights; until set, the name is null and the numbers are zero.
 */
package iie.dcs.securecore.data;

/**
 * 文件属性
 */
public final class FileAttribute
{
	/** 文件名 */
	private String mName = null;
	/** 文件大小 */
	private long mSize = 0;
	/** 读权限 */
	private long mReadRights = 0;
	/** 写权限 */
	private long mWriteRights = 0;

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public long getSize()
	{
		return mSize;
	}

	public void setSize(long size)
	{
		this.mSize = size;
	}

	/**
	 * Rights are stored as raw long values, with no mapping or checking in this class.
	 */
	public long getReadRights()
	{
		return mReadRights;
	}

	public void setReadRights(long readRights)
	{
		this.mReadRights = readRights;
	}

	public long getWriteRights()
	{
		return mWriteRights;
	}

	public void setWriteRights(long writeRights)
	{
		this.mWriteRights = writeRights;
	}
}
