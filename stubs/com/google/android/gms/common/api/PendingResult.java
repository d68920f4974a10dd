// Stands in for Play services' PendingResult: a result that arrives later. The callback runs on the
// main thread.
package com.google.android.gms.common.api;

import com.google.android.gms.tasks.Task;

public class PendingResult<R extends Result> {
    private final Task<R> task;

    public PendingResult(Task<R> task) {
        this.task = task;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        task.addOnSuccessListener(callback::onResult);
    }
}
