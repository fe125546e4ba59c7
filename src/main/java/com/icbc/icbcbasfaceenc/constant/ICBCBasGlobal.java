/*
 * Holds the string keys shared across the package: the name of the single SharedPreferences file,
 * the entry keys read and written inside it, field names for request data, and two separator
 * tokens. The config class reads the motion and timing entries and writes the language entry.
 * HandleHSM reads the public key entry and writes the two SM4 entries. As static final String
 * literals these are compile-time constants inlined into each user, so changing a value requires
 * rebuilding every class that uses it.
 */
package com.icbc.icbcbasfaceenc.constant;

/**
 * The motion count, timeout, ready time and range entries must be decimal strings, because their
 * reader parses them with Integer.parseInt. HandleHSM writes the SM4 entries using the literals
 * sm4_key and sm4_encKey rather than these constants, so those two values must stay unchanged.
 */
public class ICBCBasGlobal {

    /**
     * 基线类型
     */
    public static final String ICBC_BAS_BASE_LINE_TYPE = "baselinetype";

    /**
     * 白名单适用场景
     */
    public static final String ICBC_BAS_SCENE_EXPLAIN = "sceneexplain";

    /**
     * 应用名
     */
    public static final String ICBC_BAS_APP_NAME = "appname";

    /**
     * 储存级别
     */
    public static final String ICBC_BAS_SAVE_LEVEL = "savelevel";


    /**
     * The config class writes the resolved language code, 0, 1 or 2, under this key.
     */
    public static final String ICBC_BAS_LANGUAGE = "languages";//语言包key

    /**
     * 白名单特征
     */
    public static final String ICBC_BAS_WHITE_LIST_CHARACT = "whitelistcharact";

    /**
     * 分割符："|F-BAS|"
     */
    public static final String ICBC_BAS_SEPARATOR_1 = "|F-BAS|";

    /**
     * 分割符："##BAS##"
     */
    public static final String ICBC_BAS_SEPARATOR_2 = "##BAS##";

    /**
     * 上送的渠道
     */
    public static final String ICBC_BAS_CHANNEL = "channel";

    /**
     * 接口附加信息之网络类型
     */
    public static final String ICBC_BAS_NET_TYPE = "nettype";

    /**
     * 接口附加信息之客户端IP地址
     */
    public static final String ICBC_BAS_IP_ADDRESS = "ipaddress";

    /**
     * 前端主特征
     */
    public static final String ICBC_BAS_ID_CHARACT = "idcharact";

    /**
     * 行内的应用标识
     */
    public static final String ICBC_BAS_BELONG_TO = "belongto";

    /**
     * 存储配置的sp名
     */
    public static final String ICBC_BAS_SP_PATH = "BAS-mutliPic";

    /**
     * 键id
     */
    public static final String ICBC_BAS_SP_KEYID = "keyID";

    /**
     * 公钥
     */
    public static final String ICBC_BAS_SP_PUBKEY = "pubKey";

    /**
     * sm4 key
     */
    public static final String ICBC_BAS_SP_SM4_KEY = "sm4_key";

    /**
     * sm4 encKey
     */
    public static final String ICBC_BAS_SP_SM4_ENCKEY = "sm4_encKey";

    /**
     * 前后端交互的baseMsg消息
     */
    public static final String ICBC_BAS_SP_BASE_MASSAGE = "baseMsg";

    /**
     * 前后端交互的身份证号
     */
    public static final String ICBC_BAS_SP_IDNUMBER = "IDNumber";

    /**
     * 是否活体结束
     */
    public static final String ICBC_BAS_SP_IS_FOREEND = "isForeEnd";

    /**
     * 是否比对结束
     */
    public static final String ICBC_BAS_SP_IS_AFTEREND = "isAfterEnd";

    /**
     * 动作数量
     */
    public static final String ICBC_BAS_SP_MOTION_COUNT = "motionCount";

    /**
     * 动作序列权重
     */
    public static final String ICBC_BAS_SP_MOTION_WEIGHT = "motionWeight";

    /**
     * 动作超时
     */
    public static final String ICBC_BAS_SP_OVER_TIME = "motionTimeout";

    /**
     * 手势进入静默采集的建议时间
     */
    public static final String ICBC_BAS_SP_READY_FACE_TIME = "readyFaceTime";

    /**
     * 动作幅度
     */
    public static final String ICBC_BAS_SP_MOTION_RANGE = "motionRange";

    /**
     * 相机分辨率
     */
    public static final String ICBC_BAS_SP_CAMERA_SIZE = "cameraSize";

    /**
     * 动作提示大小
     */
    public static final String ICBC_BAS_SP_MOTION_TIP_SIZE = "motionTipSize";
}
