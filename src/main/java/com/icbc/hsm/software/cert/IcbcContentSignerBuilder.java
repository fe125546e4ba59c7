/*
 * Creates SM2 signers for certificate and request signing: the digest identifier is resolved
 * through the package's extended digest provider so SM3 is recognised, and the signer is SM2 over
 * that digest.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.ExtendedDigest;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;

/**
 * 国密算法时动态替换摘要算法
 */
public class IcbcContentSignerBuilder extends BcContentSignerBuilder {

	public IcbcContentSignerBuilder(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digestAlgId) {
		// The base constructor installs its default digest provider; replacing it afterwards means
		// createSigner, which runs later in build, sees the extended one.
		super(sigAlgId, digestAlgId);
		// 替换digest算法
		this.digestProvider = IcbcExtendDigestProvider.INSTANCE;
	}

	  @Override
	  protected Signer createSigner(AlgorithmIdentifier sigAlgId, AlgorithmIdentifier digestAlgId) throws OperatorCreationException {
	        // 使用SM2签名，摘要由替换后的digestProvider提供
	        ExtendedDigest digest = digestProvider.get(digestAlgId);
	        // The signature identifier is not consulted; only the digest identifier decides what
	        // the SM2 signer hashes with.
	        return new SM2Signer(digest);
	    }
}
