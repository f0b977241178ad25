/*
 * Host fix (Robolectric is the app's host): the hidden android.webkit.CacheManager of android-all
 * answers no cache directory, as the web view of a newer Android does. This shadow gives the web
 * view's old cache directory a place in the app's cache folder, where a web view kept its files.
 */
package host;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.webkit.CacheManager", isInAndroidSdk = false)
public class ShadowWebViewCacheDir {

    @Implementation
    protected static File getCacheFileBaseDir() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "webviewCache");
    }
}
