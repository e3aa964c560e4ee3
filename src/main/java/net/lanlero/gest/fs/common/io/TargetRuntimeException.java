package net.lanlero.gest.fs.common.io;

/**
 * Thrown when a target can't be prepared or watched.
 * 
 */
public class TargetRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            - message
	 */
	public TargetRuntimeException(final String message) {
		super(message);
	}

	/**
	 * @param message
	 *            - message
	 * @param cause
	 *            - cause
	 */
	public TargetRuntimeException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
