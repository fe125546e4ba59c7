/*
 * Holds the result of a cipher call: plaintext and ciphertext with their lengths, next to the
 * algorithm description and rv inherited from ICBC_SWSOFT_JNI_ERR. The array fields are copied on
 * every set and get, so no caller shares an array with this object.
 */
package com.icbc.engine;

public class ICBC_SWSOFT_JNI_CIP extends ICBC_SWSOFT_JNI_ERR{
	private int plaintextLength; //返回解密后的明文长度
	private byte[] plaintextData; //返回解密后的明文
	private int cipherLength; //密文长度
	private byte[] cipherText; //密文

	/**
	 * Returns the stored length, which is zero when unset.
	 */
	public int getPlaintextLength() {
        if (this.plaintextLength != 0)
            return this.plaintextLength;
        else
            return 0;
    }

    /**
     * Stores the argument as given, negatives included.
     */
    public void setPlaintextLength(int plaintextLength) {
        if (plaintextLength != 0){
            this.plaintextLength = plaintextLength;
        } else {
            this.plaintextLength = 0;
        }
    }

	/**
	 * Returns a clone, or null when nothing or null was stored.
	 */
	public byte[] getPlaintextData() {
        if(this.plaintextData != null){
            return this.plaintextData.clone();
        } else{
            return null;
        }
    }

    /**
     * A null argument clears the stored array.
     */
    public void setPlaintextData(byte[] plaintextData) {
        if (plaintextData != null){
            this.plaintextData = plaintextData.clone();
        } else {
            this.plaintextData = null;
        }
    }
	
	public int getCipherLength() {
        if (this.cipherLength != 0)
            return this.cipherLength;
        else
            return 0;
    }

    public void setCipherLength(int cipherLength) {
        if (cipherLength != 0){
            this.cipherLength = cipherLength;
        } else {
            this.cipherLength = 0;
        }
    }
	
	public byte[] getCipherText() {
        if(this.cipherText != null){
            return this.cipherText.clone();
        } else{
            return null;
        }
    }

    public void setCipherText(byte[] cipherText) {
        if (cipherText != null){
            this.cipherText = cipherText.clone();
        } else {
            this.cipherText = null;
        }
    }
}
