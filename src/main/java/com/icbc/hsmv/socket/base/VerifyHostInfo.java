/*
 * Holds the address of a verify host: a port and either an IP or a DNS name, plus a priority
 * defaulting to 1. Setting the IP clears the name and the reverse, so one form is stored at a
 * time. getVerifyHostIp() turns a stored name into an address with a DNS lookup. HsmConnectionPool
 * builds these from HostInfo entries before handing them to the pool.
 */
package com.icbc.hsmv.socket.base;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyHostInfo {
	private static Logger logger = LoggerFactory.getLogger(VerifyHostInfo.class);
    protected int priority = 1;
    protected String VerifyHostDNS = null;
    protected String VerifyHostIp = null;
    /**
     * -1 marks an unset port; equals() returns false while it holds.
     */
    protected int Verifyport = -1;
    public VerifyHostInfo() {
    }

    /**
     * Matches when both ports are equal and set, and then either this IP equals the other's IP,
     * which may be resolved from its name, or the names match ignoring case.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VerifyHostInfo) {
        	VerifyHostInfo tmp = (VerifyHostInfo) obj;
            if (this.Verifyport != -1 && this.Verifyport == tmp.getVerifyPort()) {
                if (this.VerifyHostIp != null && this.VerifyHostIp.equals(tmp.getVerifyHostIp())) {
                    return true;
                } else if (this.VerifyHostDNS != null && this.VerifyHostDNS.equalsIgnoreCase(tmp.getVerifyHostName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Resolves the stored name on each call when no IP is set; an unknown host is logged and
     * yields null.
     */
    public String getVerifyHostIp() {
        if (this.VerifyHostIp != null) {
            return this.VerifyHostIp;
        }
        if (this.VerifyHostDNS == null)
            return null;
        else {
            String address = null;
            try {
                address = InetAddress.getByName(VerifyHostDNS).getHostAddress();
            } catch (UnknownHostException e) {
            	  logger.error("UnknownVerifyHostIp:" + this.VerifyHostDNS);
            }
            return address;
        }
    }

    public String getVerifyHostName() {
        return this.VerifyHostDNS;
    }

    public int getVerifyPort() {
        return this.Verifyport;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * A null argument is ignored, leaving both address fields as they were; setVerifyHostName()
     * behaves the same way.
     */
    public void setVerifyHostIp(String VerifyHostIp) {
        if (VerifyHostIp != null) {
            this.VerifyHostIp = VerifyHostIp;
            this.VerifyHostDNS = null;
        }
    }

    public void setVerifyHostName(String VerifyHostDNS) {
        if (VerifyHostDNS != null) {
            this.VerifyHostDNS = VerifyHostDNS;
            this.VerifyHostIp = null;
        }
    }

    public void setVerifyPort(int Verifyport) {
        this.Verifyport = Verifyport;
    }
    
    /**
     * Shows only the stored IP field, so a host set by name prints null there.
     */
    @Override
    public String toString() {
        StringBuffer sbfInfo = new StringBuffer();
        sbfInfo.append("加载成功！ VerifyHostIp IP =");
        sbfInfo.append(this.VerifyHostIp);
        sbfInfo.append(" Verifyport=");
        sbfInfo.append(this.Verifyport);
        sbfInfo.append("priority=");
        sbfInfo.append(this.priority);
        return sbfInfo.toString();
    }
}
