package com.ibm.spobjbench;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A file input stream that reads at most a fixed number of bytes and supports mark/reset through the file channel.
 */
public class LimitedResetableFileInputStream extends FilterInputStream {
  /** The limit at which data is read. */
  private final long limit;
  /** The channel source for the file */
  private FileChannel channel;
  /** The current offset location within the file */
  private long currentLocation = 0;
  /** the mark location */
  private long                                  mark   = -1;


  public LimitedResetableFileInputStream(FileInputStream in, long limit) {
    super(in);

    if (limit < 0) {
      throw new IllegalArgumentException("A limit is less than 0 is not allowed.");
    }

    this.limit = limit;
    this.channel = in.getChannel();
  }

  @Override
  public int read() throws IOException {
    if (currentLocation == limit) {
      return -1;
    } else {
      final int result = in.read();
      if (result != -1) {
        currentLocation++;
      }
      return result;
    }
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (currentLocation == limit) {
      return -1;
    } else {
      final long readUpTo;
      if (len >= 0) {
        readUpTo = Math.min(len, limit - currentLocation);
      } else {
        readUpTo = len;
      }
      final int result = in.read(b, off, (int)readUpTo);
      if (result > 0) {
        currentLocation += result;
      }
      return result;
    }
  }

  @Override
  public long skip(long n) throws IOException {
    final long readUpTo = Math.min(n, limit - currentLocation);
    final long result = in.skip(readUpTo);
    currentLocation += result;
    return result;
  }

  /**
   * This reports the bytes left before the limit, at most Integer.MAX_VALUE, not what the file
   * still holds.
   */
  @Override
  public int available() throws IOException {
    if (currentLocation >= limit) {
      return 0;
    } else {
      return (int) Math.min(limit - currentLocation, Integer.MAX_VALUE);
    }
  }

  @Override
  public void close() throws IOException {
    in.close();
  }

  @Override
  public synchronized void reset() throws IOException {
    if (mark != -1) {
      // This moves the counter back as far as the file moves, so the limit is enforced again
      // from the marked point.
      currentLocation -= channel.position() - mark;
      channel.position(mark);
    } else {
      throw new IOException("Mark Not Set");
    }
  }

  /**
   * This ignores readlimit and stores the channel position, so a mark stays usable however many
   * bytes are read after it.
   */
  @Override
  public synchronized void mark(int readlimit) {
    try {
      mark = channel.position();
    } catch (IOException ioe) {
      // If the position cannot be read, the mark is cleared so a later reset throws instead of
      // jumping.
      mark = -1;
    }
  }

  @Override
  public boolean markSupported() {
    return true;
  }
}
