/*
 * Closes a resource at the end of a block and keeps the block's own failure as the exception the
 * caller sees.
 */
package app.io;

import kotlin.ExceptionsKt;

import java.io.Closeable;
import java.io.IOException;

import kotlin.PublishedApi;
import kotlin.SinceKotlin;

import org.jetbrains.annotations.Nullable;

public final class CloseablesKt {
    @PublishedApi
    @SinceKotlin(version = "1.1")
    public static final void closeFinally(@Nullable Closeable closeable, @Nullable Throwable cause) throws IOException {
        if (closeable != null) {
            // With no earlier failure, a close error propagates as is; otherwise it is added to
            // the cause as suppressed, so the first error is not lost.
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeException) {
                ExceptionsKt.addSuppressed(cause, closeException);
            }
        }
    }
}
