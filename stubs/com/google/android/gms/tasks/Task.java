// Stand-in for Google Play services' Task: an already finished result, handed to its listeners on
// the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final boolean successful;

    public Task(TResult result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Returns the result even for a failed task; the real Task throws RuntimeExecutionException
     * then.
     */
    public TResult getResult() {
        return result;
    }
}
