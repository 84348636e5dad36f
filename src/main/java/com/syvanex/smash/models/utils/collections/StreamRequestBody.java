package com.syvanex.smash.models.utils.collections;

import com.syvanex.smash.models.interfaces.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Sends the wrapped body unchanged and tells the listener how many bytes each write sent.
 */
public class StreamRequestBody extends RequestBody {
    private final RequestBody requestBody;
    private ProgressListener listener;

    public StreamRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The increase, not the running total
                if (listener != null) {
                    listener.update(byteCount);
                }
            }
        });
        requestBody.writeTo(countingSink);
        countingSink.flush();
    }
}
