/*
 * Receives a driver's change reports: created, modified or deleted paths, each with a directory
 * flag, a change to a watched root, and a final finished call.
 */
package com.renrilin.io.filewatcher;

/**
 * What a driver reports to. The caller hands it in through
 * {@link IFileWatcherDriver#setFileWatcher(FileWatcher)}.
 */
public abstract class FileWatcher {

    public abstract void fileCreated(String path, boolean isDirectory);

    public abstract void fileModified(String path, boolean isDirectory);

    public abstract void fileDeleted(String path, boolean isDirectory);

    /**
     * A watched root itself changed, e.g. it was moved, renamed or replaced.
     */
    public abstract void rootChanged();

    /**
     * The driver has stopped and reports nothing more.
     */
    public abstract void finished();
}
