/*
 * Hands out plain-key parameters only when IcbcEnvironment reports an ICBC environment; otherwise
 * loading throws. The private constructor leaves the static LoadKey methods as the only entry
 * points.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.parms.ClearKeyParameter;

public class TempKeyBuilder extends ClearKeyParameter {

	private TempKeyBuilder() {
		
	}
	
	/**
	 * 加载临时密钥
	 * @param algorithm  算法
	 * @param operation  操作标志
	 * @param key  临时密钥
	 * @return
	 * @throws Exception
	 */
	public static ClearKeyParameter LoadKey(String algorithm, boolean operation, byte[] key) throws Exception
	{
		if(!IcbcEnvironment.isICBCEnvironment())
			throw new Exception("clear key function not permit");
		return ClearKeyParameter.getInstance(algorithm, operation, key);
	}
	
	/**
	 * 加载临时密钥
	 * @param algorithm  算法
	 * @param key  临时密钥
	 * @return
	 * @throws Exception 
	 */
	public static ClearKeyParameter LoadKey(String algorithm, byte[] key) throws Exception 
	{
		// Defaults the operation flag to false.
		return LoadKey(algorithm,false,key);
	}
}
