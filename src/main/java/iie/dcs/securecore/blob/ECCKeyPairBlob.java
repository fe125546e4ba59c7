/*
 * Pairs an ECC public key blob with a raw private key array and carries both through an Android
 * Parcel. The public key writes and reads its own fields first, and the private key follows as a
 * length (-1 for null) and its bytes. readFromParcel and writeToParcel depend on that nesting
 * order.
 */
package iie.dcs.securecore.blob;

import android.os.Parcel;
import android.os.Parcelable;

import iie.dcs.utils.StringUtils;

/**
 * ECC密钥对
 *
 */
public final class ECCKeyPairBlob implements Parcelable {
    public static final Creator<ECCKeyPairBlob> CREATOR = new Creator<ECCKeyPairBlob>() {

        @Override
        public ECCKeyPairBlob createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public ECCKeyPairBlob[] newArray(int size) {
            return createArray(size);
        }

        public ECCKeyPairBlob create(Parcel source) {
            return new ECCKeyPairBlob(source);
        }

        public ECCKeyPairBlob[] createArray(int size) {
            return new ECCKeyPairBlob[size];
        }
    };

    public static boolean isValid(ECCKeyPairBlob keyPairBlob) {
        return keyPairBlob != null && keyPairBlob.isValid();
    }

    private static final String Spliter = ", ";

    private ECCPublicKeyBlob mPublicKey = null;

    private byte[] mPrivateKey = null;

    /**
     * Starts with an empty public key rather than null, so writeToParcel can delegate to it right
     * away; that key then writes two -1 markers.
     */
    public ECCKeyPairBlob() {
        mPublicKey = new ECCPublicKeyBlob();
        mPrivateKey = null;
    }

    public ECCKeyPairBlob(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getPrivateKey() {
        return mPrivateKey;
    }

    public ECCPublicKeyBlob getPublicKey() {
        return mPublicKey;
    }

    /**
     * Valid only when the public key has two 32-byte coordinates and the private key is exactly 32
     * bytes.
     */
    public boolean isValid() {
        return ECCPublicKeyBlob.isValid(mPublicKey)
                && (null != mPrivateKey && 32 == mPrivateKey.length);
    }

    public void readFromParcel(Parcel source) {
        // A fresh public key is created before reading, so a key object handed out earlier by
        // getPublicKey is not overwritten.
        mPublicKey = new ECCPublicKeyBlob();
        mPublicKey.readFromParcel(source);

        int nKeyLen = source.readInt();
        if (-1 == nKeyLen) {
            mPrivateKey = null;
        } else {
            mPrivateKey = new byte[nKeyLen];
            source.readByteArray(mPrivateKey);
        }
    }


    public void setPrivateKey(byte[] privateKey) {
        mPrivateKey = privateKey;
    }

    public void setPublicKey(ECCPublicKeyBlob publicKey) {
        mPublicKey = publicKey;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // The private key bytes are printed in hex here along with the public key.
        ret.append("").append("PubKey:").append(null == mPublicKey ? "(null) "
                : mPublicKey.toString()).append(Spliter)
                .append("PriKey:")
                .append(null == mPrivateKey ? "(null) "
                        : StringUtils.bytesToHexString(mPrivateKey) + "("
                        + mPrivateKey.length + ") ").append(Spliter);
        return ret.toString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        mPublicKey.writeToParcel(dest, flags);

        dest.writeInt(null == mPrivateKey ? -1 : mPrivateKey.length);
        if (null != mPrivateKey) {
            dest.writeByteArray(mPrivateKey);
        }
    }
}
