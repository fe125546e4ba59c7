/*
 * Wraps a single byte array so it can pass through an Android Parcel while keeping null distinct
 * from an empty array. The parcel form is an int length, or -1 for null, followed by the bytes
 * when present.
 */
package iie.dcs.securecore.data;

import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

/**
 * 字节数组
 */
public final class ByteArray implements Parcelable
{
	private byte[] mByteArray = null;
	
	public ByteArray()
	{
		mByteArray = null;
	}
	
	public ByteArray(Parcel in)
	{
		readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public byte[] getByteArray()
	{
		return mByteArray;
	}
	
	public void readFromParcel(Parcel in)
	{
		// A length of 0 yields an empty array, which stays distinct from the -1 null case.
		int realLength = in.readInt();
		if (-1 == realLength)
		{
			mByteArray = null;
		}
		else
		{
			mByteArray = new byte[realLength];
			in.readByteArray(mByteArray);
		}
	}

	public void setByteArray(byte[] byteArray)
	{
		this.mByteArray = byteArray;
	}
	
	@Override
	public String toString()
	{
		// Prints hex text only, without the length suffix the key blobs add.
		return (mByteArray == null) ? "(null)" : StringUtils.bytesToHexString(mByteArray);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flag)
	{
		out.writeInt(mByteArray == null ? -1 : mByteArray.length);
		if (mByteArray != null) { out.writeByteArray(mByteArray); }
	}

	public static final Parcelable.Creator<ByteArray> CREATOR = new Parcelable.Creator<ByteArray>()
	{
	    public ByteArray createFromParcel(Parcel in)
	    {
	    	return new ByteArray(in);
	    }

	    public ByteArray[] newArray(int size)
	    {
	        return new ByteArray[size];
	    }
	};
}
