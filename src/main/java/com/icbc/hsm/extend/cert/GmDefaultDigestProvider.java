/*
 * Singleton digest lookup keyed by the algorithm OID, holding a single entry that maps SM3 to a
 * new SM3Digest. The table is built once at class load and wrapped unmodifiable.
 * GmContentVerifierProviderBuilder installs INSTANCE as its digest provider.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcDigestProvider;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.ExtendedDigest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * GmDefaultDigestProvider.java
 * 摘要
 *     国密摘要提供类
 * </pre> 
 */
public class GmDefaultDigestProvider
    implements BcDigestProvider
{
    /**
     * Declared before INSTANCE so static initialisation fills the table first; it never changes
     * afterwards.
     */
    private static final Map lookup = createTable();
    public static final BcDigestProvider INSTANCE = new GmDefaultDigestProvider();

    private GmDefaultDigestProvider()
    {
    }

    /**
     * <pre>
     * createTable
     * 摘要
     *     建立国密摘要算法映射表
     * 返回值
     *     Map ： 映射结果
     * </pre> 
     */
    private static Map createTable()
    {
        Map table = new HashMap();

        table.put(GMObjectIdentifiers.sm3, new BcDigestProvider(){
            public ExtendedDigest get(AlgorithmIdentifier algorithm)
            {
                // A new digest each call, since digests keep running state and cannot be shared
                // between verifications.
                return new SM3Digest();
            }
        });

        return Collections.unmodifiableMap(table);
    }

    /**
     * <pre>
     * get
     * 摘要
     *     按算法标识取得国密摘要
     * 参数
     *     algorithm ： 摘要算法标识
     * 返回值
     *     ExtendedDigest ： 摘要算法
     * </pre> 
     */
    public ExtendedDigest get(AlgorithmIdentifier algorithm) throws OperatorCreationException
    {
        // Only the OID is matched, and any parameters in the identifier are ignored.
        BcDigestProvider p = (BcDigestProvider)lookup.get(algorithm.getAlgorithm());

        if (p == null)
        {
            throw new OperatorCreationException("cannot recognise digest");
        }

        return p.get(algorithm);
    }
}
