/*
 * Host code for Robolectric, not the app's: the framework's APK signature verifier reads the APK
 * through MemoryMappedFileDataSource, whose mmap needs libcore internals that Robolectric lacks.
 * This shadow feeds the same bytes to the digester with plain positional reads of the file.
 */
package net.pelrerex.charge.stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object source;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
        long position = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
        // The stream is left open: closing it would close the verifier's own descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) throw new IOException("Unexpected end of APK");
        }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
