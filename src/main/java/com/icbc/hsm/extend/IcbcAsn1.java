/*
 * Builds and parses DER-style ASN.1 structures held entirely as hex strings. Each IcbcAsn1 node
 * carries a tag, the encoded length field, its content hex and a list of child nodes. Parsing
 * starts with initAsn1 on the whole hex, which splits off the outer tag and length;
 * getOneLevelStruct then cuts one node's content into child TLVs, and getAllSubLevelStruct repeats
 * that breadth-first over every SEQUENCE, SET and [0] node. parseCert and parseEnvelope chain
 * these steps and then run structural checks, after which the getters read fixed child paths such
 * as the encrypted key or the issuer. buildEnvelopedData goes the other way: it fills each node's
 * content from its already-encoded children and then calls setASN1Len, so every child must be
 * complete before its parent is encoded.
 */
package com.icbc.hsm.extend;

import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ASN.1 的组装和解析。
 * 自定义的ASN.1解析和组装类.<br>
 * 为节省资源, 全部使用hex来保存内容及类型
 *
 */
public class IcbcAsn1
{
    // logger
    private static Logger   logger =LoggerFactory.getLogger(IcbcAsn1.class);

    //ASN.1 中的数据类型
    public static final String CONST_SEQUENCE          = new String("30");
    /**
     * Tag values are kept as two hex digits, the same form getOneLevelStruct cuts from the input,
     * and are compared case-insensitively, so both "A0" and "a0" match.
     */
    public static final String CONST_SET               = new String("31");
    /**
     * A0 is the constructed context-specific tag [0], which getAllSubLevelStruct expands like a
     * SEQUENCE; 80 below is the primitive context tag [0], which is kept as a leaf.
     */
    public static final String CONST_CONTEXT           = new String("A0");
    public static final String CONST_CONTEXT8          = new String("80");
    public static final String CONST_UTF8STRING      = new String("0C");
    public static final String CONST_PRINTABLESTRING   = new String("13");
    public static final String CONST_UCTIME            = new String("17");
    public static final String CONST_INTEGER           = new String("02");
    public static final String CONST_BIT_STRING        = new String("03");
    public static final String CONST_OCTET_STRING      = new String("04");
    public static final String CONST_NULL              = new String("05");
    public static final String CONST_OID               = new String("06");
    /**
     * Same tag value as CONST_OID; the two names are interchangeable in the builders.
     */
    public static final String CONST_OBJECT_IDENTIFIER = new String("06");
    
    /**
     * 当前级别
     * 根为0，子级别+1
     */
    public int level ;

    /**
     * 类型
     */
    public String type;

    /***
     * 数据长度化为16进制
     */
    public String len;

    /**
     * 数据长度( bytes )
     */
    public int length ;

    /**
     * 实际数据
     */
    public String asn1data ;

    /**
     * 是否已解析
     */
    public boolean parsed;

    /**
     * 父级节点
     */
    public IcbcAsn1 parentLevel;

    /**
     * Child nodes in encoding order, filled either by getOneLevelStruct during parsing or by the
     * builders; childAt and the getters index into this list directly.
     */
    public LinkedList<IcbcAsn1> childenList;

    /**
     * Full tag, length and content hex of the node. It is only set where a caller stores it, such
     * as the envelope returned by buildEnvelopedData or the issuer and serial inputs, and parsing
     * leaves it null.
     */
    public String alldata;
    /**
     * Offset into the hex passed to initAsn1; initAsn1 resets it to 0, so the outer TLV is always
     * read from the start of the string.
     */
    public int startPos;
    /**
     * Label set only by buildEnvelopedData for its own nodes; parsing leaves it null.
     */
    public String name;


    /**
     * Starts an empty node with no tag or content; the child list is created here so builders and
     * getOneLevelStruct can append to it without a null check.
     */
    public IcbcAsn1() {
        alldata = null;
        startPos = 0;
        name = null;
        type = null;
        len = null;
        length = 0;
        asn1data = null;
        parsed = false;
        parentLevel = null;
        childenList = new LinkedList<>();
    }

    /**
     * 创建ENVELOPED DATA
     * @param IssuerData 颁发者信息
     * @param SerialNumberData   序列号
     * @param EncryptedKeyData   密钥
     * @param EncryptedContentData   数据
     * @param IvData  初始化向量
     * @return
     */
    public static IcbcAsn1 buildEnvelopedData(String IssuerData, String SerialNumberData, String EncryptedKeyData, String EncryptedContentData, String IvData )
    {

        ///根信封
        IcbcAsn1 rootAsn1 = new IcbcAsn1();
        // rootAsn1 becomes the inner SEQUENCE {version, recipientInfos SET, encryptedContentInfo},
        // which is later wrapped in a [0] node under the outer envelope SEQUENCE that this method
        // returns. All arguments are hex: IssuerData and SerialNumberData must be complete TLVs,
        // and the others are raw content.
        rootAsn1.level = 0;

        rootAsn1.type = IcbcAsn1.CONST_SEQUENCE;

        rootAsn1.name="root";
        //version 固定值为0
        IcbcAsn1 versionAsn1 = new IcbcAsn1();

        //第一步RecipientInfo
        IcbcAsn1 RecipientInfos = new IcbcAsn1();

        //第二步 encryptedContentInfo
        IcbcAsn1 encryptedContentInfo = new IcbcAsn1();

        //构建根信封
        rootAsn1.childenList.add(versionAsn1);
        // Children are appended in output order; the asn1data concatenations further down follow
        // the same order, and checkSM2envelope and the getters locate nodes by these indices.
        rootAsn1.childenList.add(RecipientInfos);
        rootAsn1.childenList.add(encryptedContentInfo);

        versionAsn1.parentLevel = rootAsn1;
        RecipientInfos.parentLevel = rootAsn1;
        encryptedContentInfo.parentLevel = rootAsn1;

        //版本号
        versionAsn1.level = 1;
        //整数类型
        versionAsn1.type = IcbcAsn1.CONST_INTEGER;
        //长度
        versionAsn1.len = "01";
        //内容长度为1个字节 0
        versionAsn1.length = 1;
        //00
        versionAsn1.asn1data = "00";
        //Version
        versionAsn1.name="version";

        //构建recipientInfos
        //设置类型
        RecipientInfos.level = 1;
        RecipientInfos.type = IcbcAsn1.CONST_SET;
        /**
         * 设置名字
         */
        RecipientInfos.name="recipientInfos";

        encryptedContentInfo.level = 1;
        encryptedContentInfo.type = IcbcAsn1.CONST_SEQUENCE;
        encryptedContentInfo.name="encryptedContentInfo";

        /**
         * 构造Recipient
         */
        IcbcAsn1 recipient = new IcbcAsn1();
        // The SET holds exactly one RecipientInfo, which is the count checkSM2envelope requires.
        RecipientInfos.childenList.add(recipient);
        recipient.parentLevel = RecipientInfos;
        recipient.level = 2;
        recipient.type = IcbcAsn1.CONST_SEQUENCE;
        recipient.name="recipientInfo1";

        // 构造recipient版本信息
        IcbcAsn1 recipientversion = new IcbcAsn1();
        // 构造颁发者标识信息
        IcbcAsn1 IssuerAndSerialNumber = new IcbcAsn1();
        //构造密钥加密算法信息
        IcbcAsn1 keyEncryptionAlgorithm= new IcbcAsn1();
        //构造密钥信息
        IcbcAsn1 encryptedKey= new IcbcAsn1();


        // Four children in this order: version, issuerAndSerialNumber, keyEncryptionAlgorithm,
        // encryptedKey. After parsing, getEncryptedKey reads index 3.
        recipient.childenList.add(recipientversion);
        recipient.childenList.add(IssuerAndSerialNumber);
        recipient.childenList.add(keyEncryptionAlgorithm);
        recipient.childenList.add(encryptedKey);

        recipientversion.parentLevel = recipient;
        IssuerAndSerialNumber.parentLevel = recipient;
        keyEncryptionAlgorithm.parentLevel = recipient;
        encryptedKey.parentLevel = recipient;
        //构造版本号
        recipientversion.level = 3;
        recipientversion.type = IcbcAsn1.CONST_INTEGER;
        recipientversion.len = "01";
        recipientversion.length = 1;
        recipientversion.asn1data = "00";
        recipientversion.name="version1";

        //构造颁发者标识信息
        IssuerAndSerialNumber.type = IcbcAsn1.CONST_SEQUENCE;
        IssuerAndSerialNumber.level=3;
        IssuerAndSerialNumber.name="issuerAndSerialNumber";

        //构造密钥加密算法
        keyEncryptionAlgorithm.type = IcbcAsn1.CONST_SEQUENCE;
        keyEncryptionAlgorithm.level = 3;
        keyEncryptionAlgorithm.name="keyEncryptionAlgorithm";


        ///构造加密的密钥
        encryptedKey.type = IcbcAsn1.CONST_OCTET_STRING;
        encryptedKey.level = 3;
        encryptedKey.name="encryptedKey";
        encryptedKey.asn1data = EncryptedKeyData;
        // setASN1Len derives length and len from the hex content; for example, 256 hex chars give
        // length 128 and len "8180".
        IcbcAsn1.setASN1Len(encryptedKey);

        //构造颁发者标识信息
        IcbcAsn1 Issuer = new IcbcAsn1();
        IcbcAsn1 SerialNumber = new IcbcAsn1();

        IssuerAndSerialNumber.childenList.add(Issuer);
        IssuerAndSerialNumber.childenList.add(SerialNumber);

        Issuer.parentLevel = IssuerAndSerialNumber;
        SerialNumber.parentLevel = IssuerAndSerialNumber;

        //构造颁发者标识信息
        Issuer.alldata = IssuerData;
        Issuer.level = 4;
        Issuer.name="issuer";
        // initAsn1 splits the supplied issuer TLV into type, len and content so they can be
        // re-emitted below; it also resets this node's level to 0 and its parentLevel to null.
        Issuer.initAsn1(IssuerData);
        // Expands the issuer's nested structure into child nodes; this only affects the tree,
        // while the re-emitted hex comes from the fields set by initAsn1.
        IcbcAsn1.getAllSubLevelStruct(Issuer);


        SerialNumber.alldata =SerialNumberData;
        SerialNumber.level = 4;
        SerialNumber.name="serialNumber";
        IcbcAsn1.getAllSubLevelStruct(SerialNumber);
        // SerialNumberData is read as a full INTEGER TLV; for example, "020101" gives type 02, len
        // 01 and content 01.
        SerialNumber.initAsn1(SerialNumberData);

        // The parent's content is the concatenation of its children's full TLVs; setASN1Len then
        // computes the SEQUENCE length from that string.
        IssuerAndSerialNumber.asn1data=Issuer.type+Issuer.len+Issuer.asn1data+
                SerialNumber.type+SerialNumber.len+SerialNumber.asn1data;
        IcbcAsn1.setASN1Len(IssuerAndSerialNumber);

        ///recipient密钥算法
        IcbcAsn1  algorithm = new IcbcAsn1();
        algorithm.type =IcbcAsn1.CONST_OBJECT_IDENTIFIER;
        // The algorithm OID carries a hand-set length field; 09 matches the 18 hex chars of its
        // content.
        algorithm.len ="09";
        algorithm.length=9;
        algorithm.asn1data="2a811ccf5501822d03";


        algorithm.level = 4;
        algorithm.name="algorithm";


        keyEncryptionAlgorithm.childenList.add(algorithm);
        algorithm.parentLevel = keyEncryptionAlgorithm;

        keyEncryptionAlgorithm.asn1data=algorithm.type+algorithm.len+algorithm.asn1data;
        IcbcAsn1.setASN1Len(keyEncryptionAlgorithm);


        // Built only after all four children have their len set, because each child's len is part
        // of this string.
        recipient.asn1data=recipientversion.type+recipientversion.len+recipientversion.asn1data+
                IssuerAndSerialNumber.type+IssuerAndSerialNumber.len+IssuerAndSerialNumber.asn1data+
                keyEncryptionAlgorithm.type+keyEncryptionAlgorithm.len+keyEncryptionAlgorithm.asn1data+
                encryptedKey.type+encryptedKey.len+encryptedKey.asn1data;

        IcbcAsn1.setASN1Len(recipient);

        RecipientInfos.asn1data=recipient.type+recipient.len+recipient.asn1data;
        IcbcAsn1.setASN1Len(RecipientInfos);

        ///构造EncryptedContentInfo
        IcbcAsn1 contentType = new IcbcAsn1();
        IcbcAsn1 contentEncryptionAlgorithm = new IcbcAsn1();
        IcbcAsn1 encryptedContent = new IcbcAsn1();

        encryptedContentInfo.childenList.add(contentType);
        encryptedContentInfo.childenList.add(contentEncryptionAlgorithm);
        encryptedContentInfo.childenList.add(encryptedContent);

        contentType.parentLevel = encryptedContentInfo;
        contentEncryptionAlgorithm.parentLevel = encryptedContentInfo;
        encryptedContent.parentLevel = encryptedContentInfo;

        contentType.type = IcbcAsn1.CONST_OID;
        // Hand-set length: 0a is 10 bytes, matching the 20 hex chars of the content.
        contentType.len = "0a";
        contentType.length = 10;
        contentType.asn1data="2a811ccf550601040201";
        contentType.level = 2;
        contentType.name="contentType";

        contentEncryptionAlgorithm.type = IcbcAsn1.CONST_SEQUENCE;
        contentEncryptionAlgorithm.level = 2;
        contentEncryptionAlgorithm.name="contentEncryptionAlgorithm";

        //构造EncryptedContent
        encryptedContent.type = IcbcAsn1.CONST_CONTEXT8 ;
        // These len and length placeholders are replaced by setASN1Len, which sets length to half
        // the hex length and builds len from it.
        encryptedContent.len = "";
        encryptedContent.length = EncryptedContentData.length();
        encryptedContent.asn1data = EncryptedContentData;
        IcbcAsn1.setASN1Len(encryptedContent);
        encryptedContent.level = 2;
        encryptedContent.name="encryptedContent";

        IcbcAsn1 ContentAlgorithm = new IcbcAsn1();
        IcbcAsn1 Iv = new IcbcAsn1();

        ContentAlgorithm.type = IcbcAsn1.CONST_OID;
        ContentAlgorithm.len = "07";
        ContentAlgorithm.length = 7;
        ContentAlgorithm.asn1data="2a811ccf550168";
        ContentAlgorithm.level = 3;
        ContentAlgorithm.name="algorithm1";

        contentEncryptionAlgorithm.childenList.add(ContentAlgorithm);
        ContentAlgorithm.parentLevel = contentEncryptionAlgorithm;

        // The IV is optional. Without it, the algorithm SEQUENCE holds only the OID, and
        // getEncryptedIV then returns null because it looks for a second child.
        if(IvData!=null)
        {
            Iv.type = IcbcAsn1.CONST_OCTET_STRING;
            Iv.len = "04";
            Iv.length = IvData.length();
            Iv.asn1data = IvData;
            Iv.level = 3;
            Iv.name="iv";

            // Recomputes len from IvData; for example, 32 hex chars give length 16 and len "10",
            // so the preset values above do not reach the output.
            IcbcAsn1.setASN1Len(Iv);
            contentEncryptionAlgorithm.childenList.add(Iv);
            Iv.parentLevel = contentEncryptionAlgorithm;
            contentEncryptionAlgorithm.asn1data=ContentAlgorithm.type+ContentAlgorithm.len+ContentAlgorithm.asn1data+
                    Iv.type+Iv.len+Iv.asn1data;

        }
        else
        {
            contentEncryptionAlgorithm.asn1data=ContentAlgorithm.type+ContentAlgorithm.len+ContentAlgorithm.asn1data;
        }
        IcbcAsn1.setASN1Len(contentEncryptionAlgorithm);
        // The order contentType, contentEncryptionAlgorithm, encryptedContent matches the three
        // children counted by checkSM2envelope and read by getEncryptedData at index 2.
        encryptedContentInfo.asn1data=contentType.type+contentType.len+contentType.asn1data+
                contentEncryptionAlgorithm.type+contentEncryptionAlgorithm.len+contentEncryptionAlgorithm.asn1data+
                encryptedContent.type+encryptedContent.len+encryptedContent.asn1data;
        IcbcAsn1.setASN1Len(encryptedContentInfo);

        //完善rootAsn1;
        rootAsn1.asn1data=versionAsn1.type+versionAsn1.len+versionAsn1.asn1data+
                RecipientInfos.type+RecipientInfos.len+RecipientInfos.asn1data+
                encryptedContentInfo.type+encryptedContentInfo.len+encryptedContentInfo.asn1data;

        IcbcAsn1.setASN1Len(rootAsn1);


        ///构造信封
        IcbcAsn1 envelope = new IcbcAsn1();
        // Outer wrapper: SEQUENCE { OID, [0] { rootAsn1 } }. The root SEQUENCE becomes the content
        // hex of the [0] node rather than a tree child, so envelopeData has no child nodes.
        envelope.level = 0;
        envelope.type =  IcbcAsn1.CONST_SEQUENCE;
        envelope.name="envelope";

        //构造OID
        IcbcAsn1 EnvelopeOID = new IcbcAsn1();
        IcbcAsn1 envelopeData = new IcbcAsn1();

        envelope.childenList.add(EnvelopeOID);
        envelope.childenList.add(envelopeData);

        EnvelopeOID.parentLevel = envelope;
        envelopeData.parentLevel = envelope;

        EnvelopeOID.type = IcbcAsn1.CONST_OID;
        EnvelopeOID.len = "0A";
        EnvelopeOID.length = 10;
        EnvelopeOID.asn1data="2a811ccf550601040203";
        EnvelopeOID.level = 1;
        EnvelopeOID.name="envelopeOID";

        //构造信封数据
        envelopeData.level = 1;
        envelopeData.type = IcbcAsn1.CONST_CONTEXT ;
        envelopeData.name="envelopeData";

        // 此处为rootAsn1的全部数据
        envelopeData.asn1data = rootAsn1.type+rootAsn1.len+rootAsn1.asn1data;
        IcbcAsn1.setASN1Len(envelopeData);


        envelope.asn1data=EnvelopeOID.type+EnvelopeOID.len+EnvelopeOID.asn1data+
                envelopeData.type+envelopeData.len+envelopeData.asn1data;
        IcbcAsn1.setASN1Len(envelope);

        //存入alldata
        envelope.alldata=envelope.type+envelope.len+envelope.asn1data;

       // Callers get the full encoding from alldata. checkSM2envelope rejects the returned tree
       // itself, because childAt finds no child under envelopeData.
       return envelope;
    }

    public static IcbcAsn1 buildSequence(IcbcAsn1[] certList)
    {

        return null;
    }

    public static IcbcAsn1 buildSet(IcbcAsn1[] certList)
    {


        return null;
    }

    /**
     * 检查证书结构及签名算法
     * @param scert
     * @return
     */
    private static boolean checkSM2cert(IcbcAsn1 scert)
    {

        // An X.509 Certificate SEQUENCE has exactly three children (TBSCertificate, signature
        // algorithm, signature value); any other count is rejected before index 1 is read.
        if(scert.childenList.size()!=3)
        {
            return false;
        }
        /**
         * 签名算法检测
         */
        IcbcAsn1  signAlgorithmOID = childAt(scert, 1, 0);

        //1.2.156.10197.1.501  基于SM2算法和SM3算法的签名    2a811ccf55018375
        if (signAlgorithmOID != null && "2a811ccf55018375".equalsIgnoreCase(signAlgorithmOID.asn1data)){

        }else{
            logger.error("signatureAlgorithmIdentifier error! 1.2.156.10197.1.501 基于SM2算法和SM3算法的签名");
            return false;
        }

        // Needs at least seven TBSCertificate fields. With an explicit version, index 2 is the
        // inner signature algorithm, 3 the issuer, and 6 the subject public key info used by the
        // getters.
        if (scert.childenList.get(0).childenList.size()<7){
            return false;
        }
        /**
         * 证书主体中的签名算法需与外层签名算法一致
         */
        IcbcAsn1 outPublicKeyOID = childAt(scert, 0, 2, 0);

        // The inner algorithm OID must equal the outer one. signAlgorithmOID is non-null here,
        // because the earlier branch returned otherwise.
        if(outPublicKeyOID!=null && outPublicKeyOID.asn1data!=null && outPublicKeyOID.asn1data.equalsIgnoreCase(signAlgorithmOID.asn1data))
        {

        }
        else{
            return false;
        }

        return true;
    }

    /**
     * 检查信封结构及算法标识
     *  Envelope
     *       EnvelopeOID
     *       EnvelopeData
     *           TBSData
     *               Version
     *               RecipientInfos
     *                  RecipientInfo1
     *               EncryptedContentInfo
     * @param senvelope
     * @return
     */
    private static boolean checkSM2envelope(IcbcAsn1 senvelope)
    {

        // The outer envelope needs exactly two children: the content OID and the [0] wrapper.
        if(senvelope.childenList.size()!=2)
        {
            return false;
        }

        /**
         * OID检测
         * OID   EnvelopeOID(0H)/EnvelopeData(0)
         */
        IcbcAsn1  EnvelopeOID =senvelope.childenList.get(0);

        // Compared as hex text, case-insensitively, against the same OID value that
        // buildEnvelopedData writes into envelopeOID.
        if(EnvelopeOID!=null && "2a811ccf550601040203".equalsIgnoreCase(EnvelopeOID.asn1data))
        {

        }
        else {
            return false;
        }

        /**
         * 数据的完整性检测
         */
        IcbcAsn1 tbsData = childAt(senvelope, 1, 0);
        // A null from childAt or a count other than three rejects the envelope; passing this test
        // lets the chained get calls below reach indices 1 and 2 of the TBS data without going out
        // of range.
        if (tbsData == null || tbsData.childenList.size()!=3){
            return false;
        }

        /**
         * RecipientInfos
         */
        if (senvelope.childenList.get(1).childenList.get(0).childenList.get(1).childenList.size()!=1){
            // Rejects unless RecipientInfos holds one entry and, below, that entry has four fields
            // and encryptedContentInfo has three; these counts make every later index in this
            // method and in the getters valid.
            return false;
        }
        /**
         * 检测 RecipientInfo 数据
         */
        if (senvelope.childenList.get(1).childenList.get(0).childenList.get(1).childenList.get(0).childenList.size()!=4){
            return false;
        }
        /**
         * 检测EncryptedContentInfo
         */
        if (senvelope.childenList.get(1).childenList.get(0).childenList.get(2).childenList.size()!=3){
            return false;
        }

        /**
         * 密钥加密算法检测
         */
        IcbcAsn1  rsaOaepAlgorithmOID = childAt(senvelope, 1, 0, 1, 0, 2, 0);

        // Path 1,0,1,0,2,0 is envelopeData, TBS data, RecipientInfos, RecipientInfo,
        // keyEncryptionAlgorithm, then its OID; the expected value is the one buildEnvelopedData
        // writes.
        if(rsaOaepAlgorithmOID!=null && "2a811ccf5501822d03".equalsIgnoreCase(rsaOaepAlgorithmOID.asn1data))
        {

        }
        else {
            return false;
        }

        /**
         * 内容类型标识检测
         * TBSEnvelopeData === childenList(0)
         */

        IcbcAsn1  TBSEnvelopeDataOID = (IcbcAsn1)senvelope.childenList.get(1).childenList.get(0).childenList.get(2).childenList.get(0);

        // Path 1,0,2,0 is the contentType OID of encryptedContentInfo; the direct get calls are in
        // range because the count checks above passed.
        if(TBSEnvelopeDataOID!=null && "2a811ccf550601040201".equalsIgnoreCase(TBSEnvelopeDataOID.asn1data))
        {

        }
        else {
            return false;
        }

       return true;
    }

    /**
     * Walks the index path from node and returns null instead of throwing when a step is missing.
     * For example, childAt(cert, 0, 3) is child 3 of child 0, and an empty path returns node
     * itself.
     */
    private static IcbcAsn1 childAt(IcbcAsn1 node, int... path)
    {
        IcbcAsn1 cur = node;
        for (int idx : path)
        {
            if (cur == null || idx < 0 || idx >= cur.childenList.size())
            {
                return null;
            }
            cur = cur.childenList.get(idx);
        }
        return cur;
    }

    //显示asn1的内容
    public static void displayASN1Struct(IcbcAsn1 scert)
    {
        // Logs only the direct children at debug level, not the node itself or deeper levels; main
        // calls it twice to show two levels.
        IcbcAsn1 node = null;

        for(int idx=0; idx<scert.childenList.size(); idx++)
        {
            node = (IcbcAsn1)scert.childenList.get(idx);
            if ( logger.isDebugEnabled() ) logger.debug ("data level: [{}] ", node.level);
            if ( logger.isDebugEnabled() ) logger.debug ("data type: [{}] ", node.type);
            if ( logger.isDebugEnabled() ) logger.debug ("data length: [{}] ", node.len);
            if ( logger.isDebugEnabled() ) logger.debug ("data content: [{}] ", node.asn1data);
            if ( logger.isDebugEnabled() ) logger.debug ("---------------------------------- ");

        }
    }

    /**
     * 获取所有结构, 全部解析，全部填充
     *
     * @param source
     * @return
     */
    public static boolean getAllSubLevelStruct(IcbcAsn1 source)
    {
        // Only SEQUENCE, SET and [0] nodes are expanded; any other tag, including a null type,
        // counts as already complete and returns true.
        if( !CONST_SEQUENCE.equalsIgnoreCase(source.type)
                && !CONST_SET.equalsIgnoreCase(source.type)
                && !CONST_CONTEXT.equalsIgnoreCase(source.type) )
        {
            // 原子类型
            return true;
        }
        else
        {
            // Existing children are kept and not parsed again, so a tree filled in by hand is
            // walked rather than re-parsed.
            if(source.childenList.size()==0)
            {
                //先解析一层
                if(!getOneLevelStruct(source))
                {
                     return false;
                }

            }

            //记录要解析的节点
            LinkedList<IcbcAsn1> sublist = new LinkedList<>();

            // Seeds a FIFO queue with the constructed children; the while loop below drains it
            // level by level and appends each newly parsed constructed node to the tail.
            for(int i=0; i<source.childenList.size(); i++)
            {
                IcbcAsn1 envelopeNode = (IcbcAsn1)source.childenList.get(i);

                if ( CONST_SEQUENCE.equalsIgnoreCase(envelopeNode.type)
                        || CONST_SET.equalsIgnoreCase(envelopeNode.type)
                        || CONST_CONTEXT.equalsIgnoreCase(envelopeNode.type) )
                {
                    sublist.addLast(envelopeNode);
                }
            }

            IcbcAsn1 subSource = null;
            //这个while循环实现一层一层的解析
            while( sublist.size() > 0 )
            {
                subSource = (IcbcAsn1)sublist.pollFirst();
                if(subSource==null)
                {
                    continue;
                }

                if(CONST_SEQUENCE.equalsIgnoreCase(subSource.type) || CONST_SET.equalsIgnoreCase(subSource.type) || CONST_CONTEXT.equalsIgnoreCase(subSource.type))
                {
                    // A failed child parse aborts the whole walk with false, and children added
                    // before the failure stay in place.
                    if(subSource.childenList.size()==0)
                    {
                        if (!getOneLevelStruct(subSource) )
                        {
                            return false;
                        }
                    }

                    for(int i=0; i<subSource.childenList.size(); i++)
                    {
                        IcbcAsn1 subNode = (IcbcAsn1)subSource.childenList.get(i);
                        if ( CONST_SEQUENCE.equalsIgnoreCase(subNode.type)
                                || CONST_SET.equalsIgnoreCase(subNode.type)
                                || CONST_CONTEXT.equalsIgnoreCase(subNode.type) )
                        {
                            sublist.addLast(subNode);
                        }
                    }
                } else {
                    // 原子类型
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * 获取信封中的加密内容
     * @param scert
     * @return
     */
    public static String getEncryptedData(IcbcAsn1 scert)
    {
        String ret = null;
        // Returns null when the structure check fails; otherwise the count checks guarantee that
        // index 2 of encryptedContentInfo exists.
        if(!checkSM2envelope(scert))
        {
            return ret;
        }


        // Path 1,0,2,2 is the [80] encryptedContent node; only its content hex is returned,
        // without tag or length.
        IcbcAsn1 EncryptedContent =  scert.childenList.get(1).childenList.get(0).childenList.get(2).childenList.get(2);

        ret = EncryptedContent.asn1data;

        return ret;
    }

    /**
     * 获取信封中的iv内容
     * @param scert
     * @return
     */

    public static String getEncryptedIV(IcbcAsn1 scert)
    {
        String ret = null;
        if(!checkSM2envelope(scert))
        {
            return ret;
        }


        // The algorithm SEQUENCE at 1,0,2,1 holds the OID and, when present, the IV as its second
        // child; with only the OID, the method returns null.
        if(scert.childenList.get(1).childenList.get(0).childenList.get(2).childenList.get(1).childenList.size()>1)
        {
            IcbcAsn1 iv =  (IcbcAsn1)scert.childenList.get(1).childenList.get(0).childenList.get(2).childenList.get(1).childenList.get(1);
            ret = iv.asn1data;
        }

        return ret;
    }

    /**
     * 获取信封中的加密密钥内容
     * @param scert
     * @return
     */

    public static String getEncryptedKey(IcbcAsn1 scert)
    {
       String ret = null;

       if(!checkSM2envelope(scert))
       {
           return ret;
       }
       //获取RecipientInfo
       IcbcAsn1 MetaData=(IcbcAsn1)   scert.childenList.get(1).childenList.get(0).childenList.get(1).childenList.get(0);
       //获取encryptedKey
       IcbcAsn1 EncryptedKey=(IcbcAsn1)   MetaData.childenList.get(3);

       // Index 3 of the single RecipientInfo is the encryptedKey OCTET STRING; only its content
       // hex is returned.
       ret=EncryptedKey.asn1data;

       return ret;
    }

    /**
     * 获取证书颁发者结构
     * @param scert
     * @return
     */
    public static  String getIssuerStruct(IcbcAsn1 scert)
    {
        checkSM2cert(scert);
        IcbcAsn1  issuer ;
        String ret1 = null;

        // In an X.509 TBSCertificate with an explicit version, index 3 is the issuer Name; a
        // missing node or a tag other than SEQUENCE returns null.
        issuer= childAt(scert, 0, 3);

        if(issuer == null || !CONST_SEQUENCE.equalsIgnoreCase(issuer.type))
        {
            return ret1;
        }

        // Re-assembles tag, length and content into the full-TLV hex form that buildEnvelopedData
        // expects for IssuerData.
        ret1=issuer.type+issuer.len+issuer.asn1data;

        return ret1;
    }

    /**
     * 获取一层结构
     *      *一行一行的提取
     *      @param source
     * @return
     */

    public static boolean getOneLevelStruct(IcbcAsn1 source)
    {
        // i is a hex-character offset into the parent's content; each child consumes type + len +
        // 2*length characters.
        int i=0;
        String hex = source.asn1data;

        if( !CONST_SEQUENCE.equalsIgnoreCase(source.type)
                && !CONST_SET.equalsIgnoreCase(source.type)
                && !CONST_CONTEXT.equalsIgnoreCase(source.type) )
        {
            return true;
        }
        try
        {
            // Example: the content "020100" yields one child with type 02, len 01, length 1 and
            // asn1data 00, and i advances by 2+2+2 to 6, the end of the string.
            while(i<hex.length())
            {
                IcbcAsn1  p = new IcbcAsn1();

                if(i==hex.length())
                {
                    break;
                }

                p.type = hex.substring(i, i+2);
                String flag = hex.substring(i+2, i+3);
                // Long form: the hex digit after 8 gives the number of length bytes. For example,
                // "82012c" means two bytes, length 0x012c = 300, and 600 hex chars of content.
                if("8".equalsIgnoreCase(flag)) {

                   //解析多字节的长度位
                   int end = i+4 + Integer.parseInt(hex.substring(i+3, i+3+1))*2;

                   p.len = hex.substring(i+2, end);
                   p.length = Integer.parseInt(p.len.substring(2), 16);

                   end = end + p.length * 2;

                   p.asn1data = hex.substring(i + 2 + p.len.length(), end);

               }
                else {

                    // Short form: a first length digit below 8 means the single length byte is the
                    // count itself, so "0a" gives 10 bytes. A 9 returns false, and A–F throws
                    // NumberFormatException, which the catch turns into false.
                    if (Integer.parseInt(flag) < 8) {
                        p.len = hex.substring(i + 2, i + 4);
                        p.length = Integer.parseInt(p.len, 16);

                        p.asn1data = hex.substring(i + 4, i + 4 + p.length * 2);
                    }
                    else {
                            logger.error ("parse asn1 data error! , length area error!");
                            return false;
                        }
                }

                p.level = source.level + 1;
                p.parentLevel = source;

                source.childenList.addLast(p);

                //每次循环都要刷新i的值
                i+= (p.type.length() + p.len.length() + p.length*2);
            }
        }
        catch (IndexOutOfBoundsException | NumberFormatException e)
        {
            // A substring past the end of the content or a non-hex length ends here with false;
            // children added before the error stay in the list.
            logger.error ("parse asn1 data error! , length area error!");
            return false;
        }

        // The content must be consumed exactly; only then is the parent marked parsed.
        if(i==hex.length())
        {
          source.parsed=true;

        }
        else {
            logger.error ("parse asn1 error! ");
            return false;
        }
        return true;
    }

    /**
     * 从证书中提取公钥
     *
     * @param cert
     * @return
     * @throws Exception
     */
    public static String getPublicKeyFromCert(String cert) throws Exception
    {
        IcbcAsn1 tmpAsn1 = null;
        String pubKey = null;


        tmpAsn1 = parseCert(cert);

        if(tmpAsn1 == null)
        {
            String err = "parse certificate fail! null date returned";

            logger.error (err);

            throw new Exception( err );
        }

        // Path 0,6,1 is the BIT STRING inside subjectPublicKeyInfo, which is index 6 of the
        // TBSCertificate; its content hex is taken as the key.
        IcbcAsn1 pubKeyNode = childAt(tmpAsn1, 0, 6, 1);
        pubKey = pubKeyNode == null ? null : pubKeyNode.asn1data;

        //基于sm2加密  公钥长度为 64 如果小于128 则无效
        if(pubKey == null || pubKey.length()<128)
        {
            //公钥无效
            String err = "public key error!";

            // Content shorter than 128 hex chars, that is 64 bytes, is rejected; the check counts
            // the whole BIT STRING content as stored.
            logger.error ("public key error! extract key info: [{}] ", pubKey);

            throw new Exception(err);
        }

        return pubKey;
    }

    /**
     * 证书解析
     *
     * @param certificate
     * @return
     */
    public static IcbcAsn1 parseCert(String certificate) throws Exception
    {
        String hex = null;
        IcbcAsn1 tmpAsn1 = null;
        String[] tmpArr = null;
        // 去除PEM头尾后的BASE64内容
        String body = certificate;

        // PEM input is split on '-'. Empty pieces and the BEGIN/END CERTIFICATE labels are
        // skipped, and the first other piece, trimmed, becomes the Base64 body; input without '-'
        // is used as is.
        if(certificate.indexOf("-") != -1) {
            tmpArr = certificate.split("-");

            for(int idx=0; idx<tmpArr.length; idx++)
            {
                String str = tmpArr[idx].trim();
                if(tmpArr[idx].length() > 0)
                {
                    if(str.startsWith("BEGIN") && str.endsWith("CERTIFICATE"))
                    {

                    } else if(str.startsWith("END") && str.endsWith("CERTIFICATE")) {

                    } else {
                        body = str;
                        break;
                    }
                }
            }
        }

        // The body must consist of Base64 characters and whitespace, with up to two '=' at the
        // end; otherwise the method logs and throws before decoding.
        if( body != null &&  body.matches("[\\p{Alnum}+/\\p{Space}]+[=]{0,2}"))
        {

        } else {

            logger.error ("证书解析初始化失败！证书内容非BASE64编码");
            logger.error ("证书内容（原始）: [{}] ", certificate );

            throw new Exception( "证书解析初始化失败，请参看LOG信息！" );
        }

        hex = Hex.toHexString(Base64.decode(body));

        tmpAsn1 = new IcbcAsn1();

        // The whole decoded value must be one TLV whose length matches the rest exactly, or
        // initAsn1 returns false.
        if(!tmpAsn1.initAsn1(hex))
        {

            logger.error ("证书解析初始化失败！");
            logger.error ("证书内容（原始）: [{}] ", certificate );
            logger.error ("证书内容（HEX）: [{}] ", hex );

            throw new Exception( "证书解析初始化失败，请参看LOG信息！" );
        }

        if(!getAllSubLevelStruct(tmpAsn1))
        {
            logger.error ("parse certificate fail!");
            logger.error ("certificate: [{}] ", certificate);
            logger.error ("certificate data in hex: [{}] ", hex );

            throw new Exception ("parse certificate fail!");
        }

        // Every failure logs the input and throws, so a returned tree has passed decoding, full
        // expansion and checkSM2cert.
        if( !checkSM2cert(tmpAsn1) )
        {
            logger.error ("check certificate fail!");
            logger.error ("certificate: [{}] ", certificate );
            logger.error ("certificate data in hex: [{}] ", hex );

            throw new Exception ("check certificate fail!");
        }

        return tmpAsn1;
    }

    /**
     * 信封解析相关
     *
     * @param envelope
     * @return
     */
    public static IcbcAsn1 parseEnvelope(byte envelope[]) throws Exception
    {
        // Takes raw DER bytes, not Base64, converts them to hex, and runs the same init, expand
        // and check sequence as parseCert.
        String hex = Hex.toHexString( envelope );

        IcbcAsn1 tmpAsn1 = new IcbcAsn1();

        if(!tmpAsn1.initAsn1(hex))
        {
            logger.error ("fail to init envelope extracting procedure!");
            logger.error ("envelope data content in hex: [{}] ", hex );

            throw new Exception ("fail to init envelope extracting procedure!");
        }

        if(!getAllSubLevelStruct(tmpAsn1))
        {
            logger.error ("parse envelope fail!");
            logger.error ("envelope data content in hex: [{}] ", hex );

            throw new Exception ("parse envelope fail!");
        }

        if(!checkSM2envelope(tmpAsn1))
        {
            logger.error ("verify envelope data content fail!");
            logger.error ("envelope data content in hex: [{}] ", hex );

            throw new Exception ("verify envelope data content fail!");
        }

        return tmpAsn1;
    }

    public boolean initAsn1(String hex)
    {
        boolean boRet = true;

        // Resets parentLevel here and level below, so the node becomes a root even if a caller set
        // them earlier.
        parentLevel = null;

        startPos=0;

        try
        {
            type=hex.substring(startPos,startPos+2);

            String flag = hex.substring(startPos+2, startPos+3);
            // Long form: for example, "3082012c..." gives type 30, index 2, len "82012c" and
            // length 300; the content is everything after the header and must be exactly 300
            // bytes.
            if ("8".equalsIgnoreCase(flag)) {
                int index = Integer.parseInt(hex.substring(startPos+3, startPos+4));
                len = hex.substring(startPos+2, startPos+4 + 2*index);

                length = Integer.parseInt(len.substring(2), 16);

                asn1data = hex.substring( startPos + 4 + 2 * index);

                // Trailing bytes after the first TLV or a short buffer both fail here, because the
                // content is taken to the end of the string.
                if ((asn1data.length()/2) !=length) {
                    logger.error( "initAsn1 ERROR!!!!!!!!!!!!!!!!!!!!!!! CHECK ASN1 DATA and DATA length");
                    boRet = false;
                }

            } else {
                   // Short form: for example, "020100" gives type 02, len 01, length 1 and content
                   // 00.
                   if ( Integer.parseInt(flag) < 8) {

                    len = hex.substring(startPos+2, startPos + 4);
                    length = Integer.parseInt(len, 16);

                    asn1data = hex.substring(startPos +  4);

                    if ( (asn1data.length()/2) != length) {
                        logger.error("initAsn1 ERROR!!!!!!!!!!!!!!!!!!!!!!! CHECK ASN1 DATA and DATA length");

                        boRet = false;
                    }

                } else {
                    // A first length digit of 9 sets false without a log message; A–F throws and
                    // is caught below.
                    boRet = false;
                }

            }
        }
        catch (IndexOutOfBoundsException | NumberFormatException e)
        {
            logger.error("initAsn1 ERROR!!!!!!!!!!!!!!!!!!!!!!! CHECK ASN1 DATA and DATA length");
            boRet = false;
        }

        level = 0;

        if(boRet)
        {
            parsed = true; //已经解析
        }

        return boRet;
    }

    /**
     *
     * @param source 根据data设置长度域
     */
    public static void setASN1Len(IcbcAsn1 source)
    {
        String lenData = null;
        // Returns without change when there is no content, and for NULL tags, so any preset len
        // and length stay as they were.
        if(source.asn1data==null)
        {
            return;
        }

        //null类型不需要设置长度域
        if ( CONST_NULL.equalsIgnoreCase(source.type) )
        {
            return;
        }

        // length is the byte count, half the hex length; with an odd hex length, this division
        // drops the last digit.
        source.length = source.asn1data.length()/2;


        // Below 127 bytes, a single length byte is written as upper-case hex; for example, 10
        // bytes gives "0A".
        if(source.length < 127) //单字节长度域
        {
            lenData = String.format("%1$02X", source.length);

            source.len = lenData;
            return;
        }
        else {
            // Otherwise the long form is used: for example, 300 gives "12c", padded to "012c", and
            // len becomes "82012c" with lower-case hex digits.
            String tmpLen = Integer.toHexString(source.length);

            if (tmpLen.length() % 2 == 1) {
                tmpLen = "0" + tmpLen;
            }

            lenData = "8" + Integer.toHexString(tmpLen.length() / 2) + tmpLen;

            source.len = lenData;
        }

    }



    /**
     * Reads a certificate file, passes its bytes straight to Base64.decode, parses the result, and
     * logs two levels of structure plus the serial number and issuer TLVs; it skips the PEM
     * stripping and Base64 pattern check that parseCert performs.
     */
    public static void main( String[] args )
    {
        IcbcAsn1 asn1;
        byte data[] = null;
        FileInputStream fin = null;

        try
        {
            fin = new FileInputStream("D:\\Test Cert1\\cert1.cer");

            // available() is taken as the file size, and one read call fills the array.
            data = new byte[fin.available()];
            fin.read(data);
            fin.close();

        } catch (Exception e) {
            e.printStackTrace();

            if (fin != null) {
                try
                {

                    fin.close();

                } catch (IOException e1) {

                    e.printStackTrace();
                }
            }
        }

        // A failure before the array is allocated leaves data null and ends the run here.
        if (data == null) {
            return;
        }

        String cert = Hex.toHexString(Base64.decode(data));

         asn1 = new IcbcAsn1();

         if (!asn1.initAsn1(cert)) {
             logger.error("init asn1 data fail");
             return;
         }

              // 获取所有的数据

         getAllSubLevelStruct(asn1);
        //显示证书第一层结构
        displayASN1Struct(asn1);
        //显示证书主体结构
         displayASN1Struct(asn1.childenList.getFirst());

        String seriailNumber= getSerialNumberStruct(asn1);

      logger.info(seriailNumber);
        String senvelopIssuer= getIssuerStruct(asn1);

       logger.info(senvelopIssuer);
    }
    //获取证书序列号结构
    public static String getSerialNumberStruct(IcbcAsn1 scert)
    {
       checkSM2cert(scert);
        IcbcAsn1  serialNumber ;
        String ret1 = null;

        // With an explicit version, index 1 of the TBSCertificate is the serial number; a missing
        // node or a tag other than INTEGER returns null.
        serialNumber= childAt(scert, 0, 1);

        if(serialNumber == null || !CONST_INTEGER.equalsIgnoreCase(serialNumber.type))
        {
            return ret1;
        }

        // Full INTEGER TLV hex, the same form buildEnvelopedData takes as SerialNumberData.
        ret1=serialNumber.type+serialNumber.len+serialNumber.asn1data;

        return ret1;
    }

}
