/*
 * Static factory for the two pinblock kinds IBM3624offset accepts: an ISOpinblock built from its
 * parts, or a PinblockEnvelope built from one envelope string. Nothing is validated here; the
 * fields are checked when an offset operation uses them.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

/**
 * pinblock对象工厂
 */
public class PinblockFactory {

	/**
	 * 构造ISOpinblock对象
	 *
	 * @param pinblock   密码块
	 * @param pikFrom    pik索引
	 * @param tranzoneno 交易区域号
	 * @param pan        卡号
	 * @return 对象
	 */
	public static ISOpinblock getInstance(String pinblock, String pikFrom, String tranzoneno, String pan) {
		return new ISOpinblock(pinblock, pikFrom, tranzoneno, pan);
	}

	/**
	 * 构造信封格式pinblock对象
	 *
	 * @param envelope 密码信封
	 * @return 对象
	 */
	public static PinblockEnvelope getInstance(String envelope) {
		return new PinblockEnvelope(envelope);
	}
}
