/*
 * A platform watcher is given its FileWatcher, then told which paths to start and stop watching,
 * and is finally stopped.
 */
package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

/**
 * Watches paths with a platform facility and reports what changes to its FileWatcher.
 */
public interface IFileWatcherDriver {

    void setFileWatcher(FileWatcher fileWatcher);

    void startWatching(Collection<File> paths, boolean watchSubDirs);

    void stopWatchingAll(Collection<File> paths);

    void stop();

    void wakeup();

    void watchDirectory(File source);
}
