/*
 * Describes one host by port and either an IP address or a DNS name, with a priority that defaults
 * to 1. Setting one address form clears the other, and getHostIp() resolves the name on demand.
 */
package com.icbc.hsmv.socket.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostInfo {
	private static Logger logger = LoggerFactory.getLogger(HostInfo.class);
    protected int priority = 1;
    protected String hostDNS = null;
    protected String hostIp = null;
    /**
     * -1 means unset; equals() never matches while it is -1.
     */
    protected int port = -1;
    public HostInfo() {
    }

    /**
     * Needs an equal, set port, then either this IP equal to the other's IP or this name equal to
     * the other's name ignoring case. Calling getHostIp() on the other object may do a DNS lookup.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HostInfo) {
            HostInfo tmp = (HostInfo) obj;
            if (this.port != -1 && this.port == tmp.getPort()) {
                if (this.hostIp != null && this.hostIp.equals(tmp.getHostIp())) {
                    return true;
                } else if (this.hostDNS != null && this.hostDNS.equalsIgnoreCase(tmp.getHostName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the stored IP, or resolves the name through DNS on every call; a lookup failure is
     * logged and gives null.
     */
    public String getHostIp() {
        if (this.hostIp != null) {
            return this.hostIp;
        }
        if (this.hostDNS == null)
            return null;
        else {
            String address = null;
            try {
                address = InetAddress.getByName(hostDNS).getHostAddress();
            } catch (UnknownHostException e) {
            	  logger.error("UnknownHost:" + this.hostDNS);
            }
            return address;
        }
    }

    public String getHostName() {
        return this.hostDNS;
    }

    public int getPort() {
        return this.port;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * A null argument is ignored, so it never clears the current address; setHostName() follows
     * the same rule.
     */
    public void setHostIp(String hostIp) {
        if (hostIp != null) {
            this.hostIp = hostIp;
            this.hostDNS = null;
        }
    }

    public void setHostName(String hostDNS) {
        if (hostDNS != null) {
            this.hostDNS = hostDNS;
            this.hostIp = null;
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    /**
     * Prints the hostIp field, which is null when the host was set by name.
     */
    @Override
    public String toString() {
        StringBuffer sbfInfo = new StringBuffer();
        sbfInfo.append("加载成功！ hostIp=");
        sbfInfo.append(hostIp);
        sbfInfo.append(" port=");
        sbfInfo.append(port);
        sbfInfo.append("priority=");
        sbfInfo.append(this.priority);
        return sbfInfo.toString();
    }
}
