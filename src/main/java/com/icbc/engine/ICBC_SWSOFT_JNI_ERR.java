/*
 * Base for the native result holders, keeping the fields they share: an algorithm description, its
 * length, and the integer rv.
 */
package com.icbc.engine;

public class ICBC_SWSOFT_JNI_ERR {
	private String algDes;
	private int algDesLen;
	private int rv;

	public String getAlgDes() {
        if (this.algDes != null)
            return this.algDes;
        else
            return null;
    }

    public void setAlgDes(String algDes) {
        if(algDes != null){
            this.algDes = algDes;
        } else{
            this.algDes = null;
        }
    }
	
	public int getAlgDesLen() {
        if (this.algDesLen != 0)
            return this.algDesLen;
        else
            return 0;
    }

    public void setAlgDesLen(int algDesLen) {
        if (algDesLen != 0){
            this.algDesLen = algDesLen;
        } else {
            this.algDesLen = 0;
        }
    }

	/**
	 * Reads back exactly what setRv stored, zero on a fresh object; no other method here changes
	 * it.
	 */
	public int getRv() {
        return this.rv;
    }

    public void setRv(int rv) {
        this.rv = rv;
    }

}
