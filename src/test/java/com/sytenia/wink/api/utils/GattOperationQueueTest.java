/*
 * Checks that GattOperationQueue runs one operation at a time. The first operation runs as soon as
 * it is queued, each later one waits for operationComplete, and reset drops the ones still
 * waiting.
 */
package com.sytenia.wink.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GattOperationQueueTest {

    private final GattOperationQueue mQueue = new GattOperationQueue();
    private final List<String> mRan = new ArrayList<>();

    private void queue(final String name) {
        mQueue.queueOperation(() -> mRan.add(name));
    }

    @Test
    public void operationsRunOneAtATimeInOrder() {
        queue("a");
        queue("b");
        queue("c");
        // b and c wait until the running operation is completed.
        assertEquals(Arrays.asList("a"), mRan);
        mQueue.operationComplete();
        assertEquals(Arrays.asList("a", "b"), mRan);
        mQueue.operationComplete();
        // c is now running but nothing is waiting, so the queue counts as empty; after c
        // completes, d runs as soon as it is queued.
        assertTrue(mQueue.isEmpty());
        mQueue.operationComplete();
        queue("d");
        assertEquals(Arrays.asList("a", "b", "c", "d"), mRan);
    }

    @Test
    public void resetDropsThePendingOperationsAndTheNextRunsAtOnce() {
        queue("a");
        queue("b");
        assertFalse(mQueue.isEmpty());
        // a never completed, yet after reset c runs straight away.
        mQueue.reset();
        assertTrue(mQueue.isEmpty());
        queue("c");
        assertEquals(Arrays.asList("a", "c"), mRan);
    }

    @Test
    public void anOperationThatCompletesWhileItRunsLetsTheNextStart() {
        // The first operation completes itself while it runs, so a starts without another call.
        mQueue.queueOperation(() -> mQueue.operationComplete());
        queue("a");
        assertEquals(Arrays.asList("a"), mRan);
    }
}
