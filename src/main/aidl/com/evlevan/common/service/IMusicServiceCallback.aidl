package com.evlevan.common.service;

/**
 * Told by the mix service when the current track or the play state changes.
 */
oneway interface IMusicServiceCallback {
    void trackHasChanged(String title, String artist, String album);
    void stateHasChanged(boolean started);
}
