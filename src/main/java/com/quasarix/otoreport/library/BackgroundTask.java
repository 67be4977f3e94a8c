package com.quasarix.otoreport.library;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task off the UI thread and hands its result to a callback on that background thread.
 */
public class BackgroundTask {

    public interface Callback<R> {
        void onComplete(R result);
    }

    /**
     * One cached pool for all instances: it reuses an idle thread or starts a new one.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public <R> void execute(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            try {
                // The callback runs on the executor thread. An exception from the task or the
                // callback is only printed.
                callback.onComplete(callable.call());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
