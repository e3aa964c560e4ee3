/*
 * Builds a directory target from the command-line arguments with its own configuration that
 * creates the directory if missing and polls every 500 ms, optionally over the whole tree, then
 * prints each listener event until standard input gives a line or ends, and closes the target. A
 * single anonymous listener does all the printing.
 */
package net.lanlero.gest.fs.common.io.dir;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.lanlero.gest.fs.common.io.dir.DirectoryTargetConfig.MonitoringInspection;

/**
 * Watches a directory and prints every event until a line or end of input arrives on standard input.
 * <p>
 * Arguments: rootPath directoryName [DEEP]
 */
public final class DirectoryTargetExample {

	private DirectoryTargetExample() {
	}

	public static void main(final String[] args) throws Exception {
		// A fresh instance rather than getInstance, so no other target shares these settings.
		DirectoryTargetConfig configuration = new DirectoryTargetConfig();
		configuration.setAutoCreate(true);
		configuration.setMonitoringInterval(500L);
		// The third argument must match a constant name exactly, e.g. "DEEP"; "deep" makes valueOf
		// throw IllegalArgumentException.
		if (args.length > 2)
			configuration.setMonitoringInspection(MonitoringInspection.valueOf(args[2]));

		// With fewer than two arguments args[0] or args[1] throws ArrayIndexOutOfBoundsException
		// before anything is watched.
		DirectoryTarget target = new DirectoryTargetBuilder().setRootPath(args[0]).setDirectoryName(args[1]).setConfiguration(configuration).build();
		target.registerListener(new DirectoryTargetListener() {
			@Override
			public void targetCreated() {
				System.out.println("targetCreated " + target.getTargetPath());
			}

			@Override
			public void targetUpdated() {
				System.out.println("targetUpdated " + target.getTargetPath());
			}

			@Override
			public void targetDeleted() {
				System.out.println("targetDeleted " + target.getTargetPath());
			}

			@Override
			public void entryCreated(final String path, final EntryType type) {
				System.out.println("entryCreated " + path + " " + type);
			}

			@Override
			public void entryUpdated(final String path, final EntryType type) {
				System.out.println("entryUpdated " + path + " " + type);
			}

			@Override
			public void entryDeleted(final String path, final EntryType type) {
				System.out.println("entryDeleted " + path + " " + type);
			}
		});
		System.out.println("Watching " + target.getTargetPath() + "; press Enter to stop.");
		// readLine returns a line or null at end of input, and either ends the wait.
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		target.close();
	}

}
