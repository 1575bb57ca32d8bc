package zlib;

import java.io.IOException;
import java.io.OutputStream;

import lib.PooledObject;
import lib.Preferences;
import lib.Root;

/**
 * Deflate (RFC 1951) encoder: LZ77 with hash chains, fixed Huffman codes.
 * Raw deflate, or zlib-wrapped (RFC 1950) with its header and Adler-32.
 *
 * close() ends the stream: it writes the final block and the rest of the
 * bits into the target, but neither closes nor flushes the target.
 * reset() starts a new stream.
 */
public final class DeflateStream extends OutputStream implements PooledObject {
  private static final int MIN_MATCH = 3, MAX_MATCH = 258;
  /** bytes kept ahead of the current position, so a match can be maximal */
  private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
  /** longest hash chain followed, length that ends the search */
  private static final int MAX_CHAIN = 64, NICE_LENGTH = 128;
  /** a 3 byte match further than this is not worth it */
  private static final int TOO_FAR = 4096;

  /** fixed Huffman codes (bit-reversed) and their lengths, symbols 0..287 */
  private static final short[] FIXED_CODE = new short[288];
  private static final byte[] FIXED_LENGTH = new byte[288];
  /** length-3 to length code, and distance-1 to distance code */
  private static final byte[] LENGTH_CODE = new byte[256];
  private static final byte[] DIST_CODE = new byte[512];

  static {
    for (int i = 0, code = 0; i < 288; i++) {
      int l = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
      // The fixed codes are 0..143 as 8 bits from 0x30, 144..255 as 9 bits from 0x190, 256..279 as
      // 7 bits from 0 and 280..287 as 8 bits from 0xc0. Deflate sends a Huffman code most
      // significant bit first, but putBits writes the low bit first, so each code is stored
      // bit-reversed. For example, literal 0 has code 0x30 = 00110000, which is stored as
      // 00001100.
      code = i < 144 ? 0x30 + i : i < 256 ? 0x190 + i - 144 : i < 280 ? i - 256 : 0xc0 + i - 280;
      FIXED_LENGTH[i] = (byte) l;
      FIXED_CODE[i] = (short) InflateStream.reverse(code, l);
    }
    for (int c = 0; c < 28; c++) {
      for (int i = 0; i < 1 << InflateStream.LEXT[c]; i++) {
        LENGTH_CODE[InflateStream.LBASE[c] - MIN_MATCH + i] = (byte) c;
      }
    }
    // Length 258 also falls inside the extra-bit range of code 27 (227 + 31), but it must be sent
    // as code 28 (symbol 285) with no extra bits, so this overwrites what the loop stored.
    LENGTH_CODE[255] = 28;
    for (int c = 0; c < 30; c++) {
      for (int i = 0; i < 1 << InflateStream.DEXT[c]; i++) {
        int d = InflateStream.DBASE[c] - 1 + i;
        // Distances 1..256 index the table directly. Larger ones use one slot per 128 distances,
        // which works because every code from 16 up has at least 7 extra bits. For example, d =
        // 999 goes to slot 256 + 7 = 263, and d = 32767 goes to slot 511.
        DIST_CODE[d < 256 ? d : 256 + (d >> 7)] = (byte) c;
      }
    }
  }

  private boolean zlibWrapper = true;
  private int windowBits = 15;
  private int hashBits = 13;

  private OutputStream out;

  /** two windows: the history and the bytes ahead */
  private byte[] window = null;
  private int windowSize;
  private short[] head = null;
  private short[] prev = null;
  /** the next byte to compress, and the bytes after it in the window */
  private int position;
  private int lookahead;
  private int adler;
  private boolean headerDone;
  private boolean blockOpen;

  private byte[] buffer = null;
  private int bufferCount;
  private int bitBuffer;
  private int bitCount;

  private final byte[] singleByte = new byte[1];

  public DeflateStream() {
    this.reset();
  }

  /**
   * Configures the stream.
   * @param zlibWrapper true for a zlib header and Adler-32, false for raw deflate
   * @param windowBits the window is 2^windowBits bytes (9..15)
   * @param memLevel the hash table has 2^(memLevel+5) entries (1..9)
   */
  public final void init(boolean zlibWrapper, int windowBits, int memLevel) {
    this.zlibWrapper = zlibWrapper;
    this.windowBits = Math.max(9, Math.min(15, windowBits));
    this.hashBits = Math.max(1, Math.min(9, memLevel)) + 5;
    // Dropping the buffers makes the next write or close call activate(), which reallocates them
    // with the new sizes.
    this.dispose();
  }

  /** The pooled stream is zlib-wrapped (PNG image data). */
  public final void init(Root root, Preferences prefs) {
    this.init(true, 15, 8);
  }

  public final void activate() {
    this.windowSize = 1 << this.windowBits;
    // The window is twice windowSize, so after a slide a full windowSize of history is still
    // behind the position.
    this.window = new byte[2 * this.windowSize];
    // Positions are stored as unsigned 16-bit values (below 2 * 32768) and read back with &
    // 0xffff. The value 0 also marks an empty slot, so window index 0 never serves as a match
    // source.
    this.prev = new short[this.windowSize];
    this.head = new short[1 << this.hashBits];
    this.buffer = new byte[512];
    this.reset();
  }

  public final void reset() {
    this.position = 0;
    this.lookahead = 0;
    this.adler = 1;
    this.headerDone = false;
    this.blockOpen = false;
    this.bufferCount = 0;
    this.bitBuffer = 0;
    this.bitCount = 0;
    // Only head needs clearing. Any new chain starts from a head entry, so a stale prev entry is
    // never reached.
    for (int i = this.head == null ? 0 : this.head.length; --i >= 0;) {
      this.head[i] = 0;
    }
  }

  public final void dispose() {
    this.window = null;
    this.prev = null;
    this.head = null;
    this.buffer = null;
  }

  public final void setOutput(OutputStream out) {
    this.out = out;
  }

  public final void write(int b) throws IOException {
    this.singleByte[0] = (byte) b;
    this.write(this.singleByte, 0, 1);
  }

  public final void write(byte[] b) throws IOException {
    this.write(b, 0, b.length);
  }

  public final void write(byte[] b, int off, int len) throws IOException {
    if (this.window == null) {
      this.activate();
    }
    // The checksum covers the uncompressed input.
    this.adler = InflateStream.adler32(this.adler, b, off, len);
    while (len > 0) {
      int end = this.position + this.lookahead;
      // A non-flushing compress stops with fewer than MIN_LOOKAHEAD bytes ahead. So when the
      // window is full, position is past windowSize and stays non-negative after the slide.
      if (end == this.window.length) {
        this.slide();
        end -= this.windowSize;
      }
      int k = Math.min(len, this.window.length - end);
      System.arraycopy(b, off, this.window, end, k);
      off += k;
      len -= k;
      this.lookahead += k;
      this.compress(false);
    }
  }

  /** Ends the stream: the rest of the data, the final block and the Adler-32. */
  public final void close() throws IOException {
    if (this.window == null) {
      this.activate();
    }
    this.compress(true);
    this.startBlock();
    // end of the open block, then an empty final block
    this.putBits(0, 7);
    this.putBits(3, 3);
    this.putBits(0, 7);
    if (this.bitCount > 0) {
      this.putBits(0, 8 - this.bitCount);
    }
    if (this.zlibWrapper) {
      // Adler-32 is stored big-endian, one byte at a time, on the byte boundary made just above.
      this.putBits(this.adler >>> 24, 8);
      this.putBits((this.adler >>> 16) & 0xff, 8);
      this.putBits((this.adler >>> 8) & 0xff, 8);
      this.putBits(this.adler & 0xff, 8);
    }
    this.out.write(this.buffer, 0, this.bufferCount);
    this.bufferCount = 0;
  }

  /** Moves the upper window down, keeping the hash chains. */
  private void slide() {
    int size = this.windowSize;
    System.arraycopy(this.window, size, this.window, 0, size);
    this.position -= size;
    slide(this.head, size);
    slide(this.prev, size);
  }

  private static void slide(short[] positions, int size) {
    for (int i = positions.length; --i >= 0;) {
      int p = positions[i] & 0xffff;
      // Entries that would point below the new start become 0, which means empty.
      positions[i] = (short) (p >= size ? p - size : 0);
    }
  }

  /** Compresses while enough bytes are ahead, or all of them when flushing. */
  private void compress(boolean flush) throws IOException {
    byte[] w = this.window;
    short[] head = this.head, prev = this.prev;
    int p = this.position, ahead = this.lookahead, mask = this.windowSize - 1, shift = 32 - this.hashBits;
    while (ahead >= MIN_LOOKAHEAD || (flush && ahead > 0)) {
      int best = 0, distance = 0;
      if (ahead >= MIN_MATCH) {
        // This is a multiplicative hash of the next three bytes; it keeps the top hashBits bits.
        int h = (((w[p] & 0xff) << 16 | (w[p + 1] & 0xff) << 8 | (w[p + 2] & 0xff)) * 0x9E3779B1) >>> shift;
        // The candidate must be above limit so that the distance p - candidate stays below
        // windowSize.
        int candidate = head[h] & 0xffff, limit = Math.max(p - this.windowSize, 0);
        // p is inserted before the search so that later positions can chain back to it.
        prev[p & mask] = head[h];
        head[h] = (short) p;
        int max = Math.min(ahead, MAX_MATCH);
        best = MIN_MATCH - 1;
        for (int chain = MAX_CHAIN; candidate > limit && chain > 0; chain--) {
          // A candidate can only beat best if it also matches at index best, so that byte is
          // tested first as a cheap reject.
          if (w[candidate + best] == w[p + best] && w[candidate] == w[p]) {
            int l = 1;
            // Index 0 is already known to match. Only l of at least 3 can exceed best, which
            // starts at 2.
            while (l < max && w[candidate + l] == w[p + l]) {
              l++;
            }
            if (l > best) {
              best = l;
              distance = p - candidate;
              if (l >= NICE_LENGTH || l == max) {
                break;
              }
            }
          }
          candidate = prev[candidate & mask] & 0xffff;
        }
        if (best == MIN_MATCH && distance > TOO_FAR) {
          best = 0;
        }
      }
      this.startBlock();
      if (best >= MIN_MATCH) {
        this.putMatch(best, distance);
        // hash the positions inside the match
        int end = p + best;
        ahead -= best;
        while (++p < end) {
          // Only positions with three bytes still available get hashed. end - p + ahead counts the
          // bytes from p to the end of the lookahead.
          if (end - p + ahead >= MIN_MATCH) {
            int h = (((w[p] & 0xff) << 16 | (w[p + 1] & 0xff) << 8 | (w[p + 2] & 0xff)) * 0x9E3779B1) >>> shift;
            prev[p & mask] = head[h];
            head[h] = (short) p;
          }
        }
      } else {
        int c = w[p++] & 0xff;
        this.putBits(FIXED_CODE[c], FIXED_LENGTH[c]);
        ahead--;
      }
    }
    this.position = p;
    this.lookahead = ahead;
  }

  /** Writes the zlib header and opens the (non-final) fixed Huffman block. */
  private void startBlock() throws IOException {
    if (!this.blockOpen) {
      if (this.zlibWrapper && !this.headerDone) {
        // CMF holds method 8 with CINFO = windowBits - 8. FLG holds level 2 in bits 6-7, and
        // FCHECK makes CMF * 256 + FLG a multiple of 31. For windowBits 15, 0x7880 % 31 = 3, so
        // flg becomes 0x80 + 28 = 0x9c. FCHECK is below 32, so it never sets the preset dictionary
        // bit.
        int cmf = ((this.windowBits - 8) << 4) | 8, flg = 2 << 6;
        flg += 31 - ((cmf << 8) | flg) % 31;
        this.putBits(cmf, 8);
        this.putBits(flg, 8);
      }
      this.headerDone = true;
      this.blockOpen = true;
      // 2 written low bit first means BFINAL 0 and BTYPE 01 (fixed codes).
      this.putBits(2, 3);
    }
  }

  private void putMatch(int length, int distance) throws IOException {
    int c = LENGTH_CODE[length - MIN_MATCH];
    this.putBits(FIXED_CODE[257 + c], FIXED_LENGTH[257 + c]);
    // Extra bits go out low bit first and are not reversed.
    this.putBits(length - InflateStream.LBASE[c], InflateStream.LEXT[c]);
    int d = distance - 1;
    c = DIST_CODE[d < 256 ? d : 256 + (d >> 7)];
    // A fixed distance code is the 5-bit code number itself, reversed like every other Huffman
    // code.
    this.putBits(InflateStream.reverse(c, 5), 5);
    this.putBits(distance - InflateStream.DBASE[c], InflateStream.DEXT[c]);
  }

  /** Appends n bits (LSB first) to the output. */
  private void putBits(int value, int n) throws IOException {
    // bitCount is below 8 between calls, so value and n together must fit in an int. The longest
    // call here is 13 bits.
    int bits = this.bitBuffer | (value << this.bitCount), count = this.bitCount + n;
    while (count >= 8) {
      this.buffer[this.bufferCount++] = (byte) bits;
      if (this.bufferCount == this.buffer.length) {
        this.out.write(this.buffer, 0, this.bufferCount);
        this.bufferCount = 0;
      }
      bits >>>= 8;
      count -= 8;
    }
    this.bitBuffer = bits;
    this.bitCount = count;
  }
}
