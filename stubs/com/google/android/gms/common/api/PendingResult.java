// Stands in for Play services' PendingResult: a result that arrives later. The callback runs on the
// main thread; await blocks, so it must not be called there.
package com.google.android.gms.common.api;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final Task<R> task;

    public PendingResult(Task<R> task) {
        this.task = task;
    }

    public R await() {
        return await(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    public R await(long time, TimeUnit unit) {
        try {
            return Tasks.await(task, time, unit);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        task.addOnSuccessListener(callback::onResult);
    }
}
