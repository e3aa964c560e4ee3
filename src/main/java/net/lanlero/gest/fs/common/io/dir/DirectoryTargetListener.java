package net.lanlero.gest.fs.common.io.dir;

/**
 * Listener of {@link DirectoryTarget} events.
 * 
 */
public interface DirectoryTargetListener {

	/**
	 * Type of a directory entry.
	 */
	enum EntryType {
		FILE, DIRECTORY
	}

	/**
	 * The target directory appeared.
	 */
	void targetCreated();

	/**
	 * Entries in the target directory changed.
	 */
	void targetUpdated();

	/**
	 * The target directory disappeared.
	 */
	void targetDeleted();

	/**
	 * @param path
	 *            - entry path
	 * @param type
	 *            - entry type
	 */
	void entryCreated(String path, EntryType type);

	/**
	 * @param path
	 *            - entry path
	 * @param type
	 *            - entry type
	 */
	void entryUpdated(String path, EntryType type);

	/**
	 * @param path
	 *            - entry path
	 * @param type
	 *            - entry type
	 */
	void entryDeleted(String path, EntryType type);

}
