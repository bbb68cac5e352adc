// Stand-in for the phone vendor's framework class android.graphics.TctExtMovie (on the vendor's
// system image, served by no registry), as TctDrmManager calls it. This device has no DRM, so a
// file is decoded as it is.
package android.graphics;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class TctExtMovie {

    public static Movie decodeFromPath(String pathName) {
        return Movie.decodeFile(pathName);
    }

    public static Movie decodeFromUri(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : Movie.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
