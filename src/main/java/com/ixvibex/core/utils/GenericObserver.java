package com.ixvibex.core.utils;

/**
 * Receives the events of a GenericObservable it was added to.
 */
public interface GenericObserver<T> {

    void update(GenericObservable<T> observable, T event);
}
