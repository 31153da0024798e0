package com.veltavik.numarasorgulama.callblocker;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Tells the registered listeners that the "numbers" table has changed. */
public final class BlockListManager {

    public interface ContentChangeListener {
        void onContentChange();
    }

    private static final Set<ContentChangeListener> listeners = new CopyOnWriteArraySet<>();

    private BlockListManager() {
    }

    /** With notifyNow the listener is also called at once, as if the content had just changed. */
    public static void registerListener(ContentChangeListener listener, boolean notifyNow) {
        listeners.add(listener);
        if (notifyNow) {
            listener.onContentChange();
        }
    }

    public static void unregisterListener(ContentChangeListener listener) {
        listeners.remove(listener);
    }

    public static void notifyChanged() {
        for (ContentChangeListener listener : listeners) {
            listener.onContentChange();
        }
    }
}
