/*
 * Receives either a result or an error, each as an untyped Object.
 */
package com.dorbefen.locationmanager.adapter;

/**
 * Answer of an asynchronous library call.
 */
public interface TSCallback {
    void success(Object result);
    void error(Object error);
}
