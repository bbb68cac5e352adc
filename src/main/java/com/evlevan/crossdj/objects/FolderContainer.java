/*
 * Builds the ordered entry list for one folder view, with folders and media files kept in one list
 * but counted separately. Each add appends exactly one FileDesc and bumps exactly one counter, so
 * getCount always equals getNumFolders plus getNumFiles.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderContainer {
    private List<FileDesc> mFiles = new ArrayList<>();

    private int mNumFolders= 0;
    private int mNumFiles = 0;

    public void addFolder(File file, int numFolders, int numFiles){
        FileDesc fileDesc = new FileDesc(file);
        fileDesc.numFolders = numFolders;
        fileDesc.numFiles = numFiles;
        mFiles.add(fileDesc);
        ++mNumFolders;
    }

    public void addMediaInfoFile(MediaInfo mediaInfo){
        // The File is rebuilt from mediaInfo.filePath, so the entry's name, path and directory
        // test all follow that string.
        FileDesc fileDesc = new FileDesc(new File(mediaInfo.filePath));
        fileDesc.mediaInfo = mediaInfo;
        mFiles.add(fileDesc);
        ++mNumFiles;
    }

    public int getCount(){
        return mFiles.size();
    }

    public int getNumFiles(){
        return mNumFiles;
    }

    public int getNumFolders(){
        return mNumFolders;
    }

    /**
     * A position at or past the end gives null instead of an exception; a negative position is not
     * checked here and goes straight to List.get.
     */
    public FileDesc getFileDescAt(int position) {
        if (position >= mFiles.size()){
            return null;
        }
        return mFiles.get(position);
    }


}
