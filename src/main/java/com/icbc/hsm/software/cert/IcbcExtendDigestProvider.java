/*
 * Maps a digest algorithm identifier to a BC digest. It first checks a one-entry table that maps
 * the SM3 OID to a new SM3Digest, and any other OID goes to the BC default provider. The table is
 * built once at class load and wrapped as unmodifiable. Each SM3 request creates a new digest, so
 * signers never share digest state.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcDigestProvider;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.ExtendedDigest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 国密算法时动态替换摘要算法，实现ICBC-DigestProvider
 */
public class IcbcExtendDigestProvider implements BcDigestProvider {

    private static final Map extendlookup = createTable();
    private static BcDigestProvider bcDefaultDigestProvider = BcDefaultDigestProvider.INSTANCE;
    public static final BcDigestProvider INSTANCE = new IcbcExtendDigestProvider();

    private static Map createTable()
    {
        Map table = new HashMap();

        // The entry is a provider rather than a digest, so each lookup returns a new SM3Digest.
        table.put(GMObjectIdentifiers.sm3, new BcDigestProvider()
        {
            @Override
            public ExtendedDigest get(AlgorithmIdentifier algorithm)
            {
                return new SM3Digest();
            }
        });

        return Collections.unmodifiableMap(table);
    }

    /**
     * The constructor is package-private; other packages use INSTANCE.
     */
    IcbcExtendDigestProvider()
    {

    }

    @Override
    public ExtendedDigest get(AlgorithmIdentifier digestAlgorithmIdentifier)
        throws OperatorCreationException
    {
        // The lookup is keyed by the OID alone; the identifier's parameters are ignored.
        BcDigestProvider digestCreator = (BcDigestProvider)extendlookup.get(digestAlgorithmIdentifier.getAlgorithm());
        if (digestCreator == null) {
        	// Other OIDs go to the BC default provider, which decides whether the digest is
        	// supported.
        	return bcDefaultDigestProvider.get(digestAlgorithmIdentifier);
        }
        if (digestCreator == null)
        {
            throw new OperatorCreationException("cannot recognise digest");
        }

        return digestCreator.get(digestAlgorithmIdentifier);
    }
}
