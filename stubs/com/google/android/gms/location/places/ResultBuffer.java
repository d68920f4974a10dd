// Part of the Places stand-in: the common shape of its result buffers (a status and the items).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

abstract class ResultBuffer<T> implements Result, Releasable, Iterable<T> {
    private final Status status;
    private final List<T> items;

    ResultBuffer(Status status, List<T> items) {
        this.status = status;
        this.items = items;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    /** Empties the buffer. */
    @Override
    public void release() {
        items.clear();
    }
}
