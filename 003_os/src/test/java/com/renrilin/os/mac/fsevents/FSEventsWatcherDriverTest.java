/*
 * Exercises FSEventsWatcherDriver without native code. RecordingLib records the driver's native
 * calls as strings, and QueueingWatcher queues every report the driver makes; each test asserts on
 * those two lists. Events reach the driver only through its fileEventCallback, which fire invokes
 * directly with memory laid out by hand. Rescans run on scanWorker, so reports are read with take,
 * which waits, rather than straight from the queue. JUnit creates a new instance per test, so each
 * test gets its own lib, watcher and worker.
 */
package com.renrilin.os.mac.fsevents;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.jna.mac.FSEventsLib;
import com.renrilin.os.mac.fsevents.FSEventsWatcherDriver.MacCpnativeLogLevel;
import com.renrilin.os.util.NativeLogLevelTranslator;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.event.Level;

/**
 * Runs the driver on a stand-in FSEventsLib while the OS is reported as macOS; events are built in
 * native memory with the layout the callback reads.
 */
class FSEventsWatcherDriverTest {
    /**
     * Values written into each event's type field. The tests expect 0 to report created, 1
     * modified, 2 deleted, 3 a rescan and 4 a root change; reportsChanges shows that any other
     * value, such as 5, reports nothing.
     */
    private static final int CREATED = 0, MODIFIED = 1, DELETED = 2, RESCAN = 3, ROOT_CHANGED = 4;
    /**
     * The real os.name, kept so restoreOs can put it back.
     */
    private static String osName;

    /**
     * One event as fire writes it into native memory: path, directory flag and type code.
     */
    record Event(String path, boolean isDirectory, int type) {}

    /** Stand-in for the native watcher library: records each call. */
    static class RecordingLib implements FSEventsLib {
        /**
         * Every native call in order, with paths rendered by Arrays.toString, so tests compare
         * exact strings such as "create [/tmp/x/a]".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Returned by every create call, so all later calls name this same handle.
         */
        final C42FileWatcher watcher = new C42FileWatcher();

        RecordingLib() {
            // Gives the handle a real, non-null native address of 8 bytes.
            watcher.setPointer(new Memory(8));
        }

        public C42FileWatcher c42_live_file_watcher_create(c42_file_watcher_callback callback, String[] paths,
                                                           int numPaths, double latency) {
            // Callback and latency are ignored; tests reach the driver's callback through
            // driver.fileEventCallback instead.
            calls.add("create " + Arrays.toString(paths));
            return watcher;
        }

        public void c42_file_watcher_add_paths(C42FileWatcher watcher, String[] paths, int numPaths) {
            calls.add("add " + Arrays.toString(paths));
        }

        public void c42_file_watcher_remove_paths(C42FileWatcher watcher, String[] paths, int numPaths) {
            calls.add("remove " + Arrays.toString(paths));
        }

        public void c42_file_watcher_start_watching(C42FileWatcher watcher) {
            calls.add("start");
        }

        public void c42_file_watcher_set_log_level(C42FileWatcher watcher, int logLevel) {
            calls.add("log level " + logLevel);
        }

        public void c42_file_watcher_invalidate(C42FileWatcher watcher) {
            calls.add("invalidate");
        }

        public void c42_free_file_watcher_events(Pointer events, long numEvents) {
            // Records only the count, which reportsChanges checks against the whole batch size.
            calls.add("free " + numEvents);
        }
    }

    /** The caller's FileWatcher: queues what it is told. */
    static class QueueingWatcher extends FileWatcher {
        /**
         * A blocking queue, so reports added on the worker thread reach the test thread, and take
         * can wait for them.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void fileCreated(String path, boolean isDirectory) {
            events.add("created " + path + " " + isDirectory);
        }

        public void fileModified(String path, boolean isDirectory) {
            events.add("modified " + path + " " + isDirectory);
        }

        public void fileDeleted(String path, boolean isDirectory) {
            events.add("deleted " + path + " " + isDirectory);
        }

        public void rootChanged() {
            events.add("rootChanged");
        }

        public void finished() {
            events.add("finished");
        }
    }

    /**
     * A new temporary folder per test, removed afterwards; the rescan and root-change tests need
     * real files in it.
     */
    @TempDir
    Path dir;

    /**
     * A single thread runs rescans one after another in submission order, which the rescan test
     * relies on.
     */
    private final ExecutorService scanWorker = Executors.newSingleThreadExecutor();
    private final RecordingLib lib = new RecordingLib();
    private final QueueingWatcher watcher = new QueueingWatcher();

    @BeforeAll
    static void reportMacOs() {
        // JNA reads os.name once, when it first loads: load it before the property changes.
        assertTrue(Platform.isLinux());
        osName = System.getProperty("os.name");
        // Any other value makes the driver constructor throw, as watchesFolders shows with
        // "Linux".
        System.setProperty("os.name", "Mac OS X");
    }

    @AfterAll
    static void restoreOs() {
        // Puts the saved value back so later test classes see the real OS.
        System.setProperty("os.name", osName);
    }

    @AfterEach
    void stopScanWorker() {
        // Interrupts and stops the worker if the test did not stop the driver, so no thread
        // outlives its test.
        scanWorker.shutdownNow();
    }

    private FSEventsWatcherDriver driver(FileUtilityService fileUtilityService, boolean enableCaseCorrection) {
        // Each driver shares the test's worker, lib and watcher, so the assertions see everything
        // it does.
        FSEventsWatcherDriver driver = new FSEventsWatcherDriver(scanWorker, lib, fileUtilityService, enableCaseCorrection);
        // Attached before any event is fired, so every report lands in the queue.
        driver.setFileWatcher(watcher);
        return driver;
    }

    /**
     * Builds an array of events.length pointers, each pointing to a 16-byte event: the path
     * pointer at offset 0, the directory byte (1 or 0) at 8 and the type int at 12. With three
     * events on a 64-bit JVM, the array is 24 bytes and event i's pointer sits at offset 8*i.
     */
    private static void fire(FSEventsWatcherDriver driver, Event... events) {
        // Keeps every block reachable. JNA frees a Memory's native block once the object is
        // collected, so without this list and the fence below the callback could read freed
        // memory.
        List<Memory> memory = new ArrayList<>();
        Memory array = new Memory((long) Native.POINTER_SIZE * events.length);
        for (int i = 0; i < events.length; i++) {
            byte[] path = events[i].path().getBytes(UTF_8);
            // One byte more than the UTF-8 length, so the path reads as a zero-terminated C
            // string.
            Memory pathMemory = new Memory(path.length + 1);
            pathMemory.write(0, path, 0, path.length);
            pathMemory.setByte(path.length, (byte) 0);
            Memory event = new Memory(16);
            event.setPointer(0, pathMemory);
            event.setByte(8, (byte) (events[i].isDirectory() ? 1 : 0));
            event.setInt(12, events[i].type());
            array.setPointer((long) i * Native.POINTER_SIZE, event);
            memory.add(pathMemory);
            memory.add(event);
        }
        // Called on the test thread just as native code would call it; the driver then hands the
        // array back to lib's free, which records the count.
        driver.fileEventCallback.invoke(array, events.length);
        Reference.reachabilityFence(memory);
    }

    /**
     * Waits up to 10 seconds for each of count reports and returns them in arrival order; on a
     * timeout, the failure message lists what did arrive.
     */
    private List<String> take(int count) throws InterruptedException {
        List<String> taken = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String event = watcher.events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event, "only got " + taken);
            taken.add(event);
        }
        return taken;
    }

    /**
     * The first startWatching creates the watcher with a's path and starts it; the second adds b's
     * path and starts again. Watching a a second time throws before any native call, so the list
     * still has four entries. Neither a nor b exists on disk.
     */
    @Test
    void watchesFolders() {
        FSEventsWatcherDriver driver = driver(new FileUtilityService(), false);
        File a = dir.resolve("a").toFile();
        File b = dir.resolve("b").toFile();

        driver.startWatching(List.of(a), true);
        driver.startWatching(List.of(b), true);
        assertThrows(IllegalArgumentException.class, () -> driver.startWatching(List.of(a), false));
        assertEquals(List.of("create [" + a + "]", "start", "add [" + b + "]", "start"), lib.calls);
        // watchedPathRoots holds path strings, not File objects.
        assertEquals(Set.of(a.getPath(), b.getPath()), driver.watchedPathRoots);

        // Stopping a removes only its path and leaves b watched; the remove is the fifth call.
        driver.stopWatchingAll(List.of(a));
        assertEquals("remove [" + a + "]", lib.calls.get(4));
        assertEquals(Set.of(b.getPath()), driver.watchedPathRoots);

        // Under any OS name other than the macOS one, building a driver fails; the finally block
        // restores the macOS name so later tests can still construct drivers.
        System.setProperty("os.name", "Linux");
        try {
            assertThrows(IllegalArgumentException.class, () -> driver(new FileUtilityService(), false));
        } finally {
            System.setProperty("os.name", "Mac OS X");
        }
    }

    /**
     * Four events arrive in one batch. The three known types are reported in batch order and type
     * 5 is dropped, yet the single free call counts all 4. No create appears because nothing was
     * watched.
     */
    @Test
    void reportsChanges() throws InterruptedException {
        FSEventsWatcherDriver driver = driver(new FileUtilityService(), false);
        fire(driver, new Event("/w/new.txt", false, CREATED), new Event("/w/folder", true, MODIFIED),
            new Event("/w/old.txt", false, DELETED), new Event("/w/dropped", false, 5));

        assertEquals(List.of("created /w/new.txt false", "modified /w/folder true", "deleted /w/old.txt false"), take(3));
        assertTrue(watcher.events.isEmpty());
        assertEquals(List.of("free 4"), lib.calls);
    }

    /**
     * sub is dir/sub and holds the folder inner and the file x.txt. A rescan of the watched root
     * dir reports nothing, while a rescan of sub reports its two children but not sub itself.
     */
    @Test
    void rescansSubFoldersButNotWatchedRoots() throws IOException, InterruptedException {
        FSEventsWatcherDriver driver = driver(new FileUtilityService(), false);
        Path sub = Files.createDirectories(dir.resolve("sub/inner")).getParent();
        Files.writeString(sub.resolve("x.txt"), "x");
        driver.startWatching(List.of(dir.toFile()), true);

        // Scans run in order on one worker: a scan of the root would report sub first.
        fire(driver, new Event(dir.toString(), true, RESCAN));
        fire(driver, new Event(sub.toString(), true, RESCAN));

        // Compared as a set because the walk returns siblings in no fixed order.
        assertEquals(Set.of("modified " + sub.resolve("inner") + " true", "modified " + sub.resolve("x.txt") + " false"),
            Set.copyOf(take(2)));
        // A quiet 200 ms shows that the root rescan produced no reports at all, not merely later
        // ones.
        assertNull(watcher.events.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * A root change on a file reports that file as modified and then rootChanged; on a folder
     * (dir) it reports only rootChanged. Neither path had to be watched first.
     */
    @Test
    void reportsRootChanges() throws IOException, InterruptedException {
        FSEventsWatcherDriver driver = driver(new FileUtilityService(), false);
        Path fileRoot = Files.writeString(dir.resolve("root.txt"), "r");

        fire(driver, new Event(fileRoot.toString(), false, ROOT_CHANGED));
        assertEquals(List.of("modified " + fileRoot + " false", "rootChanged"), take(2));

        fire(driver, new Event(dir.toString(), true, ROOT_CHANGED));
        assertEquals(List.of("rootChanged"), take(1));
        assertTrue(watcher.events.isEmpty());
    }

    @Test
    void correctsEventPathsToTheCaseOfThePathSelection() throws InterruptedException {
        // getTransformedPath swaps a key found at the start of the path for its value, so
        // "/Music/a.mp3" with key "/Music" becomes "/music/a.mp3"; a path under no key comes back
        // unchanged.
        assertEquals("/music/a.mp3", FSEventsWatcherDriver.getTransformedPath("/Music/a.mp3", Map.of("/Music", "/music")));
        assertEquals("/Video/a.mp4", FSEventsWatcherDriver.getTransformedPath("/Video/a.mp4", Map.of("/Music", "/music")));

        // A case-insensitive disk that stores "music" as "Music"; "moved" resolves elsewhere.
        FileUtilityService disk = new FileUtilityService() {
            @Override
            public String getPathOnDisk(File file) {
                return file.getAbsolutePath().replace("/music", "/Music").replace("/moved", "/gone");
            }
        };
        // Case correction is on, so startWatching maps each path's on-disk form to the selected
        // spelling.
        FSEventsWatcherDriver driver = driver(disk, true);
        String selection = dir.resolve("music").toString();
        String onDisk = dir.resolve("Music").toString();
        driver.startWatching(List.of(new File(selection), dir.resolve("moved").toFile()), true);

        // Only music gets an entry, keyed by its on-disk spelling. moved resolves to a different
        // name rather than a case variant, so it gets no correction and no entry.
        assertEquals(Map.of(onDisk, selection), driver.getCaseMap());
        assertEquals(Optional.empty(), driver.getCorrectedCaseOnDisk(dir.resolve("moved").toFile()));
        // An event under the on-disk spelling is reported under the selection's spelling:
        // ".../Music/a.mp3" becomes ".../music/a.mp3".
        fire(driver, new Event(onDisk + "/a.mp3", false, CREATED));
        assertEquals(List.of("created " + selection + "/a.mp3 false"), take(1));
    }

    /**
     * stop invalidates the native watcher as its last native call, reports finished and shuts down
     * the worker, which must terminate. A second stop makes no native call and reports nothing.
     */
    @Test
    void stopReleasesTheNativeWatcherOnce() throws InterruptedException {
        FSEventsWatcherDriver driver = driver(new FileUtilityService(), false);
        driver.startWatching(List.of(dir.toFile()), true);

        driver.stop();
        assertEquals("invalidate", lib.calls.get(lib.calls.size() - 1));
        assertEquals(List.of("finished"), take(1));
        assertTrue(scanWorker.awaitTermination(10, TimeUnit.SECONDS));

        int calls = lib.calls.size();
        driver.stop();
        assertEquals(calls, lib.calls.size());
        assertTrue(watcher.events.isEmpty());
    }

    /**
     * Each MacCpnativeLogLevel value goes through the translator, plus the single bits 1 << 2 = 4
     * (WARN) and 1 << 5 = 32 (DEBUG).
     */
    @Test
    void mapsNativeLogLevelsAndReadsTheRecheckInterval() {
        assertEquals(Level.ERROR, NativeLogLevelTranslator.levelForNativeLogLevel(MacCpnativeLogLevel.LOG_LEVEL_FATAL.getValue()));
        assertEquals(Level.ERROR, NativeLogLevelTranslator.levelForNativeLogLevel(MacCpnativeLogLevel.LOG_LEVEL_ERROR.getValue()));
        assertEquals(Level.WARN, NativeLogLevelTranslator.levelForNativeLogLevel(MacCpnativeLogLevel.LOG_LEVEL_WARN.getValue()));
        assertEquals(Level.WARN, NativeLogLevelTranslator.levelForNativeLogLevel(1 << 2));
        assertEquals(Level.INFO, NativeLogLevelTranslator.levelForNativeLogLevel(MacCpnativeLogLevel.LOG_LEVEL_NOTICE.getValue()));
        assertEquals(Level.INFO, NativeLogLevelTranslator.levelForNativeLogLevel(MacCpnativeLogLevel.LOG_LEVEL_INFO.getValue()));
        assertEquals(Level.DEBUG, NativeLogLevelTranslator.levelForNativeLogLevel(MacCpnativeLogLevel.LOG_LEVEL_DEBUG.getValue()));
        assertEquals(Level.DEBUG, NativeLogLevelTranslator.levelForNativeLogLevel(1 << 5));

        // The default is 3_600_000 ms. Setting the property to "90" gives 90_000 on the next call,
        // so the value is read anew each time and counted in seconds.
        assertEquals(3_600_000, FSEventsWatcherDriver.Config.CASEMAPPING_RECHECK.getMillis());
        System.setProperty("c42.macos.filewatcher.casemapping.recheck.seconds", "90");
        try {
            assertEquals(90_000, FSEventsWatcherDriver.Config.CASEMAPPING_RECHECK.getMillis());
        } finally {
            // Cleared in finally so later reads see the default again.
            System.clearProperty("c42.macos.filewatcher.casemapping.recheck.seconds");
        }
    }
}
