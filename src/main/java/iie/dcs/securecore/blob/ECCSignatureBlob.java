/*
 * Holds an ECC signature as its R and S components and converts it between the concatenated
 * R-then-S byte form and an Android Parcel. The flat form has no prefix: readFromByteArray splits
 * it in half and toByteArray joins the two arrays back. The Parcel form writes each component as a
 * length, -1 for null, and its bytes.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

import java.util.Arrays;

public final class ECCSignatureBlob implements Parcelable {
	public static final Creator<ECCSignatureBlob> CREATOR = new Creator<ECCSignatureBlob>() {

		@Override
		public ECCSignatureBlob createFromParcel(Parcel source) {
			return create(source);
		}

		@Override
		public ECCSignatureBlob[] newArray(int size) {
			return createArray(size);
		}

		public ECCSignatureBlob create(Parcel source) {
			return new ECCSignatureBlob(source);
		}

		public ECCSignatureBlob[] createArray(int size) {
			return new ECCSignatureBlob[size];
		}
	};

	public static boolean isValid(ECCSignatureBlob signatureBlob) {
		return signatureBlob != null && signatureBlob.isValid();
	}

	private static final String Spliter = ", ";

	private byte[] mR = null;

	private byte[] mS = null;

	public ECCSignatureBlob() {
		mR = null;
		mS = null;
	}

	public ECCSignatureBlob(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public byte[] getR() {
		return mR;
	}

	public byte[] getS() {
		return mS;
	}

	/**
	 * Valid only when R and S are both exactly 32 bytes, so a 64-byte input from readFromByteArray
	 * is the only flat form that passes.
	 */
	public boolean isValid() {
		return (null != mR && null != mS)
				&& (32 == mR.length && 32 == mS.length);
	}

	public boolean readFromByteArray(byte[] value) {
		if (null == value) {
			return false;
		}
		// Odd lengths return false with the fields unchanged, while even lengths of any size,
		// including 0, are split. A 64-byte input gives R as bytes 0..31 and S as bytes 32..63.
		if (0 != value.length % 2) {
			return false;
		}
		int len = value.length / 2 ;

		mR = Arrays.copyOfRange(value, 0, len);
		mS = Arrays.copyOfRange(value, len, value.length);
		return true;
	}

	public void readFromParcel(Parcel source) {
		int rLen = source.readInt();
		if (-1 == rLen) {
			mR = null;
		} else {
			mR = new byte[rLen];
			source.readByteArray(mR);
		}

		int sLen = source.readInt();
		if (-1 == sLen) {
			mS = null;
		} else {
			mS = new byte[sLen];
			source.readByteArray(mS);
		}
	}

	public void setR(byte[] r) {
		mR = r;
	}

	public void setS(byte[] s) {
		mS = s;
	}

	public byte[] toByteArray() {
		if (null == mR || null == mS) {
			return null;
		}

		// No separator or length is stored, so readFromByteArray finds the split point only by
		// halving the total. The format relies on R and S having the same length for them to be
		// split back apart.
		byte[] ret = new byte[mR.length + mS.length];

		System.arraycopy(mR, 0, ret, 0, mR.length);
		System.arraycopy(mS, 0, ret, mR.length, mS.length);
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("")
				.append("R:")
				.append(null == mR ? "(null) " : StringUtils
						.bytesToHexString(mR)
						+ "("
						+ mR.length
						+ ") ").append(Spliter).append("S:")
				.append(null == mS ? "(null), " : StringUtils
						.bytesToHexString(mS)
						+ "("
						+ mS.length
						+ ") ")
				.append(Spliter);
		return ret.toString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(null == mR ? -1 : mR.length);
		if (null != mR) {
			dest.writeByteArray(mR);
		}

		dest.writeInt(null == mS ? -1 : mS.length);
		if (null != mS) {
			dest.writeByteArray(mS);
		}
	}
}
