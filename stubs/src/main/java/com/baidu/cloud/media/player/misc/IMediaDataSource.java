/*
 * Stand-in for the vendor media player SDK's data source interface.
 */
package com.baidu.cloud.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {

    int readAt(long position, byte[] buffer, int offset, int length) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
