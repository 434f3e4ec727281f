package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services (not the real library): told when a task has finished.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
