/*
 * Normalises and checks the hex form of a DER SEQUENCE holding two INTEGERs. reformatBcAsn1
 * rebuilds the sequence so that any 31-byte integer gets a leading zero byte and becomes 32 bytes,
 * and hands back every other input untouched. validateICBCAsn1 rejects a sequence whose first or
 * last integer is 32 bytes long and starts with a zero byte. Both work on the hex string, so
 * positions and lengths are counted in hex characters, two per byte.
 */
package com.icbc.hsm.extend;

import com.icbc.hsm.utils.encoders.Hex;

import java.util.Arrays;

/**
 * <p>Description: SM2 兼容ASN1格式</p>
 */
public class SM2Compat {

    /**
     * Runs fixed sample encodings through both methods and prints each result next to the expected
     * one; for the reformat cases, Arrays.equals is true when the method returned its input
     * unchanged.
     */
    public static void main(String[] args) {
        byte[] asn1s5 = Hex.decode(
                "304402200068ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf498022032f5b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96");
        boolean result5 = validateICBCAsn1(asn1s5);
        System.out.println("validate ICBC ASN1 result: " + result5 + " expect: false");
        byte[] asn1s6 = Hex.decode(
                "304402200068ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf49802200032b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96");
        boolean result6 = validateICBCAsn1(asn1s6);
        System.out.println("validate ICBC ASN1 result: " + result6 + " expect: false");

        byte[] asn1s7 = Hex.decode(
                "304402200468ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf49802200032b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96");
        boolean result7 = validateICBCAsn1(asn1s7);
        System.out.println("validate ICBC ASN1 result: " + result7 + " expect: false");

        byte[] asn1s8 = Hex.decode(
                "304402200468ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf49802201032b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96");
        boolean result8 = validateICBCAsn1(asn1s8);
        System.out.println("validate ICBC ASN1 result: " + result8 + " expect: true");

        byte[] asn1s9 = Hex.decode(
                "304402200468ab28481be4823bd8b2c0d2e23ebec5a9be637d1a7bf64e1b9a50326bf49802201032b63b87e31e359324496b3696b89b0996dc5544c87d30817cdfd6d2805f96");
        boolean result9 = validateICBCAsn1(asn1s9);
        System.out.println("validate ERROR ASN1 result: " + result9 + " expect: false");

        byte[] asn1s = Hex.decode(
                "3044021f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c02210091cc0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] outus = reformatBcAsn1(asn1s);
        System.out.println("case1 is reformatted BC ASN1? " + Arrays.equals(asn1s, outus) + " output: " + Hex.toHexString(outus));

        byte[] asn1s2 = Hex.decode(
                "3043021f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c022001cc0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out2 = reformatBcAsn1(asn1s2);
        System.out.println("case2 is reformatted BC ASN1? " + Arrays.equals(asn1s2, out2) + " output: " + Hex.toHexString(out2));

        byte[] asn1sr3 = Hex.decode(
                "3042021f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c021f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out3 = reformatBcAsn1(asn1sr3);
        System.out.println("case3 is reformatted BC ASN1? " + Arrays.equals(asn1sr3, out3) + " output: " + Hex.toHexString(out3));

        byte[] asn1sr4 = Hex.decode(
                "304502206f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c0221008f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out4 = reformatBcAsn1(asn1sr4);
        System.out.println("case4 is reformatted BC ASN1? " + Arrays.equals(asn1sr4, out4) + " output: " + Hex.toHexString(out4));

        byte[] asn1sr5 = Hex.decode(
                "304402206f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c02204f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out5 = reformatBcAsn1(asn1sr5);
        System.out.println("case5 is reformatted BC ASN1? " + Arrays.equals(asn1sr5, out5) + " output: " + Hex.toHexString(out5));

        byte[] asn1sr6 = Hex.decode(
                "304302206f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c021f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out6 = reformatBcAsn1(asn1sr6);
        System.out.println("case6 is reformatted BC ASN1? " + Arrays.equals(asn1sr6, out6) + " output: " + Hex.toHexString(out6));

        byte[] asn1sr7 = Hex.decode(
                "30460221008f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c0221009c980c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out7 = reformatBcAsn1(asn1sr7);
        System.out.println("case7 is reformatted BC ASN1? " + Arrays.equals(asn1sr7, out7) + " output: " + Hex.toHexString(out7));

        byte[] asn1sr8 = Hex.decode(
                "30450221008f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c02207c980c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out8 = reformatBcAsn1(asn1sr8);
        System.out.println("case8 is reformatted BC ASN1? " + Arrays.equals(asn1sr8, out8) + " output: " + Hex.toHexString(out8));

        byte[] asn1sr9 = Hex.decode(
                "30440221009f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c021f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out9 = reformatBcAsn1(asn1sr9);
        System.out.println("case9 is reformatted BC ASN1? " + Arrays.equals(asn1sr9, out9) + " output: " + Hex.toHexString(out9));

        byte[] asn1srr9 = Hex.decode(
                "30460221009f127c444045bf16ac3352dec01c271fe518ae7cbd7de50f4b86ca129654f77c021f1c0c9d8ba45dae7af2d0c3c9e306ad73a968470ba65134a85e5898472443f2");
        byte[] out99 = reformatBcAsn1(asn1srr9);
        System.out.println("case10 is reformatted BC ASN1? " + Arrays.equals(asn1srr9, out99) + " output: null");

    }

    /**
     * Returns null for null, otherwise either the input array itself or a newly built encoding.
     * The parse assumes every length fits in one byte, so the SEQUENCE tag sits at hex offset 0,
     * its length at 2 and the first INTEGER tag at 4.
     */
    public static byte[] reformatBcAsn1(byte[] asn1sig) {
        if (asn1sig == null) {
            return null;
        }

        String sigstr = Hex.toHexString(asn1sig);
        // 136 hex characters is 68 bytes, the size of a SEQUENCE holding two 31-byte integers (2 +
        // 2 + 31 + 2 + 31), so anything shorter is returned as is.
        if (sigstr.length() < 136) {
            return asn1sig;
        }

        if (!"30".equalsIgnoreCase(sigstr.substring(0, 2))) {
            return asn1sig;
        }
        if (!"02".equalsIgnoreCase(sigstr.substring(4, 6))) {
            return asn1sig;
        }

        // lengths below are counted in hex characters
        int xlen = Integer.parseInt(sigstr.substring(6, 8), 16) * 2;
        // index now points just past the first integer's value, e.g. a length byte 0x1f gives xlen
        // 62 and index 70.
        int index = 8 + xlen;
        if (index > sigstr.length()) {
            return asn1sig;
        }
        String xval = sigstr.substring(8, index);
        // Skips the second integer's tag byte without checking its value, leaving index on that
        // integer's length byte.
        index += 2;
        int ylen = Integer.parseInt(sigstr.substring(index, index + 2), 16) * 2;
        index += 2;
        if (index + ylen > sigstr.length()) {
            return asn1sig;
        }
        String yval = sigstr.substring(index, index + ylen);
        index = index + ylen;
        // The second integer must end exactly at the end of the input; trailing bytes leave the
        // input unchanged, and the SEQUENCE length byte itself is never compared.
        if (index != sigstr.length()) {
            return asn1sig;
        }

        // Only a 31-byte integer (62 hex characters) triggers a rewrite; an integer of any other
        // length is copied through as it is.
        if (xlen != 62 && ylen != 62) {
            return asn1sig;
        }

        if (xlen == 62) {
            xval = "00" + xval;
        }
        if (ylen == 62) {
            yval = "00" + yval;
        }
        xval = "02" + String.format("%1$02X", xval.length() / 2) + xval;
        yval = "02" + String.format("%1$02X", yval.length() / 2) + yval;

        String tmp = xval + yval;
        // Example: a 31-byte first integer and a 33-byte second integer come out as 32 and 33
        // bytes, so the new SEQUENCE length is 2 + 32 + 2 + 33 = 69, written as 45.
        return Hex.decode("30" + String.format("%1$02X", tmp.length() / 2) + tmp);
    }


    /**
     * Returns false only when the first integer, or an integer filling the last 34 bytes, starts
     * with hex 02 20 00; null or input shorter than 68 bytes counts as valid.
     */
    public static boolean validateICBCAsn1(byte[] asn1) {
        if (asn1 == null) {
            return true;
        }
        String asn1Str = Hex.toHexString(asn1);

        if (asn1Str.length() < 136) {
            return true;
        }
        if (asn1Str.indexOf("022000") == 4) {
            return false;
        }

        // A 32-byte integer with its tag and length byte fills 34 bytes, 68 hex characters, so a
        // last integer of that size begins exactly 68 characters from the end; comparing the hit
        // position tests that one spot.
        if (asn1Str.indexOf("022000", asn1Str.length() - 68) == asn1Str.length() - 68) {
            return false;
        }

        return true;
    }
}
