/*
 * Decrypts base64 RSA ciphertext with a base64 PKCS#8 private key and sorts the plaintext by its
 * first three bytes, and encrypts bytes with a base64 X.509 public key under PKCS#1 padding. Both
 * methods return a string array whose first element is a status code: "0000" on success and "9999"
 * when any key or cipher step throws. Decryption returns the payload in hex, and encryption
 * returns the ciphertext in base64.
 */
package com.icbc.hsm.extend;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class JavaRSA {


    public static String[] rsaDecrypt(String base64PrivateKey, String base64CipherText) {
        String[] result = new String[2];

        byte[] key = Base64.decode(base64PrivateKey);
        byte[] cipherText = Base64.decode(base64CipherText);

        byte[] plainText;
        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(key);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            RSAPrivateKey priKey = (RSAPrivateKey) fact.generatePrivate(spec);

            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, priKey);
            // update buffers the ciphertext and doFinal decrypts the whole block, so the plaintext
            // comes only from doFinal.
            cipher.update(cipherText);
            plainText = cipher.doFinal();
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"9999"};
        }
        String hex = Hex.toHexString(plainText);

        // Each byte is two hex characters, so the prefix is the first three bytes. A total of 38
        // characters is 19 bytes, which leaves exactly 16 bytes (32 hex characters) after the
        // prefix.
        if(hex.substring(0,6).equalsIgnoreCase("30327C") && hex.length()==38){

            hex = hex.substring(6, hex.length());

            result[0] = "0000";
            result[1] = hex;

            return result;

        }else if(hex.substring(0,6).equalsIgnoreCase("30317C")){

            // This prefix has no length check, so the remainder of any length is returned with
            // status "0001".
            hex = hex.substring(6, hex.length());

            result[0] = "0001";
            result[1] = hex;

            return result;

        }else{

            // When the prefix is not recognised, result[1] stays null.
            result[0] = "9997";

        }
        return result;
    }


    public static String[] rsaEncrypt(String base6PubKey, byte[] plain){
        byte[] cipherText;
        byte[] key = Base64.decode(base6PubKey);
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(key);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            RSAPublicKey pubKey = (RSAPublicKey) fact.generatePublic(spec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            cipher.update(plain);
            cipherText = cipher.doFinal();
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"9999"};
        }
        // On success the array has two elements; on failure it has only the status.
        return new String[]{"0000", Base64.toBase64String(cipherText)};
    }



}
