/*
 * Checked exception the certificate helpers throw, with the failure as cause.
 */
package cfca.sadk.algorithm.common;

/**
 * Stand-in for the cfca.sadk SDK (no registry serves it): its checked exception.
 */
public class PKIException extends Exception {

	public PKIException(String message, Throwable cause) {
		super(message, cause);
	}
}
