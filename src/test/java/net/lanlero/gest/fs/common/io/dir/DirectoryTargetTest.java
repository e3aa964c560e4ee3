/*
 * Tests directory targets against a temporary folder. Each test builds targets through helpers
 * that track them for closing after the test, registers Recorders, changes files under "in" and
 * waits with Recorder.await for events in a given order. A 50 ms poll interval keeps changes well
 * inside the five-second wait. Where a test checks that an event is absent, a second "witness"
 * target on the same directory first proves the change was polled, so the absence means something.
 */
package net.lanlero.gest.fs.common.io.dir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lanlero.gest.fs.common.filter.FileFilter;
import net.lanlero.gest.fs.common.io.TargetRuntimeException;
import net.lanlero.gest.fs.common.io.dir.DirectoryTargetConfig.MonitoringInspection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryTargetTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every target built via build or track lands here, so closeTargets stops its watching after
	 * each test, passed or failed.
	 */
	private final List<DirectoryTarget> targets = new ArrayList<DirectoryTarget>();

	@After
	public void closeTargets() {
		for (DirectoryTarget target : this.targets)
			target.close();
	}

	@Test
	public void buildJoinsRootAndNameAndRejectsEmptyParts() {
		String root = this.tmp.getRoot().getPath();
		String expected = root + File.separator + "in";
		assertEquals(expected, build(root, "in", config()).getTargetPath());
		// A root ending with a separator must not give a doubled separator: both forms expect root
		// + separator + "in".
		assertEquals(expected, build(root + File.separator, "in", config()).getTargetPath());
		// An empty root and a null name must each raise IllegalArgumentException; fail throws
		// AssertionError, which the catch below does not swallow.
		for (String[] parts : new String[][] { { "", "in" }, { root, null } }) {
			try {
				build(parts[0], parts[1], config());
				fail("built with " + Arrays.toString(parts));
			}
			catch (IllegalArgumentException expectedException) {
				// the target refuses an empty part
			}
		}
	}

	@Test
	public void explicitConfigurationWinsElseNameAndEnvironmentShareOne() {
		DirectoryTargetConfig explicit = config();
		DirectoryTargetBuilder builder = new DirectoryTargetBuilder().setRootPath(this.tmp.getRoot().getPath()).setDirectoryName("in")
				.setConfigurationName("choice").setConfigurationEnv("test");
		assertSame(explicit, track(builder.setConfiguration(explicit).build()).getConfiguration());
		// With no explicit configuration the builder falls back to the instance shared by name
		// "choice" and environment "test".
		DirectoryTargetConfig shared = track(builder.setConfiguration(null).build()).getConfiguration();
		assertSame(shared, track(builder.build()).getConfiguration());
		assertSame(shared, DirectoryTargetConfig.getInstance("choice", "test"));
		// The key is the pair of name and environment, so ("choice", null) yields a different
		// instance.
		assertNotSame(shared, DirectoryTargetConfig.getInstance("choice", null));
	}

	@Test
	public void preparesTheDirectory() throws IOException {
		DirectoryTargetConfig autoCreate = config();
		autoCreate.setAutoCreate(true);
		assertTrue(build("made", autoCreate).getTargetFile().isDirectory());
		assertFalse(build("missing", config()).getTargetFile().exists());
		this.tmp.newFile("file");
		try {
			// "file" is an existing regular file, so preparing it as a directory must throw
			// TargetRuntimeException.
			build("file", autoCreate);
			fail("built on a file");
		}
		catch (TargetRuntimeException expected) {
			// a file is no directory
		}
	}

	@Test
	public void reportsEntryChanges() throws Exception {
		// Written before the target starts, so it belongs to the initial state and must never be
		// reported as created (checked at the end).
		write("old", "x");
		Recorder recorder = watch(config());
		write("a", "1");
		// await matches a subsequence, so each entry event must come before a later targetUpdated.
		recorder.await("entryCreated a FILE", "targetUpdated");
		write("a", "12");
		recorder.await("entryUpdated a FILE", "targetUpdated");
		delete("a");
		recorder.await("entryDeleted a FILE", "targetUpdated");
		assertTrue(new File(in(), "d").mkdir());
		recorder.await("entryCreated d DIRECTORY", "targetUpdated");
		assertFalse(recorder.events.contains("entryCreated old FILE"));
	}

	@Test
	public void depthAndFiltersChooseTheReportedEntries() throws Exception {
		assertTrue(new File(in(), "sub").mkdirs());
		DirectoryTargetConfig deep = config();
		deep.setMonitoringInspection(MonitoringInspection.DEEP);
		Recorder deepRecorder = watch(deep);
		DirectoryTargetConfig filtered = config();
		filtered.setFileFilters(Collections.singletonList(skipFilter()));
		Recorder shallowRecorder = watch(filtered);
		write("sub/f", "1");
		write("x.skip", "1");
		write("y", "1");
		deepRecorder.await("entryCreated sub/f FILE");
		// x.skip was written before y, so once y has been reported the filter must have seen
		// x.skip too, which makes the checks below meaningful.
		shallowRecorder.await("entryCreated y FILE", "targetUpdated");
		assertFalse(shallowRecorder.events.contains("entryCreated sub/f FILE"));
		assertFalse(shallowRecorder.events.contains("entryCreated x.skip FILE"));
		// a subdirectory that goes with its contents takes them from the index
		assertTrue(new File(in(), "sub").renameTo(this.tmp.newFolder("moved")));
		deepRecorder.await("entryDeleted sub/f FILE");
		write("sub/f", "1");
		// Expects two separate creations of sub/f with the deletion between them.
		deepRecorder.await("entryCreated sub/f FILE", "entryDeleted sub/f FILE", "entryCreated sub/f FILE");
	}

	@Test
	public void reportsTheDirectoryItself() throws Exception {
		Recorder recorder = watch(config());
		write("f", "1");
		// "in" does not exist when watching starts; write creates it, so targetCreated comes
		// first.
		recorder.await("targetCreated", "entryCreated f FILE");
		delete("f");
		// The directory has to be empty for delete to succeed, hence f is removed first.
		assertTrue(in().delete());
		recorder.await("targetCreated", "entryCreated f FILE", "targetDeleted");
		assertTrue(in().mkdir());
		recorder.await("targetCreated", "entryCreated f FILE", "targetDeleted", "targetCreated");
		// a directory that can't be listed for a while, here replaced by a file, is watched on
		assertTrue(in().delete());
		assertTrue(in().createNewFile());
		// About five 50 ms polls find a file where the directory should be.
		Thread.sleep(250L);
		assertTrue(in().delete());
		write("g", "1");
		// g being reported proves polling went on after the directory could not be listed.
		recorder.await("targetCreated", "entryCreated f FILE", "targetDeleted", "targetCreated", "entryCreated g FILE");
	}

	@Test
	public void pauseResumeCloseAndUnregister() throws Exception {
		assertTrue(in().mkdir());
		Recorder witness = watch(config());
		DirectoryTarget target = build("in", config());
		Recorder recorder = new Recorder();
		Recorder unregistered = new Recorder();
		target.registerListener(recorder);
		target.registerListener(unregistered);
		// Unregistered before any event, so it must record nothing at all.
		target.unregisterListener(unregistered);

		target.pause();
		write("a", "1");
		// The witness proves the change was polled while this target was paused.
		witness.await("entryCreated a FILE", "targetUpdated");
		assertEquals(Collections.emptyList(), recorder.events);
		target.resume();
		// The change made during the pause is reported after resume.
		recorder.await("entryCreated a FILE");

		target.close();
		write("b", "1");
		witness.await("entryCreated b FILE", "targetUpdated");
		assertFalse(recorder.events.contains("entryCreated b FILE"));
		// Stays empty through every change of this test.
		assertEquals(Collections.emptyList(), unregistered.events);
	}

	@Test
	public void configurationChangeReinitializesTheTarget() throws Exception {
		assertTrue(in().mkdir());
		DirectoryTargetConfig config = config();
		Recorder recorder = watch(config);
		Recorder witness = watch(config());
		// Changes the configuration of a running target; the filter must take effect without
		// rebuilding it.
		config.setFileFilters(Collections.singletonList(skipFilter()));
		write("x.skip", "1");
		write("y", "1");
		recorder.await("entryCreated y FILE", "targetUpdated");
		assertFalse(recorder.events.contains("entryCreated x.skip FILE"));

		// After monitoring is turned off, z must not reach this recorder though the witness sees
		// it.
		config.setMonitored(false);
		write("z", "1");
		witness.await("entryCreated z FILE", "targetUpdated");
		assertFalse(recorder.events.contains("entryCreated z FILE"));
	}

	@Test
	public void failingListenerDoesNotStopTheOthers() throws Exception {
		assertTrue(in().mkdir());
		DirectoryTarget target = build("in", config());
		// Registered first and throws on each created entry; the next listener must still get the
		// event.
		target.registerListener(new Recorder() {
			@Override
			public void entryCreated(final String path, final EntryType type) {
				throw new IllegalStateException("listener failure");
			}
		});
		Recorder recorder = new Recorder();
		target.registerListener(recorder);
		write("a", "1");
		recorder.await("entryCreated a FILE");
	}

	private DirectoryTargetConfig config() {
		DirectoryTargetConfig config = new DirectoryTargetConfig();
		// 50 ms instead of the default 1000 ms keeps the tests fast.
		config.setMonitoringInterval(50L);
		return config;
	}

	private FileFilter skipFilter() {
		return new FileFilter() {
			@Override
			public boolean accept(final File file) {
				// Rejects names ending in ".skip", e.g. "x.skip"; "y" passes.
				return !file.getName().endsWith(".skip");
			}
		};
	}

	private File in() {
		return new File(this.tmp.getRoot(), "in");
	}

	private void write(final String name, final String content) throws IOException {
		File file = new File(in(), name);
		// mkdirs also creates "in" itself, which is how the directory first appears in
		// reportsTheDirectoryItself.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	private void delete(final String name) {
		assertTrue(new File(in(), name).delete());
	}

	private DirectoryTarget track(final DirectoryTarget target) {
		this.targets.add(target);
		return target;
	}

	private DirectoryTarget build(final String rootPath, final String directoryName, final DirectoryTargetConfig config) {
		return track(new DirectoryTargetBuilder().setRootPath(rootPath).setDirectoryName(directoryName).setConfiguration(config).build());
	}

	private DirectoryTarget build(final String directoryName, final DirectoryTargetConfig config) {
		return build(this.tmp.getRoot().getPath(), directoryName, config);
	}

	private Recorder watch(final DirectoryTargetConfig config) {
		Recorder recorder = new Recorder();
		// The target is tracked for closing; only the recorder is handed back.
		build("in", config).registerListener(recorder);
		return recorder;
	}

	/**
	 * Records events with entry paths relative to the "in" directory.
	 */
	private class Recorder implements DirectoryTargetListener {

		final List<String> events = new CopyOnWriteArrayList<String>();

		/**
		 * Waits, at most five seconds, until the given events have been recorded in that order.
		 */
		void await(final String... expected) throws InterruptedException {
			long deadline = System.currentTimeMillis() + 5000L;
			while (!inOrder(expected)) {
				// Fails once the deadline passes, listing every event recorded so far.
				assertTrue("expected " + Arrays.toString(expected) + " in " + this.events, System.currentTimeMillis() < deadline);
				Thread.sleep(10L);
			}
		}

		private boolean inOrder(final String[] expected) {
			// Greedy subsequence match: with events [targetCreated, targetUpdated, entryCreated f
			// FILE] and expected [targetCreated, entryCreated f FILE], found becomes 1 at the
			// first event, stays 1, and reaches 2 at the third, so the match succeeds. A repeated
			// expected event needs a repeated recorded event.
			int found = 0;
			for (String event : this.events) {
				if (found < expected.length && event.equals(expected[found]))
					found++;
			}
			return found == expected.length;
		}

		private void entry(final String kind, final String path, final EntryType type) {
			// Strips the "in" path plus one separator, e.g. a path under in ending in sub/f
			// becomes "sub/f"; the reported path must start with in().getPath().
			this.events.add(kind + " " + path.substring(in().getPath().length() + 1) + " " + type);
		}

		@Override
		public void targetCreated() {
			this.events.add("targetCreated");
		}

		@Override
		public void targetUpdated() {
			this.events.add("targetUpdated");
		}

		@Override
		public void targetDeleted() {
			this.events.add("targetDeleted");
		}

		@Override
		public void entryCreated(final String path, final EntryType type) {
			entry("entryCreated", path, type);
		}

		@Override
		public void entryUpdated(final String path, final EntryType type) {
			entry("entryUpdated", path, type);
		}

		@Override
		public void entryDeleted(final String path, final EntryType type) {
			entry("entryDeleted", path, type);
		}
	}

}
