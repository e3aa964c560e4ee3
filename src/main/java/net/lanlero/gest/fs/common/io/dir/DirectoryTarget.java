/*
 * Watches one directory, formed from a root path and a directory name, and tells registered
 * listeners when the directory itself or the entries inside it are created, updated or deleted.
 * Construction checks the builder, resolves the configuration and registers a configuration
 * listener, then calls initialize(). initialize() stops any running watcher, checks or creates the
 * directory, and, if monitoring is on, starts a daemon thread that rescans at the configured
 * interval. The watcher keeps a map from full path to an Entry snapshot holding modification time,
 * length and child names. Each scan compares the disk against that map. A configuration change
 * re-runs initialize(), so monitoring restarts with a fresh index.
 */
package net.lanlero.gest.fs.common.io.dir;

import java.io.Closeable;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lanlero.gest.fs.common.filter.FileFilter;
import net.lanlero.gest.fs.common.io.AbstractTarget;
import net.lanlero.gest.fs.common.io.TargetRuntimeException;
import net.lanlero.gest.fs.common.io.dir.DirectoryTargetConfig.MonitoringInspection;
import net.lanlero.gest.fs.common.io.dir.DirectoryTargetListener.EntryType;
import net.lanlero.kit.config.ConfigurationListener;
import net.lanlero.utils.lang.StringUtils;
import net.lanlero.utils.logging.LoggingUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AbstractTarget} implementation, that represents single directory File System entry and it's content.
 * 
 */
public final class DirectoryTarget extends AbstractTarget<DirectoryTargetListener> implements Closeable {

	/**
	 * {@link Logger} instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryTarget.class);

	/**
	 * Target's root path.
	 */
	private final String rootPath;

	/**
	 * Target's directory.
	 */
	private final String directoryName;

	/**
	 * Full directory path.
	 */
	private final String directoryPath;

	/**
	 * {@link DirectoryTargetConfig} instance.
	 */
	private final DirectoryTargetConfig configuration;

	/**
	 * Self {@link ConfigurationListener} instance.
	 */
	private ConfigurationListener configurationListener;

	/**
	 * Watcher {@link Thread}.
	 */
	private Thread watcherThread;

	/**
	 * Watcher.
	 */
	private DirectoryTargetWatcher watcher;

	/**
	 * @see FileFilter
	 */
	private List<FileFilter> fileFilters;

	/**
	 * Construct Target with given {@link DirectoryTargetBuilder} instance.
	 * 
	 * @param builder
	 *            - builder
	 */
	protected DirectoryTarget(final DirectoryTargetBuilder builder) {
		// Each of the three checks throws IllegalArgumentException before any field is set, so a
		// bad builder never produces a partly built target.
		if (builder == null)
			throw new IllegalArgumentException("builder argument is null.");
		if (StringUtils.isEmpty(builder.getRootPath()))
			throw new IllegalArgumentException("builder.rootPath is empty.");
		if (StringUtils.isEmpty(builder.getDirectoryName()))
			throw new IllegalArgumentException("builder.directoryName is empty.");

		this.rootPath = builder.getRootPath();
		this.directoryName = builder.getDirectoryName();
		// A separator is added only when the root lacks one, so "/data" and "/data/" with name
		// "in" both give "/data/in" where the separator is "/".
		this.directoryPath = this.rootPath + (this.rootPath.endsWith(File.separator) ? "" : File.separator) + this.directoryName;

		// A configuration object set on the builder takes precedence; the name and environment are
		// used for the lookup only when none was set.
		if (builder.getConfiguration() != null)
			this.configuration = builder.getConfiguration();
		else
			this.configuration = DirectoryTargetConfig.getInstance(builder.getConfigurationName(), builder.getConfigurationEnv());

		// The listener must exist before initialize() runs, because initialize() calls close(),
		// which unregisters this listener. On a change it re-runs the whole initialization,
		// replacing the watcher and its index.
		this.configurationListener = new ConfigurationListener() {
			@Override
			public void configurationChanged() {
				DirectoryTarget.this.initialize();
			}
		};

		initialize();
	}

	/**
	 * Initializes current {@link DirectoryTarget} instance.
	 */
	private synchronized void initialize() {
		LoggingUtils.debug(LOGGER, "Target[" + this.directoryPath + "] initialization started. Configuration[" + this.configuration + "].");
		close();
		File target = new File(this.directoryPath);
		// Filters are read again on each initialization, so a configuration change also replaces
		// the filters the watcher applies.
		this.fileFilters = this.configuration.getFileFilters();
		// A path that does not exist yet is allowed through here. Only an existing regular file at
		// the path is rejected.
		if (target.exists() && target.isFile()) {
			String message = "Target[" + this.directoryPath + "] initialization fail. Cause[Directory path points to a file].";
			LoggingUtils.warn(LOGGER, message);
			throw new TargetRuntimeException(message);
		}

		// mkdirs() also creates missing parent directories. If auto-creation is off, a missing
		// directory is left alone, and the watcher reports it as created once it appears.
		if (this.configuration.isAutoCreate() && !target.exists()) {
			if (!target.mkdirs()) {
				String message = "Target[" + this.directoryPath + "] initialization fail. Cause[Can't create directory path].";
				LoggingUtils.warn(LOGGER, message);
				throw new TargetRuntimeException(message);
			}
		}

		if (this.configuration.isMonitored()) {
			LoggingUtils.debug(LOGGER, "Target[" + this.directoryPath + "] initializing watcher.");
			// The watcher constructor indexes the current contents on this thread before the
			// thread starts. Entries already present therefore become the baseline and fire no
			// created events.
			this.watcher = new DirectoryTargetWatcher();
			this.watcherThread = new Thread(this.watcher, DirectoryTargetWatcher.class.getSimpleName() + "[" + this.directoryPath + "].");
			// As a daemon thread, the watcher does not keep the JVM running on its own.
			this.watcherThread.setDaemon(true);
			this.watcherThread.start();
		}
		this.configuration.registerListener(this.configurationListener);
		LoggingUtils.debug(LOGGER, "Target[" + this.directoryPath + "] initialization finished.");
	}

	/**
	 * Pauses underlying watcher.
	 */
	public void pause() {
		// After close() the watcher is null, so pause() and resume() then do nothing instead of
		// reaching the watcher's finished check.
		if (this.watcher != null)
			this.watcher.pause();
	}

	/**
	 * Resumes underlying watcher.
	 */
	public void resume() {
		if (this.watcher != null)
			this.watcher.resume();
	}

	@Override
	public synchronized void close() {
		// The watcher thread is not joined. close() only marks the watcher finished, and the
		// thread exits when its loop next checks the flag.
		this.configuration.unregisterListener(this.configurationListener);
		if (this.watcher != null)
			this.watcher.close();
		this.watcher = null;
		this.watcherThread = null;
	}

	/**
	 * Returns a {@link String} representation of Watcher Target, usually absolute path.
	 * 
	 * @return String
	 */
	public String getTargetPath() {
		return this.directoryPath;
	}

	/**
	 * Returns a {@link File} instance represent Target.
	 * 
	 * @return File
	 */
	public File getTargetFile() {
		return new File(getTargetPath());
	}

	public DirectoryTargetConfig getConfiguration() {
		return this.configuration;
	}

	/**
	 * Fires Target created event.
	 */
	private void fireTargetCreated() {
		LoggingUtils.debug(LOGGER, "Target[" + this.directoryPath + "] created.");
		// Each listener is called on the watcher thread. A RuntimeException from one listener is
		// logged and does not stop delivery to the others. The same pattern is used in every fire
		// method below.
		for (DirectoryTargetListener listener : this.listeners) {
			try {
				listener.targetCreated();
			}
			catch (RuntimeException e) {
				String message = "fireTargetCreated() listener[" + listener + "] fail[Can't send event].";
				LoggingUtils.error(LOGGER, message, e);
			}
		}
	}

	/**
	 * Fires Target updated event.
	 */
	private void fireTargetUpdated() {
		LoggingUtils.debug(LOGGER, "Target[" + this.directoryPath + "] updated.");
		for (DirectoryTargetListener listener : this.listeners) {
			try {
				listener.targetUpdated();
			}
			catch (RuntimeException e) {
				String message = "fireTargetUpdated() listener[" + listener + "] fail[Can't send event].";
				LoggingUtils.error(LOGGER, message, e);
			}
		}
	}

	/**
	 * Fires Target deleted event.
	 */
	private void fireTargetDeleted() {
		LoggingUtils.debug(LOGGER, "Target[" + this.directoryPath + "] deleted.");
		for (DirectoryTargetListener listener : this.listeners) {
			try {
				listener.targetDeleted();
			}
			catch (RuntimeException e) {
				String message = "fireTargetDeleted() listener[" + listener + "] fail[Can't send event].";
				LoggingUtils.error(LOGGER, message, e);
			}
		}
	}

	/**
	 * Fires Entry created event.
	 * 
	 * @param path
	 *            - entry path
	 * @param type
	 *            - entry type
	 */
	private void fireEntryCreated(final String path, final DirectoryTargetListener.EntryType type) {
		LoggingUtils.debug(LOGGER, "Entry[" + path + "," + type + "] created.");

		// The path passed to listeners is the full path built from the directory path plus
		// separator-joined names, not a path relative to the target.
		for (DirectoryTargetListener listener : this.listeners) {
			try {
				listener.entryCreated(path, type);
			}
			catch (RuntimeException e) {
				String message = "fireEntryCreated(" + path + "," + type + ") listener[" + listener + "] fail[Can't send event].";
				LoggingUtils.error(LOGGER, message, e);
			}
		}
	}

	/**
	 * Fires Entry updated event.
	 * 
	 * @param path
	 *            - entry path
	 * @param type
	 *            - entry type
	 */
	private void fireEntryUpdated(final String path, final DirectoryTargetListener.EntryType type) {
		LoggingUtils.debug(LOGGER, "Entry[" + path + "," + type + "] updated.");

		for (DirectoryTargetListener listener : this.listeners) {
			try {
				listener.entryUpdated(path, type);
			}
			catch (RuntimeException e) {
				String message = "fireEntryUpdated(" + path + "," + type + ") listener[" + listener + "] fail[Can't send event].";
				LoggingUtils.error(LOGGER, message, e);
			}
		}
	}

	/**
	 * Fires Entry deleted event.
	 * 
	 * @param path
	 *            - entry path
	 * @param type
	 *            - entry type
	 */
	private void fireEntryDeleted(final String path, final DirectoryTargetListener.EntryType type) {
		LoggingUtils.debug(LOGGER, "Entry[" + path + "," + type + "] deleted.");

		for (DirectoryTargetListener listener : this.listeners) {
			try {
				listener.entryDeleted(path, type);
			}
			catch (RuntimeException e) {
				String message = "fireEntryDeleted(" + path + "," + type + ") listener[" + listener + "] fail[Can't send event].";
				LoggingUtils.error(LOGGER, message, e);
			}
		}
	}

	/**
	 * Directory monitoring implementation.
	 * 
	 */
	private class DirectoryTargetWatcher implements Runnable, Closeable {

		/**
		 * {@link Entry} store.
		 */
		private final Map<String, Entry> store = new HashMap<String, Entry>();

		/**
		 * Sign if monitoring paused.
		 */
		private boolean paused = false;

		/**
		 * Sign if monitoring finished.
		 */
		private boolean finished = false;

		/**
		 * Default constructor.
		 */
		public DirectoryTargetWatcher() {
			LoggingUtils.debug(LOGGER, "Target[" + directoryPath + "] indexing started.");
			// If the directory is missing, File.lastModified() returns 0, which equals
			// Entry.DEFAULT_LMT. process() reads that value as "target absent".
			Entry rootEntry = new Entry(directoryPath, true);
			File rootEntryFile = new File(directoryPath);
			rootEntry.setLastModificationTime(rootEntryFile.lastModified());
			this.store.put(rootEntry.getPath(), rootEntry);
			if (rootEntryFile.exists())
				indexEntry(rootEntry, rootEntryFile);
			if (LOGGER.isDebugEnabled()) {
				for (Entry entry : this.store.values()) {
					LOGGER.debug("Entry[" + entry + "] indexed.");
				}
			}
			LoggingUtils.debug(LOGGER, "Target[" + directoryPath + "] indexing finished.");
		}

		/**
		 * Recursive entry indexing.
		 * 
		 * @param parentEntry
		 *            - parent entry
		 * @param parentEntryFile
		 *            - parent file
		 */
		private void indexEntry(final Entry parentEntry, final File parentEntryFile) {
			// list() returns the names of the directory's immediate children.
			String[] names = parentEntryFile.list();
			// null when the directory went or can't be read since it was checked.
			if (names == null)
				return;
			// All names are recorded as children, including those skipped below. So a filtered or
			// unreadable name is in the parent's set but has no store entry, and it produces no
			// deleted event later.
			parentEntry.getEntries().addAll(Arrays.asList(names));
			for (String entryName : parentEntry.getEntries()) {
				// Example: parent "/data/in" and name "a.txt" give the key "/data/in/a.txt" when
				// the separator is "/".
				String entryPath = parentEntry.getPath() + File.separator + entryName;
				File entryFile = new File(entryPath);
				if (!entryFile.exists() || !entryFile.canRead() || !isFilePassFilter(entryFile))
					continue;

				Entry entry = new Entry(entryPath, entryFile.isDirectory());
				entry.setLastModificationTime(entryFile.lastModified());
				entry.setLength(entryFile.length());
				this.store.put(entryPath, entry);
				// Only DEEP inspection descends into subdirectories. Otherwise just the target's
				// direct children are tracked.
				if (entry.isDirectory() && configuration.getMonitoringInspection() == MonitoringInspection.DEEP) {
					indexEntry(entry, entryFile);
				}
			}
		}

		/**
		 * Scans directory and fires notifications if something changed at some depth.
		 */
		private void process() {
			// Three cases are handled. A known root that vanished fires targetDeleted and is
			// marked absent with DEFAULT_LMT, while its children stay stored. An absent root that
			// reappears as a directory fires targetCreated and is then compared against those
			// stored children. A present, known root fires targetUpdated only if its contents
			// changed.
			Entry rootEntry = this.store.get(directoryPath);
			File rootEntryFile = new File(rootEntry.getPath());
			if (!rootEntryFile.exists() && rootEntry.getLastModificationTime() != Entry.DEFAULT_LMT) {
				rootEntry.setLastModificationTime(Entry.DEFAULT_LMT);
				fireTargetDeleted();
				return;
			}
			if (rootEntryFile.exists() && rootEntry.getLastModificationTime() == Entry.DEFAULT_LMT) {
				// A file found at the path is only logged here, not thrown, so the watcher thread
				// keeps running and checks again next interval.
				if (!rootEntryFile.isDirectory()) {
					String message = "Target[" + directoryPath + "] process fail. Cause[Directory path points to a file].";
					LoggingUtils.warn(LOGGER, message);
					return;
				}
				rootEntry.setLastModificationTime(rootEntryFile.lastModified());
				fireTargetCreated();
				processEntry(rootEntry, rootEntryFile);
				return;
			}
			if (rootEntryFile.exists() && rootEntry.getLastModificationTime() != Entry.DEFAULT_LMT) {
				if (processEntry(rootEntry, rootEntryFile)) {
					fireTargetUpdated();
				}
			}
		}

		/**
		 * Recursive inner entries monitoring routine. Scans directory and fires notifications if something changed at some depth.
		 * 
		 * @param parentEntry
		 *            - parent entry
		 * @param parentEntryFile
		 *            - parent file
		 * @return {@code true} if has changes, {@code false} otherwise
		 */
		private boolean processEntry(final Entry parentEntry, final File parentEntryFile) {
			// Removals are handled first, then additions and changes. Nested removal fires deleted
			// events for descendants before the event for the removed entry itself.
			boolean result = false;
			String[] names = parentEntryFile.list();
			// The stored index is kept until a later scan can list the directory.
			if (names == null)
				return result;
			Set<String> entries = new HashSet<String>(Arrays.asList(names));
			for (Iterator<String> i = parentEntry.getEntries().iterator(); i.hasNext();) {
				String storedEntry = i.next();
				if (!entries.contains(storedEntry)) {
					// Iterator.remove() drops the name from the parent's child set while
					// iterating, without a ConcurrentModificationException.
					i.remove();
					Entry deleted = this.store.remove(parentEntry.getPath() + File.separator + storedEntry);
					if (deleted != null) {
						result = true;
						removeNestedEntries(deleted);
						fireEntryDeleted(deleted.getPath(), deleted.isDirectory() ? EntryType.DIRECTORY : EntryType.FILE);
					}
				}
			}
			// The current names, including ones the filters reject, become the child set, matching
			// what indexEntry() records.
			parentEntry.getEntries().addAll(entries);
			for (String entryName : entries) {
				String entryPath = parentEntry.getPath() + File.separator + entryName;
				File entryFile = new File(entryPath);
				Entry entry = this.store.get(entryPath);
				// A stored entry that becomes unreadable or stops passing the filters is skipped.
				// It stays in the store and fires no event.
				if (!entryFile.exists() || !entryFile.canRead() || !isFilePassFilter(entryFile))
					continue;

				if (entry == null) {
					entry = new Entry(entryPath, entryFile.isDirectory());
					entry.setLastModificationTime(entryFile.lastModified());
					entry.setLength(entryFile.length());
					this.store.put(entryPath, entry);
					result = true;
					fireEntryCreated(entryPath, entry.isDirectory() ? EntryType.DIRECTORY : EntryType.FILE);
				}
				else if (entryFile.isDirectory() != entry.isDirectory()) {
					removeNestedEntries(entry);
					fireEntryDeleted(entryPath, entry.isDirectory() ? EntryType.DIRECTORY : EntryType.FILE);
					entry = new Entry(entryPath, entryFile.isDirectory());
					entry.setLastModificationTime(entryFile.lastModified());
					entry.setLength(entryFile.length());
					this.store.put(entryPath, entry);
					result = true;
					fireEntryCreated(entryPath, entry.isDirectory() ? EntryType.DIRECTORY : EntryType.FILE);
				}
				else if (entryFile.lastModified() != entry.getLastModificationTime() || entryFile.length() != entry.getLength()) {
					entry.setLastModificationTime(entryFile.lastModified());
					entry.setLength(entryFile.length());
					this.store.put(entryPath, entry);
					result = true;
					fireEntryUpdated(entryPath, entry.isDirectory() ? EntryType.DIRECTORY : EntryType.FILE);
				}
				// Changes found by the nested call fire their own entry events, but its return
				// value is not added to result.
				if (entry.isDirectory() && configuration.getMonitoringInspection() == MonitoringInspection.DEEP) {
					processEntry(entry, entryFile);
				}
			}

			return result;
		}

		/**
		 * Removes the stored entries under a deleted entry and fires their deleted events.
		 * 
		 * @param deleted
		 *            - deleted entry
		 */
		private void removeNestedEntries(final Entry deleted) {
			// The whole store is scanned, so the cost grows with the number of tracked entries.
			// The trailing separator keeps "/data/in/a" from matching "/data/in/ab".
			for (Iterator<Entry> i = this.store.values().iterator(); i.hasNext();) {
				Entry nested = i.next();
				if (nested.getPath().startsWith(deleted.getPath() + File.separator)) {
					i.remove();
					fireEntryDeleted(nested.getPath(), nested.isDirectory() ? EntryType.DIRECTORY : EntryType.FILE);
				}
			}
		}

		/**
		 * Pause monitoring.
		 */
		public void pause() {
			// notify() wakes the run loop from its interval wait. The loop then sees the paused
			// flag and waits without a timeout until resume() or close().
			synchronized (this) {
				if (this.finished)
					throw new IllegalStateException("Monitoring finished.");
				if (this.paused)
					return;

				this.paused = true;
				this.notify();
			}
			LoggingUtils.debug(LOGGER, "Target[" + directoryPath + "] monitoring paused.");
		}

		/**
		 * Resume monitoring.
		 */
		public void resume() {
			// notify() wakes the untimed wait in the run loop, so a scan starts immediately
			// instead of after a full interval.
			synchronized (this) {
				if (this.finished)
					throw new IllegalStateException("Monitoring finished.");
				if (!this.paused)
					return;

				this.paused = false;
				this.notify();
			}
			LoggingUtils.debug(LOGGER, "Target[" + directoryPath + "] monitoring resumed.");
		}

		@Override
		public void close() {
			// A repeat call returns early, so closing twice logs once and throws nothing.
			synchronized (this) {
				if (this.finished)
					return;
				this.finished = true;
				this.notify();
			}
			LoggingUtils.debug(LOGGER, "Target[" + directoryPath + "] monitoring finished.");
		}

		@Override
		public void run() {
			// A whole scan runs while holding the watcher's monitor. pause(), resume() and close()
			// therefore block until the current scan ends; wait() releases the monitor between
			// scans.
			while (!this.finished) {
				try {
					synchronized (this) {
						if (this.paused) {
							this.wait();
							continue;
						}

						LoggingUtils.debug(LOGGER, "Target[" + directoryPath + "] processing started.");
						this.process();
						LoggingUtils.debug(LOGGER, "Target[" + directoryPath + "] processing finished.");
						// After a scan the thread waits up to the configured interval. A notify
						// from pause(), resume() or close() cuts the wait short.
						if (!this.finished || !this.paused) {
							this.wait(configuration.getMonitoringInterval());
						}
					}
				}
				catch (InterruptedException e) {
					String message = "Target[" + directoryPath + "] process interrupted.";
					LoggingUtils.error(LOGGER, message, e);
					throw new TargetRuntimeException(message, e);
				}
			}
			// The index is dropped only after a normal exit through the finished flag.
			this.store.clear();
		}

		/**
		 * Checks filter acceptance.
		 * 
		 * @param file
		 *            - file to check
		 * @return {@code true} if accepted by all filters, {@code false} otherwise
		 */
		private boolean isFilePassFilter(final File file) {
			// Every filter must accept the file. An empty filter list accepts everything.
			for (FileFilter filter : DirectoryTarget.this.fileFilters) {
				if (!filter.accept(file))
					return false;
			}
			return true;
		}
	}

	/**
	 * Directory representation in Target Store.
	 * 
	 */
	private static class Entry {

		/**
		 * Default last modification time.
		 */
		public static final long DEFAULT_LMT = 0L;

		/**
		 * Default entry length.
		 */
		public static final long DEFAULT_LENGTH = 0L;

		/**
		 * Entry path.
		 */
		private final String path;

		/**
		 * Entry is directory.
		 */
		private final boolean isDirectory;

		/**
		 * Entry content.
		 */
		private final Set<String> entries = new HashSet<String>();

		/**
		 * Last entry modification time.
		 */
		private long lastModificationTime = DEFAULT_LMT;

		/**
		 * Entry length.
		 */
		private long length = DEFAULT_LENGTH;

		/**
		 * Construct Entry instance with given params.
		 * 
		 * @param aPath
		 *            - path
		 * @param aIsDirectory
		 *            - is directory
		 */
		public Entry(final String aPath, final boolean aIsDirectory) {
			this.path = aPath;
			this.isDirectory = aIsDirectory;
		}

		/**
		 * Returns path.
		 * 
		 * @return String
		 */
		public String getPath() {
			return this.path;
		}

		/**
		 * Returns is directory sign.
		 * 
		 * @return boolean
		 */
		public boolean isDirectory() {
			return this.isDirectory;
		}

		/**
		 * Returns entry content.
		 * 
		 * @return {@link Set}&lt;{@link String}&gt;
		 */
		public Set<String> getEntries() {
			return this.entries;
		}

		/**
		 * Returns last modification time.
		 * 
		 * @return long
		 */
		public long getLastModificationTime() {
			return this.lastModificationTime;
		}

		/**
		 * @param aLastModificationTime
		 *            the lastModificationTime to set
		 */
		public void setLastModificationTime(final long aLastModificationTime) {
			this.lastModificationTime = aLastModificationTime;
		}

		/**
		 * Returns entry length.
		 * 
		 * @return long
		 */
		public long getLength() {
			return this.length;
		}

		/**
		 * @param aLength
		 *            the length to set
		 */
		public void setLength(final long aLength) {
			this.length = aLength;
		}

		@Override
		public String toString() {
			// This text is what the watcher constructor writes for each indexed entry when debug
			// logging is on.
			StringBuilder builder = new StringBuilder();
			builder.append("path=").append(this.path);
			builder.append(", isDirectory=").append(this.isDirectory);
			builder.append(", lastModificationTime=").append(this.lastModificationTime);
			builder.append(", length=").append(this.length);
			return builder.toString();
		}
	}

}
