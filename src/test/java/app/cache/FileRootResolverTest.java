/*
 * Checks FileRootResolver on content URIs: the first path segment picks a root, and the rest is
 * decoded and resolved under it. An unknown root gives null, and a decoded path that leaves the
 * root throws.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileRootResolver.getFileForUri on content URIs as a FileProvider hands them out. */
@RunWith(RobolectricTestRunner.class)
public class FileRootResolverTest {
    @Test
    public void resolvesUnderItsRootOnlyAndRefusesEscapes() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "verified-updates").getCanonicalFile();
        FileRootResolver resolver = new FileRootResolver("com.peltezo.android.update-files");
        // Roots are keyed by the first path segment; here only "updates" is known, mapped to a
        // canonical cache folder.
        resolver.roots.put("updates", root);

        File file = resolver.getFileForUri(Uri.parse("content://com.peltezo.android.update-files/updates/a%20b/app.apk"));
        // %20 is decoded, so the segment a%20b becomes the folder name "a b".
        assertEquals(new File(root, "a b/app.apk"), file);

        // An unknown first segment resolves to null rather than throwing.
        assertNull(resolver.getFileForUri(Uri.parse("content://com.peltezo.android.update-files/other/app.apk")));

        try {
            // The encoded ../ segments decode into a path outside the root; that throws
            // SecurityException instead of answering null.
            resolver.getFileForUri(Uri.parse("content://com.peltezo.android.update-files/updates/..%2F..%2Fsecret"));
            fail("resolved a path outside its root");
        } catch (SecurityException expected) {
        }
    }
}
