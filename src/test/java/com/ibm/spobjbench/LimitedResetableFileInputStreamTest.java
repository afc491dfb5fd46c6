/*
 * Checks with JUnit how LimitedResetableFileInputStream bounds a FileInputStream. Each case writes
 * a ten-byte file holding 0 to 9, moves the file's channel to an offset and wraps it with a byte
 * limit. One test drives read, skip and available up to and past the limit. The other checks that
 * reset fails before any mark, and that after a reset the limit still counts from the offset where
 * the stream was handed over.
 */
package com.ibm.spobjbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LimitedResetableFileInputStreamTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A stream over a ten-byte file holding 0 to 9, from the given offset on, limited to the given
   * number of bytes. */
  private LimitedResetableFileInputStream stream(long offset, long limit) throws IOException {
    File file = folder.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
    }
    FileInputStream in = new FileInputStream(file);
    // Moving the channel sets where the wrapped stream starts, so the limit is counted from this
    // offset.
    in.getChannel().position(offset);
    return new LimitedResetableFileInputStream(in, limit);
  }

  @Test
  public void limitBoundsReadsSkipsAndAvailable() throws IOException {
    try (LimitedResetableFileInputStream in = stream(0, 6)) {
      assertEquals(6, in.available());
      assertEquals(0, in.read());
      assertEquals(2, in.skip(2));
      assertEquals(3, in.available());
      byte[] buffer = new byte[8];
      // Only 3 bytes come back although the buffer holds 8: byte 0 was read and bytes 1 and 2 were
      // skipped, so 3, 4 and 5 are all that remain under the limit of 6.
      assertEquals(3, in.read(buffer));
      assertArrayEquals(new byte[] {3, 4, 5, 0, 0, 0, 0, 0}, buffer);
      assertEquals(0, in.available());
      assertEquals(-1, in.read());
      assertEquals(-1, in.read(buffer, 0, 8));
      assertEquals(0, in.skip(4));
    }
    try (LimitedResetableFileInputStream in = stream(0, 8)) {
      // A skip of 100 is cut to the limit of 8, not to the file's 10 bytes.
      assertEquals(8, in.skip(100));
      assertEquals(-1, in.read());
    }
  }

  @Test
  public void resetReturnsToTheMarkAndEnforcesTheLimitFromThere() throws IOException {
    try (LimitedResetableFileInputStream in = stream(0, 5)) {
      try {
        in.reset();
        fail("reset without a mark");
      } catch (IOException expected) {
        // the mark is not set
      }
      in.read();
      in.read();
      in.mark(0);
      byte[] buffer = new byte[10];
      assertEquals(3, in.read(buffer));
      in.reset();
      // The mark was set after bytes 0 and 1, so reset goes back to byte 2 and 5 - 2 = 3 bytes are
      // left under the limit.
      assertEquals(3, in.available());
      assertEquals(3, in.read(buffer, 0, 10));
      assertArrayEquals(new byte[] {2, 3, 4}, Arrays.copyOf(buffer, 3));
      assertEquals(-1, in.read());
    }
    // A stream handed over past offset zero counts its limit from there, after a reset too
    try (LimitedResetableFileInputStream in = stream(4, 3)) {
      assertEquals(4, in.read());
      in.mark(0);
      in.reset();
      // The stream starts at offset 4 with a limit of 3, and byte 4 has been read. After mark and
      // reset at byte 5, 3 - 1 = 2 bytes remain, counted from offset 4 and not from the file's
      // start.
      assertEquals(2, in.available());
      byte[] buffer = new byte[10];
      assertEquals(2, in.read(buffer));
      assertArrayEquals(new byte[] {5, 6}, Arrays.copyOf(buffer, 2));
      assertEquals(-1, in.read());
    }
  }
}
