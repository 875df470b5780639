/*
 * Launches an external program and gathers its standard output and standard error into builders
 * the caller may supply through the fluent setters before start. start drains standard output on
 * the calling thread while a helper thread drains standard error, then waits for the exit, and
 * appends the error text only after the helper finishes. Both builders are therefore complete when
 * start returns.
 */
package com.renrilin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs a program with its arguments, without a shell, and collects what it prints. Output that no
 * builder is given for is read and dropped.
 */
public class SystemCommandRunner {
    /**
     * The first element is the program itself; the failure message below names it.
     */
    private final String[] cmd;
    private StringBuilder stdOut = new StringBuilder();
    private StringBuilder stdErr = new StringBuilder();

    public SystemCommandRunner(String[] cmd) {
        this.cmd = cmd;
    }

    public SystemCommandRunner stdOut(StringBuilder stdOut) {
        this.stdOut = stdOut;
        return this;
    }

    public SystemCommandRunner stdErr(StringBuilder stdErr) {
        this.stdErr = stdErr;
        return this;
    }

    /**
     * Returns when the program has ended, with all it printed appended to the builders. Standard
     * error is read on a thread of its own so that neither stream blocks the other.
     */
    public void start() throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).start();
        FutureTask<String> errors = new FutureTask<>(() -> read(process.getErrorStream()));
        new Thread(errors, "SystemCommandRunner-stderr").start();
        stdOut.append(read(process.getInputStream()));
        process.waitFor();
        try {
            // get blocks until the helper thread has read to the end; a failure there arrives as
            // ExecutionException, and its cause is rethrown inside an IOException.
            stdErr.append(errors.get());
        } catch (ExecutionException e) {
            throw new IOException("Unable to read the standard error of " + cmd[0], e.getCause());
        }
    }

    private static String read(InputStream stream) throws IOException {
        try (stream) {
            // Bytes are decoded with the platform's default charset, not the program's own
            // encoding.
            return new String(stream.readAllBytes(), Charset.defaultCharset());
        }
    }
}
