// Stands in for the Android SDK's declaration of android.graphics.Bitmap as a parcelable
// (its framework.aidl), which Debian's aidl package does not ship.
package android.graphics;

parcelable Bitmap;
