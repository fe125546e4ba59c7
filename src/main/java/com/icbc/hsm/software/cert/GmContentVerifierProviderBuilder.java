/*
 * Adds SM2 signature verification to Bouncy Castle's content-verifier builder, which CertHelper
 * uses to check certificate signatures and PKCS#7 signers. The base builder calls createSigner to
 * get a signer for the signature algorithm. It calls extractKeyParameters to turn the
 * certificate's key info into key parameters.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentVerifierProviderBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.util.PublicKeyFactory;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;

public class GmContentVerifierProviderBuilder extends BcContentVerifierProviderBuilder {
    @Override
    protected Signer createSigner(AlgorithmIdentifier sigAlgId)
            throws OperatorCreationException {
        Digest       digest;
        // The four SM2 signature OIDs map to SM3, SHA-256, SHA-384 and SHA-512, each wrapped in
        // SM2Signer; any other OID, RSA included, throws OperatorCreationException.
        if (sigAlgId.getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sm3)) {
            digest = new SM3Digest();
        } else if (sigAlgId.getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sha256)) {
            digest = new SHA256Digest();
        } else if (sigAlgId.getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sha384)) {
            digest = new SHA384Digest();
        } else if (sigAlgId.getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sha512)) {
            digest = new SHA512Digest();
        } else {
            throw new OperatorCreationException("Unsupported hash algorithm");
        }
        return new SM2Signer(digest);
    }

    @Override
    protected AsymmetricKeyParameter extractKeyParameters(SubjectPublicKeyInfo publicKey)
            throws IOException
    {
        // Keys tagged sm2sign_with_sm3 are rebuilt on the SM2 curve via parsePublicSm2, which
        // needs 128 or 04-prefixed 130 hex chars. All other keys, such as the id_ecPublicKey ones
        // from generateP10Sm2, go to PublicKeyFactory.
        if (publicKey.getAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2sign_with_sm3)) {
            String publicKeyStr = Hex.toHexString(publicKey.getPublicKeyData().getOctets());
            return CertHelper.parsePublicSm2(publicKeyStr);
        }
        return PublicKeyFactory.createKey(publicKey);
    }
}
