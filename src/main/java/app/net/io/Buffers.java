package app.net.io;

import java.nio.ByteBuffer;

public class Buffers {
  public static final int maxItemSize = 1024 * 256;

  public static ByteBuffer obtain(int size) {
    return ByteBuffer.allocate(size);
  }
}
