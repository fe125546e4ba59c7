/*
 * Supplies digest calculators for Bouncy Castle's CMS code: SM3 is handled here and every other
 * algorithm goes to BcDigestCalculatorProvider. Bytes written to a calculator's output stream
 * update its digest, and getDigest finishes it.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.operator.DigestCalculator;
import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;

import java.io.IOException;
import java.io.OutputStream;

public class GmDigestCalculatorProvider extends BcDigestCalculatorProvider {
    @Override
    public DigestCalculator get(final AlgorithmIdentifier algorithm)
            throws OperatorCreationException {
        if (algorithm.getAlgorithm().equals(GMObjectIdentifiers.sm3)) {
           // Each call returns a new calculator with its own SM3Digest, so calculators share no
           // state; the caller's AlgorithmIdentifier is reported back unchanged.
           return new DigestCalculator() {
                Digest dig = new SM3Digest();

                final DigestOutputStream stream = new DigestOutputStream(dig);

                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return algorithm;
                }

                public OutputStream getOutputStream() {
                    return stream;
                }

                public byte[] getDigest() {
                    return stream.getDigest();
                }
            };
        }
        return super.get(algorithm);
    }

    private static class DigestOutputStream extends OutputStream {
        private Digest dig;

        DigestOutputStream(Digest dig) {
            this.dig = dig;
        }

        byte[] getDigest() {
            byte[] res = new byte[dig.getDigestSize()];

            // doFinal writes the 32-byte SM3 result and resets the digest, so a second call
            // without new writes returns the hash of empty input.
            dig.doFinal(res, 0);
            return res;
        }

        public void write(byte[] bytes)
                throws IOException {
            dig.update(bytes, 0, bytes.length);
        }

        public void write(byte[] bytes, int off, int len)
                throws IOException {
            dig.update(bytes, off, len);
        }

        /**
         * Only the low 8 bits of b are hashed, as OutputStream.write(int) specifies.
         */
        public void write(int b)
                throws IOException {
            dig.update((byte) b);
        }
    }
}
