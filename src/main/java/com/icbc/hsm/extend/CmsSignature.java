/*
 * Signs a byte array into a detached CMS (PKCS#7) SignedData, using a private key and certificate
 * read from a PKCS12 file, and checks such a signature against the original bytes. CMSSign drives
 * the flow: loadKeyStore opens the file, setUpProvider picks the key entry and builds a Bouncy
 * Castle CMSSignedDataGenerator, and signPkcs7 produces the DER bytes, which CMSSign
 * Base64-encodes into a two-slot status/result array. Each helper reports failure by logging and
 * returning null (or false), and CMSSign maps each null to its own status code. The logger used
 * throughout is not declared here, so it comes from the HsmPoolPolicy hierarchy. Both CMSSign
 * overloads are synchronized on the instance, so concurrent calls on one object run one at a time.
 */
package com.icbc.hsm.extend;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaCertStore;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSException;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedDataGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformation;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformationStore;
import com.icbc.bcpkix.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import com.icbc.bcpkix.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import com.icbc.bcprov.org.bouncycastle.util.Store;
import com.icbc.hsm.socket.pool.HsmPoolPolicy;
import com.icbc.hsm.utils.RuntimeEnvironment;
import com.icbc.hsm.utils.encoders.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Holds no fields of its own; each signing call loads the key store afresh, so nothing from one
 * call carries over to the next.
 */
public class CmsSignature extends HsmPoolPolicy {
    
   
    public CmsSignature()
    {
    	
    }

    /**
     * Signs content with the private key stored under a named alias and returns a two-slot array.
     * Slot 0 is a status code, and slot 1 is set only with "0000", holding the Base64 of the
     * detached CMS signature.
     */
    public synchronized String[]  CMSSign(String keyStoreFile,
            String KeyStoreKey, 
            String alias,
            String signalgorithm,
            byte[] content) 
    {
    	// A null alias is handed to the four-argument overload, which scans every entry. That
    	// overload locks the same instance, and Java monitors are reentrant, so the nested
    	// synchronized call does not block.
    	if(alias == null) {
    		 return CMSSign(keyStoreFile,KeyStoreKey,signalgorithm,content);
    	}else {
	
		    String[] info = new String[2];
		    info[0] = "9999";
		
		    // A missing file, a wrong password, a null password or an unsupported store type all
		    // come back as null here and give "7001".
		    KeyStore keyStore = loadKeyStore(keyStoreFile, KeyStoreKey);
		
		    // 判断pfx 文件是否在，和密码是否正确
		    if (keyStore == null) {
		        info[0] = "7001";
		        return info;
		    }
		    
		    // size() only throws when the store is not loaded. The catch then leaves -1, so that
		    // case and an empty store (size 0) both take the "7003" branch below.
		    int tmpSize = -1;
		    try{
		        tmpSize  = keyStore.size();
		    }catch(KeyStoreException e) {
		        
		    }
		    
		    if( tmpSize <= 0 ) {
		        info[0] = "7003";
		        return info;
		    }
		
		    // Returns null when the Bouncy Castle flag is off, the alias is absent, the entry
		    // holds no private key, or building the signer fails. All of these report "7002".
		    CMSSignedDataGenerator cmsSigner = setUpProvider(keyStore, signalgorithm, KeyStoreKey,alias);
		
		    // 3.cms结构签名
		    if (cmsSigner == null) {
		        info[0] = "7002";
		        return info;
		    }
		
		    // A null result means CMS generation or DER encoding failed, which is reported as
		    // "9998".
		    byte[] respByte = signPkcs7(content, cmsSigner);
		
		    if (respByte == null) {
		        info[0] = "9998";
		        return info;
		    }
		    // Slot 1 carries only the signature structure. The signed bytes are not embedded, so a
		    // verifier must be given the original content separately.
		    String strbase64 = Base64.toBase64String(respByte);
		    info[0] = "0000";
		    info[1] = strbase64;
		    
		    return info;
    	}
    }

    
    /**
     * Same flow and status codes as the alias overload: "7001" when the store is not loaded,
     * "7003" when it is empty, "7002" when no generator is built, "9998" when signing fails, and
     * "0000" on success. The difference is that setUpProvider walks every alias instead of looking
     * one up.
     */
    public synchronized String[] CMSSign(String keyStoreFile,
            String KeyStoreKey, 
            String signalgorithm,
            byte[] content)
    {
        String[] info = new String[2];
        info[0] = "9999";

        KeyStore keyStore = loadKeyStore(keyStoreFile, KeyStoreKey);

        // 判断pfx 文件是否在，和密码是否正确
        if (keyStore == null) {
            info[0] = "7001";
            return info;
        }
        
        int tmpSize = -1;
        try{
            tmpSize  = keyStore.size();
        }catch(KeyStoreException e) {
            
        }
        
        if( tmpSize <= 0 ) {
            info[0] = "7003";
            return info;
        }

        // This overload takes no alias, so when the store has several private-key entries, the key
        // used depends on the order in which the store enumerates its aliases.
        CMSSignedDataGenerator cmsSigner = setUpProvider(keyStore, signalgorithm, KeyStoreKey);

        // 3.cms结构签名
        if (cmsSigner == null) {
            info[0] = "7002";
            return info;
        }

        byte[] respByte = signPkcs7(content, cmsSigner);

        if (respByte == null) {
            info[0] = "9998";
            return info;
        }
        String strbase64 = Base64.toBase64String(respByte);
        info[0] = "0000";
        info[1] = strbase64;
        
        return info;
    }

    
    
    
    /**
     * Opens keyStoreFile as a PKCS12 store unlocked with KeyStoreKey, or logs and returns null on
     * any failure. The same password is later reused to unlock individual key entries, so the
     * file's entry password must match its store password.
     */
    public KeyStore loadKeyStore(String keyStoreFile ,String KeyStoreKey ){
        String policy ="PKCS12";
        KeyStore keyStore =null ;
        try {
            keyStore =KeyStore.getInstance(policy);
        } catch (Exception e) {
            String info = "CmsSignature loadKeyStore KeyStore.getInstance " + e.getMessage()+"\n";
            logger.error(info,e);
            
            return null ;
        }
        
        // A missing or unreadable path returns null before load is tried, so the stream is always
        // non-null by the time the finally below runs.
        FileInputStream pfxisr  = null;
        try{
            pfxisr = new FileInputStream(keyStoreFile);
        }catch (FileNotFoundException e) {
            String info = "CmsSignature read pfx file error,file name : " +keyStoreFile + e.getMessage();
            logger.error(info,e);
            
            //文件不存在，退出
            return null ;
        }
       
        
        try {
            // A wrong password, corrupt data, or a null KeyStoreKey (whose toCharArray throws) all
            // land in the generic catch and yield null.
            keyStore.load(pfxisr,KeyStoreKey.toCharArray());
            return keyStore;
        } catch (Exception  e) {
            String info = "CmsSignature keystore.load " + e.getMessage() + " keyStore info: "+
                    keyStore.getProvider().getName()+" of"+keyStore.getProvider().getClass().getName();
            logger.error(info, e);
            
            
            //加载异常，退出
            return null ;
        } finally {
            // The stream is closed on both success and failure. A close error is ignored and does
            // not change the returned store.
            try {
                pfxisr.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Builds a signature generator from whatever the store holds. It walks every alias, logs
     * certificate entries, and for each private-key entry records the key, its certificate and its
     * chain. After the loop, the last key and the last non-null certificate seen are used, while
     * the chains of all key entries are appended to one list. For example, two key entries with
     * 2-certificate chains give a four-element list. Any failure returns null.
     */
    public CMSSignedDataGenerator  setUpProvider(KeyStore keyStore ,String signalgorithm, String KeyStoreKey ) {
        //   1.cms结构生成初始化

        //获取BC库
        if (!RuntimeEnvironment.BOUNCY_CASTLE_AVAILABLE.get()) 
        {
            logger.error("CmsSignature setUpProvider BOUNCYCASTLENOT AVAILABLE");
            return null;
        }

        // Reached only when the Bouncy Castle flag from RuntimeEnvironment is set. The signer and
        // digest builders further down ask for the provider named "BC".
        Enumeration<String> enumeration ;
        try {
            enumeration = keyStore.aliases();
        } catch (KeyStoreException e) {
            String KeyStoreInfo = "CmsSignature KeyStoreException aliases " + e.getMessage()+" keyStore info: "+
                    keyStore.getProvider().getName()+" of"+keyStore.getProvider().getClass().getName();
            logger.error(KeyStoreInfo, e);
           
            return null;
            
         
        }

        String aliasTmp;
        ArrayList<String> aliasList = new ArrayList<String>();

        // Collects chains only from private-key entries; certificate entries encountered in the
        // loop are logged and never added here.
        ArrayList<Certificate> certList = new ArrayList<Certificate>();
        // Overwritten by each key entry that has a certificate, so it ends as the last such
        // certificate, which becomes the signer identity and the embedded certificate.
        Certificate cejb = null;
        
        //pfx私钥
        PrivateKey privateKey = null;

        // 1.1读取证书链
        try {
            while (enumeration.hasMoreElements()) {
                aliasTmp = enumeration.nextElement();
                aliasList.add(aliasTmp);
                
                // Certificate entries only feed the log. Serial numbers are printed in hex, so a
                // serial of 255 appears as "ff".
                if (keyStore.isCertificateEntry(aliasTmp) == true) 
                {
                    // By the KeyStore contract, this returns null for an alias that is not a key
                    // entry, so certificate entries normally reach the "is null" branch below.
                    Certificate[] certArray = keyStore.getCertificateChain(aliasTmp);
    
                    Certificate cejb1 = keyStore.getCertificate(aliasTmp);
                    if (cejb1 instanceof X509Certificate) {
                       String temp = "\n========= certificate from alias " + aliasTmp + ":\n" +
                                "SerialNumber:        " + ((X509Certificate)cejb1).getSerialNumber().toString(16) + "\n" +
                                "SubjectDN:           " + ((X509Certificate)cejb1).getSubjectDN().toString() + "\n" +
                                "IssuerX500Principal: " + ((X509Certificate)cejb1).getIssuerX500Principal().toString() + "\n";
                       logger.info(temp);
                        
                    }
                    
                    if(certArray != null && certArray.length > 0 ) 
                    {
                        
                        // The chain text is always assembled, but it is written only when debug
                        // logging is enabled.
                        StringBuilder stb = new StringBuilder(4096);
                        stb.append("\n######### certificate chain from alias " + aliasTmp + " total number: " +certArray.length +" :\n");
                        for (int k=0; k< certArray.length; k++)
                        {    
                            if (certArray[k] instanceof  X509Certificate) 
                            {
                                stb.append( "certificate sequence: "+k+" SerialNumber:        " + ((X509Certificate)certArray[k]).getSerialNumber().toString(16));
                                stb.append( " SubjectDN:           " + ((X509Certificate)certArray[k]).getSubjectDN().toString());
                                stb.append( " IssuerX500Principal: " + ((X509Certificate)certArray[k]).getIssuerX500Principal().toString()+"\n");
                                  
                            }
                            else
                            {
                                stb.append( "certificate sequence: " + k +" not X509Certificate!\n");
                            }
                            
                            
                        }
                        stb.append("######### certificate chain list end ###################### \n");
                        
                        if(logger.isDebugEnabled())
                        {
                            String debugstr = stb.toString();
                            logger.debug(debugstr);
                        }
                        
                        
                    }else  {
                        
                        StringBuilder stb = new StringBuilder(4096);
                        stb.append("\n######### certificate chain from alias " + aliasTmp + " is null\n");
                        if(logger.isDebugEnabled())
                        {
                              String debugstr = stb.toString();
                              logger.debug(debugstr);
                        }
                    }
                }

                // Key entries are opened with the store password. If getEntry throws, for example
                // on a different entry password, the outer catch abandons the whole scan and
                // returns null.
                if (keyStore.isKeyEntry(aliasTmp) == true) {
                    KeyStore.Entry keyEntry = keyStore.getEntry(aliasTmp,new KeyStore.PasswordProtection( KeyStoreKey.toCharArray()));
                    // A null entry moves on to the next alias without touching privateKey or cejb.
                    if(keyEntry == null) continue ;
                     
                    if(keyEntry instanceof KeyStore.PrivateKeyEntry){
                        // Each private-key entry overwrites privateKey, so with key entries A then
                        // B in enumeration order, the signer uses B's key.
                        privateKey = ((KeyStore.PrivateKeyEntry)keyEntry).getPrivateKey();
                         Certificate cejb2 = ((KeyStore.PrivateKeyEntry)keyEntry).getCertificate();
                         Certificate[] certArray =  ((KeyStore.PrivateKeyEntry)keyEntry).getCertificateChain();
                         if(certArray != null){
                             int count = certArray.length ;
                             for(int j = 0 ;j < count;j ++){
                                 
                                 // Elements are appended in chain order, with the entry's own
                                 // certificate first per the KeyStore contract. There is no
                                 // de-duplication, so a certificate shared by two entries' chains
                                 // is listed twice.
                                 certList.add(certArray[j]);
                               
                             }
                         }
                         
                         // A null certificate keeps whatever value an earlier entry left in cejb.
                         if(cejb2 != null) cejb = cejb2 ;
                         
                         if (cejb instanceof X509Certificate) 
                         {
                            StringBuilder strstb = new StringBuilder(1024);
                            strstb.append("\n++++++++++++++++ certificate from PrivateKeyEntry alias " + aliasTmp + ":\n" +
                                     "SerialNumber:        " + ((X509Certificate)cejb).getSerialNumber().toString(16) + "\n" +
                                     "SubjectDN:           " + ((X509Certificate)cejb).getSubjectDN().toString() + "\n" +
                                     "IssuerX500Principal: " + ((X509Certificate)cejb).getIssuerX500Principal().toString() + "\n");
                            if(logger.isDebugEnabled())
                            {
                                String debugstr = strstb.toString();
                                logger.debug(debugstr);
                            }
                             
                         }
                         
                         if(certArray != null && certArray.length > 0 ) 
                         {
                             StringBuilder stb = new StringBuilder(4096);
                             stb.append("\n---------------- certificate chain from PrivateKeyEntry alias " + aliasTmp + " total number: " +certArray.length +" :\n");
                             for (int k=0; k< certArray.length; k++)
                             {    
                                 if (certArray[k] instanceof  X509Certificate) 
                                 {
                                     stb.append( "certificate sequence: "+k+" SerialNumber:        " + ((X509Certificate)certArray[k]).getSerialNumber().toString(16));
                                       stb.append( " SubjectDN:           " + ((X509Certificate)certArray[k]).getSubjectDN().toString());
                                       stb.append( " IssuerX500Principal: " + ((X509Certificate)certArray[k]).getIssuerX500Principal().toString()+"\n");
                                       
                                 }
                                 else
                                 {
                                     stb.append( "certificate sequence: " + k +" not X509Certificate!\n");
                                 }
                                 
                                 
                             }
                             stb.append("---------------- certificate chain list end ---------------- \n");
                             if(logger.isDebugEnabled())
                             {
                                 String debugstr = stb.toString();
                                 logger.debug(debugstr);
                             }
                             
                             
                         }
                    }
                    
                    // Secret-key and trusted-certificate entries only produce an error log. The
                    // loop continues, and the method can still succeed from another entry.
                    if(keyEntry instanceof KeyStore.SecretKeyEntry){
                       
                        String logInfo = new StringBuilder(512)
                                                   .append( " KeyEntry is  KeyStore.SecretKeyEntry, can not get private key ! alias: ")
                                                   .append(aliasTmp).toString(); 
                        logger.error(logInfo);
                                          
                    }
                    
                    if(keyEntry instanceof KeyStore.TrustedCertificateEntry){
                      
                        String logInfo = new StringBuilder(512)
                        .append(" KeyEntry is  KeyStore.TrustedCertificateEntry, can not get private key ! alias: ")
                        .append(aliasTmp).toString(); 
                        logger.error(logInfo);
                    }
                    
                }

            }//end of while
        }catch (Exception  e) {
      
          // Any exception while reading entries discards everything gathered so far.
          String info = new StringBuilder(512)
                  .append("CmsSignature setUpProvider exception occur while reading KeyStore aliases!").toString();
          logger.error(info,e);
            
            return null;
        
         }

   
        // A store with no private-key entry ends here with null, which CMSSign reports as "7002".
        if(privateKey == null ) {
            logger.error("CmsSignature setUpProvider privatekey is null");
            
            return null ;
        }
        
       if(cejb == null) {
           logger.error("CmsSignature setUpProvider certificate is null");
           
           return null ;
       }
           
       // An empty chain list is only logged. Signing still proceeds, because only cejb is attached
       // to the generator below.
       if(certList.size() <=0) 
           logger.error("CmsSignature setUpProvider certificateChain is null");
        
        JcaCertStore  certstore = null ;
        try {
            // JcaCertStore encodes every certificate in certList, and an encoding failure returns
            // null. An empty list just gives an empty store.
            certstore = new JcaCertStore(certList);
        } catch (CertificateEncodingException e) {
            String info = "CmsSignature CertificateEncodingException "  + e.getMessage()+" keyStore info: "+
                    keyStore.getProvider().getName()+" of"+keyStore.getProvider().getClass().getName();
            logger.error(info, e);
            return null ;
            
        }
        

        //   1.2. 产生pkcs7消息的签名对象
       
       
        JcaContentSignerBuilder csb =
            new JcaContentSignerBuilder(signalgorithm).setProvider("BC");

        // signalgorithm is a JCA signature name passed straight to Bouncy Castle. If the private
        // key cannot be used with it, build throws and null is returned.
        ContentSigner signer = null;
        try {
            signer = csb.build((PrivateKey)privateKey);
        } catch (OperatorCreationException e2) {
            String info = "CmsSignature OperatorCreationException signer "  + e2.getMessage()+" keyStore info: "+
                    keyStore.getProvider().getName()+" of"+keyStore.getProvider().getClass().getName();
            logger.error(info, e2);
            
            return null ;
        }

        //   1.3. 创建cms签名对象
        CMSSignedDataGenerator cmsSigner = new CMSSignedDataGenerator();
        // The signer info is built from cejb and the BC digest calculators. The cast fails for a
        // certificate that is not X.509, and that exception is caught too, returning null.
        try {
            
            cmsSigner.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer,(X509Certificate) cejb));
        } catch (Exception e1) {
            String info = "CmsSignature CertificateEncodingException generator "  + cmsSigner.toString()+e1.getMessage();
            logger.error(info, e1);
            return null ;
            
        }

        // Only the signer certificate is embedded in the output. It is the certificate verify
        // later looks up through each signer's identifier.
        try {
            cmsSigner.addCertificate(new X509CertificateHolder(cejb.getEncoded()));
          
        } catch (Exception e) {
            String info = "CmsSignature CMSException certstore " + certstore.toString()+e.getMessage();
            logger.error(info, e);
            return null ;
            
        }
        
        // The generator is configured but has signed nothing yet; signPkcs7 performs the signing.
        return  cmsSigner ;
    }

    /**
     * Works like the scanning overload but uses only the given alias, so the key and certificate
     * always come from the same entry. If the alias is missing, it logs every alias with its entry
     * type and returns null. If the entry holds no private key, it logs and returns null.
     */
    public CMSSignedDataGenerator setUpProvider(KeyStore keyStore, String signalgorithm, String KeyStoreKey,
            String alias) {
        // 1.cms结构生成初始化

        // 获取BC库
        if (!RuntimeEnvironment.BOUNCY_CASTLE_AVAILABLE.get()) {
            logger.error("CmsSignature setUpProvider BOUNCYCASTLENOT AVAILABLE");

            return null;
        }

        String aliasTmp = null;
        ArrayList<Certificate> certList = new ArrayList<Certificate>();
        Certificate cejb = null;

        KeyStore.Entry keyEntry = null;
        try {
            // The entry is unlocked with the store password. Any exception from getEntry, such as
            // a password mismatch, returns null here.
            keyEntry = keyStore.getEntry(alias,
                    new KeyStore.PasswordProtection(KeyStoreKey.toCharArray()));
        } catch (Exception e1) {

            String info = "CmsSignature KeyStore getEntry Exception " + e1.getMessage() + " keyStore info: "
                    + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
            logger.error(info, e1);
            return null;
        }

        // getEntry gives null for an unknown alias. This branch only diagnoses: it lists the
        // aliases that do exist, then fails with null.
        if (keyEntry == null) {
            Enumeration<String> enumeration;
            try {
                enumeration = keyStore.aliases();
            } catch (KeyStoreException e) {
                String info = "CmsSignature KeyStoreException aliases " + e.getMessage() + " keyStore info: "
                        + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
                logger.error(info, e);

                return null;
            }
            StringBuilder stb = new StringBuilder(1024);
            stb.append("\n========= alias " + alias + " not found in pfx \n");

            stb.append("========= alias list in pfx:\n ");

            try {
                while (enumeration.hasMoreElements()) {
                    aliasTmp = enumeration.nextElement();

                    if (keyStore.isCertificateEntry(aliasTmp)) {
                        stb.append("######### " + aliasTmp + " is CertificateEntry \n");
                    }

                    // The boolean from isKeyEntry is autoboxed to the cached Boolean.TRUE, so this
                    // identity comparison holds exactly when the alias is a key entry.
                    if (Boolean.TRUE == keyStore.isKeyEntry(aliasTmp)) {
                        stb.append("######### " + aliasTmp + " is KeyEntry\n");
                    }
                }
            } catch (Exception e) {
                logger.error("CmsSignature setUpProvider exception occur while reading KeyStore aliases!", e);

                return null;

            }
            logger.error(stb.toString());
            return null;
        }

        // Only a private-key entry can sign. The rest of this branch mirrors the scanning overload
        // for a single entry.
        if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry priEntry = (KeyStore.PrivateKeyEntry) keyEntry;
            java.security.PrivateKey privateKey = priEntry.getPrivateKey();
            Certificate cejb2 = priEntry.getCertificate();
            Certificate[] certArray = priEntry.getCertificateChain();
            if (certArray != null) {
                int count = certArray.length;
                for (int j = 0; j < count; j++) {

                    certList.add(certArray[j]);

                }
            }

            // cejb starts null, so an entry without a certificate leaves it null and the
            // certificate check below returns null.
            if (cejb2 != null)
                cejb = cejb2;

            if (cejb instanceof X509Certificate) {
                StringBuilder strstb = new StringBuilder(1024);
                strstb.append("\n++++++++++++++++ certificate from PrivateKeyEntry alias " + alias + ":\n" +
                        "SerialNumber:        " + ((X509Certificate) cejb).getSerialNumber().toString(16) + "\n" +
                        "SubjectDN:           " + ((X509Certificate) cejb).getSubjectDN().toString() + "\n" +
                        "IssuerX500Principal: " + ((X509Certificate) cejb).getIssuerX500Principal().toString()
                        + "\n");
                if (logger.isDebugEnabled()) {
                    String debugstr = strstb.toString();
                    logger.debug(debugstr);
                }

            }

            if (certArray != null && certArray.length > 0) {
                StringBuilder stb = new StringBuilder(4096);
                stb.append("\n---------------- certificate chain from PrivateKeyEntry alias " + alias +
                        " total number: " + certArray.length + " :\n");
                for (int k = 0; k < certArray.length; k++) {
                    if (certArray[k] instanceof X509Certificate) {
                        stb.append("certificate sequence: " + k + " SerialNumber:        " +
                                ((X509Certificate) certArray[k]).getSerialNumber().toString(16));
                        stb.append(" SubjectDN:           " +
                                ((X509Certificate) certArray[k]).getSubjectDN().toString());
                        stb.append(" IssuerX500Principal: " +
                                ((X509Certificate) certArray[k]).getIssuerX500Principal().toString() + "\n");

                    } else {
                        stb.append("certificate sequence: " + k + " not X509Certificate!\n");
                    }

                }
                stb.append("---------------- certificate chain list end ---------------- \n");
                if (logger.isDebugEnabled()) {
                    String debugstr = stb.toString();
                    logger.debug(debugstr);
                }

            }

            if (privateKey == null) {
                logger.error("CmsSignature setUpProvider privatekey is null");

                return null;
            }

            if (cejb == null) {
                logger.error("CmsSignature setUpProvider certificate is null");

                return null;
            }

            // An empty chain is only logged; the certificate itself, not the chain, is what gets
            // embedded.
            if (certList.size() <= 0)
                logger.error("CmsSignature setUpProvider certificateChain is null");

            JcaCertStore certstore = null;
            try {
                certstore = new JcaCertStore(certList);
            } catch (CertificateEncodingException e) {
                String info = "CmsSignature CertificateEncodingException " + e.getMessage() + " keyStore info: "
                        + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
                logger.error(info, e);
                return null;

            }

            // 1.2. 产生pkcs7消息的签名对象
            JcaContentSignerBuilder csb = new JcaContentSignerBuilder(signalgorithm).setProvider("BC");

            ContentSigner signer = null;
            try {
                signer = csb.build((PrivateKey) privateKey);
            } catch (OperatorCreationException e2) {
                String info = "CmsSignature OperatorCreationException signer " + e2.getMessage() + " keyStore info: "
                        + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName();
                logger.error(info, e2);

                return null;
            }

            // 1.3. 创建cms签名对象
            CMSSignedDataGenerator cmsSigner = new CMSSignedDataGenerator();
            try {

                cmsSigner.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer,
                                (X509Certificate) cejb));
            } catch (Exception e1) {
                String info = "CmsSignature CertificateEncodingException generator " + cmsSigner.toString()
                        + e1.getMessage();
                logger.error(info, e1);
                return null;

            }

            // A CMSException and any other failure while encoding cejb are logged differently, but
            // both return null.
            try {
                cmsSigner.addCertificate(new X509CertificateHolder(cejb.getEncoded()));
            } catch (CMSException e) {
                String info = "CmsSignature CMSException certstore " + certstore.toString() + e.getMessage();
                logger.error(info, e);
                return null;

            } catch (Exception e1) {
                String info = "CmsSignature CMSException cert " + cejb.toString() + e1.getMessage();
                logger.error(info, e1);
                return null;

            }
            return cmsSigner;
        }else {
            // Reached for every entry type other than PrivateKeyEntry.
            String info = "CmsSignature setUpProvider error,  alias [{}] contain symetric key! ";
            
            logger.error(info, alias);
            
            return null;
        }
        

    }

  
    
    
    /**
     * Signs indata with a generator prepared by setUpProvider and returns the DER-encoded
     * SignedData, or null if generation or encoding fails.
     */
    public byte[] signPkcs7(byte[] indata, CMSSignedDataGenerator cmsSigner) {
        //      2.cms签名生成消息内容

        CMSProcessableByteArray content = new CMSProcessableByteArray(indata);
        CMSSignedData signeddata = null;

        try {
            // Passing false leaves the content out of the structure (a detached signature), so
            // verify must be given the same bytes again.
            signeddata = cmsSigner.generate(content, false);

        } catch (CMSException e) {
            // signeddata is still null at this point, so the message carries only the exception
            // text.
            String info = "CmsSignature signPkcs7 signeddata " + signeddata + e.getMessage();
            logger.error(info, e);

            return null;
        }

        byte[] signeddata_byte = null;

        try {
            signeddata_byte = signeddata.getEncoded();

        } catch (IOException e) {

            String info = "CmsSignature IOException signeddata_byte " + signeddata_byte + e.getMessage();
            logger.error(info, e);
            return null;

        }

        return signeddata_byte;
    }
    
    /**
     * Checks a detached signature. It rebuilds the SignedData with indata as its content and
     * requires every signer to verify against a certificate embedded in that structure. Any parse
     * failure, missing certificate or failed signer returns false.
     */
    public boolean verify(byte[] signeddata, byte[] indata) {

        CMSSignedData s = null;
        
        try {
            // This first parse validates and decodes the bytes; its re-encoding is reused just
            // below.
            s = new CMSSignedData(signeddata);
         } catch (CMSException e) {
             String info = "CmsSignature CMSException " + e.getMessage();
             logger.error(info, e);
             return false;
         }        
        
        CMSProcessableByteArray content = new CMSProcessableByteArray(indata);
        
        CMSSignedData c = null ;
        // Combining the same encoding with indata attaches the external content, which a detached
        // signature needs before its digest can be recomputed.
        try {
            // extract the content
            c = new CMSSignedData(content, s.getEncoded());
         } catch (CMSException e) {
             String info = "CmsSignature CMSException " + e.getMessage();
             logger.error(info, e);
             return false;
         }catch (IOException e) {
             String info = "CmsSignature " + e.getMessage();
             logger.error(info, e);
             return false;
         }
                  

         Store certs = c.getCertificates();
         SignerInformationStore signers = c.getSignerInfos();
         Collection<SignerInformation> c1 = signers.getSigners();
         Iterator<SignerInformation> it = c1.iterator();
         // Starts false, so a structure with no signer infos returns false after the loop.
         boolean verified = false;

         while (it.hasNext()) {
             SignerInformation signer = it.next();
             // The signer identifier is matched against the certificates embedded in the
             // structure. For output of signPkcs7, that is the single certificate added in
             // setUpProvider.
             Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());

                
            Iterator<X509CertificateHolder> certIt = certCollection.iterator();
            if (!certIt.hasNext()) {
                logger.error("CmsSignature signer certificate not found");
                return false;
            }
            // Only the first matching certificate is tried.
            X509CertificateHolder cert = (X509CertificateHolder) certIt.next();
            

             try {                 
                  // every signer must verify
                  verified = signer.verify((new JcaSimpleSignerInfoVerifierBuilder()).setProvider("BC").build(cert));
                  // One failing signer ends the check at once. A passing signer lets the loop
                  // continue to the next.
                  if (!verified) {
                      return false;
                  }
                  
                } catch (OperatorCreationException e) {
                    String info = "CmsSignature OperatorCreationException " + e.getMessage();
                    logger.error(info, e);
                    return false;
                } catch (CertificateException e) {
                    String info = "CmsSignature CertificateException " + e.getMessage();
                    logger.error(info,e);
                    return false;
                } catch (CMSException e) {
                       String info = "CmsSignature CMSException " + e.getMessage();
                       logger.error(info,e);
                    return false;
                }

         }

        // True only when at least one signer existed and every signer verified.
        return verified ;
    }
}
