/*
 * Converts between a flat ordered map of string keys and values and a small JSON-like text in
 * which every value is quoted or null. mapToString writes entries in insertion order; stringToMap
 * splits on commas and colons, checks quote and brace placement, rejects duplicate keys, and
 * replaces the public map only if the whole text passes. Keys and values must not contain commas
 * or colons, since parsing splits on them.
 */
package com.icbc.hsm.json;

import com.icbc.hsm.software.exception.ParmErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonAnalysis {
    public LinkedHashMap<String,String> map = new LinkedHashMap();

    public String mapToString(){
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for(Map.Entry<String,String> entry:map.entrySet()){
            sb.append("\"");
            sb.append(entry.getKey());
            sb.append("\"");
            sb.append(":");
            // Values are quoted without escaping; a map {a=1, b=null} gives {"a":"1","b":null}.
            if(entry.getValue()==null){
                sb.append("null");
            }else {
                sb.append("\"");
                sb.append(entry.getValue());
                sb.append("\"");
            }
            sb.append(",");
        }
        // 空map时没有结尾逗号可替换
        if(map.isEmpty()){
            sb.append("}");
        }else {
            // Turns the trailing comma into the closing brace.
            sb.replace(sb.length()-1, sb.length(), "}");
        }
        return sb.toString();
    }

    public void removeKey(String key){
        Iterator<String> it =map.keySet().iterator();
        while (it.hasNext()){
            String keys=it.next();
            if(keys.equals(key)){
                it.remove();
                map.remove(keys);
                break;
            }
        }
    }

    public void stringToMap(String str) throws ParmErrorException {
        LinkedHashMap<String, String> myHashMap = new LinkedHashMap();
        // Example: {"a":"1","b":null} splits into {"a":"1" and "b":null}, and each part then
        // splits on ':' into key and value.
        String[] arrstr = str.split(",");
        int j = arrstr.length;
        ArrayList<String> decStr = new ArrayList();
        for (int i = 0; i < j; i++) {
            String[] strings;
            // A value containing ':' gives more than two pieces, and only the first two are used.
            strings = arrstr[i].split(":");
            // A part without a colon throws ArrayIndexOutOfBoundsException here.
            // null 判断基于清理前的原始值；mapToString 写出的不带引号的 null（最后一项带结尾的 }）
            // 按带引号的值检查格式
            boolean isNull = strings[1].equals(i == j - 1 ? "null}" : "null");
            if (isNull) {
                // Example: null} becomes "null"}, so the format checks below see a quoted value
                // that ends in "}.
                strings[1] = "\"" + strings[1].replace("null", "null\"");
            }
            // Key and value must each be longer than 2 chars, so an empty value "" is rejected.
            int a=strings[0].length(),b=strings[1].length();
            if (a> 2&&b> 2) {
                if (i == 0) {
                    // The first part must start with {" and its key must end with a quote; its
                    // value must end with " or, when it is the only part, with "}.
                    if (!strings[0].substring(0, 2).equalsIgnoreCase("{\"")||!strings[0].substring(a-1,a).equalsIgnoreCase("\"")||!strings[1].substring(0,1).equalsIgnoreCase("\"")||!strings[1].substring(j == 1 ? b-2 : b-1,b).equalsIgnoreCase(j == 1 ? "\"}" : "\"")) {
                        throw new ParmErrorException("stringToMap:string is not the JSON!" + str);
                    }
                } else if (i == arrstr.length - 1) {
                    if (!strings[0].substring(0, 1).equalsIgnoreCase("\"")||!strings[0].substring(a-1,a).equalsIgnoreCase("\"")||!strings[1].substring(0, 1).equalsIgnoreCase("\"")||!strings[1].substring(b-2,b).equalsIgnoreCase("\"}")) {
                        throw new ParmErrorException("stringToMap:string is not the JSON!" + str);
                    }
                } else if (!strings[0].substring(0, 1).equalsIgnoreCase("\"")||!strings[0].substring(a-1,a).equalsIgnoreCase("\"")||!strings[1].substring(0, 1).equalsIgnoreCase("\"")||!strings[1].substring(b-1,b).equalsIgnoreCase("\"")) {
                    throw new ParmErrorException("stringToMap:string is not the JSON!" + str);
                }
            }else {
                throw new ParmErrorException("stringToMap:string is not the JSON!" +str);
            }
            // Quotes and braces are removed anywhere in the key and value, not only at the ends.
            strings[0] = strings[0].replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "");
            strings[1] = strings[1].replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "").replaceAll("\n", "");
            decStr.add(strings[0]);
            if(!isNull) {
                if (i != 0) {
                    // Compares the new key with earlier keys ignoring case, so "A" and "a" count
                    // as duplicates; a key whose value is null skips this check.
                    for (int q = 0; q < decStr.size() - 1; q++) {
                        String key = decStr.get(q).toString();
                        if (strings[0].equalsIgnoreCase(key)) {
                            throw new ParmErrorException("stringToMap:JSONString have the same key!");
                        }
                    }
                }
                myHashMap.put(strings[0], strings[1]);
            }else {
                myHashMap.put(strings[0],null);
            }
        }
        // Assigned only after every part has passed, so an exception leaves the previous map
        // unchanged.
        map=myHashMap;
    }
}
