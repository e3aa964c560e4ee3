// Stand-in for the maker's own utility library (net.lanlero.utils), which is not to be had:
// only the member that this project calls.
package net.lanlero.utils.lang;

/**
 * String helpers.
 * 
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Checks if given value is empty.
	 * 
	 * @param value
	 *            - value to check
	 * @return {@code true} for {@code null} or "", {@code false} otherwise
	 */
	public static boolean isEmpty(final String value) {
		return value == null || value.isEmpty();
	}

}
