/*
 * Walks the current thread's stack to the first frame whose class matches className, ignoring
 * case, and reports whether the frame right after it belongs to TempKeyBuilder.
 */
package com.icbc.hsm.software.utils;

/**
 * 调用者检查类(可扩展为调用者结构分析类)
 */
public class CallerCheck {

	/**
	 * 判断调用方是否由临时密钥产生器（TempKeyBuilder）产生
	 *
	 * @param className 调用方参数
	 * @return TempKeyBuilder true:由TempKeyBuilder产生，false：反之；
	 */
	public static boolean check(String className){ 
		String callerClassName=null;
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        for(int i=0;i<stacks.length;i++){
        	if(className.equalsIgnoreCase(stacks[i].getClassName())){
        		// Frames run innermost first, so index i+1 holds the code that called into
        		// className.
        		callerClassName=stacks[i+1].getClassName();
        		break;
        	}
        }
        if(callerClassName!=null && callerClassName.equalsIgnoreCase("com.icbc.hsm.software.parms.icbc.TempKeyBuilder")){
        	return true;
        }else{
        	return false;
        }
	}
	
}
