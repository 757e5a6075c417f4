/*
 * Wraps a request body from either the legacy OkHttp API or okhttp3; each constructor sets exactly
 * one of the two delegates. Writing passes the delegate's bytes through a counting sink, which
 * reports the percent sent to the Listener after every chunk.
 */
package profes.sync;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class Progress_Data extends RequestBody {
    private okhttp3.RequestBody mOkHttp3Delegate;
    private RequestBody mDelegate;
    private Listener mListener;
    private CountingSink mCountingSink;

    public Progress_Data(RequestBody delegate, Listener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

   public Progress_Data(okhttp3.RequestBody delegate, Listener listener) {
        mOkHttp3Delegate = delegate;
        mListener = listener;
    }
    @Override
    public MediaType contentType() {
        if (mDelegate != null)
            return mDelegate.contentType();
        else
            return MediaType.parse(mOkHttp3Delegate.contentType().toString());
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counting sink is made on each call, so the byte count restarts at zero whenever
        // the body is written again.
        mCountingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(mCountingSink);
        if (mDelegate != null)
            mDelegate.writeTo(bufferedSink);
        else
            mOkHttp3Delegate.writeTo(bufferedSink);

        // Without the flush, bytes still held in the buffer would never reach the counting sink or
        // the real sink.
        bufferedSink.flush();
    }

    @Override
    public long contentLength() {
        try {
            if (mDelegate != null) {
                return mDelegate.contentLength();
            } else
                return mOkHttp3Delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            // -1 is the usual "unknown length" value for request bodies.
            return -1;
        }
    }

    public interface Listener {
        void onProgress(int progress);
    }

    private final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        private CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // Float math keeps the fraction before the cast. For example, 512 of 2048 bytes gives
            // 25. contentLength() is asked again on every chunk.
            mListener.onProgress((int) (100F * bytesWritten / contentLength()));
        }
    }
}
