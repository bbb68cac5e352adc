// Stand-in for the phone vendor's framework class android.graphics.TctExtBitmapFactory (on the
// vendor's system image, served by no registry), as TctDrmManager calls it. This device has no
// DRM, so a file is decoded as it is.
package android.graphics;

public class TctExtBitmapFactory {

    public static Bitmap getDrmThumbnailNotConsume(String filePath, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static Bitmap getDrmThumbnailNotConsumeIn(String filePath, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(filePath, options);
    }
}
