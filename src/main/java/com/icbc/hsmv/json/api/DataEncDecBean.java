/*
 * Holds the request and result fields for the operation named by ENCDEC as strings in the map
 * inherited from TranMessageBean. The constructor and clean() put the same seven keys with null
 * values. The setters for dekForm, flagEncDec, in, mode and zoneNo test their input with length
 * checks or regular expressions and return false without storing when it fails, while setFlag and
 * setOut store anything.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

/**
 *
 * 0011 全部为南京数据或密钥的加解
 *
 *
 */
public class DataEncDecBean extends TranMessageBean {


    /** 用于其他接口需传递dekform的情况使用 */
    public static final String ENCDEC = "DataEncDec.EncDec";

    /**
    *
    * 加密或解密数据密钥
    * @return 加密或解密数据密钥
    */
   public String getDekForm() {
       // Getters return null until the matching setter succeeds, and again after clean().
       return map.get("dekForm");
   }
   /**
    *
    * 其它参数
    * @return 其它参数
    */
   public String getFlag() {
       return map.get("flag");
   }
   /**
    * 0加密1解密
    * @return 0加密1解密
    */
   public String getFlagEncDec() {
       return map.get("flagEncDec");
   }
   /**
    *
    * 加密或解密数据
    * @return 加密或解密数据
    */
   public String getIn() {
       return map.get("in");
   }
   /**
    *
    * 0不支持解密长度不够的数据，1支持解密长度不够的数据
    * @return 0不支持解密长度不够的数据，1支持解密长度不够的数据
    */
   public String getMode() {
       return map.get("mode");
   }
   /**
    *
    * 加密或解密后的数据
    * @return 加密或解密后的数据
    */
   public String getOut() {
       return map.get("out");
   }
   /**
    *
    * 离散因子
    * @return 离散因子(5个字节数据)
    */
   public String getZoneNo() {
       return map.get("zoneNo");
   }
   public DataEncDecBean() {
       map.put("dekForm", null);
       map.put("zoneNo", null);
       map.put("in", null);
       map.put("flag", null);
       map.put("flagEncDec", null);
       map.put("mode", null);
       map.put("out", null);
   }
   @Override
   public void clean() {
       super.clean();
       map.put("dekForm", null);
       map.put("zoneNo", null);
       map.put("in", null);
       map.put("flag", null);
       map.put("flagEncDec", null);
       map.put("mode", null);
       map.put("out", null);
   }
   /**
    *
    * 加密或解密数据密钥
    * @param value 加密或解密数据密钥（3到12个字符）
    */
   public boolean setDekForm(String value) {
       // Keys of 3 to 12 characters are accepted: a 2-character or 13-character value returns
       // false, "abc" is stored; null is tested first so length() is never called on it.
       if (null == value || (value.length() > 12) || (value.length() < 3)) {
           return false;
       }
       map.put("dekForm", value);
       return true;
   }
   /**
    *
    * 其它参数
    * @param value 其它参数
    */
   public void setFlag(String value) {
       map.put("flag", value);
   }
   /**
    * 0加密1解密
    * @param value 0加密1解密
    */
   public boolean setFlagEncDec(String value) {
       // String.matches needs the whole value to fit \d{1}, so exactly one digit passes; "01" or
       // "a" is refused.
       if (null == value || !value.matches("\\d{1}")) {
           return false;
       }
       map.put("flagEncDec", value);
       return true;
   }
   /**
    *
    * 加密或解密数据
    * @param value 加密或解密数据
    */
   public boolean setIn(String value) {
       // Empty input is refused before the regex; the regex then needs whole pairs of hex digits,
       // so "0A1F" passes while "0A1" (odd length) or "0G" fails.
       if (null == value || value.length() <= 0) {
           return false;
       }
       if (!value.matches("(\\p{XDigit}{2})+")) {
           return false;
       }
       map.put("in", value);
       return true;
   }
   /**
    *
    * 0不支持解密长度不够的数据，1支持解密长度不够的数据
    * @param value 0不支持解密长度不够的数据，1支持解密长度不够的数据
    */
   public boolean setMode(String value) {
       // Same single-digit rule as setFlagEncDec.
       if (null == value || !value.matches("\\d{1}")) {
           return false;
       }
       map.put("mode", value);
       return true;
   }
   /**
    *
    * 加密或解密后的数据
    * @param value 加密或解密后的数据
    */
   public void setOut(String value) {
       map.put("out", value);
   }
   /**
    *
    * 离散因子
    * @param value 离散因子(5个字节数据)
    */
   public boolean setZoneNo(String value) {
       // zoneNo must be exactly five digits: "00123" passes, "123" or "12345a" fails.
       if (null == value || !value.matches("\\d{5}")) {
           return false;
       }
       map.put("zoneNo", value);
       return true;
   }
}
