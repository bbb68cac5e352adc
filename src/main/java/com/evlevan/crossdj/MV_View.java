package com.evlevan.crossdj;

/**
 * A view whose parameters can be read by name and watched by one listener.
 */
public interface MV_View {

    /**
     * Watches the parameters of an MV_View. No caller defines its callbacks yet.
     */
    interface Listener {
    }

    boolean addListener(Listener listener, String paramName);

    /**
     * Takes no argument: there is only one listener to remove.
     */
    boolean removeListener();

    float getParameter(String paramName);
}
