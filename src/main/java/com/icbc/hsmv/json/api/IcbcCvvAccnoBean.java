/*
 * Adds an accno2 field to IcbcCvvBean's fields and names its own two operations. Construction and
 * clean set accno2 to null after the parent has set its own keys.
 */
package com.icbc.hsmv.json.api;

public class IcbcCvvAccnoBean extends IcbcCvvBean {
	public static final String GENERATE="IcbcCvvAccno.generate";
	public static final String VERIFY="IcbcCvvAccno.verify";
	public IcbcCvvAccnoBean(){
		map.put("accno2", null);
	}
	public void clean(){
		super.clean();
		map.put("accno2", null);
	}
	public String getAccno2() {
		return map.get("accno2");
	}
	public void setAccno2(String accno2) {
		map.put("accno2",accno2);
	}
	
}
