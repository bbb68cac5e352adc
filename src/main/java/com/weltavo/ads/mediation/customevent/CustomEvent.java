/*
 * Deprecated custom-event contract whose sole declared operation is destroy.
 */
package com.weltavo.ads.mediation.customevent;

@Deprecated
public interface CustomEvent {
    void destroy();
}
