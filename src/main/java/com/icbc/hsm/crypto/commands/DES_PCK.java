/*
 * Builds a request that carries a key, an 8-byte IV, Base64 text, minimum and maximum lengths, a
 * check flag and an optional token, and reads only the common header and return code from the
 * reply. init clears the stored fields and then runs each setter. getCommandinByte joins header,
 * CMDID and key as text, then the raw IV bytes, then the remaining fields as text. checkflag2
 * holds the token length as four decimal digits, and "0000" means no token text is appended. A
 * setter that rejects its input leaves its field null after init, so getCommandinByte then returns
 * null.
 */
package com.icbc.hsm.crypto.commands;

public class DES_PCK extends AbstractHsmCmd{
	private String pik = null;
	/**
	 * Raw 8 bytes, written into the request between the key and the remaining text fields.
	 */
	private byte[] iv = null;
	private String dataLength = null;
	private String data = null;
	/**
	 * Four decimal digits, e.g. 6 becomes "0006"; null when the last value given was outside 0 to
	 * 9999.
	 */
	private String minlength = null;
	private String maxlength = null;
	private String checkflag1 = null;
	/**
	 * Token length as four decimal digits; "0000" means no token is sent.
	 */
	private String checkflag2 = "0000";
	private String tokens = null;

    public DES_PCK(){
        CMDID = "DES_PCK";
    }

    @Override
    public byte[] getCommandinByte(){
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        if( this.header != null &&
                this.pik != null && 
                this.iv != null && 
                this.dataLength != null &&
                this.data != null &&
                this.minlength != null &&
                this.maxlength != null &&
                this.checkflag1 != null &&
                this.checkflag2 != null
        ){
            String Field1 = this.header + this.CMDID + this.pik;
            // With data "QUJD", min 4, max 12, flag 1 and no token, this gives
            // "0004QUJD0004001210000".
            String Field2 = this.dataLength + this.data + this.minlength + this.maxlength 
                + this.checkflag1 + this.checkflag2;
            // tokens are only appended when a non-zero token length was set
            if(this.checkflag2 != null && !"0000".equalsIgnoreCase(this.checkflag2))
                Field2 += this.tokens;
            
            // The IV is counted as raw bytes between the two text parts.
            this.requestData = new byte[Field1.length() + iv.length + Field2.length()];
            
            if( this.requestData.length > 8192 )
                return null;
            
            System.arraycopy(Field1.getBytes(), 0, this.requestData, 0, Field1.length());
            System.arraycopy(iv, 0, this.requestData, Field1.length(), iv.length);
            System.arraycopy(Field2.getBytes(), 0, this.requestData, Field1.length() + 
                    iv.length, Field2.length());
        }
        return this.requestData;
    }
    
    /**
     *
     * @param head 报文头（未使用）
     * @param pik PIK密钥
     * @param iv 初始向量，8字节
     * @param data base64数据
     * @param minlen 最小长度
     * @param maxlen 最大长度
     * @param checkflag 校验标识（0或1）
     * @param token 令牌，可为空
     */
    public void init(String head,
                     String pik,
                     byte[] iv,
                     String data,
                     int minlen,
                     int maxlen,
                     String checkflag,
                     String token
    ){
        this.setHead(CMDID);
        // Clearing first means a rejected value leaves null rather than an earlier value; min and
        // max length need no clearing because their setters null them on bad input.
        this.pik = null;
        this.iv = null;
        this.dataLength = null;
        this.data = null;
        this.checkflag1 = null;
        this.tokens = null;
        this.checkflag2 = null;
        this.setPik(pik);
        this.setIV(iv);
        this.setData(data);
        this.setMinlen(minlen);
        this.setMaxlen(maxlen);
        this.setCheckflag(checkflag);
        this.setTokens(token);
    }
    
    public boolean setCheckflag(String checkflag){
    	String Field1 = checkflag;
        if(Field1 == null)
            return false;
        
        // Only "0" or "1" is accepted, and it is stored as that digit.
        if("0".equalsIgnoreCase(Field1) ) {
            this.checkflag1 = "0";
            return true;
        }
        
        if("1".equalsIgnoreCase(Field1)) {
            this.checkflag1 = "1";
            return true;
        }

        return false;
    }
    
    public boolean setData(String data){
        if(data == null)
            return false;
        // Base64 shape: length a multiple of 4, letters, digits, + and /, then at most two '='; an
        // empty string fails because at least one character is required.
        if(data.length() % 4 != 0)
            return false;

        if(!data.matches("[\\p{Alnum}+/]+[=]{0,2}"))
            return false;

        // Length here is four decimal digits, e.g. 24 characters give "0024".
        this.dataLength = String.format("%1$04d", data.length());
        this.data = data;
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
    
    /**
     * @param maxlen 最大长度，有效值为0-9999
     */
    public boolean setMaxlen(int maxlen){
        if(maxlen < 0 || maxlen > 9999){
            // Clearing on bad input makes getCommandinByte return null instead of sending an
            // earlier length.
            maxlength = null;
            return false;
        }
        maxlength = String.format("%1$04d", maxlen);
        return true;
    }

    /**
     * @param minlen 最小长度，有效值为0-9999
     */
    public boolean setMinlen(int minlen){
        if(minlen < 0 || minlen > 9999){
            minlength = null;
            return false;
        }
        minlength = String.format("%1$04d", minlen);
        return true;
    }
    
    public boolean setPik(String pik){
        if(pik == null)
            return false;
        
        // The format rules for key type 2 are in checkKeyFormat; on failure pik keeps its earlier
        // value, which is null after init.
        if(this.checkKeyFormat(2, pik)) {
            this.pik = pik;
            return true;
        }

        return false;

    }

    @Override
    public void setResponse(byte[] b){
        // Only the common header and return code are parsed, and this class has no result getters.
        setResponseData(b);
        returnCode = null;
        setCommonHead();
    }

	public boolean setTokens(String token){
	    // An absent or empty token sets length "0000", so no token text is appended.
	    if( token == null || token.length() == 0) {
            this.checkflag2 = "0000";
            this.tokens = null;
            return true;
        }

        // Only printable characters are accepted; on rejection checkflag2 keeps its value, which
        // is null after init.
        if(!token.matches("\\p{Print}*"))
            return false;
        // For example, token "abc" gives "0003".
        this.checkflag2 = String.format("%1$04d", token.length());
        this.tokens = token;
        return true;
    }
    
	@Override
	public String toString(){
        StringBuffer champ = new StringBuffer("PCK [");
        champ.append("head=").append(header).append(", ")
        .append("ID=").append(CMDID).append(", ")
        .append("pik=").append(pik).append(", ")
        .append("iv=").append(toHex(iv)).append(", ")
        .append("dataLength=").append(dataLength).append(", ")
        .append("data=").append(data).append(", ")
        .append("minlength=").append(minlength).append(", ")
        .append("maxlength=").append(maxlength).append(", ")
        .append("checkflag1=").append(checkflag1).append(", ")
        .append("checkflag2=").append(checkflag2).append(", ")
        .append("tokens=").append(tokens).append(", ")
        .append("rCode=").append(returnCode);
        champ.append("] ");
        return champ.toString();
    }
}
