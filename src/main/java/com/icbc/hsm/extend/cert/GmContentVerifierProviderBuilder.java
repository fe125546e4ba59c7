/*
 * Bouncy Castle verifier provider tuned for SM2. Digests resolve through GmDefaultDigestProvider,
 * and the signer is an SM2Signer whatever algorithm identifier arrives. Keys come from
 * SubjectPublicKeyInfo through PublicKeyFactory. CaManagement builds it from an
 * AsymmetricKeyParameter to check P10 signatures.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentVerifierProviderBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

/**
 * <pre>
 * GmContentVerifierProviderBuilder.java
 * 摘要
 *     带有国密信息的证书认证提供类
 * </pre> 
 */
public class GmContentVerifierProviderBuilder
    extends BcContentVerifierProviderBuilder
{
    public GmContentVerifierProviderBuilder()
    {
        // Swapping the digest table means only SM3 digests resolve; any other digest identifier
        // ends in "cannot recognise digest".
        this.digestProvider = GmDefaultDigestProvider.INSTANCE ;
    }

    /**
     * <pre>
     * createSigner
     * 摘要
     *     建立验签所需要的签名算法
     * 参数
     *     algorithmDetails ： 算法标识
     * 返回值
     *     Signer ： 签名算法
     * </pre> 
     */
    protected Signer createSigner(AlgorithmIdentifier algorithmDetails)
        throws OperatorCreationException
    {
        // algorithmDetails is ignored, so this builder verifies any signature as SM2.
        return new SM2Signer();
    }

    /**
     * <pre>
     * extractKeyParameters
     * 摘要
     *     密钥提取
     * 参数
     *     keyInfo ： 公钥信息
     * 返回值
     *     AsymmetricKeyParameter ： 密钥参数
     * </pre> 
     */
    protected AsymmetricKeyParameter extractKeyParameters(SubjectPublicKeyInfo keyInfo)
        throws IOException
    {
        return PublicKeyFactory.createKey(keyInfo);
    }
}
