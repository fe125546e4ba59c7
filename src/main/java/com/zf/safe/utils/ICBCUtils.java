package com.zf.safe.utils;

import com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal;

import java.util.HashMap;

/**
 * Settings of the face check (BASFaceApi): the channel codes of the three face flows, the key
 * environment and the application details of the first handshake.
 */
public class ICBCUtils {

	// 渠道码：注册、签名、手工录入
	public static final String QUDAO_1 = "1";
	public static final String QUDAO_2 = "2";
	public static final String QUDAO_3 = "3";

	// 密钥环境 0、1、2（2 为模测环境）
	public static final int ICBC_ENV = 2;

	/** The application details of the first handshake, id being the person's id number or key id. */
	public static HashMap generatePrePointHashMap(String id, String qudao) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(ICBCBasGlobal.ICBC_BAS_CHANNEL, qudao);
		map.put(ICBCBasGlobal.ICBC_BAS_APP_NAME, "moeky");
		map.put(ICBCBasGlobal.ICBC_BAS_BELONG_TO, "zfsafe");
		map.put(ICBCBasGlobal.ICBC_BAS_SCENE_EXPLAIN, "mobile key");
		map.put(ICBCBasGlobal.ICBC_BAS_BASE_LINE_TYPE, "1");
		map.put(ICBCBasGlobal.ICBC_BAS_WHITE_LIST_CHARACT, "");
		map.put(ICBCBasGlobal.ICBC_BAS_NET_TYPE, "wifi");
		map.put(ICBCBasGlobal.ICBC_BAS_IP_ADDRESS, "127.0.0.1");
		map.put(ICBCBasGlobal.ICBC_BAS_ID_CHARACT, id);
		map.put(ICBCBasGlobal.ICBC_BAS_SAVE_LEVEL, "1");
		return map;
	}
}
