/*
 * Carries an RSA public key (algorithm ID, modulus bytes and public exponent bytes) and serialises
 * it through Android Parcels. Each byte array is written as an int length, with -1 standing for
 * null, followed by the bytes, and readFromParcel consumes the same sequence in the same order.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

/**
 * RSA公钥结构
 */
public final class RSAPublicKeyBlob implements Parcelable
{
	/** 分隔符 */
	private final static String Spliter = ", ";
	
	/** 算法标识号 */
	private long                          mAlgID     = 0L;
	/** 公钥模数 */
	private byte[]                        mModulus   = null;
	/** 公钥指数 */
	private byte[]                        mPublicExponent      = null;
	
	public RSAPublicKeyBlob()
	{
		mAlgID = 0L;
		mModulus = null;
		mPublicExponent = null;
	}
	
    /**
     * Returns false for a null reference; otherwise it delegates to the instance check.
     */
    public static boolean isValid(RSAPublicKeyBlob rsaPublicKeyBlob)
    {
    	return ((rsaPublicKeyBlob != null) && (rsaPublicKeyBlob.isValid()));
    }
    
    public boolean isValid()
	{
		return true;
	}
	
	public RSAPublicKeyBlob(Parcel in)
	{
		readFromParcel(in);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * 算法标识号
	 * @return long
	 */
	public long getAlgID()
	{
		return mAlgID;
	}
	
	/**
	 * 公钥模数
	 * @return byte[]
	 */
	public byte[] getModulus()
	{
		return mModulus;
	}
	
	/**
	 * 公钥指数
	 * @return byte[]
	 */
	public byte[] getPublicExponent()
	{
		return mPublicExponent;
	}
	
	
	/**
	 * Read order must match writeToParcel: algorithm ID, then modulus, then exponent.
	 */
	public void readFromParcel(Parcel in)
	{
		mAlgID = in.readLong();
		
		int realLength = in.readInt();
		// On a -1 marker the field is left as it was. When this is called from the Parcel
		// constructor the fields are still at their null defaults, so a null written out comes
		// back as null.
		if (-1 != realLength)
		{
			mModulus = new byte[realLength];
			in.readByteArray(mModulus);
		}
		
		realLength = in.readInt();
		if (-1 != realLength)
		{
			mPublicExponent = new byte[realLength];
			in.readByteArray(mPublicExponent);
		}
	}

	/**
	 * 算法标识号
	 * @param algID
	 */
	public void setAlgID(long algID)
	{
		this.mAlgID = algID;
	}

	/**
	 * 公钥模数
	 * @param modulus
	 */
	public void setModulus(byte[] modulus)
	{
		this.mModulus = modulus;
	}

	/**
	 * 公钥指数
	 * @param publicExponent
	 */
	public void setPublicExponent(byte[] publicExponent)
	{
		this.mPublicExponent = publicExponent;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("")
		.append("AlgID: " + mAlgID).append(Spliter)
		.append("Modulus: ").append((mModulus == null) ? "(null)" : (StringUtils.bytesToHexString(mModulus) + "(" + mModulus.length + ")")).append(Spliter)
		.append("PublicExponent: ").append((mPublicExponent == null) ? "(null)" : (StringUtils.bytesToHexString(mPublicExponent) + "(" + mPublicExponent.length + ")")).append(Spliter)
		.toString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeLong(mAlgID);
		
		// The length written here is what readFromParcel uses to size the array before
		// readByteArray fills it.
		out.writeInt(mModulus == null ? -1 : mModulus.length);
		if (mModulus != null) { out.writeByteArray(mModulus); }
		
		out.writeInt(mPublicExponent == null ? -1 : mPublicExponent.length);
		if (mPublicExponent != null) { out.writeByteArray(mPublicExponent); }
	}
	
	public static final Parcelable.Creator<RSAPublicKeyBlob> CREATOR = new Parcelable.Creator<RSAPublicKeyBlob>()
	{
	    public RSAPublicKeyBlob createFromParcel(Parcel in)
	    {
	    	return new RSAPublicKeyBlob(in);
	    }

	    public RSAPublicKeyBlob[] newArray(int size)
	    {
	        return new RSAPublicKeyBlob[size];
	    }
	};
}
