/*
 * Carries a message of the type named by translate in the inherited map: two pik sources, two zone
 * numbers, two card numbers with their card types, the input pinblock, a type, data1, data2, a
 * flag and the returned pinblockOut. The constructor and clean() put all fourteen keys with null.
 * check validates only the fields a caller names, in the order given, and reports the first
 * failure as its name and current value. Callers fill the bean through the setters and then call
 * check before using it.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

/** 交易密码转加密VNE接口 */
public class pinblockTranferFOVABean extends TranMessageBean {

	/** bean 业务类型key*/
	public static final String translate = "pinblockTranferFOVABean.translate";

	/** 构造器 */
	public pinblockTranferFOVABean() {
		map.put("pikFrom1", null);
		map.put("pikFrom2", null);
		map.put("zoneNo1", null);
		map.put("zoneNo2", null);
		map.put("cardNo1", null);
		map.put("cardNo2", null);
		map.put("cardType1", null);
		map.put("cardType2", null);
		map.put("pinblockIn", null);
		map.put("type", null);
		map.put("data1", null);
		map.put("data2", null);
		map.put("flag", null);
		map.put("pinblockOut", null);
	}

	/**
	 * 定制检测方法
	 * @param checkFields 需要检测的字段名
	 * @return  wrong['变量名', '变量值']，全部通过时返回null
	 */
	public String[] check(String[] checkFields){

		// A null array checks nothing and falls through to the null return, and an empty array
		// does the same. A null element makes field.equals throw NullPointerException.
		if(checkFields != null){
			for(int i = 0; i < checkFields.length; i++){
				String field = checkFields[i];
				// pikFrom1 must be non-null and 3 to 12 characters long, inclusive. For example,
				// "AB" (length 2) returns {"pikFrom1", "AB"}, while "ABC" passes; pikFrom2 below
				// follows the same rule.
				if(field.equals("pikFrom1")){
					if(getPikFrom1() == null || getPikFrom1().length() > 12 || getPikFrom1().length() < 3){
						return new String[]{"pikFrom1",	getPikFrom1()};
					}
				} else if(field.equals("pikFrom2")){
					if(getPikFrom2() == null || getPikFrom2().length() > 12 || getPikFrom2().length() < 3){
						return new String[]{"pikFrom2",	getPikFrom2()};
					}
				} else if(field.equals("pinblockIn")){
					// Only null or empty is rejected here; any non-empty pinblockIn passes with no
					// format check.
					if(getPinblockIn() == null || getPinblockIn().length() <= 0){
						return new String[]{"pinblockIn", getPinblockIn()};
					}
				} else if(field.equals("zoneNo1")){
					// String.matches requires the whole value to be exactly five digits, so
					// "01234" passes while "1234" and "012345" fail.
					if(getZoneNo1() == null || !getZoneNo1().matches("\\d{5}")){
						return new String[]{"zoneNo1", getZoneNo1()};
					}
				} else if(field.equals("zoneNo2")){
					if(getZoneNo2() == null || !getZoneNo2().matches("\\d{5}")){
						return new String[]{"zoneNo2", getZoneNo2()};
					}
				} else if(field.equals("cardNo1")){
					// The card number passes only if the GF check succeeds and cardType1 is set. A
					// missing card type is still reported under the cardNo1 name, with the card
					// number as the value.
					if(!GF.verifyNumber(getCardNo1()) || getCardType1() == null){
						return new String[]{"cardNo1", getCardNo1()};
					}
				} else if(field.equals("cardNo2")){
					if(!GF.verifyNumber(getCardNo2()) || getCardType2() == null){
						return new String[]{"cardNo2", getCardNo2()};
					}
				}
			}
		}
		// This is reached when every named field passed or had no branch above. Names such as
		// type, data1 or flag are never checked.
		return null;
	}

	/** 清理上一次的数据信息，防止污染 */
	@Override
	public void clean(){
		// The base clean runs first, then all fourteen keys, including pinblockOut, are put back
		// as null.
		super.clean();
		map.put("pikFrom1", null);
		map.put("pikFrom2", null);
		map.put("zoneNo1", null);
		map.put("zoneNo2", null);
		map.put("cardNo1", null);
		map.put("cardNo2", null);
		map.put("cardType1", null);
		map.put("cardType2", null);
		map.put("pinblockIn", null);
		map.put("type", null);
		map.put("data1", null);
		map.put("data2", null);
		map.put("flag", null);
		map.put("pinblockOut", null);
	}

	/** 请求信息-卡号 */
	public String getCardNo1() {
		return map.get("cardNo1");
	}

	/** 请求信息-卡号 */
	public String getCardNo2() {
		return map.get("cardNo2");
	}

	public String getCardType1(){
		return map.get("cardType1");
	}

	public String getCardType2() {
		return map.get("cardType2");
	}

	/** 请求信息-源密钥密文 */
	public String getData1(){
		return map.get("data1");
	}

	/** 目的密钥密文*/
	public String getData2(){
		return map.get("data2");
	}

	/** 请求信息-是否丢弃原请求包 */
	public String getFlag() {
		return map.get("flag");
	}

	/** 请求信息-目的分散源 */
	public String getPikFrom1() {
		return map.get("pikFrom1");
	}

	/** 请求信息-源分散源 */
	public String getPikFrom2() {
		return map.get("pikFrom2");
	}

	/** 请求信息-源密码密钥密文 */
	public String getPinblockIn() {
		return map.get("pinblockIn");
	}

	/** 返回信息-目标密码密钥密文 */
	public String getPinblockOut() {
		return map.get("pinblockOut");
	}

	/** 转换类型 */
	public String getType(){
		return map.get("type");
	}

	/** 请求信息-目的区域号 */
	public String getZoneNo1() {
		return map.get("zoneNo1");
	}

	/** 请求信息-源区域号 */
	public String getZoneNo2() {
		return map.get("zoneNo2");
	}

	/** 请求信息-卡号 */
	public void setCardNo1(String value) {
		map.put("cardNo1", value);
	}

	/** 请求信息-卡号 */
	public void setCardNo2(String value) {
		map.put("cardNo2", value);
	}

	public void setCardType1(String value){
		map.put("cardType1", value);
	}

	public void setCardType2(String value) {
		map.put("cardType2", value);
	}

	/** 请求信息-源密钥密文 */
	public void setData1(String value){
		map.put("data1", value);
	}

	/** 目的密钥密文*/
	public void setData2(String value){
		map.put("data2", value);
	}

	/** 请求信息-是否丢弃原请求包 */
	public void setFlag(String value) {
		map.put("flag", value);
	}

	/** 请求信息-目的分散源 */
	public void setPikFrom1(String value) {
		map.put("pikFrom1", value);
	}

	/** 请求信息-源分散源 */
	public void setPikFrom2(String value) {
		map.put("pikFrom2", value);
	}

	/** 请求信息-源密码密钥密文 */
	public void setPinblockIn(String value) {
		map.put("pinblockIn", value);
	}

	/** 返回信息-目标密码密钥密文 */
	public void setPinblockOut(String value) {
		map.put("pinblockOut", value);
	}

	/** 设置转换类型 */
	public void setType(String value){
		map.put("type", value);
	}

	/** 请求信息-源区域号 */
	public void setZoneNo1(String value) {
		map.put("zoneNo1", value);
	}

	/** 请求信息-目的区域号 */
	public void setZoneNo2(String value) {
		map.put("zoneNo2", value);
	}
}
