/*
 * Brackets a block between EnableImpersonationInCurrentThread and
 * DisableImpersonationInCurrentThread on the shared ImpersonationLibrary instance. Disabling sits
 * in finally, so it follows every return or throw. The type parameter E lets a checked exception
 * reach the caller unwrapped, while the one-argument form takes blocks that throw only unchecked
 * exceptions.
 */
package com.renrilin.os.file;

import com.renrilin.os.win.io.ImpersonationLibrary;

/**
 * Runs a block with impersonation enabled in the current thread, and disables it again however the
 * block ends.
 */
public class Impersonation {

    @FunctionalInterface
    public interface ImpersonatedBlock<T, E extends Exception> {
        T run() throws E;
    }

    public static <T> T impersonate(ImpersonatedBlock<T, RuntimeException> block) {
        return impersonate(RuntimeException.class, block);
    }

    /**
     * @param exceptionClass the checked exception the block may throw; it reaches the caller
     *                       unchanged
     */
    public static <T, E extends Exception> T impersonate(Class<E> exceptionClass, ImpersonatedBlock<T, E> block)
        throws E {
        ImpersonationLibrary.getINSTANCE().EnableImpersonationInCurrentThread();
        try {
            return block.run();
        } finally {
            ImpersonationLibrary.getINSTANCE().DisableImpersonationInCurrentThread();
        }
    }
}
