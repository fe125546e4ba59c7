/*
 * Wraps the singleton of com.icbc.hsm.stat.StatService and forwards init, destory,
 * isStatDeamonActive and setStatInterval to it, holding no state of its own; setCheckInterval
 * forwards nothing.
 */
package com.icbc.hsmv.stat;

import java.io.Serializable;

public class StatService implements Serializable {
	private StatService() {
	}
	/**
	 * The holder class is loaded on the first getInstance call, so the instance is created lazily,
	 * and only once, by class initialisation.
	 */
	private static class InstanceHolder {
		private static final StatService instance = new StatService();
	}
	public static final StatService getInstance() {
		return InstanceHolder.instance;
	}
	public void destory() {
		com.icbc.hsm.stat.StatService.getInstance().destory();
	}
	public void init() {
		com.icbc.hsm.stat.StatService.getInstance().init();
	}
	public boolean isStatDeamonActive() {
        return com.icbc.hsm.stat.StatService.getInstance().isStatDeamonActive();
    }
	public void setCheckInterval(int checkInterval) {
	}
	public void setStatInterval(int statInterval) {
		com.icbc.hsm.stat.StatService.getInstance().setStatInterval(statInterval);
	}
}
