/*
 * Maps three codes to their own texts and every other code, negative or unknown, to one general
 * failure text.
 */
package com.zf.safe.utils;

/**
 * Default texts of the failure codes that CordovaProvider reports when the sender gave no message.
 */
public class ResultCodeUtils {

	public static String getResultMessage(int what) {
		switch (what) {
			case 4100: // MSG_PERSON_OCR_FACE_CHECK_FAILED
				return "实名认证失败，请稍后重试";
			case 4112: // MSG_PERSON_SIGN_FACE_CHECK_FAILED
				return "刷脸验证未通过，请稍后重试";
			case 4137: // MSG_PERSON_REGISTER_FAILED
				return "实名注册失败，请稍后重试";
			default:
				return "操作失败，请稍后重试";
		}
	}
}
