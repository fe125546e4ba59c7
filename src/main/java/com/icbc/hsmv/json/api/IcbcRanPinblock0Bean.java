/*
 * Keeps the integer pinlength in its own map2, apart from the inherited string map that holds the
 * other fields. mapToString appends the map2 entries as unquoted numbers to the superclass text.
 * stringToMap parses such text back, sending quoted values to map and bare numbers to map2.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

import java.util.HashMap;
import java.util.Map;

public class IcbcRanPinblock0Bean extends TranMessageBean {

    public static final String NAME = "IcbcRanPinblock0";

    // 整数类型的入参，与字符串参数分开序列化
    public HashMap<String, Integer> map2 = new HashMap<>();

    public IcbcRanPinblock0Bean() {
        map.put("flag1", null);
        map.put("cardno", null);
        map2.put("pinlength", null);
        map.put("zoneno2", null);
        map.put("flag", null);
        map.put("pinblock2", null);
    }

    @Override
    public void clean() {
        super.clean();
        map.put("flag1", null);
        map.put("cardno", null);
        map2.put("pinlength", 0);
        map.put("zoneno2", null);
        map.put("flag", null);
        map.put("pinblock2", null);
    }

    public String getCardno() {
        return map.get("cardno");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getFlag1() {
        return map.get("flag1");
    }

    public String getPinblock2() {
        return map.get("pinblock2");
    }

    /**
     * Unboxes the stored Integer, so it throws NullPointerException while pinlength is null: after
     * construction, or after stringToMap reads text with no pinlength. After clean it returns 0.
     */
    public int getPinlength() {
        return map2.get("pinlength");
    }

    public String getZoneno2() {
        return map.get("zoneno2");
    }

    @Override
    public String mapToString() {
        String map = super.mapToString();

        StringBuffer leftStr = new StringBuffer();
        leftStr.append(map);
        // Turns the last character of the superclass text into a comma so the map2 entries can
        // follow. For example, {"flag":"x"} becomes {"flag":"x", then "pinlength":6, is appended,
        // and the final comma becomes }, giving {"flag":"x","pinlength":6}. With an empty map2 the
        // comma simply turns back into }.
        leftStr.replace(leftStr.length() -1, leftStr.length(), ",");

        for (Map.Entry<String, Integer> entry : map2.entrySet()) {
            leftStr.append("\""  +entry.getKey()  + "\":");
            if (entry.getValue() == null)
            {
                leftStr.append("null");
            }
            else
            {
                leftStr.append(entry.getValue());
            }

            leftStr.append(",");
        }

        leftStr.replace(leftStr.length() -1, leftStr.length(), "}");
        return leftStr.toString();
    }

    public void setCardno(String cardno) {
        map.put("cardno", cardno);
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public void setFlag1(String flag1) {
        map.put("flag1", flag1);
    }

    public void setPinblock2(String pinblock2) {
        map.put("pinblock2", pinblock2);
    }

    public void setPinlength(int pinlength) {
        map2.put("pinlength", pinlength);
    }

    public void setZoneno2(String zoneno2) {
        map.put("zoneno2", zoneno2);
    }

    @Override
    public void stringToMap(String str) {
        HashMap<String, String> map = new HashMap<>();
        HashMap<String, Integer> map2 = new HashMap<>();
        // Splits on every comma and then on every colon, stripping quotes and braces from keys and
        // braces and newlines from values. For example, {"flag":"x","pinlength":6} puts flag as x
        // into map and pinlength as 6 into map2.
        String[] strs = str.split(",");
        for (String e : strs) {
            String[] s = e.split(":");
            String key = s[0].replaceAll("\"","");
            key = key.replaceAll("\\{","");
            key = key.replaceAll("\\}","");

            s[1] = s[1].replaceAll("\\{","");
            s[1] = s[1].replaceAll("\\}","");
            s[1] = s[1].replaceAll("\n","");

            String value = null;
            if (s[1].equals("null")) {
                value = null;
            }
            else if (!s[1].equals("null") && !s[1].contains("\"")) {
                // 不带引号的值按整数处理
                Integer iValue = new Integer(s[1]);
                // The value got here through new Integer, which throws NumberFormatException on
                // text that is not an integer. continue skips the string-map put below.
                map2.put(key, iValue);
                continue;
            }
            else {
                value = s[1].replaceAll("\"","");
            }

            map.put(key, value);
        }
        // Both maps are replaced, not merged, so any key absent from the parsed text is gone
        // afterwards, pinlength included.
        this.map = map;
        this.map2 = map2;
    }

}
