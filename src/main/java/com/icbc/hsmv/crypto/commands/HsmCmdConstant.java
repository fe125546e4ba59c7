package com.icbc.hsmv.crypto.commands;

/**
 * 命令类用的A2~B? 的常用常量 .
 */
public class HsmCmdConstant
{
    // 密钥类型A2
    /** 密钥加密密钥 . 各加密机厂家对此是统一的: 0010表示密钥加密密钥 */
    public static final String KEK = new String("0010");

    /** 根密钥 . 各加密机厂家对此是统一的: 0010表示根密钥 */
    public static final String ZMK = new String("0010");

    /** 数据加密密钥. 各加密机厂家对此是统一的: 0040表示数据加密密钥 */
    public static final String DEK = new String("0040");

    /** PIN加密密钥. 各加密机厂家对此是统一的: 0050表示PIN加密密钥 */
    public static final String PIK = new String("0050");

    /** MAC密钥 . 各加密机厂家对此是统一的: 0070表示MAC密钥 */
    public static final String MAK = new String("0070");

    /** 密钥保护密钥. 0080表示密钥保护密钥 */
    public static final String KGK = new String("0080");

    // 密钥类型是单倍密钥，双倍密钥还是3倍密钥,COMT
    /** 密钥格式字符串: 单倍密钥 */
    public static final String SINGLE = new String("1");

    /** 密钥格式字符串: 双倍密钥 */
    public static final String DOUBLE = new String("2");

    /** 密钥格式字符串: 三倍长密钥 */
    public static final String TRIPLE = new String("3");

    // 加密模式常量定义,DATE
    /** 加密模式:ECB模式 */
    public static final String ENCRYPTION_MODE_ECB = new String("0");

    /** 加密模式:CBC模式 */
    public static final String ENCRYPTION_MODE_CBC = new String("1");

    // 填充方式,ENPC
    /** 填充方式: 无填充 */
    public static final String ENCRYPTION_PAD_NONE = new String("0");

    /** 填充方式: X923 */
    public static final String ENCRYPTION_PAD_X923 = new String("1");

    /** 填充方式: PKCS7 */
    public static final String ENCRYPTION_PAD_PKCS = new String("2");

    // 分组加密通知模式,COMT
    /** 分组加密通知模式: 仅加密 */
    public static final String ENCRYPTION_BLOCK_ONLY = new String("0");

    /** 分组加密通知模式:加密对象的非最终部分 */
    public static final String ENCRYPTION_BLOCK_NONE_FINAL = new String("1");

    /** 分组加密通知模式: 加密对象的最终部分 */
    public static final String ENCRYPTION_BLOCK_FINAL = new String("2");

    // OSTA
    // PIN块格式,COMT
    /** PIN块格式：ISO0, 无padding */
    public static final String PIN_FORMAT_ISO_0 = new String("0");

    /** PIN块格式：ISO1, FILL=N, padding字段为 F. */
    public static final String PIN_FORMAT_ISO_1 = new String("1");

    /** PIN块格式：ISO2, padding字段为 F. */
    public static final String PIN_FORMAT_ISO_2 = new String("2");

    /** PIN块格式：ANSI format 4 */
    public static final String PIN_FORMAT_4 = new String("4");

    // 分组认证消息标志,COMT
    /** MAC菜单：仅认证*/
    public static final String MAC_BLOCK_ONLY = new String("0");

    /** MAC菜单：认证第一块*/
    public static final String MAC_BLOCK_FIRST = new String("1");

    /** MAC菜单：认证中间块*/
    public static final String MAC_BLOCK_MIDDLE = new String("2");

    /** MAC菜单：最后块*/
    public static final String MAC_BLOCK_FINAL = new String("3");

    /** EB00命令 MAC 计算模式.  0: 按ansix99 来. */
    public static final String MAC_ANSIX = new String("0");

    /** EB00命令 MAC 计算模式. 1：按emv88-2. */
    public static final String MAC_EMV = new String("1");

    // ==SM2==
    // 密钥用途
    /** EC83命令. 0: 加解密和签名验签 */
    public static final String SM2_KEY_USAGE_BOTH = new String("0");

    /** EC83命令. 1: 加解密 */
    public static final String SM2_KEY_USAGE_ENCRYPTION = new String("1");

    /** EC83命令. 2: 签名验签 */
    public static final String SM2_KEY_USAGE_SIGN = new String("2");

    // hashMethod
    /** EC8F, EC86 命令. 0: 无HASH,使用SM2算法 */
    public static final String HASH_NONE = new String("0");

    /** EC86命令. 1: 使用SM3做杂凑生成HASH */
    public static final String HASH_SM3 = new String("1");

    /** EC86命令. 2: SM3WITHID */
    public static final String HASH_SM3WITHID = new String("2");

    // hash mode
    /** EC86命令. hash mode 0 */
    public static final String HASH_SM3_ONLY = new String("0");

    /** EC86命令. hash mode 1: ID为00，C2为SM2公钥值(65bytes, 未压缩格式)，数据为原文数据 */
    public static final String HASH_SM3_ID_SM2PUB = new String("1");

    /** EC86命令. hash mode 2: ID为00，C2数据为0（64bytes），数据=SM2私钥（32bytes）+原文数据 */
    public static final String HASH_SM3_ID_SM2PRV = new String("2");

    /** EC86命令. hash mode 3: ID为00，ID的V部分=X+Y, C2为SM2私钥数据X+Y（64bytes），数据为原文数据 */
    public static final String HASH_SM3_ID_XY = new String("3");

    // dataMode: 1: 数据明文的输出格式为C1C3C2，密文的输出格式为：C1||C3||C2 2: 数据格式为ASN.1 结构
    // (encryptionData被认为
    // 是ASN.1格式，输出明文/C1C3C2/ASN.1格式):
    /** ED88命令 */
    public static final String DATA_MODE_C1C3C2 = new String("1");

    /**
     * ED88 data mode 2 means the input is treated as an ASN.1 structure. Every constant in this
     * class is created with new String, so each is a distinct object. Compare these constants with
     * equals, never ==, because == against a literal such as "2" is false. Several constants in
     * different groups share a value, such as "0" and "1", and KEK and ZMK are both "0010". A mode
     * can therefore only be told apart by the command field it is sent in, not by its value.
     */
    public static final String DATA_MODE_ASN1 = new String("2");

    //
    // ====== rsa 相关 =========
    // SignatureMethod
    /** EA8x 计算rsa运算时. 0 NONEWITHRSA */
    public static final String NONEWITHRSA = new String("0");

    /** EA8x 计算rsa运算时. 1 SHA1WITHRSA */
    public static final String SHA1WITHRSA = new String("1");

    /** EA8x 计算rsa运算时. 2 SHA256WITHRSA */
    public static final String SHA256WITHRSA = new String("2");

    /** EA8x 计算rsa运算时. 3 SHA384WITHRSA */
    public static final String SHA384WITHRSA = new String("3");

    /** EA8x 计算rsa运算时. 4 SHA512WITHRSA */
    public static final String SHA512WITHRSA = new String("4");

    // hashMethod
    /** EA84命令. 转换杂凑算法类型为SHA1 */
    public static final String HASH_SHA1 = new String("1");

    /** EA84命令. 转换杂凑算法类型为SHA256 */
    public static final String HASH_SHA256 = new String("2");

    /** EA84命令. 转换杂凑算法类型为SHA384 */
    public static final String HASH_SHA384 = new String("3");

    /** EA84命令. 转换杂凑算法类型为SHA512 */
    public static final String HASH_SHA512 = new String("4");

    //
    // 各种类型的密钥正则表达式 .
    /** 16进制, 56位 */
    public static final String PATTERN_KEY_TYPE_SM4 = new String("\\p{XDigit}{56}");

    /** 16进制, 72位 */
    public static final String PATTERN_KEY_TYPE_DES = new String("\\p{XDigit}{72}");

    /** 密码机的SM2 私钥密文是 216 长度 */
    public static final String PATTERN_KEY_TYPE_SM2PRV = new String("\\p{XDigit}{216}");

    /** 密码机的SM2公钥密文是 152 长度*/
    public static final String PATTERN_KEY_TYPE_SM2PUB = new String("\\p{XDigit}{152}");

    /** Base64字符串的正则表达式*/
    public static final String PATTERN_STRING_BASE64 = new String("[\\p{Alnum}+/]+[=]{0,2}");

    /** DES的默认IV, 16个十六进制0*/
    public static final String DEFAULTDESIV = new String("0000000000000000");

    /** SM4的默认IV, 32个十六进制0*/
    public static final String DEFAULTSM4IV = new String("00000000000000000000000000000000");

    /** 三个DES的0密钥. */
    public static final String EMPTYDESKEY = new String(
        "000000000000000000000000000000000000000000000000000000000000000000000000");

    /** sm4的0密钥. */
    public static final String EMPTYSM4KEY = new String("00000000000000000000000000000000000000000000000000000000");

    /** 二进制 16个0. */
    public static final byte[] BINARYZERO = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

}
