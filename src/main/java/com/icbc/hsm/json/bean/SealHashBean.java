/*
 * Gives typed access to a sealed package's fields through the map inherited from JsonAnalysis,
 * including the envelope carried under CEK.
 */
package com.icbc.hsm.json.bean;

import com.icbc.hsm.json.JsonAnalysis;

/**
 * Digital envelope package of sealHash/sealHash2: the cipher package with the envelope (CEK) in
 * place of the key id, keys in one fixed order.
 */
public class SealHashBean extends JsonAnalysis {

    /**
     * The same order as EncipherHashBean, except that CEK takes the last slot where that bean has
     * kid.
     */
    public SealHashBean() {
        map.put("ver", null);
        map.put("encAlg", null);
        map.put("iv", null);
        map.put("encData", null);
        map.put("CEK", null);
    }

    public SealHashBean(String mac) {
        this();
        // mac goes after CEK, so it stays last.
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

    public String getCEK() {
        return map.get("CEK");
    }

    public void setCEK(String cek) {
        // The key is the exact upper-case string "CEK"; readers of the map must use the same case.
        map.put("CEK", cek);
    }

    public String getMac() {
        return map.get("mac");
    }

    public void setMac(String mac) {
        map.put("mac", mac);
    }
}
