/*
 * Checks SM2 certificates: it reads a certificate file, chains a certificate up to roots kept in a
 * directory, compares its validity dates with the current time, looks it up in the CRL files of a
 * directory, and extracts its subject, issuer, serial number and dates. Every check that takes a
 * file path first turns it into a certificate through isSM2cer, which returns null for an
 * unreadable, unparsable or non-SM2 file, and then hands off to the overload that takes an
 * X509Cert. The directory-based checks call checkFile before listing the entries. All methods are
 * static and share only the logger, and they report failure by returning false or null and
 * logging, not by throwing.
 */
package com.icbc.hsm.extend.x509;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;
import cfca.sadk.x509.certificate.X509CertVerifier;

import com.icbc.hsm.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 <PRE>
 * <ul>用于对SM2证书的基本的验证，比如获取证书的基本信息（主题，颁发者等），证书链的验证，时间的验证，证书是否被吊销的验证等
 * </ul>
 </PRE>
 */
public class Sm2Certs {

    /**
     * Shared by all the static methods; the debug messages are guarded by isDebugEnabled so their
     * arguments are only formatted when debug logging is on.
     */
    private static Logger logger = LoggerFactory.getLogger(Sm2Certs.class);

    /**
     * <p>
     * 使用方法： <br/>
     * 如 boolean flag = Sm2Certs.caValidate(cert, path);<br/>
     * <p>
     * <p>
     *     （根证书路径缓存所有.cer和.p7b结尾的根证书文件）<br/>
     * </p>
     *
     * @param cert 待验证证书<br/>
     * @param path 根证书路径<br/>
     *
     * @return boolean 返回验证证书链结果。
     * 返回true,则验证成功；返回false,表示验证失败.
     */
    public static boolean caValidate(X509Cert cert, String path) {

        // Stays false on every early return, so a null certificate, a missing, unreadable or
        // non-directory root path, or an empty root directory all count as a failed chain.
        boolean bResult = false;

        if (cert == null) {
            if(logger.isDebugEnabled()){
                logger.debug("certificate is null");
            }
            return bResult;
        }

        // checkFile only proves the path exists and is readable, so the directory test below is
        // still needed before listFiles.
        if (!checkFile(path)) {/*检查根证书所在目录*/
            return bResult;
        }

        File folder = new File(path);
        if (!folder.isDirectory()) {
            logger.error("given path is not a directory: [{}] ",path);
            return bResult;
        }
        //存放目录下所有根证书到Map中
        Map<String, X509Cert> tAfMap = new HashMap<String, X509Cert>();
        // Both maps are keyed by the subject string; tAfMap gives the candidate issuer certificate
        // for the chain walk and tBfMap records which file it came from. When two files hold the
        // same subject, the one listed later overwrites the earlier one.
        Map<String, File> tBfMap = new HashMap<String, File>();

        File[] files = folder.listFiles();
        for (File file : files) {
            // A .cer file only becomes a root candidate if isSM2cer can read and parse it and it
            // is an SM2 certificate; other .cer files are silently ignored.
            if (file.getName().endsWith(".cer")) {
                X509Cert cert_temp = isSM2cer(file.getPath());
                if (cert_temp != null) {
                    String subname = cert_temp.getSubject();
                    if (subname != null) {
                        tAfMap.put(subname, cert_temp);
                        tBfMap.put(subname, file);
                        if(logger.isDebugEnabled()){
                            logger.debug("\u5728\u6839\u8bc1\u4e66\u76ee\u5f55\u4e0b\u627e\u5230.cer\u8bc1\u4e66\u6587\u4ef6: [{}] \uff0c\u8bc1\u4e66\u4e3b\u9898subject\uff1a [{}]  ",file.getPath(), subname);
                        }
                    }
                }
            }
            if (file.getName().endsWith(".p7b")) {
                X509Cert[] certs;
                try {
                    // A .p7b bundle may hold several certificates, and each non-null one with a
                    // subject is added; a bundle that fails to parse is skipped with continue, so
                    // the other files are still loaded.
                    certs = CertUtil.parseP7B(file.getPath());
                } catch (PKIException e) {
                    continue;
                }
                for (X509Cert item : certs) {
                    if (item != null) {
                        String subname = item.getSubject();
                        if (subname != null) {
                            tAfMap.put(subname, item);
                            tBfMap.put(subname, file);
                            if(logger.isDebugEnabled()){
                                logger.debug("\u5728\u6839\u8bc1\u4e66\u76ee\u5f55\u4e0b\u627e\u5230.p7b\u8bc1\u4e66\u6587\u4ef6: [{}] \uff0c\u8bc1\u4e66\u4e3b\u9898subject: [{}] ",file.getPath(), subname);
                            }
                        }
                    }
                }
            }
        }
        // check dependency certificates
        String _subname;
        // The walk starts from the issuer name of the certificate under test and matches it
        // against root subjects by exact string equality.
        _subname = cert.getIssuer();
        while (true) {
            // An issuer that is not among the loaded certificates ends the walk with false. For
            // example, in a chain leaf → intermediate → root where only the root file is in the
            // directory, the lookup for the intermediate's subject fails here.
            if (!tAfMap.containsKey(_subname)) {
                logger.error("CA certificate [{}] not found ",_subname);
                bResult = false;
                break;
            }
            X509Cert x = tAfMap.get(_subname);
            // Reset before each step so that an exception from verify leaves the result false, not
            // the previous step's true.
            bResult = false;
            try {
                // Checks the current certificate's signature with the issuer's public key; a
                // PKIException is treated like a false result and ends the walk at the else branch
                // below.
                bResult = cert.verify(x.getPublicKey());
            } catch (PKIException e) {
                // treated as a failed verification
            }
            if (bResult) {
                logger.info("certificate: [{}] verified by issuer CA certificate [{}] successful ",cert.getSubject(),x.getSubject());
            } else {
                break;
            }
            // An issuer whose issuer equals its subject is treated as the self-signed root, and
            // the walk ends once its own signature verifies with its own key.
            if (x.getIssuer().equals(x.getSubject())) {
                try {
                    bResult = x.verify(x.getPublicKey());
                } catch (PKIException e) {
                    bResult = false;
                    break;
                }
                if (bResult) {
                    logger.info("certificate chain successfully verified");
                } else {
                    break;
                }
                // Ends the loop even after a successful self-check, so bResult holds the root's
                // self-verification result.
                break;
            } else {
                // The issuer is not self-signed, so it becomes the certificate to verify next and
                // its own issuer is looked up on the next pass.
                _subname = x.getIssuer();
                cert = x;
            }
        }
        // check dependency certificates done
        if (!bResult) {
            logger.info("certificate chain verification failed");
        }
        return bResult;
    }

    /**
     * 证书验证 （证书验证的其他方法） <br/>
     * <p>
     * <p>
     *     （根证书路径缓存所有.cer和.p7b结尾的根证书文件）
     * </p>
     *
     * @param filepath  待验证证书路径<br/>
     * @param rootcerts 根证书路径<br/>
     * @return  boolean 返回验证证书链结果。
     * 返回true,则验证成功；返回false,表示验证失败.
     *
     * @see #caValidate(X509Cert, String)
     */
    public static boolean caValidate(String filepath, String rootcerts) {

        // A file that isSM2cer rejects gives false without touching the root directory.
        X509Cert _filecert = isSM2cer(filepath);
        if (_filecert == null) {
            return false;
        }
        return caValidate(_filecert, rootcerts);
    }

    /**
     * 检查文件或者文件夹是否可读或者存在<br/>
     *
     * @param absolutePath 文件的绝对路径或者目录的绝对路径
     * @return boolean 返回查找或者读取结果。
     * 返回true,则读取成功；返回false,表示读取失败.
     */
    private static boolean checkFile(String absolutePath) {

        // This only checks existence and read permission; it does not tell a file from a
        // directory, so callers that need a directory check that themselves.
        File file = new File(absolutePath);
        if (!file.exists()) {
            logger.error("file or path does not exist \u4e0a\u9001\u7684\u662f\u6587\u4ef6\u540d\u6216\u8005\u8def\u5f84\u540dpath [{}] ",absolutePath);
            return false;
        }
        if (!file.canRead()) {
            logger.error("file or path can not read \u4e0a\u9001\u7684\u662f\u6587\u4ef6\u540d\u6216\u8005\u8def\u5f84\u540dpath [{}] ",absolutePath);
            return false;
        }
        return true;
    }


    /**
     * 检查函数是否可以使用 <br/>
     *
     * @return boolean 返回检查结果。
     * 返回true,则可以使用；返回false,则不能使用.
     */
    public static boolean checkFunctions() {
        // Class.forName loads and initialises each class, so any one missing from the classpath
        // makes the whole probe return false through the ClassNotFoundException branch.
        try {
            Class.forName("cfca.sadk.x509.certificate.X509Cert");
            Class.forName("cfca.sadk.lib.crypto.JCrypto");
            Class.forName("cfca.sadk.algorithm.common.PKCS7SignedData");
            Class.forName("cfca.sadk.x509.certificate.X509CertVerifier");
            Class.forName("cfca.sadk.util.CertUtil");
            return true;
        } catch (ClassNotFoundException e) {
            logger.error("\u8bc1\u4e66\u68c0\u67e5\u7684\u57fa\u672c\u73af\u5883\u4e0d\u5177\u5907\uff0c\u8be5\u529f\u80fd\u65e0\u6cd5\u4f7f\u7528");
            return false;
        }
    }

    /**
     * 证书验证（日期） <br/>
     * <p>
     * <p>
     *     证书验证，先获取待验证证书的有效起始日期和有效结束日期，用该日期和当前日期比较。 <br/>
     *
     * </p>
     *
     * @param cert 待验证证书<br/>
     * @return boolean 返回验证证书结果。
     * 返回true,则验证成功；返回false,表示验证失败.
     */
    public static boolean dateValidate(X509Cert cert) {

        boolean bResult = false;
        // The date check is done entirely by the library's verifyCertDate; this method only logs
        // its result.
        bResult = X509CertVerifier.verifyCertDate(cert);
        if(logger.isDebugEnabled()){
            logger.debug("certificate valid flag is: [{}] ",bResult);
        }
        return bResult;
    }

    /**
     * 证书验证（日期） （证书验证的其他方法）<br/>
     * <p>
     * <p>
     *     证书验证，先获取待验证证书的有效起始日期和有效结束日期，用该日期和当前日期比较。 <br/>
     * </p>
     *
     * @param filepath 待验证证书路径<br/>
     *
     * @return boolean 返回验证证书结果。
     * 返回true,则验证成功；返回false,表示验证失败.
     * @see #dateValidate(X509Cert)
     */
    public static boolean dateValidate(String filepath) {
        X509Cert _filecert = isSM2cer(filepath);

        if (_filecert == null) {
            return false;
        }
        return dateValidate(_filecert);
    }

    /**
     * 获取证书信息<br/>
     * <ul>
     * 0  subjectName.  主题名
     * 1  issuersName   颁发者名
     * 2  certID        证书序列号
     * 3  notbefore     起始日期
     * 4  notafter      结束日期
     * </ul>
     *
     * @param cert 待获取信息的证书<br/>
     *
     * @return String[] 返回证书信息结果。
     */
    public static String[] getCertInfo(X509Cert cert) {

        // The five slots are subject, issuer, serial number, notBefore and notAfter, in that
        // order; the two dates are formatted by Util.getDate.
        String[] SubjIssuNumBetwAnd = new String[5];
        if (cert == null) {
            // A null certificate gives null rather than an array of nulls, so callers have to
            // null-check the result before indexing it.
            return null;
        }
        String subjectName = cert.getSubject();
        String issuersName = cert.getIssuer();
        String certID = cert.getStringSerialNumber();

        SubjIssuNumBetwAnd[0] = subjectName;// 主题
        SubjIssuNumBetwAnd[1] = issuersName;// 颁发者
        SubjIssuNumBetwAnd[2] = certID;// 证书序列号  cert.getStringSerialNumber()
        SubjIssuNumBetwAnd[3] = Util.getDate(cert.getNotBefore());
        SubjIssuNumBetwAnd[4] = Util.getDate(cert.getNotAfter());

        return SubjIssuNumBetwAnd;
    }

    /**
     * 获取证书信息（证书信息的其他方法） <br/>
     * <ul>
     * 0  subjectName.  主题名
     * 1  issuersName   颁发者名
     * 2  certID        证书序列号
     * 3  notbefore     起始日期
     * 4  notafter      结束日期
     * </ul>
     *
     * @param filepath 待获取信息的证书路径<br/>
     * @return String[] 返回证书信息结果。
     * @see #getCertInfo(X509Cert)
     */
    public static String[] getCertInfo(String filepath) {
        X509Cert _filecert = isSM2cer(filepath);

        if (_filecert == null) {
            return null;
        }
        return getCertInfo(_filecert);
    }

    /**
     * 吊销证书验证 <br/>
     * <p>
     * <p>
     *     使用目录下所有.crl结尾的吊销列表文件进行离线验证<br/>
     * </p>
     *
     * @param cert 待验证证书<br/>
     * @param path 吊销列表所在目录<br/>
     *     
     * @return boolean 返回验证证书吊销结果。
     * 返回true,表示证书已被吊销；返回false,表示未检测到吊销或无法验证.
     */
    public static boolean isInValid(X509Cert cert, String path) {

        // Every early return gives false, which this method's callers read as "not revoked", so a
        // null certificate or a bad CRL directory looks the same as a certificate that is not
        // revoked.
        if (cert == null) {
            if(logger.isDebugEnabled()){
                logger.debug("certificate is null");
            }
            return false;
        }

        if (!checkFile(path)) {/*检查吊销列表所在目录*/
            return false;
        }

        File cartFile = new File(path);
        if (!cartFile.isDirectory()) {
            logger.error("certificate revoke list is not valid path \u4e0a\u9001\u7684\u662fCRL\u8def\u5f84path [{}] ",path);
            return false;
        }

        File[] certification = cartFile.listFiles();
        // Starts true ("not revoked") and is negated at the end; with no .crl files in the
        // directory the loop never changes it, so the method returns false.
        boolean cert_result = true;
        for (File crlFile : certification) {
            if (crlFile.getName().endsWith(".crl")) {
                try {
                    // If verifying against one CRL throws, cert_result keeps its value from the
                    // previous CRL, or true if none has been checked yet, so that CRL neither
                    // revokes nor clears the certificate.
                    cert_result = X509CertVerifier.verifyCertByCRLOutLine(cert, crlFile.getPath());
                } catch (Exception e) {
                    // an unreadable CRL is skipped
                }
                // Stops at the first CRL that reports the certificate as revoked; later CRLs are
                // not consulted.
                if (!cert_result) {
                    break;
                }
            }
        }

        if (!cert_result) {
            logger.info("certificate is revoked, detected by offline CRL verification ");
        }
        // Inverts the verifier's "still good" flag into this method's "revoked" flag. For example,
        // with CRLs a.crl → true and b.crl → false, the loop stops at b, and the method logs and
        // returns true.
        cert_result = !cert_result;

        return cert_result;
    }

    /**
     * 吊销验证 （验证证书是否被吊销的其他方法）<br/>
     *
     * @param filepath 待验证证书路径<br/>
     * @param path     吊销列表所在目录<br/>
     *
     * @return boolean 返回验证吊销结果。
     * 返回true,表示证书已被吊销；返回false,表示未检测到吊销或无法验证.
     * @see #isInValid(X509Cert, String)
     */
    public static boolean isInValid(String filepath, String path) {
        X509Cert _filecert = isSM2cer(filepath);

        if (_filecert == null) {
            return false;
        }
        return isInValid(_filecert, path);
    }

    /**
     * 解析SM2证书<br/>
     *
     * @param filepath 待解析证书路径<br/>
     *
     * @return X509Cert 返回证书信息结果。
     */
    public static X509Cert isSM2cer(String filepath) {
        // Returns null for a missing, unreadable, unparsable or non-SM2 file, and all the
        // path-based overloads treat that null as failure.
        if (!checkFile(filepath)) {/*检查证书所在文件是否可读*/
            return null;
        }

        X509Cert cert;
        try {
            cert = new X509Cert(filepath);
        } catch (PKIException e) {
            logger.error("read certificate fail, check cert format");
            return null;
        }
        // A certificate that parses correctly but is not SM2 is logged and then rejected by
        // returning null below.
        boolean SM2_check = CertUtil.isSM2Cert(cert);
        if (!SM2_check) {
            logger.info("certificate type error, not SM2 cert");
        }
        if (!SM2_check) {
            return null;
        }

        return cert;
    }
}
