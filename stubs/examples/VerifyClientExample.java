/*
 * Each generate call feeds a field of its result array into the matching verify or decrypt call
 * (index 1, and index 2 for the dynamic code), and print shows the whole array.
 */
package examples;

import com.icbc.hsmv.crypto.application.Baghsm;
import com.icbc.hsmv.crypto.application.InitVerifyService;

import java.util.Arrays;

/**
 * Example for the verify client (com.icbc.hsmv): starts it with InitVerifyService.init against a
 * verify host (the stand-in com.icbc.hsmv.standin.VerifyHostStub), makes one call of each group and
 * quits. Arguments: [host] [port], 127.0.0.1 8889 by default.
 */
public class VerifyClientExample {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8889;
		String card = "6222020200112233445";
		String zone = "00200";

		InitVerifyService.init("DEMO", host, port, null, "ICBC");

		String pinblock = Baghsm.icbcRanPinblock0("1", card, 6, zone, "ICBC")[1];
		String[] offset = Baghsm.IcbcCardOffsetGenerate("PIK", "PVK", zone, zone, card, pinblock, "ICBC");
		print("random PIN block", pinblock);
		print("offset generate", offset);
		print("offset verify", Baghsm.IcbcCardOffsetVerify("PIK", "PVK", zone, zone, card, pinblock, "ICBC", offset[1]));
		print("PIN block to zone 00300", Baghsm.IcbcPtrIso0("00300", card, pinblock, zone, "ICBC"));

		String[] cvv = Baghsm.IcbcCvvGenerate("CVK01", "101", "2812", card, zone, "ICBC");
		print("CVV generate", cvv);
		print("CVV verify", Baghsm.IcbcCvvVerify("CVK01", "101", "2812", card, zone, "ICBC", cvv[1]));

		String[] cipher = Baghsm.encDataPkcs5("0123456789ABCDEF0011", "DEK", zone, "ICBC");
		print("PKCS5 encrypt", cipher);
		print("PKCS5 decrypt", Baghsm.decDataPkcs5(cipher[1], "DEK", zone, "ICBC"));

		String[] code = Baghsm.dynamicVerifyCode(1, 6, card);
		print("dynamic code", code);
		print("dynamic code verify", Baghsm.dynamicVCodeVerify(card, code[2], code[1], 1, "PIK"));

		print("PBOC ARPC", Baghsm.pbocArpcGen("IMK-AC", zone, card, "01", "0042", "0123456789ABCDEF", "3030", "ICBC"));
		print("PBOC script MAC", Baghsm.pbocMacGen("IMK-AC", zone, card, "01", "0042", "0123456789ABCDEF", "84DA00", "ICBC"));

		InitVerifyService.quit();
	}

	private static void print(String what, String... result) {
		System.out.println(what + ": " + Arrays.toString(result));
	}
}
