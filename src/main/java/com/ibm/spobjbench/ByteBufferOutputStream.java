package com.ibm.spobjbench;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An output stream that puts everything written to it into a byte buffer, from the buffer's
 * current position on.
 */
public class ByteBufferOutputStream extends OutputStream {
  /** The buffer that receives the written bytes. */
  private final ByteBuffer buffer;

  public ByteBufferOutputStream(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public void write(int b) {
    buffer.put((byte) b);
  }

  @Override
  public void write(byte[] b, int off, int len) {
    buffer.put(b, off, len);
  }
}
