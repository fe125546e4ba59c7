/*
 * Joins a string array with the "#@" separator and splits it back; null input gives null in both
 * directions.
 */
package com.icbc.hsm.utils;

public class StringUtil {
    public static final String SPEPARSIGN = "#@";
    public static String[] stringToStringS(String str){
        if(str != null){
            // Empty elements at the end are lost: {"a",""} joins to "a#@" but splits back to
            // {"a"}.
            return str.split(SPEPARSIGN);  
        }
        return null;
    }
    public static String stringsToString(String[] strs){
        if(strs != null){
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i<strs.length; i++){
                sb.append(i==strs.length-1?strs[i]:strs[i]+SPEPARSIGN);
            }
            return sb.toString();
       }
        return null;
    }
}
