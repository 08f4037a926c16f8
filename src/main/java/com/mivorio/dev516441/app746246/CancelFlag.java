package com.mivorio.dev516441.app746246;

/** Cancel request set on one thread and read by the worker thread */
final class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
