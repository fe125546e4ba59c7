/*
 * Loads a PKCS#12 file into a KeyStore and pulls a private key, its certificate and its chain into
 * a keyPairHolder. loadKeyStore runs first, and its KeyStore and the same password then go to
 * parse. Failures are logged at info level through java.util.logging and reported as null rather
 * than thrown. When no alias is named, parse takes the first alias. printStoreAlias logs all
 * aliases when a named one yields nothing. main runs this sequence once.
 */
package com.icbc.hsm.extend;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class PfxParser {

    private static Logger logger = Logger.getLogger(PfxParser.class.getName());

    /**
     * Returns null if the PKCS12 type is unavailable, the file cannot be opened, or loading fails,
     * for example because of a wrong password.
     */
    public static KeyStore loadKeyStore(String FilePath, String pass) {

        KeyStore keyStore;
        FileInputStream in;

        try {
            keyStore = KeyStore.getInstance("PKCS12");
        } catch (Exception e) {
            logger.info("loadKey Store " + "KeyStore.getInstance " + e.getMessage() + "\n");
            return null;
        }
        try {
            in = new FileInputStream(FilePath);
        } catch (FileNotFoundException e) {
            logger.info("read pfx file error," + "file name : " + FilePath + e.getMessage());
            return null;
        }
        try {
            // The password checks the file's integrity here; parse later uses it again to unlock
            // the entry.
            keyStore.load(in, pass.toCharArray());
            return keyStore;
        } catch (Exception e) {
            logger.info("keystore.load " + e.getMessage() + " keyStore info: "
                    + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName());
            return null;
        }
    }
    /**
     * Shows the required order: load the store, parse it, then read the key from the holder.
     */
    public static void main(String[] args) {
        KeyStore keyStore = PfxParser.loadKeyStore("D:\\ICBC-a107192a-4fa4-41e9-8605-a0886c790961.pfx","1234");


        keyPairHolder privateKeyMap = PfxParser.parse(keyStore, "1234", null);

        PrivateKey privateKey = privateKeyMap.getPrivateKey();



    }



    /**
     * A null keyName means the alias is chosen from the store itself. An entry that is missing or
     * not a private key still yields a holder, with a null key, a null certificate and an empty
     * chain.
     */
    public static keyPairHolder parse(KeyStore keyStore, String Passwd, String keyName) {

        KeyStore.Entry keyEntry = null;
        Certificate cert = null;

        ArrayList<Certificate> certlist = new ArrayList<Certificate>();
        PrivateKey priv = null;
        if (keyName == null) {
            Enumeration<String> alisses;
            try {
                alisses = keyStore.aliases();
            } catch (KeyStoreException e) {
                logger.info("get KeyStore aliases Exception" + e.getMessage() + " keyStore info: "
                        + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName());
                return null;
            }
            List<String> aliases = new ArrayList<String>();
            while (alisses.hasMoreElements()) {
                String alias = alisses.nextElement();
                aliases.add(alias);
            }
            // Several aliases are only logged, and processing continues with the first. An empty
            // store makes aliases.get(0) throw inside the following try, so parse logs the error
            // and returns null.
            if (aliases.size() != 1) {
                logger.info("too many alias! " + aliases.toString());
            }
            try {
                keyEntry = keyStore.getEntry(aliases.get(0), new KeyStore.PasswordProtection(Passwd.toCharArray()));
            } catch (Exception e) {
                logger.info("get KeyStore alias Exception " + e.getMessage() + " keyStore info: "
                        + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName());
                return null;
            }
        } else {
            try {
                keyEntry = keyStore.getEntry(keyName, new KeyStore.PasswordProtection(Passwd.toCharArray()));
            } catch (Exception e) {

                logger.info("get KeyStore alias Exception " + e.getMessage() + " keyStore info: "
                        + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName());
                return null;

            }

            // getEntry returns null for an unknown alias, so all aliases are logged to help pick
            // the right name.
            if (keyEntry == null) {
                PfxParser.printStoreAlias(keyStore);
            }
        }

        // Only a private-key entry fills priv, cert and certlist; other entry types leave them
        // empty.
        if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) keyEntry;
            priv = pk.getPrivateKey();
            Certificate keyCert = pk.getCertificate();
            Certificate[] certcahin = pk.getCertificateChain();
            // The chain is copied in the store's order, which starts with the certificate for the
            // private key.
            if (certcahin != null) {
                for (int i = 0; i < certcahin.length; i++) {
                    certlist.add(certcahin[i]);
                }
            }

            if (keyCert != null)
                cert = keyCert;


        }
        if (cert instanceof X509Certificate) {
            ((X509Certificate) cert).getSerialNumber();
        }

        HashMap<PrivateKey, List<Certificate>> ret = new HashMap<PrivateKey, List<Certificate>>();
        ret.put(priv, certlist);

        // The holder is the result that callers such as Pkcs7Signer read.
        keyPairHolder holder = new keyPairHolder(priv, cert, certlist);

        return holder;
    }

    /**
     * Logs each alias; a KeyStoreException is logged, not thrown.
     */
    public static void printStoreAlias(KeyStore keyStore) {
        try {
            Enumeration<String> alisses = keyStore.aliases();

            while (alisses.hasMoreElements()) {
                String alias = alisses.nextElement();
                logger.info("keystore alias: " + alias);

            }
        } catch (KeyStoreException e) {

            logger.info("print KeyStore aliases Exception " + e.getMessage() + " keyStore info: "
                    + keyStore.getProvider().getName() + " of" + keyStore.getProvider().getClass().getName());
        }
    }

}
