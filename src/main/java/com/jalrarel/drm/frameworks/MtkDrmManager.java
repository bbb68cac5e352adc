/*
 * Wraps android.drm.DrmManagerClient through reflection, so the code compiles and runs on devices
 * where those vendor methods are absent. The constructor loads the class and obtains an object by
 * calling its getInstance(Context). Every public instance method then looks up the named method by
 * name and parameter types on each call and invokes it on that object, returning a default of
 * false, -1 or null when the class failed to load or the lookup or call throws. The static
 * isDrmEnabled combines a check that the expected methods exist with system-property checks on the
 * device.
 */
package com.jalrarel.drm.frameworks;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import java.lang.reflect.Method;

public class MtkDrmManager {
    private static final String TAG = "MtkDrmManager";
    private static final boolean DEBUG = true;
    /**
     * Null when Class.forName failed; each wrapper tests this before reflecting, so it returns its
     * default instead of throwing.
     */
    private Class<?> MtkDrmManagerClient = null;
    private static final String MTK_DrmManagerClient = "android.drm.DrmManagerClient";
    /**
     * Receiver for every reflective call; stays null if getInstance failed.
     */
    private Object instance = null;

    public MtkDrmManager(Context context) {

        try {
            // On ClassNotFoundException only a stack trace is printed and both fields stay null.
            MtkDrmManagerClient = Class.forName(MTK_DrmManagerClient);
            LogD(TAG, "MtkDrmManagerClient:" + MtkDrmManagerClient);
            instance = getInstance(context);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @brief Check if Drm service is available
     * @retval boolean
     * @return true if Drm service is ready or else false
     */
    public static boolean isDrmEnabled() {
        // Judge if it is MTK device
        return isMtkAllMethodExist() && isMtkDeviceSupport();
    }

    private Object getInstance(Context context) {
        Object mMtkDrmClientInstance = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method getInstance = MtkDrmManagerClient.getMethod(
                        "getInstance",
                        Context.class);

                // On the constructor path instance has not been assigned yet, so the receiver
                // passed is null, which Method.invoke accepts for a static method; any exception
                // leaves the result null.
                mMtkDrmClientInstance = getInstance.invoke(instance, context);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mMtkDrmClientInstance;
    }

    public Boolean isDrm(String path) {
        // A null value returned by the platform method passes through the cast, so callers can
        // receive null rather than false.
        Boolean isdrm = false;
        if (MtkDrmManagerClient != null) {
            try {
                Method isDrm = MtkDrmManagerClient.getMethod(
                        "isDrm",
                        String.class);
                isdrm = (Boolean) isDrm.invoke(instance, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogD(TAG, "MtkDrmManagerClient.isdrm:" + isdrm);
        return isdrm;
    }

    public Boolean isSDType(String filePath) {
        Boolean isSD = false;
        if (MtkDrmManagerClient != null) {
            try {
                // The platform method called here is named isDrmSD, not isSDType.
                Method isDrmSD = MtkDrmManagerClient.getMethod(
                        "isDrmSD",
                        String.class);
                isSD = (Boolean) isDrmSD.invoke(instance, filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogD(TAG, "MtkDrmManagerClient.isSDType:" + isSD);
        return isSD;
    }

    /**
     * Returns null when the class or method is unavailable or the call throws, so callers must
     * check before using the Dialog; the three dialog methods below follow the same rule.
     */
    public Dialog showProtectionInfoDialog(Context context, Uri uri) {
        Dialog mProtectionDialog = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method showProtectionInfoDialog = MtkDrmManagerClient.getMethod(
                        "showProtectionInfoDialog",
                        Context.class, Uri.class);

                mProtectionDialog = (Dialog) showProtectionInfoDialog.invoke(instance, context, uri);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mProtectionDialog;
    }

    public Dialog showSecureTimerInvalidDialog(Context context, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnDismissListener onDismissListener) {
        Dialog mSecureTimerInvalidDialog = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method showSecureTimerInvalidDialog = MtkDrmManagerClient.getMethod(
                        "showSecureTimerInvalidDialog",
                        Context.class, DialogInterface.OnClickListener.class, DialogInterface.OnDismissListener.class);

                mSecureTimerInvalidDialog = (Dialog) showSecureTimerInvalidDialog.invoke(instance, context, onClickListener,
                        onDismissListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mSecureTimerInvalidDialog;
    }

    public Dialog showConsumeDialog(Context context, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnDismissListener onDismissListener) {
        Dialog mConsumeDialog = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method showConsumeDialog = MtkDrmManagerClient.getMethod(
                        "showConsumeDialog",
                        Context.class, DialogInterface.OnClickListener.class, DialogInterface.OnDismissListener.class);

                mConsumeDialog = (Dialog) showConsumeDialog.invoke(instance, context, onClickListener, onDismissListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mConsumeDialog;
    }

    public Dialog showLicenseAcquisitionDialog(Context context, Uri uri,
            DialogInterface.OnDismissListener onDismissListener) {
        Dialog mLicenseAcquisitionDialog = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method showLicenseAcquisitionDialog = MtkDrmManagerClient.getMethod(
                        "showLicenseAcquisitionDialog",
                        Context.class, Uri.class, DialogInterface.OnDismissListener.class);

                mLicenseAcquisitionDialog = (Dialog) showLicenseAcquisitionDialog.invoke(instance, context, uri,
                        onDismissListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mLicenseAcquisitionDialog;
    }

    public Integer checkRightsStatusForTap(Uri uri, int action) {
        // -1 is returned when the class is missing, the method is not found or the call throws.
        Integer status = -1;
        if (MtkDrmManagerClient != null) {
            try {
                Method checkRightsStatusForTap = MtkDrmManagerClient.getMethod(
                        "checkRightsStatusForTap",
                        Uri.class, int.class);
                status = (Integer) checkRightsStatusForTap.invoke(instance, uri, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * The two checkRightsStatus overloads are chosen by the type of the first parameter, String or
     * Uri; neither is among the methods that isMtkAllMethodExist looks up, so a true isDrmEnabled
     * does not ensure them.
     */
    public Integer checkRightsStatus(String path, int action) {
        Integer status = -1;
        if (MtkDrmManagerClient != null) {
            try {
                Method checkRightsStatus = MtkDrmManagerClient.getMethod(
                        "checkRightsStatus",
                        String.class, int.class);
                status = (Integer) checkRightsStatus.invoke(instance, path, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    public Integer checkRightsStatus(Uri uri, int action) {
        Integer status = -1;
        if (MtkDrmManagerClient != null) {
            try {
                Method checkRightsStatus = MtkDrmManagerClient.getMethod(
                        "checkRightsStatus",
                        Uri.class, int.class);
                status = (Integer) checkRightsStatus.invoke(instance, uri, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    public Boolean hasCountConstraint(String filePath) {
        Boolean isCountConstraint = false;
        if (MtkDrmManagerClient != null) {
            try {
                Method hasCountConstraint = MtkDrmManagerClient.getMethod(
                        "hasCountConstraint",
                        String.class);
                isCountConstraint = (Boolean) hasCountConstraint.invoke(instance, filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isCountConstraint;
    }

    /**
     * getMetadata is also not among the methods looked up by isMtkAllMethodExist; failure returns
     * null.
     */
    public ContentValues getMetadata(String path) {
        ContentValues mContentValues = null;
        if (MtkDrmManagerClient != null) {
            try {
                Method getMetadata = MtkDrmManagerClient.getMethod(
                        "getMetadata",
                        String.class);
                mContentValues = (ContentValues) getMetadata.invoke(instance, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mContentValues;
    }

    public int getMethod(Uri uri) {
        int mMethod = -1;
        if (MtkDrmManagerClient != null) {
            try {
                Method getMethod = MtkDrmManagerClient.getMethod(
                        "getMethod",
                        Uri.class);
                // The result is unboxed to int, so a null return throws NullPointerException,
                // which is caught and leaves -1.
                mMethod = (Integer) getMethod.invoke(instance, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mMethod;
    }

    public static boolean isMtkDeviceSupport() {
        boolean result = false;
        // check platform information
        String plat = getPlatInfor();
        boolean ro_drm_enable = false;
        boolean ro_enable = false;
        // The DRM properties are read only when ro.hardware contains "mt" in any case; for example
        // "MT6580" lowercases to "mt6580" and matches, while a null value keeps the result false.
        if ((plat != null) && (plat.toLowerCase().contains("mt"))) {
            // Either property spelling enables support; parseBoolean accepts only "true" in any
            // case, and the "false" default covers an unset property.
            ro_drm_enable = Boolean.parseBoolean(SystemProperties.get("ro_drm_enable", "false"));
            ro_enable = Boolean.parseBoolean(SystemProperties.get("ro.drm.enable", "false"));

            if (ro_drm_enable || ro_enable) {
                result = true;
            } else {
                result = false;
            }
        }

        LogD(TAG, "isMtkDeviceSupport:" + result);
        return result;
    }

    private static String getPlatInfor() {

        String result = SystemProperties.get("ro.hardware");

        return result;
    }

    public static boolean isMtkAllMethodExist() {
        boolean result = true;
        // This local shadows the field because a static method cannot reach the instance field.
        Class<?> MtkDrmManagerClient = null;
        try {
            MtkDrmManagerClient = Class.forName(MTK_DrmManagerClient);
        } catch (ClassNotFoundException e) {
            // The class reference is always null in this message because the assignment above
            // failed.
            LogE(TAG, "MtkDrmManagerClient ClassNotFoundException:" + MtkDrmManagerClient);
            return false;
        }
        try {
            // Checks ten signatures in order; the first one that is missing throws
            // NoSuchMethodException, skips the rest and turns the result false.
            MtkDrmManagerClient.getMethod("getInstance",
                    Context.class);
            MtkDrmManagerClient.getMethod("isDrm",
                    String.class);
            MtkDrmManagerClient.getMethod("isDrmSD",
                    String.class);
            MtkDrmManagerClient.getMethod("showProtectionInfoDialog",
                    Context.class, Uri.class);
            MtkDrmManagerClient.getMethod("showSecureTimerInvalidDialog",
                    Context.class, DialogInterface.OnClickListener.class,
                    DialogInterface.OnDismissListener.class);
            MtkDrmManagerClient.getMethod("showConsumeDialog",
                    Context.class, DialogInterface.OnClickListener.class,
                    DialogInterface.OnDismissListener.class);
            MtkDrmManagerClient.getMethod("showLicenseAcquisitionDialog",
                    Context.class, Uri.class, DialogInterface.OnDismissListener.class);
            MtkDrmManagerClient.getMethod("checkRightsStatusForTap",
                    Uri.class, int.class);
            MtkDrmManagerClient.getMethod("hasCountConstraint",
                    String.class);
            MtkDrmManagerClient.getMethod("getMethod",
                    Uri.class);
        } catch (Exception e) {
            LogD(TAG, "MtkDrmManagerClient methods can't be found.");
            result = false;
        }
        return result;
    }

    /**
     * Both log helpers are gated on the compile-time DEBUG flag, which is true, so every message
     * is logged.
     */
    private static void LogD(String TAG, String strLog) {
        if (DEBUG)
            Log.d(TAG, strLog);
    }

    private static void LogE(String TAG, String strLog) {
        if (DEBUG)
            Log.e(TAG, strLog);
    }
}
