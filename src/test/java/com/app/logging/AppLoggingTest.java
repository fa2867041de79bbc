/*
 * Drives AppLogUtils and AppLogger the way a caller does, against a real settings file in the
 * working directory and real log files in the appLog.logDir folder. Before every test the settings
 * file is rewritten with both separate-file flags on and the config is reloaded with true, which
 * the reload test shows also replaces cached loggers. Each test uses its own J-numbered database
 * id, so its log files never collide with another test's. Expected log file names come from log(),
 * and files are read back with read().
 */
package com.app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls the library as a caller does. Surefire runs it in target/ with appLog.logDir set (pom.xml).
 */
public class AppLoggingTest {
	static final File SETTINGS = new File(System.getProperty("user.dir"), "app_logging.properties");
	static final File LOG_DIR = new File(System.getProperty("appLog.logDir"));
	/**
	 * 50 * 0.9 MiB is 47185920 bytes. The size tests show that a file longer than this is skipped,
	 * while a file of exactly this size is still appended to.
	 */
	static final long FULL = (long) (50 * 0.9 * 1024 * 1024);
	/**
	 * Each settings() call sets the file's modification time one more minute into the past (-60 s,
	 * then -120 s, and so on), so every write gets a modification time different from the last.
	 */
	static int edits = 0;

	@BeforeClass
	public static void emptyLogDir() {
		AppLogUtils.getLogger("Init", "Init", null); // loads the classes, which make the log folder
		// Clears files from earlier runs so that sequence numbers and contents start fresh.
		for (File f : LOG_DIR.listFiles()) f.delete();
	}

	@Before
	public void resetSettings() throws IOException {
		settings();
		// The reload with true runs after the base settings are written, so it picks up the
		// default flags.
		AppLogUtils.reloadLoggingConfig(true);
	}

	/** Writes the settings file as a user edits it: both flags on, then the given lines. */
	static void settings(String... lines) throws IOException {
		List<String> all = new ArrayList<String>(Arrays.asList("separateFile4DbIdFlag=true", "separateFile4ModuleFlag=true"));
		all.addAll(Arrays.asList(lines));
		Files.write(SETTINGS.toPath(), all);
		SETTINGS.setLastModified(System.currentTimeMillis() - 60000L * ++edits);
	}

	static File log(String loggerId, int n) {
		// Builds names such as yyyyMMdd_J2_Msg_1.log: today's date, then the logger id, then "_"
		// and the sequence number.
		return new File(LOG_DIR, new SimpleDateFormat("yyyyMMdd").format(new Date()) + loggerId + "_" + n + ".log");
	}

	static String read(File f) throws IOException {
		// A missing file reads as "", so the assertFalse(contains) checks also pass when nothing
		// was ever written.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void getLoggerWritesNewPairAndCachesTheLogger() throws IOException {
		// Without a settings file, getLogger must create one and add the new pair with
		// enableLog=true and logLevel=ERROR.
		SETTINGS.delete();
		AppLogger logger = AppLogUtils.getLogger("J1", "Get", "u1");
		String text = read(SETTINGS);
		assertTrue(text.contains("J1.Get.enableLog=true"));
		assertTrue(text.contains("J1.Get.logLevel=ERROR"));
		assertSame(logger, AppLogUtils.getLogger("J1", "Get", "u1"));
	}

	@Test
	public void generateLogWritesLinesAtOrAboveTheLevel() throws Exception {
		AppLogger logger = AppLogUtils.getLogger("J2", "Msg", " u2 ");
		// INFO is below the default ERROR level, so "quiet" must not appear in the file.
		logger.generateLog("quiet", LogLevel.INFO);
		logger.generateLog("loud", LogLevel.ERROR);
		String[] lines = read(log("_J2_Msg", 1)).split("\n");
		// A new file opens with a creation banner line before any entries.
		assertTrue(lines[0].endsWith("Created ******************************"));
		String last = lines[lines.length - 1];
		assertTrue(last, last.matches("\\d{4}\\.\\d\\d\\.\\d\\d\\.\\d\\d:\\d\\d:\\d\\d\\.\\d{3} ERROR u2 "
				+ Thread.currentThread().getName() + "    loud"));
		assertFalse(read(log("_J2_Msg", 1)).contains("quiet"));
		// A different user id for the same database and module writes to the same file, because
		// the file id leaves out the user.
		AppLogUtils.getLogger("J2", "Msg", "u3").generateLog("next user", LogLevel.ERROR);
		assertTrue(read(log("_J2_Msg", 1)).contains(" ERROR u3 " + Thread.currentThread().getName() + "    next user"));

		// Loggers on other threads write at once; each file's times must never go back.
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			final AppLogger each = AppLogUtils.getLogger("J2", "Thread" + i, null);
			// Eight threads each write 20000 lines to their own module's file at the same time.
			threads[i] = new Thread(() -> { for (int k = 0; k < 20000; k++) each.generateLog("tick", LogLevel.ERROR); });
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++) {
			threads[i].join();
			String previous = "";
			for (String line : Files.readAllLines(log("_J2_Thread" + i, 1).toPath())) {
				if (!line.endsWith("tick")) continue;
				// Each line starts with its timestamp, so within one day string order is time
				// order.
				assertTrue(previous + " then " + line, line.compareTo(previous) >= 0);
				previous = line;
			}
		}
	}

	@Test
	public void generateLogWritesAnExceptionAtError() throws IOException {
		// The exception overload logs at ERROR and writes the stack trace, including this test's
		// frames.
		AppLogUtils.getLogger("J3", "Ex", null).generateLog(new IllegalStateException("broken"));
		String text = read(log("_J3_Ex", 1));
		assertTrue(text.contains(" ERROR " + Thread.currentThread().getName() + "    java.lang.IllegalStateException: broken"));
		assertTrue(text.contains("at com.app.logging.AppLoggingTest"));
	}

	@Test
	public void editOfTheFileReachesCachedLoggersAndDisables() throws IOException {
		AppLogger logger = AppLogUtils.getLogger("J4", "Edit", null);
		// Only the file is edited here, with no reload call, yet the cached logger starts logging
		// at INFO.
		settings("J4.Edit.enableLog=true", "J4.Edit.logLevel=INFO");
		assertSame(logger, AppLogUtils.getLogger("J4", "Edit", null));
		logger.generateLog("now shown", LogLevel.INFO);
		assertTrue(read(log("_J4_Edit", 1)).contains("now shown"));

		settings("J4.Edit.enableLog=false", "J4.Edit.logLevel=INFO");
		AppLogUtils.getLogger("J4", "Edit", null).generateLog("off", LogLevel.ERROR);
		assertFalse(read(log("_J4_Edit", 1)).contains("off"));
		// A disabled logger writes nothing, and no Disabled fallback file is created.
		assertFalse(log("Disabled", 1).exists());
	}

	@Test
	public void flagsChooseTheLoggerIdAndFileName() throws IOException {
		// With the module flag off the id is "_J5". With both flags off, the next case shows every
		// logger sharing "_Log".
		settings("separateFile4ModuleFlag=false");
		AppLogUtils.getLogger("J5", "Flag", null).generateLog("by db", LogLevel.ERROR);
		assertTrue(read(log("_J5", 1)).contains("by db"));

		settings("separateFile4ModuleFlag=false", "separateFile4DbIdFlag=false");
		AppLogUtils.getLogger("J5", "Flag", null).generateLog("one file", LogLevel.ERROR);
		assertTrue(read(log("_Log", 1)).contains("one file"));
	}

	@Test
	public void reloadSortsKeysListsMissingPairsAndResetsTheCache() throws IOException {
		AppLogger cached = AppLogUtils.getLogger("J6", "Gone", null);
		settings("b.M.logLevel=INFO", "a.M.enableLog=true");
		// A reload with false rewrites the file. The two leading lines are skipped, the flags stay
		// first, and the other keys come in sorted order (upper case sorts before lower case). The
		// cached J6.Gone logger, which has no entry in the file, is added with enableLog=false.
		AppLogUtils.reloadLoggingConfig(false);
		List<String> lines = Files.readAllLines(SETTINGS.toPath());
		assertEquals(Arrays.asList("separateFile4DbIdFlag=true", "separateFile4ModuleFlag=true", "J6.Gone.enableLog=false",
				"a.M.enableLog=true", "b.M.logLevel=INFO"), lines.subList(2, lines.size()));

		AppLogUtils.reloadLoggingConfig(true);
		// A reload with true empties the cache, so the same key yields a new logger.
		assertNotSame(cached, AppLogUtils.getLogger("J6", "Gone", null));
	}

	@Test
	public void logDirComesFromAppLogLogDirBeforeJboss() {
		// Both folder properties are set, and appLog.logDir must win, so nothing lands in the
		// jboss folder.
		File jboss = new File(System.getProperty("jboss.server.log.dir"), log("_J7_Dir", 1).getName());
		jboss.delete();
		AppLogUtils.getLogger("J7", "Dir", null).generateLog("here", LogLevel.ERROR);
		assertTrue(log("_J7_Dir", 1).exists());
		assertFalse(jboss.exists());
	}

	@Test
	public void fullFilesAreSkippedAndSmallerOnesAppendedTo() throws IOException {
		// A file one byte over FULL is skipped, so the write goes to _2.
		try (RandomAccessFile full = new RandomAccessFile(log("_J8_Full", 1), "rw")) { full.setLength(FULL + 1); }
		AppLogUtils.getLogger("J8", "Full", null).generateLog("skipped one", LogLevel.ERROR);
		assertTrue(read(log("_J8_Full", 2)).contains("skipped one"));

		try (RandomAccessFile part = new RandomAccessFile(log("_J8_Part", 1), "rw")) { part.setLength(FULL); }
		AppLogger logger = AppLogUtils.getLogger("J8", "Part", null);
		// 52428800 - 47185920 = 5242880 characters. A file that starts at exactly FULL takes the
		// whole write and grows past 50 MiB, and only the next write rolls over to _2.
		char[] big = new char[(int) (50 * 1024 * 1024 - FULL)];
		Arrays.fill(big, 'x');
		logger.generateLog(new String(big), LogLevel.ERROR);
		assertTrue(log("_J8_Part", 1).length() > 50 * 1024 * 1024);
		assertFalse(log("_J8_Part", 2).exists());
		logger.generateLog("rolled", LogLevel.ERROR);
		assertTrue(read(log("_J8_Part", 2)).contains("rolled"));
	}

	@Test
	public void closeThenWriteOpensTheNextFile() throws IOException {
		AppLogger logger = AppLogUtils.getLogger("J9", "Close", null);
		logger.generateLog("first", LogLevel.ERROR);
		// After close, the next write opens _2 rather than reopening _1.
		logger.close();
		logger.generateLog("second", LogLevel.ERROR);
		assertTrue(read(log("_J9_Close", 1)).contains("first"));
		assertTrue(read(log("_J9_Close", 2)).contains("second"));
	}

	@Test
	public void logLevelNamesMapBothWays() {
		assertEquals(LogLevel.WARNING, LogLevel.getLogLevel("WARNING"));
		assertEquals("INFO", LogLevel.getLogLevel(LogLevel.INFO));
		// Unknown names, including lower-case "warning" and null, fall back to ERROR, while an
		// unknown number gives null.
		assertEquals(LogLevel.ERROR, LogLevel.getLogLevel("warning"));
		assertEquals(LogLevel.ERROR, LogLevel.getLogLevel((String) null));
		assertNull(LogLevel.getLogLevel(3));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sweepDropsLoggersIdleFor31Hours() throws Exception {
		AppLogger idle = AppLogUtils.getLogger("J10", "Idle", null);
		Field map = AppLogUtils.class.getDeclaredField("loggerObjectMap");
		Field stamp = AppLogUtils.class.getDeclaredField("cleanUpTimeStamp");
		map.setAccessible(true);
		stamp.setAccessible(true);
		((Map<String, AppLoggerDTO>) map.get(null)).get("_J10_Idle").setLastAccessedTime(System.currentTimeMillis() - 31 * 3600000L);
		// Backdating cleanUpTimeStamp by two hours makes the next getLogger run the sweep, which
		// drops the idle entry and builds a new logger.
		stamp.setLong(null, System.currentTimeMillis() - 2 * 3600000L);
		assertNotSame(idle, AppLogUtils.getLogger("J10", "Idle", null));
	}
}
