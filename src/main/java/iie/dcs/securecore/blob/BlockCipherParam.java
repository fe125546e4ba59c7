/*
 * Carries the parameters of a symmetric block cipher call (an IV, a padding type code and a
 * feedback bit length) and moves them across an Android Parcel. writeToParcel and readFromParcel
 * must keep the same field order: IV length or -1 for null, then the IV bytes, the padding type
 * and the feedback length. Validity depends only on the padding code.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.securecore.data.PaddingType;
import iie.dcs.utils.StringUtils;

/**
 * 对称算法数据参数
 * 
 *
 */
public final class BlockCipherParam implements Parcelable {
	/**
	 * Android finds this static field by name to rebuild instances. Both paths delegate to the
	 * Parcel constructor or to a plain array allocation.
	 */
	public static final Creator<BlockCipherParam> CREATOR = new Creator<BlockCipherParam>() {

		@Override
		public BlockCipherParam createFromParcel(Parcel source) {
			return create(source);
		}

		@Override
		public BlockCipherParam[] newArray(int size) {
			return createArray(size);
		}

		public BlockCipherParam create(Parcel source) {
			return new BlockCipherParam(source);
		}

		public BlockCipherParam[] createArray(int size) {
			return new BlockCipherParam[size];
		}
	};

	public static boolean isValid(BlockCipherParam cipherBlob) {
		return cipherBlob != null && cipherBlob.isValid();
	}

	private static final String Spliter = ", ";

	private byte[] mIV = null;

	private long mPaddingType = 0; // PaddingType

	private long mFeedBitLen = 0;

	public BlockCipherParam() {

	}

	public BlockCipherParam(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getFeedBitLen() {
		return mFeedBitLen;
	}

	public byte[] getIV() {
		return mIV;
	}

	public long getPaddingType() {
		return mPaddingType;
	}

	/**
	 * Only the padding code is checked, so a null IV or any feedback length still passes. Any code
	 * other than the NoPadding or PKCS5Padding values makes the parameter invalid.
	 */
	public boolean isValid() {
		return (PaddingType.NoPadding.value() == mPaddingType)
				|| (PaddingType.PKCS5Padding.value() == mPaddingType);
	}

	public void readFromParcel(Parcel source) {
		int ivLen = source.readInt();
		// -1 is the null marker written by writeToParcel. Any other value sizes the array that
		// readByteArray then fills.
		if (-1 == ivLen) {
			mIV = null;
		} else {
			mIV = new byte[ivLen];
			source.readByteArray(mIV);
		}

		mPaddingType = source.readLong();
		mFeedBitLen = source.readLong();
	}

	public void setFeedBitLen(long feedBitLen) {
		mFeedBitLen = feedBitLen;
	}

	public void setIV(byte[] iv) {
		mIV = iv;
	}

	public void setPaddingType(long paddingType) {
		mPaddingType = paddingType;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("IV:");
		if (null == mIV) {
			ret.append("(null)");
		} else {
			ret.append(StringUtils.bytesToHexString(mIV)).append("(")
					.append(mIV.length).append("):");
		}
		ret.append(Spliter);
		ret.append("PaddingType:" + mPaddingType);
		ret.append(Spliter);
		ret.append("FeedBitLen:" + mFeedBitLen);
		ret.append(Spliter);
		return ret.toString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(null == mIV ? -1 : mIV.length);
		if (null != mIV) {
			dest.writeByteArray(mIV);
		}

		dest.writeLong(mPaddingType);
		dest.writeLong(mFeedBitLen);
	}
}
