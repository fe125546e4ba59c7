/*
 * Holds a message digest result, mdData with its length mdLength, plus the status fields of
 * ICBC_SWSOFT_JNI_ERR. mdData is cloned on both set and get, so changes to a caller's array never
 * reach the stored digest.
 */
package com.icbc.engine;

public class ICBC_SWSOFT_JNI_DIG extends ICBC_SWSOFT_JNI_ERR{	
	private int mdLength;
	private byte[] mdData;

	public int getmdLength() {
        if (this.mdLength != 0)
            return this.mdLength;
        else
            return 0;
    }

    public void setmdLength(int mdLength) {
        if (mdLength != 0){
            this.mdLength = mdLength;
        } else {
            this.mdLength = 0;
        }
    }

	public byte[] getmdData() {
        if(this.mdData != null){
            return this.mdData.clone();
        } else{
            return null;
        }
    }

    public void setmdData(byte[] mdData) {
        if (mdData != null){
            this.mdData = mdData.clone();
        } else {
            this.mdData = null;
        }
    }
	
}
