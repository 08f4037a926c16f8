package com.mivorio.dev516441.app746246;

/** A background task that can be asked to stop */
interface Cancelable {
    void cancel();

    boolean isCancelled();
}
