package zlib;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;

/** DeflateStream and InflateStream checked against java.util.zip. */
public class ZlibStreamTest {

  /** Text, random bytes, runs and PNG-like rows: 150 KB, so the window slides. */
  static byte[] mixedData(int seed) {
    Random random = new Random(seed);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // 150000 bytes is well past a 32 KB window, so matches must reach across a sliding window.
    while (data.size() < 150000) {
      byte[] text = ("The benchmark run " + random.nextInt(1000) + " encodes, decodes and submits its results. ").getBytes();
      // Counting down to 0 writes each piece at least once.
      for (int i = random.nextInt(20); i >= 0; i--) {
        data.write(text, 0, text.length);
      }
      byte[] noise = new byte[random.nextInt(3000)];
      random.nextBytes(noise);
      data.write(noise, 0, noise.length);
      for (int i = random.nextInt(600); i >= 0; i--) {
        data.write(i % 7 == 0 ? 4 : random.nextInt(3));
      }
    }
    return data.toByteArray();
  }

  /** A target that must be neither flushed nor closed by the deflater. */
  static final class Target extends ByteArrayOutputStream {
    /**
     * fail makes any flush or close of the target by the stream show.
     */
    public void flush() { fail("target flushed"); }
    public void close() { fail("target closed"); }
  }

  /** A source that fails when read again after a short read or -1. */
  static final class Source extends ByteArrayInputStream {
    boolean ended;
    Source(byte[] b) { super(b); }
    public synchronized int read(byte[] b, int off, int len) {
      assertFalse("source read after its end", ended);
      int n = super.read(b, off, len);
      // n < len covers a short read and -1. Any read after that fails.
      ended = n < len;
      return n;
    }
  }

  static byte[] inflate(byte[] compressed, boolean raw) throws Exception {
    Inflater inflater = new Inflater(raw);
    inflater.setInput(compressed);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (!inflater.finished()) {
      int n = inflater.inflate(buffer);
      // No output while needing input and not finished means the stream was cut.
      assertFalse("truncated stream", n == 0 && inflater.needsInput() && !inflater.finished());
      out.write(buffer, 0, n);
    }
    assertEquals("bytes after the stream", 0, inflater.getRemaining());
    return out.toByteArray();
  }

  /**
   * Reads a whole stream with InflateStream in uneven pieces: each read is full, and the
   * source (with bytes after the stream) is read to its end by the time the last byte is
   * delivered, as PngDecode needs.
   */
  static byte[] readAll(InflateStream in, byte[] compressed, int length) throws IOException {
    // 1500 zero bytes follow the stream, and the source must still be read to its end by the last
    // delivered byte.
    Source source = new Source(Arrays.copyOf(compressed, compressed.length + 1500));
    in.source = source;
    byte[] out = new byte[length];
    // The first byte goes through the single-byte read.
    out[0] = (byte) in.read();
    // Steps run 1, 7, 49, 343, 2401, then 16807 % 5003 = 1798, so read sizes vary widely.
    for (int pos = 1, step = 1; pos < length; pos += step, step = step * 7 % 5003) {
      // The last step is clipped to what remains.
      step = Math.min(step, length - pos);
      assertEquals("short read", step, in.read(out, pos, step));
    }
    assertTrue("source not read to its end", source.ended);
    assertEquals(-1, in.read(out, 0, 10));
    return out;
  }

  @Test
  public void deflateStreamOutputInflates() throws Exception {
    byte[] data = mixedData(1);
    // raw deflate, as Submit uses it inside its own gzip frame
    DeflateStream raw = new DeflateStream();
    raw.init(false, 15, 8);
    Target target = new Target();
    raw.setOutput(target);
    // Single-byte writes first, then pieces of 1, 3, 9, 27 and so on, and a final write of the
    // last 5000 or more bytes.
    for (int i = 0; i < 100; i++) {
      raw.write(data[i]);
    }
    int pos = 100;
    for (int step = 1; pos < data.length - 5000; pos += step, step = step * 3 % 4099) {
      raw.write(data, pos, step);
    }
    raw.write(Arrays.copyOfRange(data, pos, data.length));
    raw.close();
    assertArrayEquals(data, inflate(target.toByteArray(), true));
    // Output under 3/4 of the input shows real compression took place.
    assertTrue("no compression", target.size() < data.length * 3 / 4);

    // zlib-wrapped as the pool creates it; reset() starts a new stream
    DeflateStream pooled = new DeflateStream();
    pooled.init(null, null);
    pooled.activate();
    InflateStream inflater = new InflateStream();
    inflater.init(null, null);
    inflater.activate();
    // Two streams through the same instances check that reset starts a new stream.
    for (int seed = 2; seed < 4; seed++) {
      data = mixedData(seed);
      target = new Target();
      pooled.setOutput(target);
      pooled.write(data);
      pooled.close();
      assertArrayEquals(data, inflate(target.toByteArray(), false));
      assertArrayEquals(data, readAll(inflater, target.toByteArray(), data.length));
      pooled.reset();
      inflater.reset();
    }
  }

  @Test
  public void inflateStreamReadsJavaUtilZip() throws Exception {
    byte[] data = mixedData(5);
    InflateStream inflater = new InflateStream();
    inflater.init(null, null);
    inflater.activate();
    // dynamic Huffman blocks, stored blocks, and the empty last block of a flushed stream
    int[] levels = {Deflater.DEFAULT_COMPRESSION, Deflater.NO_COMPRESSION, Deflater.BEST_SPEED};
    for (int i = 0; i < levels.length; i++) {
      Deflater deflater = new Deflater(levels[i]);
      deflater.setInput(data);
      byte[] compressed = new byte[data.length + 1000];
      // The sync flush adds an empty stored block before the final block.
      int length = deflater.deflate(compressed, 0, compressed.length, Deflater.SYNC_FLUSH);
      deflater.finish();
      length += deflater.deflate(compressed, length, compressed.length - length);
      // Finished means all output fit in the buffer.
      assertTrue(deflater.finished());
      compressed = Arrays.copyOf(compressed, length);
      assertArrayEquals(data, readAll(inflater, compressed, data.length));
      inflater.reset();
      // reset keeps the source.
      assertNotNull("reset drops the source", inflater.source);
      if (i == 0) {
        // Flipping the last byte corrupts the Adler-32 trailer.
        compressed[length - 1] ^= 1;
        try {
          readAll(inflater, compressed, data.length);
          fail("Adler-32 mismatch not detected");
        } catch (IOException expected) {
          // Reset after the failure, so the next level starts clean.
          inflater.reset();
        }
      }
    }
  }
}
