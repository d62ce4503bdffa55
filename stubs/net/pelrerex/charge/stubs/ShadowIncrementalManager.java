/*
 * Host code for Robolectric, not the app's: no file here lies on Android's incremental file system,
 * whose native check Robolectric can't run.
 */
package net.pelrerex.charge.stubs;

import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return false;
    }
}
