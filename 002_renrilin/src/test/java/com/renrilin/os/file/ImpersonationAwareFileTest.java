/*
 * Tests the impersonation-aware file layer in a fresh temporary directory. The first test expects
 * the factory and the ImpersonationAwareFiles helpers to hand out plain JDK types and to behave
 * like java.nio.file.Files off Windows. The second drives the ImpersonationAware classes directly.
 * The third replaces ImpersonationLibrary's shared instance with a recorder to check that
 * Impersonation enables and disables around each block.
 */
package com.renrilin.os.file;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.renrilin.os.win.io.ImpersonationLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImpersonationAwareFileTest {

    @TempDir
    Path dir;

    @Test
    void factoryHandsOutPlainJdkObjectsOffWindows() throws Exception {
        String path = dir.resolve("plain.txt").toString();
        assertEquals(File.class, ImpersonationAwareFileFactory.createFileObject(path).getClass());
        assertEquals(File.class, ImpersonationAwareFileFactory.createFileObject(dir.toFile(), "plain.txt").getClass());
        // Opening this stream creates plain.txt empty, which is why it shows up in the listing at
        // the end.
        try (OutputStream out = ImpersonationAwareFileFactory.createFileOutputStream(path)) {
            assertEquals(FileOutputStream.class, out.getClass());
        }
        try (InputStream in = ImpersonationAwareFileFactory.createFileInputStream(path);
             RandomAccessFile raf = ImpersonationAwareFileFactory.createRandomAccessFile(path, "r")) {
            assertEquals(FileInputStream.class, in.getClass());
            assertEquals(RandomAccessFile.class, raf.getClass());
        }

        Path file = ImpersonationAwareFiles.writeString(dir.resolve("a.txt"), "alpha");
        assertEquals("alpha", ImpersonationAwareFiles.readString(file));
        // createDirectories returns the new sub directory, so a.txt ends up as sub/b.txt.
        Path moved = ImpersonationAwareFiles.move(file, ImpersonationAwareFiles.createDirectories(dir.resolve("sub")).resolve("b.txt"));
        assertFalse(ImpersonationAwareFiles.exists(file));
        // 5 is the byte length of alpha, the content carried over by the move.
        assertEquals(5, ImpersonationAwareFiles.readAttributes(moved, BasicFileAttributes.class).size());
        // noext is written beside b.txt inside sub, and a name without an extension is expected to
        // give no content type.
        assertNull(ImpersonationAwareFiles.probeContentType(ImpersonationAwareFiles.writeString(moved.resolveSibling("noext"), "x")));
        try (Stream<Path> listing = ImpersonationAwareFiles.list(dir)) {
            // Only plain.txt and sub remain at the top level; sorting makes the comparison
            // independent of listing order.
            assertEquals(List.of("plain.txt", "sub"),
                listing.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
    }

    @Test
    void impersonationAwareObjectsWorkThroughTheNativeLibrary() throws Exception {
        ImpersonationAwareFile folder = new ImpersonationAwareFile(dir.toString());
        ImpersonationAwareFile file = new ImpersonationAwareFile(folder, "data.bin");
        assertTrue(file.createNewFile());
        assertTrue(file.exists() && file.isFile() && !folder.isFile() && folder.isDirectory());

        try (ImpersonationAwareFileOutputStream out = ImpersonationAwareFileOutputStream.create(file)) {
            out.write("hello world".getBytes(UTF_8));
        }
        try (ImpersonationAwareFileInputStream in = ImpersonationAwareFileInputStream.create(file.getPath())) {
            assertEquals("hello world", new String(in.readAllBytes(), UTF_8));
        }
        try (ImpersonationAwareRandomAccessFile raf = ImpersonationAwareRandomAccessFile.create(file, "rw")) {
            // Writing WORLD at offset 6 overwrites world in place, so the length stays 11 and
            // offset 0 still reads hello.
            raf.seek(6);
            raf.write("WORLD".getBytes(UTF_8));
            raf.seek(0);
            byte[] head = new byte[5];
            assertEquals(5, raf.read(head));
            assertEquals("hello", new String(head, UTF_8));
            assertEquals(11, raf.length());
        }
        assertEquals(11, file.length());
        assertThrows(FileNotFoundException.class, () -> ImpersonationAwareFileInputStream.create(new File(dir.toFile(), "missing")));

        ImpersonationAwareFile[] children = folder.listFiles();
        assertEquals(1, children.length);
        assertEquals(ImpersonationAwareFile.class, children[0].getClass());
        assertEquals(ImpersonationAwareFile.class, file.getParentFile().getClass());
        assertArrayEquals(new String[] {"data.bin"}, folder.list());

        ImpersonationAwareFile renamed = new ImpersonationAwareFile(folder, "renamed.bin");
        assertTrue(file.renameTo(renamed));
        assertFalse(file.exists());
        // The plain Files API reads the renamed file and sees the in-place overwrite made earlier.
        assertEquals("hello WORLD", Files.readString(renamed.toPath()));
        // deleteOnExit is expected to throw for this type, so the test removes the file with
        // delete.
        assertThrows(RuntimeException.class, renamed::deleteOnExit);
        assertTrue(renamed.delete());
        assertFalse(renamed.exists());
    }

    @Test
    void impersonationIsDisabledHoweverTheBlockEnds() {
        // The real instance is kept so the finally block can put it back for other tests.
        ImpersonationLibrary nativeLibrary = ImpersonationLibrary.getINSTANCE();
        List<String> calls = new ArrayList<>();
        // Each override records its call in order; List.add returns true, which serves as the
        // boolean result.
        ImpersonationLibrary.setINSTANCE(new ImpersonationLibrary() {
            public boolean EnableImpersonationInCurrentThread() {
                return calls.add("enable");
            }

            public boolean DisableImpersonationInCurrentThread() {
                return calls.add("disable");
            }
        });
        try {
            assertEquals("value", Impersonation.impersonate(() -> {
                calls.add("block");
                return "value";
            }));
            FileNotFoundException thrown = new FileNotFoundException("gone");
            // assertSame checks that the checked exception reaches the caller as the very same
            // object, not wrapped.
            assertSame(thrown, assertThrows(FileNotFoundException.class,
                () -> Impersonation.impersonate(FileNotFoundException.class, () -> {
                    throw thrown;
                })));
            // The sequence shows disable after the normal return and again after the throw; the
            // throwing block records nothing.
            assertEquals(List.of("enable", "block", "disable", "enable", "disable"), calls);
        } finally {
            ImpersonationLibrary.setINSTANCE(nativeLibrary);
        }
    }
}
