// Stand-in for the maker's own utility library (net.lanlero.utils), which is not to be had:
// only the members that this project calls, handing on to SLF4J.
package net.lanlero.utils.logging;

import org.slf4j.Logger;

/**
 * Logging helpers.
 * 
 */
public final class LoggingUtils {

	private LoggingUtils() {
	}

	/**
	 * Logs a debug message when debug is enabled.
	 * 
	 * @param logger
	 *            - logger
	 * @param message
	 *            - message
	 */
	public static void debug(final Logger logger, final String message) {
		if (logger.isDebugEnabled())
			logger.debug(message);
	}

	/**
	 * Logs a warning message.
	 * 
	 * @param logger
	 *            - logger
	 * @param message
	 *            - message
	 */
	public static void warn(final Logger logger, final String message) {
		logger.warn(message);
	}

	/**
	 * Logs an error message with its cause.
	 * 
	 * @param logger
	 *            - logger
	 * @param message
	 *            - message
	 * @param cause
	 *            - cause
	 */
	public static void error(final Logger logger, final String message, final Throwable cause) {
		logger.error(message, cause);
	}

}
