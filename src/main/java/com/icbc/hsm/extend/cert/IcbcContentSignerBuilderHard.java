/*
 * Signer builder that always creates SM2SignerHard, ignoring the identifiers passed to
 * createSigner. The identifiers given to the constructor still go to the superclass. CaManagement
 * uses it with SM3WITHSM2 and SM3 for certificates and P10s.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;

public class IcbcContentSignerBuilderHard extends BcContentSignerBuilder{

	public IcbcContentSignerBuilderHard(AlgorithmIdentifier signatureAlgorithm, AlgorithmIdentifier digestAlgorithm) {
		super(signatureAlgorithm, digestAlgorithm);
	}
	
	protected Signer createSigner(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digAlgId)
            throws OperatorCreationException
    {
		// Returning the hardware signer here is what sends every signature made with this builder
		// to SM2SignerHard.
		return new SM2SignerHard();
	}

}
