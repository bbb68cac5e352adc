/*
 * Wraps a File for a folder listing: the directory test, name and absolute path come from the
 * File, while the public fields hold media info or child counts that callers fill in.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;

public class FileDesc {
    private final File mFile;
    public MediaInfo mediaInfo;
    public int numFolders;
    public int numFiles;

    public FileDesc(File file) {
        mFile = file;
    }

    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    public String getFileName() {
        return mFile.getName();
    }

    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }
}
