/*
 * Small file helpers: newFile delegates object creation to ImpersonationAwareFileFactory.
 * getPathOnDisk uses toRealPath, which also resolves symbolic links, and falls back to the
 * absolute path when that throws, for example for a file that does not exist.
 */
package com.renrilin.io;

import com.renrilin.os.file.ImpersonationAwareFileFactory;

import java.io.File;
import java.io.IOException;

public class FileUtilityService {

    public File newFile(String path) {
        return ImpersonationAwareFileFactory.createFileObject(path);
    }

    public boolean isDirectory(File file) {
        return file.isDirectory();
    }

    /**
     * @return the path as the file system stores it, in its case on disk, or the absolute path when
     *         it cannot be resolved
     */
    public String getPathOnDisk(File file) {
        try {
            return file.toPath().toRealPath().toString();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
