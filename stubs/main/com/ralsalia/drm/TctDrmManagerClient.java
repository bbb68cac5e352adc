// Stand-in for the phone vendor's DRM framework client (com.ralsalia.drm.TctDrmManagerClient, on
// the vendor's system image, served by no registry), as TctDrmManager calls it. This device holds
// no DRM rights objects: a protected file's rights are never valid (TctDrmManager asks only for
// files its own header check finds protected); the client reads no DRM scheme, constraints,
// metadata or thumbnails.
package com.ralsalia.drm;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

public class TctDrmManagerClient {

    private static final int DRM_SCHEME_NOT_PROTECTED = 0;
    private static final int RIGHTS_VALID = 0;
    private static TctDrmManagerClient instance;

    private TctDrmManagerClient() {
    }

    public static synchronized TctDrmManagerClient getInstance(Context context) {
        if (instance == null) {
            instance = new TctDrmManagerClient();
        }
        return instance;
    }

    public boolean isDrm(String filePath) {
        return false;
    }

    public int getDrmScheme(String filePath) {
        return DRM_SCHEME_NOT_PROTECTED;
    }

    public boolean isRightValid(String filePath) {
        return false;
    }

    public int checkRightsStatus(FileDescriptor fd) {
        return RIGHTS_VALID;
    }

    public boolean hasCountConstraint(String filePath) {
        return false;
    }

    public boolean hasIntervalConstraint(String filePath) {
        return false;
    }

    public boolean hasTimeConstraint(String filePath) {
        return false;
    }

    public ContentValues getMetadata(String filePath) {
        return null;
    }

    public ContentValues getConstraints(String filePath, int action) {
        return null;
    }

    public String getSdRightsIssuer(String filePath) {
        return null;
    }

    public void activateContent(Context context, String filePath) {
    }

    public Bitmap getDrmThumbnail(String filePath, int kind) {
        return null;
    }

    public Bitmap getDrmVideoThumbnail(Bitmap bitmap, String filePath, int kind) {
        return null;
    }

    public Bitmap getDrmRealThumbnail(String filePath, BitmapFactory.Options options, int kind) {
        return null;
    }
}
