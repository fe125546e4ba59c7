/*
 * Holds a private key with its certificate and certificate chain.
 */
package com.icbc.hsm.extend;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;

public class keyPairHolder {
    private PrivateKey privateKey = null;
    private Certificate certificate = null;
    private ArrayList<Certificate> certChain = new ArrayList<Certificate>();

    /**
     * Copies the chain into the holder's own list; a null chain makes addAll throw
     * NullPointerException.
     */
    public keyPairHolder(PrivateKey privateKey, Certificate certificate,
                         ArrayList<Certificate> certChain) {
        super();
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certChain.addAll(certChain);

    }

    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the internal list itself, so changes to it alter the holder.
     */
    public ArrayList<Certificate> getCertificateChain() {
        return certChain;
    }

    /**
     * Ignores its argument and returns a new array.
     */
    public Certificate[] getCertificateChain(Certificate[] ctmp) {
        Certificate[] tmp = new Certificate[certChain.size()];
        return certChain.toArray(tmp);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
