package net.lanlero.gest.fs.common.io;

/**
 * Builds a target.
 * 
 * @param <T>
 *            - target type
 */
public interface TargetBuilder<T> {

	/**
	 * Builds a new target.
	 * 
	 * @return T
	 */
	T build();

}
