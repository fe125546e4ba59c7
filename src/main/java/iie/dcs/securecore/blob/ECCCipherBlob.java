/*
 * Holds an elliptic-curve ciphertext as four byte arrays (the point coordinates X and Y, a 32-byte
 * hash and the encrypted payload) and converts it to and from a flat byte array and an Android
 * Parcel. In the flat form a 0x04 byte is followed by X, Y, hash and payload; toByteArray builds
 * it and readFromByteArray splits it at fixed 32-byte offsets. The Parcel form writes each array
 * as its length, or -1 for null, then its bytes, and readFromParcel reads them back in the same
 * order.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

public final class ECCCipherBlob implements Parcelable {
	public static final Creator<ECCCipherBlob> CREATOR = new Creator<ECCCipherBlob>() {

		@Override
		public ECCCipherBlob createFromParcel(Parcel source) {
			return create(source);
		}

		@Override
		public ECCCipherBlob[] newArray(int size) {
			return createArray(size);
		}

		public ECCCipherBlob create(Parcel source) {
			return new ECCCipherBlob(source);
		}

		public ECCCipherBlob[] createArray(int size) {
			return new ECCCipherBlob[size];
		}
	};

	public static boolean isValid(ECCCipherBlob cipherBlob) {
		return cipherBlob != null && cipherBlob.isValid();
	}

	private static final String Spliter = ", ";

	private byte[] mXCoordinate = null;

	private byte[] mYCoordinate = null;

	private byte[] mHASH = null;

	private byte[] mCipher = null;

	public ECCCipherBlob() {
		mXCoordinate = null;
		mYCoordinate = null;
		mHASH = null;
		mCipher = null;
	}

	public ECCCipherBlob(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public byte[] getCipher() {
		return mCipher;
	}

	public byte[] getHASH() {
		return mHASH;
	}

	public byte[] getXCoordinate() {
		return mXCoordinate;
	}

	public byte[] getYCoordinate() {
		return mYCoordinate;
	}

	/**
	 * Requires all four arrays, exactly 32 bytes for X, Y and hash, and a non-empty payload. A
	 * blob parsed from exactly 97 bytes therefore fails here.
	 */
	public boolean isValid() {
		return (null != mXCoordinate && null != mYCoordinate
				&& null != mHASH && null != mCipher)
				&& (32 == mXCoordinate.length && 32 == mYCoordinate.length
						&& 32 == mHASH.length && mCipher.length > 0);
	}

	public boolean readFromByteArray(byte[] value) {
		// 97 is the fixed header: one prefix byte plus three 32-byte fields. Null or shorter input
		// returns false and leaves the fields untouched.
		if (null == value || value.length < 97) {
			return false;
		}


		if (value[0] != 0x04) {
			return false;
		}

		// Fields are replaced only after both checks pass. For a 100-byte input, X is bytes 1..32,
		// Y is 33..64, the hash is 65..96 and the payload is the last 3 bytes.
		mXCoordinate = new byte[32];
		mYCoordinate = new byte[32];
		mHASH = new byte[32];
		mCipher = new byte[value.length - 97];

		System.arraycopy(value, 1, mXCoordinate, 0, 32);
		System.arraycopy(value, 33, mYCoordinate, 0, 32);
		System.arraycopy(value, 65, mHASH, 0, 32);
		System.arraycopy(value, 97, mCipher, 0, value.length - 97);

		return true;
	}

	public void readFromParcel(Parcel source) {
		// The field order X, Y, hash, payload must match writeToParcel exactly, because the Parcel
		// carries no field names.
		int XCoordinateLen = source.readInt();
		if (-1 == XCoordinateLen) {
			mXCoordinate = null;
		} else {
			mXCoordinate = new byte[XCoordinateLen];
			source.readByteArray(mXCoordinate);
		}

		int YCoordinateLen = source.readInt();
		if (-1 == YCoordinateLen) {
			mYCoordinate = null;
		} else {
			mYCoordinate = new byte[YCoordinateLen];
			source.readByteArray(mYCoordinate);
		}

		int HASHLen = source.readInt();
		if (-1 == HASHLen) {
			mHASH = null;
		} else {
			mHASH = new byte[HASHLen];
			source.readByteArray(mHASH);
		}

		int CipherLen = source.readInt();
		if (-1 == CipherLen) {
			mCipher = null;
		} else {
			mCipher = new byte[CipherLen];
			source.readByteArray(mCipher);
		}
	}

	public void setCipher(byte[] cipher) {
		mCipher = cipher;
	}

	public void setHASH(byte[] hash) {
		mHASH = hash;
	}

	public void setXCoordinate(byte[] coordinate) {
		mXCoordinate = coordinate;
	}

	public void setYCoordinate(byte[] coordinate) {
		mYCoordinate = coordinate;
	}

	public byte[] toByteArray() {
		if (null != mXCoordinate && null != mYCoordinate && null != mHASH
				&& null != mCipher) {
			// Offsets come from the actual array lengths rather than fixed 32-byte slots, so
			// fields of other sizes are packed back to back. Any null field makes the result null.
			byte[] ret = new byte[1 + mXCoordinate.length
					+ mYCoordinate.length + mHASH.length + mCipher.length];

			ret[0] = 0x04;
			System.arraycopy(mXCoordinate, 0, ret, 1, mXCoordinate.length);
			System.arraycopy(mYCoordinate, 0, ret, 1 + mXCoordinate.length,
					mYCoordinate.length);
			System.arraycopy(mHASH, 0, ret, 1 + mXCoordinate.length
					+ mYCoordinate.length, mHASH.length);

			System.arraycopy(mCipher, 0, ret, 1 + mXCoordinate.length
					+ mYCoordinate.length + mHASH.length, mCipher.length);

			return ret;
		}

		return null;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		// Each array prints as hex followed by its length in parentheses, or as (null), with
		// fields separated by a comma.
		ret.append("").append("X:")
				.append(null == mXCoordinate ? "(null) " : StringUtils
						.bytesToHexString(mXCoordinate)
						+ "(" + mXCoordinate.length + ") ").append(Spliter)
				.append("Y:")
				.append(null == mYCoordinate ? "(null) " : StringUtils
						.bytesToHexString(mYCoordinate)
						+ "(" + mYCoordinate.length + ") ").append(Spliter)
				.append("HASH:")
				.append(null == mHASH ? "(null)" : StringUtils
						.bytesToHexString(mHASH)
						+ "(" + mHASH.length + ") ").append(Spliter)
				.append("Cipher:")
				.append(null == mCipher ? "(null)" : StringUtils
						.bytesToHexString(mCipher)
						+ "(" + mCipher.length + ") ").append(Spliter);
		return ret.toString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(null == mXCoordinate ? -1 : mXCoordinate.length);
		if (null != mXCoordinate) {
			dest.writeByteArray(mXCoordinate);
		}

		dest.writeInt(null == mYCoordinate ? -1 : mYCoordinate.length);
		if (null != mYCoordinate) {
			dest.writeByteArray(mYCoordinate);
		}

		dest.writeInt(null == mHASH ? -1 : mHASH.length);
		if (null != mHASH) {
			dest.writeByteArray(mHASH);
		}

		dest.writeInt(null == mCipher ? -1 : mCipher.length);
		if (null != mCipher) {
			dest.writeByteArray(mCipher);
		}
	}
}
