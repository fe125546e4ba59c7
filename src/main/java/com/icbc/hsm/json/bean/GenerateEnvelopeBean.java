/*
 * Gives typed access to a key envelope's fields through the map inherited from JsonAnalysis; only
 * encKey can be read back.
 */
package com.icbc.hsm.json.bean;

import com.icbc.hsm.json.JsonAnalysis;

/**
 * Key envelope ("K0") of KeyManager.generateEnvelope/decryptEnvelope, keys in one fixed order.
 */
public class GenerateEnvelopeBean extends JsonAnalysis {

    /**
     * The four keys are put in with null to fix their order. This package has no mac entry.
     */
    public GenerateEnvelopeBean() {
        map.put("ver", null);
        map.put("kwAlg", null);
        map.put("kid", null);
        map.put("encKey", null);
    }

    public void setVer(String ver) {
        map.put("ver", ver);
    }

    public void setKwAlg(String kwAlg) {
        map.put("kwAlg", kwAlg);
    }

    public void setKid(String kid) {
        map.put("kid", kid);
    }

    public String getEncKey() {
        return map.get("encKey");
    }

    public void setEncKey(String encKey) {
        map.put("encKey", encKey);
    }
}
