/*
 * Static helpers for record-style hashing and toString, and for releasing resources of several
 * types. closeQuietly picks a release call by runtime type, uses shutdownAndAwait for executors,
 * and passes any failure to rethrow, so checked exceptions escape without a throws clause. The
 * AutoCloseable test runs first, so any type that implements it is closed with close() even if a
 * later branch would also match.
 */
package com.torbeto.mobile.ezuc.bean;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class RecordAndCloseHelpers {
    /**
     * Folds one value into a running hash. For example, combineHash(1, null) = 1*31 + 0 = 31,
     * because Objects.hashCode returns 0 for null.
     */
    public static int combineHash(int i, Object obj) {
        return (i * 31) + Objects.hashCode(obj);
    }

    /**
     * Same combine for two values: hashPair(null, null) = 0*31 + 0 = 0.
     */
    public static int hashPair(Object obj, Object obj2) {
        return (Objects.hashCode(obj) * 31) + Objects.hashCode(obj2);
    }

    /**
     * Builds "Name[a=1, b=2]" from the names "a;b" and the values {1, 2}. objArr needs at least as
     * many entries as there are names, or indexing throws ArrayIndexOutOfBoundsException.
     */
    public static String recordToString(Object[] objArr, Class cls, String str) {
        String[] strArr;
        // An empty name string must give zero names, producing "Name[]". Splitting "" on ";" would
        // instead return one empty element and print "[=value]".
        if (str.length() == 0) {
            strArr = new String[0];
        } else {
            strArr = str.split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName()).append("[");
        for (int i = 0; i < strArr.length; i++) {
            sb.append(strArr[i]).append("=").append(objArr[i]);
            // Adds the separator only between entries, so no comma comes before the closing
            // bracket.
            if (i != strArr.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }

    public static void closeQuietly(Object obj) {
        try {
            if (obj instanceof AutoCloseable) {
                ((AutoCloseable) obj).close();
            } else if (obj instanceof ExecutorService) {
                shutdownAndAwait((ExecutorService) obj);
            } else if (obj instanceof TypedArray) {
                ((TypedArray) obj).recycle();
            } else if (obj instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) obj).release();
            } else if (obj instanceof MediaDrm) {
                ((MediaDrm) obj).release();
            } else {
                // Any other type, including null, fails every instanceof test and ends in
                // IllegalArgumentException, which the catch passes on unchanged.
                throwUnsupported(obj);
            }
        } catch (Throwable throwable) {
            // rethrow never returns, so this throw only marks where the path ends. The caught
            // exception reaches the caller unwrapped, whether it is checked or not.
            throw rethrow(throwable);
        }
    }

    public static void shutdownAndAwait(ExecutorService executorService) {
        // Skips the common pool, which ignores shutdown, and skips executors that have already
        // terminated.
        if (executorService != ForkJoinPool.commonPool() && !executorService.isTerminated()) {
            executorService.shutdown();
            boolean terminated = false;
            boolean interrupted = false;
            while (!terminated) {
                try {
                    // Waits one day at a time and loops until awaitTermination returns true, so
                    // this can block without limit.
                    terminated = executorService.awaitTermination(1, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    // Only the first interrupt escalates to shutdownNow; later interrupts just
                    // keep waiting.
                    if (!interrupted) {
                        executorService.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // Restores the interrupt status that the catch swallowed, so the caller can still see
            // it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Always throws whatever obj is; the argument is ignored.
     */
    public static void throwUnsupported(Object obj) {
        throw new IllegalArgumentException();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
