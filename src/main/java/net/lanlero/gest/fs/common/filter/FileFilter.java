package net.lanlero.gest.fs.common.filter;

import java.io.File;

/**
 * Decides which File System entries a target reports.
 * 
 */
public interface FileFilter {

	/**
	 * Checks if given file is accepted.
	 * 
	 * @param file
	 *            - file to check
	 * @return {@code true} if accepted, {@code false} otherwise
	 */
	boolean accept(File file);

}
