// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services tasks): await on the
// already finished tasks of the stand-ins, and the factories those stand-ins use.
package com.google.android.gms.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() {
    }

    public static <T> T await(Task<T> task) throws ExecutionException {
        if (task.getException() != null) throw new ExecutionException(task.getException());
        if (!task.isSuccessful()) throw new CancellationException("Task is already canceled");
        return task.getResult();
    }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws ExecutionException {
        // The timeout is ignored, so the library's TimeoutException never comes.
        return await(task);
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null, false);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception, false);
    }

    public static <T> Task<T> forCanceled() {
        return new Task<>(null, null, true);
    }
}
