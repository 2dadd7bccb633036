/*
 * Runs operations one at a time. queueOperation starts one at once on the caller's thread when
 * none is running; otherwise it waits. operationComplete must be called when the running one
 * finishes, which starts the next. reset drops pending work and marks the queue idle.
 */
package com.sytenia.wink.api.utils;

import java.util.LinkedList;
import java.util.Queue;

public class GattOperationQueue {
    private final Object mOperationSync;
    private final Queue<Runnable> mOperationQueue;
    private boolean mIsOperationRunning;

    public GattOperationQueue() {
        mOperationSync = new Object();
        mOperationQueue = new LinkedList<>();
    }

    public void reset() {
        synchronized (mOperationSync) {
            mOperationQueue.clear();
            mIsOperationRunning = false;
        }
    }

    public boolean isEmpty() {
        return mOperationQueue.isEmpty();
    }

    public void queueOperation(Runnable operation) {
        synchronized (mOperationSync) {
            mOperationQueue.add(operation);
            if (!mIsOperationRunning) {
                mIsOperationRunning = true;
                // The operation runs while the lock is held; if it calls operationComplete
                // synchronously, the same thread re-enters the lock, which Java monitors permit.
                mOperationQueue.remove().run();
            }

        }
    }

    public void operationComplete() {
        synchronized (mOperationSync) {
            mIsOperationRunning = false;
            if (mOperationQueue.size() > 0) {
                mIsOperationRunning = true;
                mOperationQueue.remove().run();
            }
        }

    }
}
