/*
 * Base for ICBC key parameters, adding a version and an abstract encoded form.
 */
package com.icbc.hsm.software.parms.icbc;

import com.icbc.hsm.software.basic.HsmKeyParameter;

public abstract class IcbcKeyParameter implements HsmKeyParameter {

	protected long version;

	public abstract byte[] getEncoded();
}
