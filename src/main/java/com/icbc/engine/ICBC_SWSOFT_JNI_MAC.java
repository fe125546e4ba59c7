/*
 * Holds a MAC result, macData with macLength, plus the inherited algDes and rv. setMacData and
 * getMacData each clone the array, and a null argument clears it.
 */
package com.icbc.engine;

public class ICBC_SWSOFT_JNI_MAC extends ICBC_SWSOFT_JNI_ERR{	
	private int macLength;
	private byte[] macData;

	/**
	 * Zero when no length has been set.
	 */
	public int getMacLength() {
        if (this.macLength != 0)
            return this.macLength;
        else
            return 0;
    }

    public void setMacLength(int macLength) {
        if (macLength != 0){
            this.macLength = macLength;
        } else {
            this.macLength = 0;
        }
    }

	public byte[] getMacData() {
        if(this.macData != null){
            return this.macData.clone();
        } else{
            return null;
        }
    }

    public void setMacData(byte[] macData) {
        if (macData != null){
            this.macData = macData.clone();
        } else {
            this.macData = null;
        }
    }
	
}
