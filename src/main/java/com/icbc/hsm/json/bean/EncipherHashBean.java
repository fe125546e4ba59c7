/*
 * Gives typed access to the fields of a hash-checked cipher package, stored under fixed key names
 * in the map inherited from JsonAnalysis.
 */
package com.icbc.hsm.json.bean;

import com.icbc.hsm.json.JsonAnalysis;

/**
 * "E0"/"E1" hash-checked cipher package. The keys are put in one fixed order, so a bean rebuilt
 * from a parsed message writes the same string as the one that was hashed when sending.
 */
public class EncipherHashBean extends JsonAnalysis {

    /**
     * Putting every key in with null fixes its slot before any value arrives, so the order of
     * setter calls does not matter.
     */
    public EncipherHashBean() {
        map.put("ver", null);
        map.put("encAlg", null);
        map.put("iv", null);
        map.put("encData", null);
        map.put("kid", null);
    }

    /**
     * mac is added after the five fixed keys, so it comes last. A bean made with the no-argument
     * constructor has no mac entry until setMac is called.
     */
    public EncipherHashBean(String mac) {
        this();
        map.put("mac", mac);
    }

    public String getVer() {
        return map.get("ver");
    }

    public void setVer(String ver) {
        map.put("ver", ver);
    }

    public void setEncAlg(String encAlg) {
        map.put("encAlg", encAlg);
    }

    public String getIv() {
        return map.get("iv");
    }

    public void setIv(String iv) {
        map.put("iv", iv);
    }

    public String getEncData() {
        return map.get("encData");
    }

    public void setEncData(String encData) {
        map.put("encData", encData);
    }

    public void setKid(String kid) {
        map.put("kid", kid);
    }

    public String getMac() {
        return map.get("mac");
    }

    public void setMac(String mac) {
        // On a bean built without a mac, this appends mac after the five fixed keys.
        map.put("mac", mac);
    }
}
