/*
 * The binder that SoundWireService returns from onBind: it hands the bound activity the service
 * object itself, held weakly so the binder does not keep a stopped service alive.
 */
package com.draravio.SoundWire;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }

    final WeakReference<T> service;
}
