/*
 * Command-line tool that connects to the HSM at the given address on port 8889 and issues two
 * certificates with the root key. It reads the root key, two P10s and the root issuer DN from
 * files, then signs both P10s with the root key under the root issuer name. The resulting PEM
 * certificates are written to two output paths. The ten positional arguments must come in the
 * order read in main.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.hsm.crypto.application.InitHsmService;

import java.net.UnknownHostException;
import java.util.Date;

public class GenerateCACertTool {
	
	/**
	 * The service name "F-HSM" and port 8889 are fixed; init must run before any signing, since
	 * signing uses the HSM.
	 */
	public static void init(String ip) throws UnknownHostException {
		InitHsmService.init("F-HSM", ip, 8889, null);
	}

	public static void main(String args[]) throws Exception {
		String ip = args[0];
		String rootCaKeyPath = args[1];
		String rootCaP10Path = args[2];
		String secondCaKeyPath = args[3];
		String secondCaP10Path = args[4];
		String rootCaIssuerPath = args[5];
		String rootCaSn = args[6];
		String secondCaSn = args[7];
		String rootCaOutPath = args[8];
		String secondCaOutPath = args[9];
		
		init(ip);
		// Files are read whole and decoded with the platform charset, so any trailing newline
		// becomes part of the string.
		String rootCAprivatekey = new String(CaManagement.readFile(rootCaKeyPath));
		byte[] rootCAP10Byte = CaManagement.readFile(rootCaP10Path);
		String rootCAP10String = new String(rootCAP10Byte);
		String secondCAprivatekey = new String(CaManagement.readFile(secondCaKeyPath));
		byte[] secondCAP10Byte = CaManagement.readFile(secondCaP10Path);
		String secondCAP10String = new String(secondCAP10Byte);
		String rootCAissuer = new String(CaManagement.readFile(rootCaIssuerPath));
		
		System.out.println("ip:\r\n" + ip + "\r\n");
		System.out.println("rootCAprivatekey:\r\n" + rootCaKeyPath + "\r\n");
		System.out.println("rootCAP10String:\r\n" + rootCAP10String + "\r\n");
		System.out.println("secondCAprivatekey:\r\n" + secondCaKeyPath + "\r\n");
		System.out.println("secondCAP10String:\r\n" + secondCAP10String + "\r\n");
		System.out.println("rootCAissuer:\r\n" + rootCAissuer + "\r\n");
		// Both certificates are issued under the root issuer name, so the same DN is printed under
		// both labels.
		System.out.println("secondCAissuer:\r\n" + rootCAissuer + "\r\n");
		System.out.println("rootCASn:\r\n" + rootCaSn + "\r\n");
		System.out.println("secondCASn:\r\n" + secondCaSn + "\r\n");
		
		String rootCAcert = null;
		String secondCAcert = null;
		Date rootCABeforDate = null;
		Date rootCAEndDate = null;
		// notBefore is set 50 seconds back to allow for clock differences.
		rootCABeforDate = new Date(System.currentTimeMillis()-50*1000);
		// 50*100 is 5000, times 10^9 as a long gives 5×10^12 ms, about 158 years ahead.
		rootCAEndDate = new Date(System.currentTimeMillis()+50*100*1000000000l);
		
		CaManagement rootCAtest = new CaManagement();
		
		// Index 1 holds the PEM only when index 0 is "0000"; otherwise it is null.
		rootCAcert = rootCAtest.generateCertificate(rootCAprivatekey, rootCAP10String,
				rootCaSn, rootCAissuer, rootCABeforDate,
				rootCAEndDate)[1];
		CaManagement.writeFile(rootCAcert.getBytes(), rootCaOutPath);
		System.out.println("rootCAcert have generate in "+rootCaOutPath+"\r\n"+rootCAcert);

		// Signed with the root key and root issuer name, with its own P10 and serial.
		secondCAcert = rootCAtest.generateCertificate(rootCAprivatekey, secondCAP10String,
				secondCaSn, rootCAissuer, rootCABeforDate,
				rootCAEndDate)[1];
		CaManagement.writeFile(secondCAcert.getBytes(), secondCaOutPath);
		System.out.println("sencondCAcert have generate in "+secondCaOutPath+"\r\n"+secondCAcert);
		
		
	}
}
