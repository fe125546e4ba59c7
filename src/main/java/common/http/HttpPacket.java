/*
 * Splits a request target such as /w_prs_event_add?stype=1 into parts. disperse URL-decodes the
 * packet as GB2312, runs validate, and returns a Properties object holding the path before the
 * query string under "URL". getURLValue pulls single query parameters out of a packet string.
 */
package common.http;

import common.exception.MyException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * <p>Title: 从http客户端解析数据包，如：http://xx:xx/w_prs_event_add?stype=xxx</p>
 * <p>Description: </p>
 */
public class HttpPacket {
    public HttpPacket() {
    }

    /**
     * 解析收到的数据包
     * @param packet 数据包
     * @return 解析后的数据包信息
     * @throws MyException 解析失败，抛出异常
     */
    public Properties disperse(String packet) throws MyException {
        try {
            packet = URLDecoder.decode(packet, "GB2312"); //解码URL
        } catch (UnsupportedEncodingException ex) {
            throw new MyException("Decode Error!");
        }
        if (!this.validate(packet)) {
            throw new MyException("Http Packet Error!");
        }
        Properties dispersedPacket = new Properties();
        dispersedPacket.put("URL", this.getURL(packet));
        return dispersedPacket;
    }

    /**
     * 检查数据包
     * @param packet 数据包
     * @return boolean
     */
    public boolean validate(String packet) {
        return true;
    }

    /**
     * 取出http表头url
     * @param packet 数据包
     * @return http表头url
     */
    public String getURL(String packet) {
        // Returns everything before the first question mark, or the whole packet when there is no
        // query.
        int idx = packet.indexOf("?");
        return idx != -1 ? packet.substring(0, idx) : packet;
    }

    /**
     * 取得URL所带参数值，只能是字符串类型
     * @param packet 数据包
     * @param key 参数名
     * @return 参数值
     */
    public String getURLValue(String packet, String key) {
        int idx = packet.indexOf(key + "=");
        // A match counts only when it is preceded by ? or &, or when it sits at the very start.
        // For key id in a?uid=1&id=2, the hit inside uid is skipped and "2" is returned.
        while (idx > 0 && packet.charAt(idx - 1) != '?' && packet.charAt(idx - 1) != '&') {
            idx = packet.indexOf(key + "=", idx + 1);
        }
        // A missing key gives an empty string, not null.
        if (idx == -1) return "";
        packet = packet.substring(idx + key.length() + 1);
        idx = packet.indexOf("&");
        return idx != -1 ? packet.substring(0 , idx) : packet;

    }
}
