/*
 * Holds an elliptic-curve public key as its X and Y coordinates and converts it between a flat
 * byte array and an Android Parcel. readFromByteArray accepts either the bare 64-byte form (X then
 * Y) or the 65-byte form led by the 0x04 prefix, while toByteArray always emits the prefixed form.
 * The Parcel form writes each coordinate as a length, -1 for null, followed by its bytes.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

import java.util.Arrays;

/**
 * ECC公钥
 */
public final class ECCPublicKeyBlob implements Parcelable {
    public static final Creator<ECCPublicKeyBlob> CREATOR = new Creator<ECCPublicKeyBlob>() {

        @Override
        public ECCPublicKeyBlob createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public ECCPublicKeyBlob[] newArray(int size) {
            return createArray(size);
        }

        public ECCPublicKeyBlob create(Parcel source) {
            return new ECCPublicKeyBlob(source);
        }

        public ECCPublicKeyBlob[] createArray(int size) {
            return new ECCPublicKeyBlob[size];
        }
    };

    public static boolean isValid(ECCPublicKeyBlob publicKeyBlob) {
        return publicKeyBlob != null && publicKeyBlob.isValid();
    }

    private static final String Spliter = ", ";

    /**
     * Leading byte of the prefixed encoding; readFromByteArray rejects a 65-byte input that does
     * not start with it.
     */
    private static final byte PUBKEY_PREFIX = 0x04;

    private byte[] mXCoordinate = null;

    private byte[] mYCoordinate = null;

    public ECCPublicKeyBlob() {
        mXCoordinate = null;
        mYCoordinate = null;
    }

    public ECCPublicKeyBlob(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getXCoordinate() {
        return mXCoordinate;
    }

    public byte[] getYCoordinate() {
        return mYCoordinate;
    }

    /**
     * Valid only with two non-null 32-byte coordinates; values set through the setters are not
     * checked until here.
     */
    public boolean isValid() {
        return (null != mXCoordinate && null != mYCoordinate)
                && (32 == mXCoordinate.length && 32 == mYCoordinate.length);
    }

    public boolean readFromByteArray(byte[] value) {
        if (null == value) {
            return false;
        }
        int len = value.length;
        // Only 64 or 65 bytes are accepted. Any other length, or a 65-byte input with the wrong
        // first byte, returns false and leaves the coordinates unchanged.
        if ((64 != len && 65 != len) || (65 == len && value[0] != PUBKEY_PREFIX)) {
            return false;
        }
        // an odd length means a leading prefix byte, which is skipped
        len = value.length % 2;
        // For 65 bytes, len is 1 and index is 32 + 1 = 33, so X is bytes 1..32 and Y is bytes
        // 33..64. For 64 bytes, len is 0 and index is 32, giving bytes 0..31 and 32..63.
        int index = value.length / 2 + len;

        mXCoordinate = Arrays.copyOfRange(value, len, index);
        mYCoordinate = Arrays.copyOfRange(value, index, value.length);
        return true;
    }

    public void readFromParcel(Parcel source) {
        int XCoordinateLen = source.readInt();
        if (-1 == XCoordinateLen) {
            mXCoordinate = null;
        } else {
            mXCoordinate = new byte[XCoordinateLen];
        }
        // The null check after allocation lets one readByteArray call serve the non-null case,
        // while the -1 marker skips reading bytes entirely.
        if (null != mXCoordinate) {
            source.readByteArray(mXCoordinate);
        }

        int YCoordinateLen = source.readInt();
        if (-1 == YCoordinateLen) {
            mYCoordinate = null;
        } else {
            mYCoordinate = new byte[YCoordinateLen];
        }
        if (null != mYCoordinate) {
            source.readByteArray(mYCoordinate);
        }
    }

    public void setXCoordinate(byte[] coordinate) {
        mXCoordinate = coordinate;
    }

    public void setYCoordinate(byte[] coordinate) {
        mYCoordinate = coordinate;
    }

    public byte[] toByteArray() {
        if (null == mXCoordinate || null == mYCoordinate) {
            return null;
        }

        // The output is one byte longer than the two coordinates, so two 32-byte coordinates give
        // 65 bytes, which readFromByteArray parses back.
        byte[] ret = new byte[1 + mXCoordinate.length + mYCoordinate.length];
        ret[0] = PUBKEY_PREFIX;

        System.arraycopy(mXCoordinate, 0, ret, 1, mXCoordinate.length);
        System.arraycopy(mYCoordinate, 0, ret, 1 + mXCoordinate.length,
                mYCoordinate.length);
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("")
                .append("X:")
                .append(null == mXCoordinate ? "(null) "
                        : StringUtils.bytesToHexString(mXCoordinate) + "("
                        + mXCoordinate.length + ") ").append(Spliter)
                .append("Y:")
                .append(null == mYCoordinate ? "(null) "
                        : StringUtils.bytesToHexString(mYCoordinate) + "("
                        + mYCoordinate.length + ") ").append(Spliter);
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
    }
}
