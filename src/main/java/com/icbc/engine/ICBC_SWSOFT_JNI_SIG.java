/*
 * Holds a signature result, the signature bytes and signatureLen, with the algDes and rv inherited
 * from ICBC_SWSOFT_JNI_ERR. The signature array is cloned on set and on get, so neither side
 * shares it.
 */
package com.icbc.engine;

public class ICBC_SWSOFT_JNI_SIG extends ICBC_SWSOFT_JNI_ERR{	
	private int signatureLen;
	private byte[] signature;

	/**
	 * Zero until a length is set.
	 */
	public int getSignatureLen() {
        if (this.signatureLen != 0)
            return this.signatureLen;
        else
            return 0;
    }

    public void setSignatureLen(int signatureLen) {
        if (signatureLen != 0){
            this.signatureLen = signatureLen;
        } else {
            this.signatureLen = 0;
        }
    }

	public byte[] getSignature() {
        if(this.signature != null){
            return this.signature.clone();
        } else{
            return null;
        }
    }

    public void setSignature(byte[] signature) {
        if (signature != null){
            this.signature = signature.clone();
        } else {
            this.signature = null;
        }
    }
	
}
