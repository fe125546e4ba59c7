/*
 * Abstract base of ApplePay and SamsungPay that adds only a logger to the result reporting
 * inherited from HSMResult.
 */
package com.icbc.hsmv.crypto.verifyService.pay;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 使用HSM的Pay功能。可以实现ApplePay、SamsungPay两种Pay的功能。
 */
public abstract class Pay extends HSMResult{
	public Logger logger = LoggerFactory.getLogger(Pay.class);
	
}
