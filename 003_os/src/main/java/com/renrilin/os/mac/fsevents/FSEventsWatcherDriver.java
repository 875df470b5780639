/*
 * Bridges a native FSEvents watcher, loaded through JNA, to a FileWatcher. startWatching creates
 * or extends the native watcher, and its callback decodes each batch of native events and forwards
 * creations, modifications, deletions and root changes to the FileWatcher. Rescan requests go into
 * a small bounded queue that a single background worker drains through FSEventsDirectoryScanner;
 * full queues, selection roots and dropped-event notices are left to the periodic scanner. With
 * case correction on, event paths are rewritten from disk casing to the casing of the watched
 * roots, using a memoized map that is reset after every change to the roots. setFileWatcher must
 * run before events arrive, and stop releases the native watcher and ends the worker.
 */
package com.renrilin.os.mac.fsevents;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.jna.mac.CoreFoundationLibrary;
import com.renrilin.jna.mac.FSEventsLib;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

/**
 * Each instance owns one scan-worker task from construction onward, while the native watcher is
 * created lazily by the first startWatching call that has paths.
 */
public class FSEventsWatcherDriver implements IFileWatcherDriver {
    private static final Logger log = LoggerFactory.getLogger(FSEventsWatcherDriver.class, "FSEvents::");

    /**
     * Capacity of pathsToScan: at most five rescan requests wait at once, and the callback drops
     * further ones instead of blocking.
     */
    private static final int SCAN_WORKER_QUEUE_SIZE = 5;
    /**
     * Passed to the native watcher only when it is created, so later startWatching calls that add
     * paths keep the first latency.
     */
    private static final double EVENT_LATENCY = 1.0;

    private final FSEventsLib lib;

    /**
     * Native watcher structure; released explicitly in {@link #stop()} or {@link #finalize()}.
     */
    @GuardedBy("this")
    private FSEventsLib.C42FileWatcher nativeFileWatcher;

    /**
     * Receives every forwarded event; it is null until setFileWatcher runs, so the callback needs
     * it set before the first event.
     */
    private FileWatcher fileWatcher;
    /**
     * Replaced with a new scanner by setFileWatcher or directly by setDirectoryScanner; the worker
     * reads it again for each dequeued path.
     */
    private FSEventsDirectoryScanner directoryScanner;

    /**
     * Callback handed to the native file watcher.
     */
    final FSEventsLib.c42_file_watcher_callback fileEventCallback;

    private final ExecutorService scanWorkerExecutorService;
    /**
     * Bounded queue of directories waiting for the scan worker. When the queue is full, the scan request is dropped
     * and left to the periodic scanner.
     */
    final BlockingQueue<String> pathsToScan = new LinkedBlockingQueue<>(SCAN_WORKER_QUEUE_SIZE);
    /**
     * Absolute paths passed to startWatching, used both to skip rescans of a root and as the keys
     * for building the case map. It is concurrent because the callback thread streams it while
     * startWatching and stopWatchingAll change it.
     */
    final Set<String> watchedPathRoots = Sets.newConcurrentHashSet();

    private final FileUtilityService fileUtilityService;
    private final boolean enableCaseCorrection;

    /**
     * Volatile so the callback thread sees the supplier most recently installed by
     * invalidateCaseMapCache.
     */
    volatile Supplier<Map<String, String>> diskToSelectionCaseMapping;

    /**
     * Uses a single-thread executor named after the creating thread, e.g. a thread named main
     * yields the worker thread main-FSEventsWatcherDriverScanWorker-0.
     */
    public FSEventsWatcherDriver(boolean enableCaseCorrection)
        throws UnsatisfiedLinkError, IllegalArgumentException {
        this(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(
                Thread.currentThread().getName() + "-FSEventsWatcherDriverScanWorker-%d").build()),
            FSEventsLib.INSTANCE,
            new FileUtilityService(),
            enableCaseCorrection);
    }

    FSEventsWatcherDriver(final ExecutorService scanWorkerExecutorService,
                          FSEventsLib fsEventsLib,
                          FileUtilityService fileUtilityService,
                          boolean enableCaseCorrection)
        throws UnsatisfiedLinkError, IllegalArgumentException {
        // Checked before the worker task is submitted, so on any other OS no scan loop is started.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            throw new IllegalArgumentException("macOS is the only supported platform");
        }

        this.lib = Objects.requireNonNull(fsEventsLib);
        this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
        this.enableCaseCorrection = enableCaseCorrection;
        this.scanWorkerExecutorService = Objects.requireNonNull(scanWorkerExecutorService);
        // Starts the scan worker at once; it blocks on pathsToScan until the callback enqueues a
        // path and keeps looping until stop interrupts it.
        this.scanWorkerExecutorService.execute(new FSEventsWatcherDriverScanWorker());

        // Runs on a native callback thread with a batch of numEvents event pointers; each event is
        // decoded, its path optionally case-corrected, and then dispatched by its type.
        this.fileEventCallback = (eventsPtr, numEvents) -> {
            Pointer[] events = eventsPtr.getPointerArray(0, (int)numEvents);
            for (Pointer event : events) {
                // Fields are read at fixed offsets of each native event: the path pointer at 0,
                // the directory flag byte at 8 and the event type int at 12.
                final boolean isDirectory = event.getByte(8) == 1;
                final String originalPath = event.getPointer(0).getString(0, StandardCharsets.UTF_8.name());
                final int eventType = event.getInt(12);
                // getCaseMap can rebuild the map here, on the callback thread, once the cached
                // copy has expired.
                final String transformedPath = enableCaseCorrection ? getTransformedPath(originalPath, getCaseMap()) : originalPath;
                log.debug("Received FSEvent callback for path={}, transformedPath={}, isDir={} eventType={}",
                    originalPath,
                    transformedPath,
                    isDirectory,
                    eventType);

                switch (eventType) {
                    case 0: // item created
                        getFileWatcher().fileCreated(transformedPath, isDirectory);
                        break;
                    case 1: // item modified
                        getFileWatcher().fileModified(transformedPath, isDirectory);
                        break;
                    case 2: // item deleted
                        getFileWatcher().fileDeleted(transformedPath, isDirectory);
                        break;
                    case 3: // directory needs rescanning
                        // Compared ignoring case so a root matches whether the event carries disk
                        // casing or selection casing.
                        if (watchedPathRoots.stream().anyMatch(transformedPath::equalsIgnoreCase)) {
                            log.info("Ignoring scan callback for path selection root={}. Any missed events will be detected by the periodic scanner.",
                                transformedPath);
                            break;
                        }
                        log.info("Received scan directory callback. Enqueueing task to scan path={}",
                            transformedPath);
                        // offer never blocks the native callback thread; it returns false once
                        // five paths are already waiting.
                        if (!pathsToScan.offer(transformedPath)) {
                            log.info(
                                "FSEvents unable to perform scan path={} because path queue is full.  Any missed events will be detected by the periodic scanner.",
                                transformedPath);
                        }
                        break;
                    case 4: // watched root changed
                        // The changed root may be a file or a directory on disk.
                        final boolean isDirOnDisk = this.fileUtilityService.isDirectory(new File(transformedPath));

                        // A root that isn't a directory on disk is also reported as a modified
                        // file, and both branches then end with rootChanged.
                        if (!isDirOnDisk) {
                            log.debug("Received root changed notification for file={}", transformedPath);
                            getFileWatcher().fileModified(transformedPath, false);
                        } else {
                            log.info("Received root changed notification for path={}", transformedPath);
                        }

                        getFileWatcher().rootChanged();
                        break;
                    case 5: // events dropped by the driver
                        log.warn(
                            "FSEventsWatcherDriver dropped one or more events. Any missed events will be detected by the periodic scanner.");
                        break;
                    case 6: // events dropped by the kernel
                        log.warn(
                            "The kernel dropped one or more events. Any missed events will be detected by the periodic scanner.");
                        break;
                    default:
                        log.warn("Unhandled event type from event for path={} isDir={} eventType={}",
                            transformedPath,
                            isDirectory,
                            eventType);
                        break;
                }
            }

            // Each file event object needs to be freed via this FSEvents-specific function
            lib.c42_free_file_watcher_events(eventsPtr, numEvents);
        };
        // Callback threads are daemon threads named fsevents-callback and are not detached, so JNA
        // keeps each native thread attached between callbacks without it holding the JVM open.
        final CallbackThreadInitializer cbi = new CallbackThreadInitializer(true, false, "fsevents-callback");
        Native.setCallbackThreadInitializer(this.fileEventCallback, cbi);

        // Installs the first supplier; without it the field stays null and getCaseMap would fail
        // on the first event.
        invalidateCaseMapCache();
    }

    @Override
    public void setFileWatcher(FileWatcher fileWatcher) {
        // Also replaces any scanner given through setDirectoryScanner with one that feeds the new
        // watcher.
        this.fileWatcher = fileWatcher;
        this.directoryScanner = new FSEventsDirectoryScanner(fileWatcher);
    }

    private FileWatcher getFileWatcher() {
        return this.fileWatcher;
    }

    /**
     * The first call with paths creates the native watcher and later calls add to it. Both then
     * start watching, record the roots and reset the case map cache; only recursive watching is
     * accepted.
     */
    @Override
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws IllegalArgumentException {
        if (!watchSubDirs) {
            throw new IllegalArgumentException("Watching subdirectories is required");
        }

        if (paths == null || paths.isEmpty()) {
            log.debug("No paths supplied, not starting or updating watched paths");
            return;
        }

        final String[] pathStrings = new String[paths.size()];
        int i = 0;
        for (File f : paths) {
            pathStrings[i++] = f.getAbsolutePath();
        }

        if (nativeFileWatcher == null) {
            nativeFileWatcher = lib.c42_live_file_watcher_create(this.fileEventCallback,
                pathStrings,
                pathStrings.length,
                EVENT_LATENCY);

            // Native debug logging is switched on only if trace logging is enabled when the
            // watcher is created, and DEBUG's value includes every lower level bit.
            if (log.isTraceEnabled()) {
                log.trace("enabling native trace logging to stderr (engine_error.log)");
                lib.c42_file_watcher_set_log_level(nativeFileWatcher, MacCpnativeLogLevel.LOG_LEVEL_DEBUG.getValue());
            }
        } else {
            lib.c42_file_watcher_add_paths(nativeFileWatcher, pathStrings, pathStrings.length);
        }

        // Called on both branches, including after paths are added to a watcher that is already
        // running.
        lib.c42_file_watcher_start_watching(nativeFileWatcher);
        // The roots are recorded only after the native calls return, so an exception from them
        // leaves watchedPathRoots unchanged.
        watchedPathRoots.addAll(paths.stream().map(File::getAbsolutePath).collect(Collectors.toSet()));
        // Reset after the roots change so the next getCaseMap covers the new roots at once instead
        // of waiting out the old expiry.
        invalidateCaseMapCache();
    }

    /**
     * The native removal happens only if a watcher exists, but the roots and the case map are
     * updated either way; unlike startWatching, paths must not be null.
     */
    @Override
    public synchronized void stopWatchingAll(Collection<File> paths) {
        final String[] pathStrings = new String[paths.size()];
        int i = 0;
        for (File f : paths) {
            pathStrings[i++] = f.getAbsolutePath();
        }

        if (nativeFileWatcher != null) {
            lib.c42_file_watcher_remove_paths(nativeFileWatcher, pathStrings, pathStrings.length);
        }
        watchedPathRoots.removeAll(paths.stream().map(File::getAbsolutePath).collect(Collectors.toSet()));
        invalidateCaseMapCache();
    }

    // To be clear, this does release the native memory associated with nativeFileWatcher.
    @Override
    public synchronized void stop() {
        // The watcher is invalidated before its memory is released, and the field is cleared so a
        // second stop or finalize skips the release.
        if (nativeFileWatcher != null) {
            lib.c42_file_watcher_invalidate(nativeFileWatcher);
            CoreFoundationLibrary.INSTANCE.CFRelease(nativeFileWatcher.getPointer());
            nativeFileWatcher = null;
            // finished is signalled only when a native watcher existed, while the worker is shut
            // down in every case.
            fileWatcher.finished();
        }
        // The scan worker, started by the constructor, ends with the driver.
        scanWorkerExecutorService.shutdownNow();
    }

    @Override
    public synchronized void wakeup() {
        // Do nothing.
    }

    private FSEventsDirectoryScanner getDirectoryScanner() {
        return this.directoryScanner;
    }

    /**
     * Lets callers substitute the scanner the worker uses; a later setFileWatcher replaces it
     * again.
     */
    void setDirectoryScanner(FSEventsDirectoryScanner directoryScanner) {
        this.directoryScanner = directoryScanner;
    }

    /**
     * Releases the native watcher in the same order as stop if stop never ran, but neither
     * notifies the file watcher nor shuts down the worker.
     */
    @Override
    public void finalize() {
        if (this.nativeFileWatcher != null) {
            lib.c42_file_watcher_invalidate(this.nativeFileWatcher);
            CoreFoundationLibrary.INSTANCE.CFRelease(this.nativeFileWatcher.getPointer());
            this.nativeFileWatcher = null;
        }
    }

    @Override
    public void watchDirectory(File source) {

    }

    /**
     * Each level's value is its own bit ORed with every lower level: FATAL 1, ERROR 3, WARN 7,
     * NOTICE 15, INFO 31, DEBUG 63.
     */
    enum MacCpnativeLogLevel {
        LOG_LEVEL_FATAL(1),
        LOG_LEVEL_ERROR((1 << 1) | LOG_LEVEL_FATAL.getValue()),
        LOG_LEVEL_WARN((1 << 2) | LOG_LEVEL_ERROR.getValue()),
        LOG_LEVEL_NOTICE((1 << 3) | LOG_LEVEL_WARN.getValue()),
        LOG_LEVEL_INFO((1 << 4) | LOG_LEVEL_NOTICE.getValue()),
        LOG_LEVEL_DEBUG((1 << 5) | LOG_LEVEL_INFO.getValue());


        private final int logConstant;

        MacCpnativeLogLevel(int logConstant) {
            this.logConstant = logConstant;
        }

        public int getValue() {
            return logConstant;
        }
    }

    /**
     * Determines the path on disk and possibly transforms the given path. The case of the given path may differ from
     * the case of the path on disk, e.g. "/music/iTunes/..." given while the disk holds "/Music/iTunes/...".
     *
     * @param file full path on disk to correct
     * @return Optional<String> containing the correct disk path or {@link Optional#empty()} if the given path is
     *         already correct.
     */
    Optional<String> getCorrectedCaseOnDisk(File file) {
        String absolutePath = file.getAbsolutePath();
        String correctedPath = fileUtilityService.getPathOnDisk(file);
        // Example: absolutePath /Users/a/music and correctedPath /Users/a/Music differ only by
        // case, so the result is Optional.of("/Users/a/Music"); any other difference is logged and
        // yields empty.
        if (!absolutePath.equals(correctedPath)) {
            /*
             * Makes sure that the only difference between correctedPath and file path is case.
             */
            if (absolutePath.equalsIgnoreCase(correctedPath)) {
                return Optional.ofNullable(correctedPath);
            } else {
                log.warn(
                    "getPathOnDisk returned unexpected value.  expecting path={} and correctedPath={} to differ only by case",
                    absolutePath,
                    correctedPath);
            }
        }
        return Optional.empty();
    }

    /**
     * Transforms event paths as reported by the filesystem to paths desired by path selection.
     *
     * @param eventPath The original path from the filesystem. This may differ by casing from the path selection.
     * @param diskToSelectionCaseMapping Mapping between disk cased path and path selection
     * @return The transformed path if a case correction exists in the mapping. Otherwise, it returns the path
     * unchanged.
     */
    static String getTransformedPath(String eventPath, Map<String, String> diskToSelectionCaseMapping) {
        // Returns at the first key that is a plain string prefix of eventPath, so map iteration
        // order decides between overlapping keys. The prefix need not end at a separator: key
        // /a/Foo also matches /a/Foobar/x.
        Iterator<Map.Entry<String, String>> watchedPaths = diskToSelectionCaseMapping.entrySet().iterator();
        while (watchedPaths.hasNext()) {
            Map.Entry<String, String> entry = watchedPaths.next();
            String pathOnDisk = entry.getKey();
            String selectionPath = entry.getValue();
            if (eventPath.startsWith(pathOnDisk)) {
                // Example: key /Users/a/Music with value /Users/a/music and event
                // /Users/a/Music/x.mp3 gives /Users/a/music plus /x.mp3, that is
                // /Users/a/music/x.mp3.
                String transformedPath = selectionPath + eventPath.substring(pathOnDisk.length());
                log.debug("Correcting path case from eventPath={} into transformedPath={}", eventPath, transformedPath);
                return transformedPath;
            }
        }
        return eventPath;
    }

    /**
     * The recheck period is read each time invalidateCaseMapCache builds a new supplier, so a
     * changed value applies from the next reset.
     */
    @PropertyContainer
    public static class Config {

        @Property(name = "c42.macos.filewatcher.casemapping.recheck.seconds",
                  defaultValue = "3600",
                  requiresRestart = true
        )
        @PropertyDescription("The number of seconds to reuse cached value instead of re-checking if filesystem's watched paths have changed case.")
        public static TimeProperty CASEMAPPING_RECHECK = TimeProperty.create(TimeUnit.SECONDS);

    }

    /**
     * Only roots whose disk casing differs get an entry; roots that already match are left out, so
     * an empty map leaves every event path unchanged. The set's monitor is held while iterating.
     */
    private Map<String, String> caseMappingImpl() {
        Map<String, String> caseMap = new HashMap<>();
        synchronized (watchedPathRoots) {
            for (String root : watchedPathRoots) {
                File path = new File(root);
                Optional<String> caseCorrectedPath = getCorrectedCaseOnDisk(path);
                if (caseCorrectedPath.isPresent()) {
                    log.debug(
                        "Detected case mismatch between file system and path selection.  Creating mapping between pathOnDisk={} and pathSelection={}",
                        caseCorrectedPath.get(),
                        path.getAbsolutePath());
                    caseMap.put(caseCorrectedPath.get(), path.getAbsolutePath());
                }
            }
        }

        // Made unmodifiable because the same map is handed to every caller until the memoized
        // supplier expires.
        return Collections.unmodifiableMap(caseMap);
    }

    /**
     * May run caseMappingImpl on the calling thread, including the native callback thread, when
     * the cached value has expired.
     */
    Map<String, String> getCaseMap() {
        return this.diskToSelectionCaseMapping.get();
    }

    /**
     * The whole supplier is replaced rather than cleared, so the next getCaseMap recomputes, while
     * a callback that already holds the old map finishes with it.
     */
    private void invalidateCaseMapCache() {
        diskToSelectionCaseMapping = Suppliers
                .memoizeWithExpiration(this::caseMappingImpl,
                        Config.CASEMAPPING_RECHECK.getMillis(),
                        TimeUnit.MILLISECONDS);
    }


    /**
     * Drains pathsToScan one path at a time on the executor's single thread, so scans never
     * overlap, and an IOException from one scan is logged without ending the loop.
     */
    class FSEventsWatcherDriverScanWorker implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks until a path is queued; shutdownNow from stop interrupts the wait
                    // here.
                    String path = pathsToScan.take();
                    try {
                        log.debug("Starting scan for path={}", path);
                        // The scanner is fetched again for each path, so one replaced in the
                        // meantime is used for the next scan.
                        getDirectoryScanner().scanDirectory(new File(path));
                    } catch (IOException e) {
                        log.debug("Unable to scan path={} ", path, e);
                    }
                } catch (InterruptedException e) {
                    log.info("FSEventsWatcherDriverScanWorker interrupted");
                    // take() clears the flag; restore it so the loop ends
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

}
