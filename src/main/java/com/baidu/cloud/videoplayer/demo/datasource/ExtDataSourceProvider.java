/*
 * Feeds the player's media data source interface from one InputStream. It tracks the stream offset
 * in mPosition, so a read at any other position rewinds the stream with reset() and skips forward
 * before reading. getSize reports the offset plus the stream's available() count, and close
 * releases the stream and drops the reference.
 */
package com.baidu.cloud.videoplayer.demo.datasource;

import android.util.Log;

import com.baidu.cloud.media.player.misc.IMediaDataSource;

import java.io.IOException;
import java.io.InputStream;

public class ExtDataSourceProvider implements IMediaDataSource {

    private long mPosition = 0;
    private InputStream mInputStream;
    private static final String TAG = "ExtDataSourceProvider";

    public ExtDataSourceProvider(InputStream inputStream) {
        mInputStream = inputStream;
    }

    /**
     * 请将此处替换为您自己的数据源的获取逻辑，以实际测试您的数据源可正常播放。
     */
    @Override
    public int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
        // A length of zero or less is returned as it is, and neither the stream nor mPosition is
        // touched.
        if (length <= 0) {
            return length;
        }

        // A mismatch means the player jumped. For example, a request at 4096 while mPosition is
        // 1024 rewinds with reset() and skips forward from there, as often as skip moves fewer
        // bytes than asked; a stream that ends before the position reads as its end.
        if (mPosition != position) {
            mInputStream.reset();
            mPosition = 0;
            for (long skipped; mPosition < position
                    && (skipped = mInputStream.skip(position - mPosition)) > 0; ) {
                mPosition += skipped;
            }
            Log.w(TAG, "Seek pos to " + mPosition);
            if (mPosition != position) {
                return -1;
            }
        }

        int readLength = mInputStream.read(buffer, offset, length);
        if (readLength > 0) {
            mPosition += readLength;
        }
        Log.w(TAG, "Current Pos " + mPosition + " read length: " + readLength );
        return readLength;
    }

    /**
     * 请返回您待播放的视频字节流流长，[0, size] 为play()播放区间
     */
    @Override
    public long getSize() throws IOException {
        Log.w(TAG, "data available length: " + mInputStream.available());
        return mPosition + mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        if (mInputStream != null) {
            mInputStream.close();
        }

        mInputStream = null;
    }
}
