package net.raldetix.quranmp3;

/**
 * Marker interfaces for screens that follow AudioService. Nothing registers or calls them: the
 * service reports its events as local broadcasts.
 */
interface ServiceEventListeners {

    interface ServiceStateListener {
    }

    interface ServiceErrorListener {
    }

}
