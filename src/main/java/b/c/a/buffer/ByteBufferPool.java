/*
 * Hands out ByteBuffers from ByteBufferList, keeping each requested size between 4096 and maxSize.
 */
package b.c.a.buffer;

import com.koushikdutta.async.ByteBufferList;

import java.nio.ByteBuffer;

public class ByteBufferPool {
  @SuppressWarnings("WeakerAccess")
  int size = 0;
  @SuppressWarnings("WeakerAccess")
  int maxSize = ByteBufferList.MAX_ITEM_SIZE;
  @SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
  final int minSize = 4096;

  public ByteBuffer getBuffer() {
    return getBufferOfSize(size);
  }

  public ByteBuffer getBufferOfSize(int size) {
    // For example, 100 becomes 4096; if maxSize is below 4096, the result is maxSize.
    size = Math.min(Math.max(size, minSize), maxSize);
    return ByteBufferList.obtain(size);
  }

  public void setSize(long size) {
    // The cast applies before doubling, so setSize(3000) stores 6000.
    this.size = (int) size * 2;
  }

  public int getMaxSize() {
    return maxSize;
  }

  public ByteBufferPool setMaxSize(int maxSize) {
    this.maxSize = maxSize;
    return this;
  }
}
