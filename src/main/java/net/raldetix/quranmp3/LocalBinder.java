package net.raldetix.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. It holds the service weakly, so callers must be ready
 * for serviceReference.get() to give null.
 */
class LocalBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }

}
