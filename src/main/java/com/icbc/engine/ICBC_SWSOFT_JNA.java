/*
 * Declares a JNA binding to a native cryptographic library for signing, signature verification,
 * public-key encryption, private-key decryption, symmetric encryption and decryption, and MAC
 * generation and verification. Each native function takes structures by reference and returns an
 * int status. Callers fill a WRP_Key and one data structure through its toObj helpers, then pass
 * the ByReference forms. JNA reads the struct fields back after each call, so values the native
 * side writes, such as signature or mac, appear in the Java object. Each getFieldOrder list fixes
 * the memory layout JNA builds, so it must match the native struct member order.
 */
package com.icbc.engine;

import com.sansec.engine.util.Util;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 本地密码库操作接口
 * 共8个操作包括签名,签名验证，公钥加密,私钥解密，对称加密,对称解密,对称密钥MAC生成，对称密钥MAC验证
 */
public interface ICBC_SWSOFT_JNA extends Library {

    /*数字签名*/
    public int WRP_ICBC_sign(WRP_Sign_Data.ByReference data, WRP_Key.ByReference prk);

    /**验证签名*/
    public int WRP_ICBC_verify(WRP_Sign_Data.ByReference data, WRP_Key.ByReference puk);

    /**私钥解密*/
    public int WRP_ICBC_Asymetric_decrypt(WRP_Asym_Data.ByReference encData, WRP_Asym_Data.ByReference decData, WRP_Key.ByReference prk);

    /**公钥加密*/
    public int WRP_ICBC_Asymetric_encrypt(WRP_Asym_Data.ByReference encData, WRP_Asym_Data.ByReference decData, WRP_Key.ByReference puk);

    /**对称解密*/
    public int WRP_ICBC_Symetric_decrypt(WRP_Data.ByReference encData, WRP_Data.ByReference decData, WRP_Key.ByReference Seckey);

    /**对称加密*/
    public int WRP_ICBC_Symetric_encrypt(WRP_Data.ByReference decData, WRP_Data.ByReference encData, WRP_Key.ByReference Seckey);

    /**对称计算MAC*/
    public int WRP_ICBC_Symetric_Mac_generate(WRP_Mac_Data.ByReference macData, WRP_Key.ByReference seckey);

    /**对称计算MAC 验证*/
    public int WRP_ICBC_Symetric_Mac_verify(WRP_Mac_Data.ByReference macData, WRP_Key.ByReference seckey);



    /**
     * 密钥结构体定义
     */
    public static class WRP_Key extends Structure {
        /**
         * JNA maps this String to a native char pointer; toObj and toObj_Pwd set keyLen from its
         * Java character count.
         */
        public String key;
        public int keyLen;
        public int keyFormat;
        /**
         * Fixed 128-byte inline buffer, of which only the first passwdLen bytes are meaningful.
         */
        public byte password[] = new byte[128];
        public int passwdLen;

        @Override
        protected List getFieldOrder() {
            // JNA lays out fields in exactly this order, so the list must mirror the native
            // struct; renaming a field without updating its string here breaks the mapping.
            return Arrays.asList(new String[]{"key", "keyLen", "keyFormat", "password", "passwdLen"});
        }

        /**
         * Sets only key and keyLen; keyFormat, password and passwdLen keep whatever values they
         * already had.
         */
        public void toObj(String key) {
            this.key = key;
            this.keyLen = key.length();
        }

        public void toObj_Pwd(String key, int keyFormat, String pwd) {
            this.key = key;
            this.keyLen = key.length();
            this.keyFormat = keyFormat;
            // Encoded with the platform default charset; an encoding longer than 128 bytes makes
            // arraycopy throw ArrayIndexOutOfBoundsException, and bytes past the new passwdLen are
            // left as they were.
            byte[] password = pwd.getBytes();
            System.arraycopy(password, 0, this.password, 0,
                    password.length);
            this.passwdLen = password.length;

        }

        /**
         * Passed as a pointer to the struct, the form every method of the interface takes.
         */
        public static class ByReference extends WRP_Key implements Structure.ByReference {
        }

        public static class ByValue extends WRP_Key implements Structure.ByValue {
        }
    }


    /** 
     * 对称加解密数据结构体定义
     */
    public static class WRP_Data extends Structure {
        /**
         * Pointer to native memory the caller supplies; length is its size in bytes, and the bytes
         * themselves are not part of the struct.
         */
        public Pointer data;
        public int length;
        public int algId;
        public byte algDes[] = new byte[128];
        public int algLen;
        public byte iv[] = new byte[128];
        public int ivLen;

        @Override
        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"data", "length", "algId", "algDes", "algLen", "iv", "ivLen"});
        }

        /**
         * Copies iv into the 128-byte inline buffer, so an iv longer than that throws; algDes and
         * algLen are not set here.
         */
        public void toObj(Pointer data, int length, int algId, byte[] iv) {
            this.data = data;
            this.length = length;
            this.algId = algId;
            System.arraycopy(iv, 0, this.iv, 0,
                    iv.length);
            this.ivLen = iv.length;
        }

        /**
         * Sets only the buffer and its length, for the structure that receives the result;
         * algorithm and iv fields keep their values.
         */
        public void toObj_Out(int length, Pointer data) {
            this.length = length;
            this.data = data;
        }

        public static class ByReference extends WRP_Data implements Structure.ByReference {
        }

        public static class ByValue extends WRP_Data implements Structure.ByValue {
        }
    }

    
	/** 签名数据结构体定义*/    
   public static class WRP_Sign_Data extends Structure{
    	public Pointer data;//待签名数据的内容
    	public int length;//待签名数据的长度
    	public int algId;//签名算法
    	public byte algDes[] = new byte[128];//签名算法描述
    	public int algDesLen;//签名算法描述的长度
    	public byte ID[] = new byte[32];//签名者的ID
    	public int IDLength;//签名者的ID的长度
    	public byte[] cert = new byte[8*1024];  //签名者证书
    	public int certLen;  //签名者证书长度
    	public byte[] signature = new byte[8*1024]; //签名值
    	/**
    	 * Starts at the buffer capacity, 8*1024 = 8192, so a structure filled only by toObj_Sign
    	 * passes 8192 as signatureLen.
    	 */
    	public int signatureLen = signature.length;//签名长度
        @Override
        protected List getFieldOrder() {
            // cert and signature are inline 8192-byte arrays, so the struct itself carries them
            // rather than pointers to them.
            return Arrays.asList(new String[]{"data", "length", "algId", "algDes", "algDesLen", "ID", "IDLength", "cert", "certLen", "signature", "signatureLen"});
        }
        //给待签名数据对象赋值 data:待签名原文数据
        public void toObj_Sign(Pointer data, int length, int algId, int ID_Length) {
        	// Stores ID_Length, but the ID bytes, algDes and cert are not filled by this method.
        	this.data = data;
        	this.length = length;
            this.algId = algId;
            this.IDLength = ID_Length;
        }
        //给验证签名使用的对象赋值 data:待验证原文数据
        public void toObj_Verify(Pointer data, int length, String sigData, int algId, int ID_Length) {
           this.data = data;
           this.length= length;
           // The signature arrives as a hex string and is decoded to bytes before copying; more
           // than 8192 decoded bytes makes the copy throw.
           byte receive[] = Util.hexToByte(sigData); 
           System.arraycopy(receive, 0, this.signature, 0, receive.length);
           // Replaces the 8192 capacity set at construction with the real signature length.
           this.signatureLen = receive.length;
           this.algId = algId;
           this.IDLength = ID_Length;
        }         
        public static class ByReference extends WRP_Sign_Data implements Structure.ByReference { }
        public static class ByValue extends WRP_Sign_Data implements Structure.ByValue { }
    }

    /** 非对称加解密数据结构体定义 */   
    public static class WRP_Asym_Data extends Structure {
    	/**
    	 * Unlike the other data structures, the payload is an inline 8192-byte array rather than a
    	 * Pointer, and length starts at that capacity.
    	 */
    	public byte[] data = new byte[8*1024];//待加密/解密数据
    	public int length = data.length;//数据长度
    	public int algId;//算法标识
    	public byte[] algDes = new byte[128];//算法描述
    	public int algDesLen;//算法描述长度
    	public byte[] L = new byte[64]; //算法参数L
    	public int LLength;    //算法参数L的长度
		@Override
        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"data", "length", "algId", "algDes", "algDesLen", "L", "LLength"});
        }
        /**
         * 供公钥加密而用 hexData:待加密原文数据 
         */
        public void toObj_Enc(String hexData, int algId) {
        	// Decoded bytes go into the start of the existing buffer; more than 8192 throws, and
        	// bytes past the new length keep earlier contents.
        	byte srcData[] = Util.hexToByte(hexData); 
        	System.arraycopy(srcData, 0, this.data, 0, srcData.length);
        	this.length = srcData.length;
            this.algId = algId;
        }
        
        /**
         * 供私钥解密而用 encData:待解密密文
         * */
        public void toObj_Dec(byte[] encData) {
        	// Swaps in the caller's array itself rather than copying into the 8192-byte buffer, so
        	// the field now has encData's size; algId is not set here.
        	this.data = encData;
            this.length = encData.length;
        }
 
        public static class ByReference extends WRP_Asym_Data implements Structure.ByReference {
        }
        public static class ByValue extends WRP_Asym_Data implements Structure.ByValue {
        }
    }

    /** MAC数据结构体定义 */   
    public static class WRP_Mac_Data extends Structure {
    	public Pointer data;//待计算MAC的数据
    	public int length;//待计算MAC的数据长度
    	public int algId;//算法标识
    	public byte[] algDes = new byte[128];//算法描述
    	public int algDesLen;//算法描述长度
    	public byte[] iv = new byte[128];//初始向量
    	public int ivLen;//初始向量长度
    	public byte[] mac = new byte[128];//MAC结果
    	public int macLen;//MAC结果长度
        @Override
        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"data", "length","algId", "algDes", "algDesLen", "iv", "ivLen", "mac", "macLen"});
        }
        
        /**
         * For MAC generation: an iv longer than 128 bytes throws, and macLen records the requested
         * MAC length rather than any copied bytes.
         */
        public void toObj_Mac(Pointer data, int length, int algId, byte[] iv, int macLen) {
        	this.data = data;
            this.length = length;
            this.algId = algId;
            System.arraycopy(iv, 0, this.iv, 0, iv.length);
            this.ivLen = iv.length;
            this.macLen = macLen;
        }
        public void toObj_MacVer(Pointer data, int length, int algId, byte[] iv, byte[] mac) {
        	this.data = data;
        	this.length = length;
            this.algId = algId;
            System.arraycopy(iv, 0, this.iv, 0, iv.length);
            this.ivLen = iv.length;
            // The expected MAC is copied into the 128-byte mac buffer and macLen taken from it, so
            // a MAC over 128 bytes throws.
            System.arraycopy(mac, 0, this.mac, 0, mac.length);
            this.macLen = mac.length;
        }     
        public static class ByReference extends WRP_Mac_Data implements Structure.ByReference { }
        public static class ByValue extends WRP_Mac_Data implements Structure.ByValue { }
    }
}
