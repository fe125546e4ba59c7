/*
 * Holds an enveloped ECC key pair and moves it across Android Parcels: a version, a symmetric
 * algorithm ID, the encrypted private key bytes, a public key blob and a cipher blob for the
 * symmetric key. writeToParcel and readFromParcel must keep the same field order: two longs, then
 * a length-prefixed byte array where -1 marks null, then the nested ECCPublicKeyBlob and
 * ECCCipherBlob, each of which serialises itself. isValid gates use of the data by checking the
 * version, the algorithm and both nested blobs.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.utils.StringUtils;

/**
 * ECC加密公私钥结构
 */
public final class EnvelopedKeyBlob implements Parcelable
{
	/** 默认版本信息 */
	private final static int DEFAULT_VERSION = 1;
	
	/** 分隔符 */
	private final static String Spliter = ", ";
	
	/** 版本信息 */
	private long                          mVersion         = DEFAULT_VERSION;
	/** 对称算法标识 */
	private long                          mSymmAlgID       = 0L;
	/** 私钥密文 */
	private byte[]                        mEncryptedPriKey = null;
	/** 加密公钥 */
	private ECCPublicKeyBlob              mPubKey          = null;
	/** 对称密钥密文 */
	private ECCCipherBlob                 mECCCipherBlob   = null;
	
	/**
	 * Both nested blobs start as empty instances so writeToParcel can call into them. The
	 * encrypted private key starts null, so a new instance fails isValid until setEncryptedPriKey
	 * is called.
	 */
	public EnvelopedKeyBlob()
	{
		mEncryptedPriKey = null;
		mPubKey = new ECCPublicKeyBlob();
		mECCCipherBlob = new ECCCipherBlob();
	}
	
    /**
     * Null-tolerant form of isValid: a null reference counts as invalid rather than throwing.
     */
    public static boolean isValid(EnvelopedKeyBlob envelopedKeyBlob)
    {
    	return ((envelopedKeyBlob != null) && (envelopedKeyBlob.isValid()));
    }
    	
    public boolean isValid()
	{
    	// Only version 1 and the two SM4 modes, ECB and CBC, are accepted. Any other algorithm ID,
    	// a null private-key ciphertext or a nested blob that fails its own check makes the whole
    	// blob invalid. An empty private-key array still passes.
    	return (1L == mVersion &&
    		   (SMAlgorithm.SGD_SM4_ECB.value() == mSymmAlgID
    		   || SMAlgorithm.SGD_SM4_CBC.value() == mSymmAlgID) &&
    		   mEncryptedPriKey != null &&
    		   ECCPublicKeyBlob.isValid(mPubKey) &&
    		   ECCCipherBlob.isValid(mECCCipherBlob));
	}
	
	public EnvelopedKeyBlob(Parcel in)
	{
		readFromParcel(in);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * 对称密钥密文
	 * @return ECCCipherBlob
	 */
	public ECCCipherBlob getECCCipherBlob()
	{
		return mECCCipherBlob;
	}
	/**
	 * 私钥密文
	 * @return byte[]
	 */
	public byte[] getEncryptedPriKey()
	{
		return mEncryptedPriKey;
	}
	/**
	 * 加密公钥
	 * @return ECCPublicKeyBlob
	 */
	public ECCPublicKeyBlob getPubKey()
	{
		return mPubKey;
	}
	
	/**
	 * 对称算法标识
	 * @return long
	 */
	public long getSymmAlgID()
	{
		return mSymmAlgID;
	}
	
	/**
	 * 版本信息
	 * @return long
	 */
	public long getVersion()
	{
		return mVersion;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes, so any change to one side must be mirrored
	 * in the other.
	 */
	public void readFromParcel(Parcel in)
	{
		mVersion = in.readLong();
		mSymmAlgID = in.readLong();
		
		// readByteArray fills an array whose size must match the stored length, so the length
		// marker is read first to allocate it; -1 is the null marker.
		int realLength = in.readInt();
		if (-1 == realLength)
		{
			mEncryptedPriKey = null;
		}
		else
		{
			mEncryptedPriKey = new byte[realLength];
			in.readByteArray(mEncryptedPriKey);
		}
		
		// The nested blobs are recreated before reading, so after this call they are never null,
		// whatever earlier setters stored.
		mPubKey = new ECCPublicKeyBlob();
		mPubKey.readFromParcel(in);
		
		mECCCipherBlob = new ECCCipherBlob();
		mECCCipherBlob.readFromParcel(in);
	}
	
	/**
	 * 对称密钥密文
	 * @param ECCCipherBlob
	 */
	public void setECCCipherBlob(ECCCipherBlob ECCCipherBlob)
	{
		this.mECCCipherBlob = ECCCipherBlob;
	}
	
	/**
	 * 私钥密文
	 * @param encryptedPriKey
	 */
	public void setEncryptedPriKey(byte[] encryptedPriKey)
	{
		this.mEncryptedPriKey = encryptedPriKey;
	}
	
	/**
	 * 加密公钥
	 * @param pubKey
	 */
	public void setPubKey(ECCPublicKeyBlob pubKey)
	{
		this.mPubKey = pubKey;
	}
	
	/**
	 * 对称算法标识
	 * @param symmAlgID
	 */
	public void setSymmAlgID(long symmAlgID)
	{
		this.mSymmAlgID = symmAlgID;
	}
	
	/**
	 * 版本信息
	 * @param version
	 */
	public void setVersion(long version)
	{
		this.mVersion = version;
	}
	
	@Override
	public String toString()
	{
		// Byte data is shown as hex followed by its length in parentheses, so a 3-byte key ends in
		// "(3)". Every field, including the last, is followed by the separator.
		return new StringBuilder("")
		.append("Version: " + mVersion).append(Spliter)
		.append("SymmAlgID: " + mSymmAlgID).append(Spliter)
		.append("EncryptedPriKey: ").append((mEncryptedPriKey == null) ? 
			"(null)" : (StringUtils.bytesToHexString(mEncryptedPriKey) + "(" + mEncryptedPriKey.length + ")")).append(Spliter)
		.append("PubKey:").append((mPubKey == null) ?
            "(null)" : "(" + mPubKey.toString() + ")").append(Spliter)
        .append("Cipher:").append((mECCCipherBlob == null) ?
            "(null)" : "(" + mECCCipherBlob.toString() + ")").append(Spliter)
		.toString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeLong(mVersion);
		out.writeLong(mSymmAlgID);
		// Writes -1 for a null private key so the reader can restore null rather than an empty
		// array.
		out.writeInt(mEncryptedPriKey == null ? -1 : mEncryptedPriKey.length);
		if (mEncryptedPriKey != null) { out.writeByteArray(mEncryptedPriKey); }
		// Both nested blobs must be non-null here because they are written unconditionally; a null
		// stored through setPubKey or setECCCipherBlob would throw at this point.
		mPubKey.writeToParcel(out, flags);
		mECCCipherBlob.writeToParcel(out, flags);
	}
	
	public static final Parcelable.Creator<EnvelopedKeyBlob> CREATOR = new Parcelable.Creator<EnvelopedKeyBlob>()
	{
	    public EnvelopedKeyBlob createFromParcel(Parcel in)
	    {
	    	return new EnvelopedKeyBlob(in);
	    }

	    public EnvelopedKeyBlob[] newArray(int size)
	    {
	        return new EnvelopedKeyBlob[size];
	    }
	};
}
