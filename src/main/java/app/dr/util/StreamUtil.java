/*
 * Copies a stream while reporting a running byte total, using Commons IO's counting wrapper.
 */
package app.dr.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

public class StreamUtil {



    /**
     * listener is required. The streams are not closed here, so the caller still owns both of
     * them.
     */
    public static void copyWithProgress(InputStream in, OutputStream out, final ProgressListener listener) throws IOException {
        if(listener == null){
            throw new IllegalArgumentException("listener should not be null, if you don't want listener, use @copy(in,out) one");
        }
        // bufferSize 64k

        CountingOutputStream cos = new CountingOutputStream(out){
            // Runs after each write to the wrapped stream, so the listener gets the cumulative
            // count, not the size of each chunk. With a 64 KiB buffer the counts rise in steps of
            // up to 65,536.
            @Override
            public void afterWrite(int n) throws IOException {
                super.afterWrite(n);
                listener.onProgress(getByteCount());
            }
        };

        // The third argument sets the buffer size to 64 KiB. Each filled buffer becomes one write
        // and one progress callback.
        IOUtils.copy(in, cos,64 * 1024);

    }


    public interface ProgressListener{
        void onProgress(long read);
    }
}
