/*
 * Walks a folder tree depth-first with Files.walkFileTree and reports each entry beneath the
 * starting folder as modified to the FileWatcher. Folders are reported before their contents, and
 * the starting folder itself is never reported. A missing or unreadable entry ends the walk with
 * the IOException that SimpleFileVisitor rethrows.
 */
package com.renrilin.os.mac.fsevents;

import com.renrilin.io.filewatcher.FileWatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Rescans a folder that FSEvents could not report in detail: every file and folder beneath it is
 * reported to the FileWatcher as modified.
 */
class FSEventsDirectoryScanner {
    private final FileWatcher fileWatcher;

    FSEventsDirectoryScanner(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    void scanDirectory(File directory) throws IOException {
        final Path root = directory.toPath();
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // Skips the starting folder, so a rescan reports only what lies inside it.
                if (!dir.equals(root)) {
                    fileWatcher.fileModified(dir.toString(), true);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Links are not followed, so a link to a folder arrives here with attributes that
                // say it is not a directory.
                fileWatcher.fileModified(file.toString(), attrs.isDirectory());
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
