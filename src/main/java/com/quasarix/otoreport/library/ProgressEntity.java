/*
 * Wraps the stream given to writeTo in a FilterOutputStream that forwards each write and then
 * reports the running byte count as a percentage of getContentLength(). The report runs on
 * whatever thread writes the entity.
 */
package com.quasarix.otoreport.library;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an HttpEntity and, while it is written, reports the percentage written (0 to 100).
 */
public class ProgressEntity extends HttpEntityWrapper {

    public interface ProgressListener {
        void transferred(float percent);
    }

    private final ProgressListener listener;

    public ProgressEntity(HttpEntity entity, ProgressListener listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        // The total is read once per write. For example, 2048 of 8192 bytes reports 25.0.
        final long total = getContentLength();
        super.writeTo(new FilterOutputStream(outStream) {
            long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                report(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                report(1);
            }

            private void report(int count) {
                // The count lives in the anonymous stream, so it starts from zero on every writeTo
                // call.
                written += count;
                listener.transferred(written * 100f / total);
            }
        });
    }
}
