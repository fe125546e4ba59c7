/*
 * Builds a request from a key, two optional keys, an 8-byte IV, Base64 text and an optional id,
 * and splits a 256-byte reply into three strings. getCommandinByte joins header, CMDID and the
 * three keys as text, then the raw IV, then data length, data, id length and id. Empty optional
 * keys are replaced by constants, and an empty id by length "0000", so those fields still fill
 * their places in the request. setResponse clears the three results first and fills them only for
 * a normal return code and a reply of exactly 256 bytes; the getters return what it last stored.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_PNG extends AbstractHsmCmd {
	private String pik = null;
	private String despvk = null;
	private String sm4pvk = null;
	private byte[] iv = null;
	private String dataLength = null;
	private String data = null;
	private String idLength = null;
	private String id = null;
	/**
	 * Results read by the getters; null until a normal 256-byte reply is parsed.
	 */
	private String rSavedpwdSHA1 = null;
	private String rSavedpwd3DESSHA1 = null;
	private String rSavedpwdSM4 = null;
	
    public DES_PNG(){
        CMDID = "DES_PNG";
    }


    @Override
    public byte[] getCommandinByte(){
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        if( this.header != null &&
                this.pik != null &&
                this.despvk != null &&
                this.sm4pvk != null &&
                this.iv != null &&
                this.dataLength != null &&
                this.data != null &&
                this.idLength != null &&
                this.id != null 
        ){
            // The three keys follow each other directly; empty optional keys were already replaced
            // by constants, so no key slot is left empty.
            String Field1 = this.header + this.CMDID + this.pik + this.despvk + this.sm4pvk;
            // Lengths are four decimal digits, e.g. 8 characters of data and id "u1" give "0008",
            // the data, then "0002u1".
            String Field2 = this.dataLength + this.data + this.idLength + this.id;
            this.requestData = new byte[Field1.length() + iv.length + Field2.length()];
            
            // Requests over 8192 bytes return null.
            if( this.requestData.length > 8192 )
                return null;
            
            System.arraycopy(Field1.getBytes(), 0, this.requestData, 0, Field1.length());
            System.arraycopy(iv, 0, this.requestData, Field1.length(), iv.length);
            System.arraycopy(Field2.getBytes(), 0, this.requestData, Field1.length() + 
                    iv.length, Field2.length());
        }
        return this.requestData;
    }
    
    public String getSHA1PWD(){
    	return rSavedpwdSHA1;
    }
    public String getSM4PWD(){
		return rSavedpwdSM4;
    }
    public String getTDESPWD(){
    	return rSavedpwd3DESSHA1;
    }

    
    /**
     *
     * @param head 报文头（未使用）
     * @param pik PIK密钥
     * @param despvk DES的PVK，可空
     * @param sm4pvk SM4的PVK，可空
     * @param iv 初始向量，8字节
     * @param data base64数据
     * @param id id
     */
    public void init(String head,
                     String pik,
                     String despvk,
                     String sm4pvk,
                     byte[] iv,
                     String data,
                     String id
    ){
        // Setter results are not checked; a rejected value leaves its field unchanged.
        this.setHead(CMDID);
        this.setPik(pik);
        this.setDESPvk(despvk);
        this.setSM4Pvk(sm4pvk);
        this.setIV(iv);
        this.setData(data);
        this.setID(id);
    }
    
    public boolean setDESPvk(String despvk){
        if( despvk == null || despvk.length() == 0) {
            this.despvk = HsmCmdConstant.EMPTYDESKEY; //为空时使用空密钥
            return true;
        }
        
        // Checked as key type 2 by checkKeyFormat; a rejected key leaves the field as it was.
        if(this.checkKeyFormat(2, despvk)) {
            this.despvk = despvk;
            return true;
        }

        return false;
    }
    
    public boolean setData(String data){
        if(data == null)
            return false;
        if(data.length() % 4 != 0)
            return false;

        // Base64 shape: length a multiple of 4, letters, digits, + and /, and up to two trailing
        // '='.
        if(!data.matches("[\\p{Alnum}+/]+[=]{0,2}"))
            return false;

        this.dataLength = String.format("%1$04d", data.length());
        this.data = data;
        return true;
    }

    public boolean setID(String id){
        if( id == null || id.length() == 0) {
            // An absent id is sent as length "0000" with no id text, and counts as success.
            this.id = "";
            this.idLength = "0000";
            return true;
        }
        
        // Letters, digits and punctuation only; spaces are rejected.
        if(!id.matches("[a-zA-Z\\d\\p{Punct}]*"))
            return false;
        this.idLength = String.format("%1$04d", id.length());
        this.id = id;
        return true;
    }
    
    public boolean setIV(byte[] iv){
    	if( iv.length != 8)
            return false;
        
        // Exactly 8 bytes are copied, so later changes by the caller do not reach the request.
        this.iv = new byte[8];
        System.arraycopy(iv, 0, this.iv, 0, iv.length);
        return true;
    }
    
    public boolean setPik(String pik){
        if(pik == null)
            return false;
        
        if(this.checkKeyFormat(2, pik)) {
            this.pik = pik;
            return true;
        }

        return false;
    }
    
    @Override
    public void setResponse(byte[] b){
        setResponseData(b);
        returnCode = null;
        // Results are cleared before parsing, so an error or a reply of the wrong length leaves
        // all three null.
        rSavedpwdSHA1 = null;
        rSavedpwd3DESSHA1 = null;
        rSavedpwdSM4 = null;
        
        setCommonHead();
        
        if(!isReturnCodeNormal())
            return;
        
        // Only a 256-byte reply is parsed; the three slices, 68-95, 96-191 and 192-255, then cover
        // everything after the first 68 bytes.
        if( responseData.length != 256)
            return;
        
        byte[] pwdutf8 = new byte[28];
        // 28 bytes from offset 68 (64 + 4) become the first result.
        System.arraycopy(responseData, 64+4, pwdutf8, 0, 28);
        this.rSavedpwdSHA1 = Strings.fromByteArray(pwdutf8);
        
        pwdutf8 = new byte[96];
        // 96 bytes from offset 96, directly after the first slice.
        System.arraycopy(responseData, 96, pwdutf8, 0, 96);
        this.rSavedpwd3DESSHA1 = Strings.fromByteArray(pwdutf8);
        
        pwdutf8 = new byte[64];
        // The last 64 bytes, offsets 192 to 255.
        System.arraycopy(responseData, 192, pwdutf8, 0, 64);
        this.rSavedpwdSM4 = Strings.fromByteArray(pwdutf8);
    }
    
    public boolean setSM4Pvk(String sm4pvk){
        if( sm4pvk == null || sm4pvk.length() == 0) {
            this.sm4pvk = HsmCmdConstant.EMPTYSM4KEY; //为空时使用空密钥
            return true;
        }
        
        // The SM4 key is checked as key type 1, while the other two keys use type 2.
        if(this.checkKeyFormat(1, sm4pvk)) {
            this.sm4pvk = sm4pvk;
            return true;
        }

        return false;
    }

	@Override
	public String toString(){
        StringBuffer champ = new StringBuffer("PNG [");
        champ.append("head=").append(header).append(", ")
        .append("ID=").append(CMDID).append(", ")
        .append("pik=").append(pik).append(", ")
        .append("despvk=").append(despvk).append(", ")
        .append("sm4pvk=").append(sm4pvk).append(", ")
        .append("iv=").append(toHex(iv)).append(", ")
        .append("dataLength=").append(dataLength).append(", ")
        .append("data=").append(data).append(", ")
        .append("idLength=").append(idLength).append(", ")
        .append("id=").append(id).append(", ")
        .append("rSavedpwdSHA1=").append(rSavedpwdSHA1).append(", ")
        .append("rSavedpwd3DESSHA1=").append(rSavedpwd3DESSHA1).append(", ")
        .append("rSavedpwdSM4=").append(rSavedpwdSM4).append(", ")
        .append("rCode=").append(returnCode);
        champ.append("] ");
        return champ.toString();
    }
}
