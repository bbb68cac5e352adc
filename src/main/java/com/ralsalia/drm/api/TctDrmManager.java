package com.ralsalia.drm.api;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.TctExtBitmapFactory;
import android.graphics.TctExtMovie;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.drm.TctDrmManagerClient;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper around the DRM client. When the feature property is off, every query returns a "not
 * protected" or permissive default and never touches the client.
 */
public class TctDrmManager {

    private static final String TAG = "TctDrmManager-API";
    public static final String VERSION = "v1.03";

    /**
     * The type of constraint for play of number.
     */
    public static final int NO_CONSTRAINT = 0;
    public static final int COUNT_CONSTRAINT = 1;
    public static final int INTERVAL_CONSTRAINT = 2;
    /**
     * Equal to INTERVAL_CONSTRAINT, so callers cannot tell interval rights from time rights by
     * this value.
     */
    public static final int TIMES_CONSTRAINT = 2;
    /**
     * The right status( valid / invalid /expired).
     */
    public static final int RIGHTS_VALID = 0;
    public static final int RIGHTS_INVALID = 1;
    public static final int RIGHTS_EXPIRED = 2;
    public static final int RIGHTS_NOT_ACQUIRED = 3;
    /**
     * DRM type
     */
    public static final int DRM_SCHEME_NOT_PROTECTED = 0;
    public static final int DRM_SCHEME_OMA1_FL = 1;
    public static final int DRM_SCHEME_OMA1_CD = 2;
    public static final int DRM_SCHEME_OMA1_SD = 3;

    /**
     * Only this many leading bytes are read to detect the DRM type.
     */
    private static final int DRM_BUFFER_MAX = 500;

    public static final String CONSTRAINT_TYPE = "constraint_type";
    public static final String RIGHTS_ISSUER = "rights_issuer";
    public static final String CONTENT_VENDOR = "content_vendor";

    public static final String CURR_WALLPAPER_DRMPATH = "curr_wallpaper_drmpath";
    public static final String NEW_WALLPAPER_DRMPATH = "new_wallpaper_drmpath";

    /**
     * Shared across all instances. It is set only by the first constructor call, so the static
     * methods see no client until some instance has been created.
     */
    private static TctDrmManagerClient mTctDrmClient = null;
    private static boolean isTctDrmEnable = false;
    public static final String TCT_IS_DRM = "tct_is_drm";
    public static final String TCT_DRM_TYPE = "tct_drm_type";
    public static final String TCT_DRM_RIGHT_TYPE = "tct_drm_right_type";
    public static final String TCT_DRM_VALID = "tct_drm_valid";
    public static final String DRM_TIME_OUT_ACTION = "drm_time_out_action";

    public static final String DRM_MIMETYPE_MESSAGE_STRING = "application/vnd.oma.drm.message";
    public static final String DRM_MIMETYPE_CONTENT_STRING = "application/vnd.oma.drm.content";
    public static final String DRM_MIMETYPE_RIGHTS_XML_STRING = "application/vnd.oma.drm.rights+xml";
    public static final String DRM_MIMETYPE_RIGHTS_WBXML_STRING = "application/vnd.oma.drm.rights+wbxml";
    public static final String DRM_MIMETYPE_DCF_STRING = "application/vnd.oma.drm.dcf";
    public static final String DRM_MIMETYPE_DD_STRING = "application/vnd.oma.dd+xml";

    /**
     * Declared with an initial capacity of 1000 entries.
     */
    private static Map<String, Integer> drmTypeCaches = new HashMap<String, Integer>(
            1000);

    private static boolean DEBUG = false;

    static {
        // The feature counts as on if the property is "true" (any case) or "1".
        if (SystemProperties.get("feature.tct.drm.enabled", "false")
                .equalsIgnoreCase("true")
                || SystemProperties.get("feature.tct.drm.enabled", "0")
                .equalsIgnoreCase("1")) {
            isTctDrmEnable = true;
        }
    }

    public TctDrmManager(Context paramContext) {
        if (null == mTctDrmClient) {
            mTctDrmClient = TctDrmManagerClient.getInstance(paramContext);
        }
    }

    public TctDrmManager(Context paramContext, boolean isDebug) {
        if (null == mTctDrmClient) {
            mTctDrmClient = TctDrmManagerClient.getInstance(paramContext);
        }
        // Changes the debug flag for every instance and every static caller, not just this one.
        DEBUG = isDebug;
    }

    public static boolean isDrmEnabled() {
        LogD(TAG, "isDrmEnabled() == " + isTctDrmEnable);
        return isTctDrmEnable;
    }

    public static boolean getDrmEnabled() {
        LogD(TAG, "getDrmEnabled() == " + isTctDrmEnable);
        return isTctDrmEnable;
    }

    /**
     * Check whether your filePath is DRM file or not. OMA1.0 FL, CD, SD will
     * return true
     *
     * @param path : File path for your file
     * @return true in DRM cases while false for Non-DRM
     */
    public boolean isDrm(String path) {
        boolean mIsDrm = false;
        if (!isTctDrmEnable) {
            return mIsDrm;
        }

        int mDrmType = getDrmType(path);
        if (mDrmType == DRM_SCHEME_OMA1_CD || mDrmType == DRM_SCHEME_OMA1_FL
                || mDrmType == DRM_SCHEME_OMA1_SD) {
            mIsDrm = true;
        }
        LogD(TAG, "isDrm path=" + path + ",return=" + mIsDrm);
        return mIsDrm;
    }

    /**
     * Check whether your filePath is DRM file or not, as reported by the DRM
     * client.
     *
     * @param filePath : File path for your file
     * @return true in DRM cases while false for Non-DRM
     */
    public boolean SELinux_isDrm(String filePath) {
        if (!isTctDrmEnable) {
            return false;
        }

        if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException(
                    "SELinux_isDrm:your filePath DO NOT be empty or NULL");
        }

        boolean mIsDrm = false;
        if (null != mTctDrmClient) {
            mIsDrm = mTctDrmClient.isDrm(filePath);
        }
        return mIsDrm;
    }

    /**
     * Check whether your filePath is OMA1.0 FL type or not
     *
     * @param filePath : File path for your file
     * @return true in DRM FL cases while false for others
     */
    public boolean isFLType(String filePath) {
        if (!isTctDrmEnable) {
            return false;
        }
        int mDrmType = getDrmType(filePath);
        if (mDrmType == DRM_SCHEME_OMA1_FL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether your filePath is OMA1.0 CD type or not
     *
     * @param filePath : File path for your file
     * @return true in DRM CD cases while false for Non-DRM
     */
    public boolean isCDType(String filePath) {
        if (!isTctDrmEnable) {
            return false;
        }
        int mDrmType = getDrmType(filePath);
        if (mDrmType == DRM_SCHEME_OMA1_CD) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether your filePath is OMA1.0 SD type or not
     *
     * @param filePath : File path for your file
     * @return true in DRM SD cases while false for Non-DRM
     */
    public boolean isSDType(String filePath) {
        if (!isTctDrmEnable) {
            return false;
        }
        int mDrmType = getDrmType(filePath);
        if (mDrmType == DRM_SCHEME_OMA1_SD) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSdType(String filePath) {
        return isSDType(filePath);
    }

    /**
     * Check whether your filePath is OMA1.0 DRM type or not
     *
     * @param filePath : File path for your file
     * @return int value : see detailed DRM int value
     *
     */
    public static int getDrmType(String filePath) {
        if (!isTctDrmEnable) {
            return DRM_SCHEME_NOT_PROTECTED;
        }

        if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException(
                    "your filePath DO NOT be empty or NULL");
        }

        int mDrmType = DRM_SCHEME_NOT_PROTECTED;
        // The buffer starts zero-filled. If the open or read fails it stays all zero, and the file
        // is classed as not protected.
        byte[] data = new byte[DRM_BUFFER_MAX];
        FileInputStream fis = null;
        int count = 0;
        try {
            fis = new FileInputStream(filePath);
            // A single read may return fewer than 500 bytes. It returns -1 for an empty file, and
            // that value is passed on as the length for SD detection.
            count = fis.read(data);

        } catch (Exception e) {
            // unreadable files are treated as not protected
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // look for the FL/CD magic bytes "FWLK" within the first bytes
        byte[] checkFLCD = new byte[10];
        for (int i = 0; i < checkFLCD.length; i++) {
            checkFLCD[i] = data[i];
        }
        // Tries start offsets 0 through 5, so the four-byte marker must lie within the first 9
        // bytes.
        for(int i=0;i<checkFLCD.length-4;i++){
            if(((checkFLCD[i]^0x46)==0) && ((checkFLCD[i+1]^0x57)==0)
                    && ((checkFLCD[i+2]^0x4c)==0) && ((checkFLCD[i+3]^0x4b)==0)){
                // Byte 5 picks the type wherever the marker was found: 1 means CD, 0 means FL, and
                // any other value leaves the file unclassified.
                int sixByte = data[5] & 0xff;
                if (sixByte == 1) {
                    mDrmType = DRM_SCHEME_OMA1_CD;
                } else if (sixByte == 0) {
                    mDrmType = DRM_SCHEME_OMA1_FL;
                }
            }
        }
        if (mDrmType != DRM_SCHEME_NOT_PROTECTED) {
            LogD(TAG, "This file " + filePath + " is DRM file (FL/CD) ,mDrmType=" + mDrmType);
        } else {// recognize SD here
            // SD detection runs only when no FL/CD marker matched.
            mDrmType = getSDDrmScheme(data, 0, count, filePath);
        }
        return mDrmType;
    }

    private static int getSDDrmScheme(byte[] data, int offset, int length,
                                      String filePath) {

        if (!isTctDrmEnable) {
            return DRM_SCHEME_NOT_PROTECTED;
        }

        int mDrmType = DRM_SCHEME_NOT_PROTECTED;
        String sdBuf = new String(data);
        byte lengtheOfMediaUrl;
        byte lengtheOfProtectUrl;

        // Bytes 1 and 2 are read as unsigned lengths. Both must be non-zero for the "cid" check to
        // run.
        lengtheOfMediaUrl = data[1];
        lengtheOfProtectUrl = data[2];
        int pos = 0;
        int bLength = lengtheOfProtectUrl & 0xff;
        int aLength = lengtheOfMediaUrl & 0xff;
        if (aLength > 0 && bLength > 0) {
            // Example: a media length of 10 gives pos 12, so bytes 13 to 15 must spell "cid".
            // pos+3 must also fall below the number of bytes read.
            pos = aLength + 2;
        }
        if (pos != 0 && (pos + 3 < length)) {
            byte[] cidByteArray;
            String cidString;
            cidByteArray = new byte[] { data[pos + 1], data[pos + 2],
                    data[pos + 3] };
            cidString = new String(cidByteArray);
            if (cidString.equals("cid")) {
                // Both markers are searched for in the whole 500-byte buffer, not only in the
                // bytes actually read.
                if (sdBuf.indexOf("Rights-Issuer") != -1
                        || sdBuf.indexOf("Encryption-Method") > 0) {// recognise sd here
                    LogD(TAG, "This file " + filePath + " is DRM SD file . mDrmType=" + mDrmType);
                    mDrmType = DRM_SCHEME_OMA1_SD;
                }
            }
        }

        return mDrmType;
    }

    /**
     * Get real bitmap video\audio\image
     *
     * @param inbitmap : returned directly when DRM is disabled
     * @param filePath : target the Drm filePath
     * @param kind : bitmap kind
     * @return generated bitmap
     */
    public static Bitmap getDrmThumbnail(Bitmap inbitmap, String filePath,
                                         String mimeType, int kind) {
        if (!isTctDrmEnable) {
            // With DRM off, the caller's bitmap is returned unchanged. With DRM on, an unmatched
            // mime type or a null client yields null instead.
            return inbitmap;
        }

        Bitmap result = null;

        if (mTctDrmClient == null) {
            LogE(TAG, "Fail to getDrmThumbnail");
        } else if (inbitmap != null && mimeType != null
                && mimeType.startsWith("video")) {

            LogD(TAG, "bitmap=" + inbitmap + ",filePath=" + filePath
                    + ",mimeType=" + mimeType + ",size=" + kind
                    + ",to getVideoThumbnail(video)");
            result = mTctDrmClient.getDrmVideoThumbnail(inbitmap, filePath,
                    kind);
        } else if (mimeType != null && mimeType.startsWith("image")) {

            LogD(TAG, "bitmap=" + inbitmap + ",filePath=" + filePath
                    + ",mimeType=" + mimeType + ",size=" + kind
                    + ",to getDrmRealThumbnail(image)");
            BitmapFactory.Options myOpts = new BitmapFactory.Options();
            // Image thumbnails are decoded at a quarter of the width and height.
            myOpts.inSampleSize = 4;
            result = mTctDrmClient.getDrmRealThumbnail(filePath, myOpts, kind);
        } else if (mimeType != null && (mimeType.startsWith("audio")
                || mimeType.startsWith("application/ogg"))) {

            LogD(TAG, "bitmap=" + inbitmap + ",filePath=" + filePath
                    + ",mimeType=" + mimeType + ",size=" + kind
                    + ",to getDrmThumbnail(audio)");
            result = mTctDrmClient.getDrmThumbnail(filePath, kind);
        }

        return result;

    }

    /**
     * Get real bitmap video\audio\image
     *
     * @param filePath : target the Drm filePath
     * @param thumbnailKind: bitmap kind
     */
    public static Bitmap getDrmThumbnail(String filePath, int thumbnailKind) {
        if (isTctDrmEnable && mTctDrmClient != null) {
            return mTctDrmClient
                    .getDrmThumbnail(filePath, thumbnailKind);
        } else {
            return null;
        }
    }

    /**
     * Check whether your filePath allow forward or not
     *
     * @param filePath : File path for your file
     * @return true in non-DRM/OMA1.0 SD cases while false for OMA1.0
     *         FL/CD
     */

    public static boolean isAllowForward(String filePath) {

        if (!isTctDrmEnable) {
            return true;
        }

        boolean result = false;
        int mDrmType = getDrmType(filePath);
        // Only FL and CD files are blocked from forwarding. Unprotected and SD files are allowed.
        if (mDrmType == DRM_SCHEME_NOT_PROTECTED
                || mDrmType == DRM_SCHEME_OMA1_SD) {
            result = true;
        }
        LogD(TAG, "filePath=" + filePath + ",isAllowForward=" + result);
        return result;
    }

    public boolean isRightValid(String filePath) {
        if (!isTctDrmEnable) {
            return true;
        }

        boolean result = false;
        // A null client reports rights as invalid while DRM is enabled.
        if (mTctDrmClient != null) {
            result = mTctDrmClient.isRightValid(filePath);
            LogD(TAG, "filepath=" + filePath + ",isRightValid=" + result);
        }
        return result;
    }

    /**
     *
     * Get the metadata information in the DRM object
     *
     * @param filePath : File path for your file
     * @return android.content.ContentValues type
     *
     */
    public static ContentValues getMetadata(String filePath) {

        if (!isTctDrmEnable || mTctDrmClient == null) {
            return null;
        }

        return mTctDrmClient.getMetadata(filePath);
    }

    /**
     * Get constraints information for your play activity
     *
     * @param filePath : File path for your file
     * @param action : the action to query constraints for
     * @return android.content.ContentValues instance with the constraints,
     *         or null if DRM is unavailable
     *
     */
    public static ContentValues getConstraints(String filePath, int action) {

        if (!isTctDrmEnable || mTctDrmClient == null) {
            return null;
        }

        return mTctDrmClient.getConstraints(filePath, action);
    }

    /**
     *
     * Get OMA1.0 SD type Rights Issuer URL
     *
     * @param filePath : File path for your file
     * @return Rights Issuer URL
     *
     */
    public static String getSDRightsIssuer(String filePath) {

        String result = null;
        if (!isTctDrmEnable || mTctDrmClient == null) {
            return result;
        }

        result = mTctDrmClient.getSdRightsIssuer(filePath);
        return result;
    }

    /**
     *
     * Get OMA1.0 SD file vendor
     *
     * @param filePath : File path for your file
     * @return Any String info about the vendor name
     *
     */
    public static String getSDVendor(String filePath) {
        if (!isTctDrmEnable) {
            return "";
        }

        // Throws for any file that is not SD, including one that cannot be read.
        if (getDrmType(filePath) != DRM_SCHEME_OMA1_SD) {
            String info = " getSdVendor filePath should be Sd filePath";
            throw new IllegalArgumentException(info);
        }

        String vendorUrl = "";
        ContentValues cv = getMetadata(filePath);
        if (cv != null) {
            // If the metadata has no vendor entry, vendorUrl becomes null and "" is returned.
            vendorUrl = cv.getAsString(CONTENT_VENDOR);
        }
        return vendorUrl == null ? "" : vendorUrl.trim();
    }

    /**
     *
     * This is used to activate Content Rights when SD contents downloaded.
     *
     * @param filepath :The DRM object file filepath
     *
     */
    public void activateContent(Context context, String filepath) {

        if (!isTctDrmEnable || mTctDrmClient == null) {
            return;
        }

        mTctDrmClient.activateContent(context, filepath);
    }

    /**
     *
     * Direct check your right types,return COUNT_CONSTRAINT/INTERVAL_CONSTRAINT
     * or NO_CONSTRAINT here; Non-DRM with return NO_CONSTRAINT
     *
     * @param filePath : File path for your file
     * @return int value 0 or 1 or 2 here
     *
     */
    public static int checkRightTypes(String filePath) {

        int constraintType = NO_CONSTRAINT;
        if (!isTctDrmEnable || mTctDrmClient == null) {
            return constraintType;
        }

        // The checks run in order, so a file with several constraints reports only the first
        // match. Interval and time constraints both return 2.
        if (mTctDrmClient.hasCountConstraint(filePath)) {
            constraintType = COUNT_CONSTRAINT;
        } else if (mTctDrmClient.hasIntervalConstraint(filePath)) {
            constraintType = TIMES_CONSTRAINT;
        } else if (mTctDrmClient.hasTimeConstraint(filePath)) {
            constraintType = TIMES_CONSTRAINT;
        }
        return constraintType;
    }

    /**
     *
     * Currently check your right status(valid or not here)
     *
     * @param path : File path for your file
     * @return one of the RIGHTS_* status values
     *
     */
    public static int checkRightsStatus(String path, int action) {
        int mRightStatus = RIGHTS_VALID;
        ParcelFileDescriptor pfd = null;
        if (!isTctDrmEnable) {
            return mRightStatus;
        }

        if (path == null || TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException(
                    "your filePath DO NOT be empty or NULL");
        }

        File mFile = new File(path);
        // A missing file is only logged. Opening it then fails, and the status stays RIGHTS_VALID.
        if (!mFile.exists()) {
            LogE(TAG, path + ",NOT found please check");
        }

        try {
            pfd = ParcelFileDescriptor.open(mFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (pfd != null) {
            FileDescriptor fd = pfd.getFileDescriptor();
            if (fd != null) {
                LogD(TAG, "checkRightsStatus,path=" + path + ",fd =" + fd);
                // The client is not null-checked here, so calling this before any instance exists
                // fails once a descriptor is open.
                mRightStatus = mTctDrmClient.checkRightsStatus(fd);
            }
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LogD(TAG, "checkRightsStatus path=" + path + ",mRightStatus="
                + mRightStatus);
        return mRightStatus;
    }

    /**
     *
     * @param inbitmap : source bitmap passed to the DRM client
     * @param filePath : DRM filePath
     * @param kind : kind for bitmap
     *
     */
    public static Bitmap getDrmVideoThumbnail(Bitmap inbitmap, String filePath,
                                              int kind) {

        if (!isTctDrmEnable || mTctDrmClient == null) {
            return null;
        }
        return mTctDrmClient.getDrmVideoThumbnail(inbitmap, filePath, kind);
    }

    /**
     *
     * @param filePath : DRM filePath
     * @param myOpts : decoding options
     * @param kind : kind for bitmap
     *
     */
    public static Bitmap getDrmRealThumbnail(String filePath, BitmapFactory.Options myOpts,
                                             int kind) {
        if (!isTctDrmEnable || mTctDrmClient == null) {
            return null;
        }

        return mTctDrmClient.getDrmRealThumbnail(filePath, myOpts, kind);
    }

    /**
     *
     * @param filePath : DRM filePath
     *
     */
    public static int getDrmScheme(String filePath) {

        int mDrmType = DRM_SCHEME_NOT_PROTECTED;
        if (!isTctDrmEnable) {
            return mDrmType;
        }

        if (mTctDrmClient == null) {
            // With no client, every file is reported as FL.
            mDrmType = DRM_SCHEME_OMA1_FL;
        } else {
            mDrmType = mTctDrmClient.getDrmScheme(filePath);
        }
        return mDrmType;
    }

    /**
     *
     * Directly check whether the drm object has count constraints
     *
     * @param filePath : File path for your file
     * @return true if the drm object has count constraints, otherwise false
     *
     */
    public boolean hasCountConstraint(String filePath) {

        if (!isTctDrmEnable) {
            return false;
        }

        if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException(
                    "your filePath DO NOT be empty or NULL");
        }

        // The client is not null-checked here.
        return mTctDrmClient.hasCountConstraint(filePath);
    }

    public static Movie getMovie(Uri uri, Context context) {

        Movie mMovie = null;
        if (!isTctDrmEnable) {
            return mMovie;
        }
        mMovie = TctExtMovie.decodeFromUri(uri, context);
        LogD(TAG, "getMovie uri=" + uri + ",context=" + context + ",mMovie=" + mMovie);
        return mMovie;
    }

    public static Movie getMovie(String pathName) {

        Movie mMovie = null;
        if (!isTctDrmEnable) {
            return mMovie;
        }
        mMovie = TctExtMovie.decodeFromPath(pathName);
        LogD(TAG, "getMovie path=" + pathName + ",mMovie=" + mMovie);
        return mMovie;
    }

    /**
     * Get bitmap from drm file,image\video\audio
     *
     * @param filePath : DRM filePath
     */
    public Bitmap getDrmBitmap(String filePath) {

        Bitmap bitmap = null;
        if (!isTctDrmEnable) {
            return bitmap;
        }

        if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException(
                    "your filePath DO NOT be empty or NULL");
        }
        bitmap = TctExtBitmapFactory.getDrmThumbnailNotConsume(filePath, null);
        return bitmap;
    }

    /**
     * Get bitmap from drm file,image\video\audio
     *
     * @param filePath : DRM filePath
     */
    public Bitmap getDrmBitmap2(String filePath) {

        Bitmap bitmap = null;
        if (!isTctDrmEnable) {
            return bitmap;
        }

        if (filePath == null || TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException(
                    "your filePath DO NOT be empty or NULL");
        }
        bitmap = TctExtBitmapFactory.getDrmThumbnailNotConsumeIn(filePath, null);
        return bitmap;
    }

    private static void LogD(String TAG, String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    private static void LogI(String TAG, String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    private static void LogE(String TAG, String msg) {
        Log.e(TAG, msg);
    }
}
