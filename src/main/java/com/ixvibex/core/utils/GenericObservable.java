/*
 * Keeps a set of observers and hands each one a typed event, but only after a subclass has called
 * setChanged; each notifyObservers call uses up that flag.
 */
package com.ixvibex.core.utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A typed Observable: notifyObservers hands the event to every observer once setChanged was called.
 */
public class GenericObservable<T> {

    /**
     * The copy-on-write list lets notifyObservers loop over a snapshot, so observers added or
     * removed during delivery do not disturb it.
     */
    private final CopyOnWriteArrayList<GenericObserver<T>> observers = new CopyOnWriteArrayList<>();
    private boolean changed = false;

    public void addObserver(GenericObserver<T> observer) {
        if (observer != null)
            observers.addIfAbsent(observer);
    }

    public void deleteObserver(GenericObserver<T> observer) {
        observers.remove(observer);
    }

    protected synchronized void setChanged() {
        changed = true;
    }

    public void notifyObservers(T event) {
        // The flag is tested and cleared under the lock, so one setChanged yields one delivery;
        // observers are called outside the lock.
        synchronized (this) {
            if (!changed)
                return;
            changed = false;
        }
        for (GenericObserver<T> observer : observers)
            observer.update(this, event);
    }
}
