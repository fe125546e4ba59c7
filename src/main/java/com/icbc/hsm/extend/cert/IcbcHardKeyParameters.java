/*
 * AsymmetricKeyParameter that carries a key as a string instead of numeric key material. The
 * private flag goes to the superclass, and the protected constructor limits creation to this
 * package and subclasses.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class IcbcHardKeyParameters extends AsymmetricKeyParameter
{
    /**
     * The key string exactly as the caller gave it; CaManagement passes its hex key strings here.
     */
    String params;
    protected IcbcHardKeyParameters(
        boolean isPrivate,String params)
    {
        super(isPrivate);
        this.params = params;
    }

    public String getParameters()
    {
        return params;
    }
}
