package com.evlevan.common.service;

import android.graphics.Bitmap;
import com.evlevan.common.service.IMusicServiceCallback;

/**
 * Control of the mix service by other apps (play, pause, skip, seek, track info) and
 * registration of their IMusicServiceCallback.
 */
interface IMusicService {
    boolean isPlaying();
    void pause();
    void play();
    void prev();
    void next();
    long duration();
    long position();
    void seek(long pos);
    String getAlbumName();
    String getArtistName();
    String getPath();
    Bitmap getAlbumCover();
    Bitmap getIcon();
    void registerCallback(IMusicServiceCallback cb);
    void unregisterCallback(IMusicServiceCallback cb);
    void setRepeatMode(int repeatmode);
    int getRepeatMode();
}
