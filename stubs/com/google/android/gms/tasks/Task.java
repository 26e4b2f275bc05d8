// Stand-in for Google Play services' tasks API: the sign-in stand-in's calls finish at once, so
// each task is already complete, with a result or a failure, and never canceled.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final TResult result;
    private final Exception failure;

    public Task(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** The task is complete, so the listener runs at once. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    /** A complete task is never canceled, so the listener never runs. */
    public Task<TResult> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        return this;
    }

    public <X extends Throwable> TResult getResult(Class<X> failureType) throws X {
        if (failure == null) return result;
        if (failureType.isInstance(failure)) throw failureType.cast(failure);
        throw new IllegalStateException(failure);
    }
}
