/*
 * Long status codes, the same type the SKF_ native methods in SmartCTCAPI return. SAR_OK is 0 and
 * every other code is a distinct nonzero value. The class holds only constants, so callers compare
 * results with == rather than look up a name.
 */
package com.zf.securitycloud.core;

public class SmartErrCode{
	/**
	 * Only this code is zero, so a result != SAR_OK covers every failure listed here.
	 */
	public static final long SAR_OK = 0x00000000;
    /**
     * These codes share the high part 0x0A000000, with the error number in the low bits. For
     * example, SAR_BUFFER_TOO_SMALL is 0x0A000000 + 0x20 = 0x0A000020, error 32.
     */
    public static final long SAR_FAIL = 0X0A000001;
    public static final long SAR_UNKNOWNERR = 0X0A000002;
	public static final long SAR_NOTSUPPORTYETERR = 0X0A000003;
	public static final long SAR_FILEERR = 0X0A000004;
	public static final long SAR_INVALIDHANDLEERR = 0X0A000005;
	public static final long SAR_INVALIDPARAMERR = 0X0A000006;
    public static final long SAR_READFILEERR = 0X0A000007;
    public static final long SAR_WRITEFILEERR = 0X0A000008;
	public static final long SAR_NAMELENERR = 0X0A000009;
	public static final long SAR_KEYUSAGEERR = 0X0A00000A;
	public static final long SAR_MODULUSLENERR = 0X0A00000B;
	public static final long SAR_NOTINITIALIZEERR =0X0A00000C;
	public static final long SAR_OBJERR =0X0A00000D;
	public static final long SAR_MEMORYERR = 0X0A00000E;
	public static final long SAR_TIMEOUTERR = 0X0A00000F;
	public static final long SAR_INDATALENERR = 0X0A000010;
	public static final long SAR_INDATAERR = 0X0A000011;
	public static final long SAR_GENRANDERR = 0X0A000012;
	public static final long SAR_HASHOBJERR = 0X0A000013;
    public static final long SAR_HASHERR = 0X0A000014;
    public static final long SAR_GENRSAKEYERR = 0X0A000015;
	public static final long SAR_RSAMODULUSLENERR = 0X0A000016;
    public static final long SAR_CSPIMPRTPUBKEYERR = 0X0A000017;
    public static final long SAR_RSAENCERR = 0X0A000018;
    public static final long SAR_RSADECERR = 0X0A000019;
	public static final long SAR_HASHNOTEQUALERR =  0X0A00001A;
	public static final long SAR_KEYNOTFOUNTERR = 0X0A00001B;
	public static final long SAR_CERTNOTFOUNTERR =  0X0A00001C;
	public static final long SAR_NOTEXPORTERR = 0X0A00001D;
	public static final long SAR_DECRYPTPADERR = 0X0A00001E;
	public static final long SAR_MACLENERR = 0X0A00001F;
	public static final long SAR_BUFFER_TOO_SMALL = 0X0A000020;
	public static final long SAR_KEYINFOTYPEERR = 0X0A000021;
	public static final long SAR_NOT_EVENTERR = 0X0A000022;
	public static final long SAR_DEVICE_REMOVED =  0X0A000023;
	public static final long SAR_PIN_INCORRECT =  0X0A000024;
	public static final long SAR_PIN_LOCKED =  0X0A000025;
	public static final long SAR_PIN_INVALID = 0X0A000026;
	public static final long SAR_PIN_LEN_RANGE = 0X0A000027;
	public static final long SAR_USER_ALREADY_LOGGED_IN = 0X0A000028;
	public static final long SAR_USER_PIN_NOT_INITIALIZED =0X0A000029;
    public static final long SAR_USER_TYPE_INVALID = 0X0A00002A;
    public static final long SAR_APPLICATION_NAME_INVALID = 0X0A00002B;
    public static final long SAR_APPLICATION_EXISTS = 0X0A00002C;
    public static final long SAR_USER_NOT_LOGGED_IN = 0X0A00002D;
    public static final long SAR_APPLICATION_NOT_EXISTS = 0X0A00002E;
    public static final long SAR_FILE_ALREADY_EXIST = 0X0A00002F;
	public static final long SAR_NO_ROOM = 0X0A000030;
	public static final long SAR_FILE_NOT_EXIST = 0X0A000031;
	public static final long SAR_REACH_MAX_CONTAINER_COUNT = 0X0A000032;
	public static final long SAR_PIN_INFO_ERR =  0X0A000033;
    /**
     * After 0x0A000033 the values jump to 0x35, 0x36, 0x43 and 0x41, and SAR_LINK_KEY_INVAILD
     * (0x43) is listed before SAR_ECCENERR (0x41), so the list is not ordered by value at its end.
     */
    public static final long SAR_ECCDECERR =  0X0A000035;
    public static final long SAR_GENECCKEYERR =  0X0A000036;
    public static final long SAR_LINK_KEY_INVAILD =  0X0A000043;
    public static final long SAR_ECCENERR =  0X0A000041;

    /**
     * The socket codes use their own high part, 0x06000000. Testing (code & 0xFF000000) tells them
     * from the 0x0A codes: 0x0A000020 gives 0x0A000000, while 0x06000001 gives 0x06000000.
     */
    public static final long SAR_SOCKETCREATERR =  0X06000000;
    public static final long SAR_SOCKETREVERR =  0X06000001;
}
