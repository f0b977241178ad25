/*
 * Host stand-in (Robolectric shadow) for the platform's media scanner. Since Android 11 a camera
 * intent whose file:// output comes from an app targeting SDK below 30 has that file scanned into
 * the media provider ("scan_file" call); Robolectric's media provider has no such call, so the
 * intent fails. Here the scan hands the file's own URI back, as the app's target platform
 * (SDK 22) does by not converting it.
 */
package host;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

@Implements(MediaStore.class)
public class ShadowMediaScan extends ShadowMediaStore {

    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }
}
