/*
 * Checked exception carrying a numeric result code; the message is that code as eight uppercase
 * hex digits, so 10 becomes "0000000A".
 */
package iie.dcs.securecore.excep;

/**
 * 安全核心异常, 携带结果码(ResultCode 的值)
 */
public class SecureCoreException extends Exception
{
	private final long errorCode;

	public SecureCoreException(long errorCode)
	{
		super(String.format("0x%08X", errorCode));
		this.errorCode = errorCode;
	}

	public long getErrorCode()
	{
		return errorCode;
	}
}
