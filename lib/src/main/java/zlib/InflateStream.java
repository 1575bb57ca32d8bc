/*
 * Decompresses a zlib stream from source as a state machine driven by read(). HEADER checks the
 * two header bytes and sizes the window, and BLOCK reads each block header, or the Adler-32
 * through finish() once the last block has ended. STORED copies raw bytes, CODES decodes symbols
 * through tables from buildTable, and COPY replays matches out of the circular window. The state,
 * a pending symbol and the remaining copy length persist between calls, so any read size works.
 * Bits are taken LSB first through needBits, bits and dropBits, which pad with zero bits past the
 * input and fail only when padding would be consumed.
 */
package zlib;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import lib.PooledObject;
import lib.Preferences;
import lib.Root;

/**
 * Inflate (RFC 1951) decoder of a zlib (RFC 1950) stream read from
 * "source": stored, fixed and dynamic Huffman blocks, Adler-32 checked.
 *
 * The source is read in bulk; its first short read (or -1) is taken as
 * the end of the input and it is never read again after that. Once the
 * final block and the Adler-32 are read, the source is read up to its end.
 */
public final class InflateStream extends InputStream implements PooledObject {
  /** The compressed input. Kept by reset(). */
  public InputStream source;

  /** base and extra bits of the length codes 257..285 and distance codes */
  static final short[] LBASE = new short[29];
  /**
   * Package-visible because DeflateStream builds its encoding tables from these same bases and
   * extra bits.
   */
  static final byte[] LEXT = new byte[29];
  static final short[] DBASE = new short[30];
  static final byte[] DEXT = new byte[30];

  /** order of the code length code lengths */
  private static final byte[] CLORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

  private static CodeTable fixedLit = null;
  /**
   * readBlockHeader tests fixedDist and assigns it after fixedLit, so a non-null fixedDist means
   * both tables have been built.
   */
  private static volatile CodeTable fixedDist = null;

  static {
    int b = 3;
    for (int i = 0; i < 28; i++) {
      // Codes 0 to 7 have no extra bits, and then every four codes add one bit: code 8 has base 11
      // and 1 bit (11 to 12), and code 9 has base 13.
      LEXT[i] = (byte) (i < 8 ? 0 : (i - 4) >> 2);
      LBASE[i] = (short) b;
      b += 1 << LEXT[i];
    }
    // Code 285 is the single length 258, with zero extra bits, instead of continuing the series.
    LBASE[28] = 258;
    b = 1;
    for (int i = 0; i < 30; i++) {
      // Distances 1 to 4 have no extra bits, and then every two codes add one: code 4 covers 5 to
      // 6, and code 6 covers 9 to 12.
      DEXT[i] = (byte) (i < 4 ? 0 : (i - 2) >> 1);
      DBASE[i] = (short) b;
      b += 1 << DEXT[i];
    }
  }

  /** states */
  private static final int HEADER = 0, BLOCK = 1, STORED = 2, CODES = 3, COPY = 4, DONE = 5;

  private int state;
  private boolean lastBlock;
  private CodeTable lit;
  private CodeTable dist;
  /** a decoded symbol not yet used, or -1 */
  private int pendingSymbol;
  /** bytes left of a stored block or of a match */
  private int copyLength;
  private int copyDistance;

  /** window of the last output bytes */
  private byte[] window = null;
  private int windowPos;
  private int windowSize;
  /** output bytes in the window, up to windowSize */
  private int windowFill;
  private int adler;

  private byte[] input = null;
  private int inputPos;
  private int inputLength;
  private boolean inputEnded;
  private int bitBuffer;
  private int bitCount;
  /** zero bits added past the end of the input */
  private int padBits;

  private final byte[] singleByte = new byte[1];

  public InflateStream() {
    this.reset();
  }

  public final void init(Root root, Preferences prefs) {
  }

  public final void activate() {
    // Only the input buffer; the window is allocated by readHeader once the header gives its size.
    this.input = new byte[1024];
  }

  /**
   * Keeps the source and the allocated buffers, so a pooled stream can decode a new stream without
   * reallocating.
   */
  public final void reset() {
    this.state = HEADER;
    this.lastBlock = false;
    this.pendingSymbol = -1;
    this.copyLength = 0;
    this.windowPos = 0;
    this.windowFill = 0;
    this.adler = 1;
    this.inputPos = 0;
    this.inputLength = 0;
    this.inputEnded = false;
    this.bitBuffer = 0;
    this.bitCount = 0;
    this.padBits = 0;
    this.lit = null;
    this.dist = null;
  }

  public final void dispose() {
    this.reset();
    this.window = null;
    this.input = null;
    this.source = null;
  }

  public final int read() throws IOException {
    // Any result other than 1 byte, that is -1 at the end, is reported as -1.
    return this.read(this.singleByte, 0, 1) == 1 ? this.singleByte[0] & 0xff : -1;
  }

  /**
   * Reads len bytes, fewer only at the end of the stream.
   * @return the count of bytes read, or -1 at the end of the stream
   */
  public final int read(byte[] b, int off, int len) throws IOException {
    // n counts bytes written to b, and checked counts how many of them are already in the
    // checksum, so the last block's bytes are added before finish() compares.
    int n = 0, checked = 0;
    byte[] w = this.window;
    loop:
    for (;;) {
      // Every case either advances the state or stops the loop; the loop leaves only when b is
      // full or the stream is DONE.
      switch (this.state) {
        case HEADER:
          this.readHeader();
          w = this.window;
          break;
        case BLOCK:
          if (this.lastBlock) {
            this.adler = adler32(this.adler, b, off + checked, n - checked);
            checked = n;
            this.finish();
          } else {
            this.readBlockHeader();
          }
          break;
        case STORED:
          if (this.copyLength == 0) {
            this.state = BLOCK;
          } else if (n == len) {
            break loop;
          } else {
            int k = Math.min(this.copyLength, len - n);
            this.readStored(b, off + n, k);
            n += k;
            this.copyLength -= k;
          }
          break;
        case CODES:
          int s = this.pendingSymbol;
          if (s < 0) {
            s = this.decode(this.lit);
          }
          this.pendingSymbol = -1;
          // End of block; the BLOCK state then reads the next header or the trailer.
          if (s == 256) {
            this.state = BLOCK;
          } else if (n == len) {
            this.pendingSymbol = s;
            break loop;
          } else if (s < 256) {
            // Each literal goes both to the caller and into the window, so later matches can refer
            // to it.
            b[off + n++] = w[this.windowPos] = (byte) s;
            this.windowPos = (this.windowPos + 1) & (w.length - 1);
          } else {
            s -= 257;
            // Symbols 286 and 287 can be decoded but have no length.
            if (s >= 29) {
              throw new IOException("invalid length code");
            }
            this.copyLength = LBASE[s] + this.bits(LEXT[s]);
            s = this.decode(this.dist);
            int d = DBASE[s] + this.bits(DEXT[s]);
            // The distance may reach back only as far as the window and the bytes produced so far,
            // windowFill from earlier calls plus n from this one.
            if (d > this.windowSize || d > this.windowFill + n) {
              throw new IOException("invalid distance");
            }
            this.copyDistance = d;
            this.state = COPY;
          }
          break;
        case COPY:
          if (n == len) {
            break loop;
          }
          int k = Math.min(this.copyLength, len - n);
          this.copyLength -= k;
          // Copying one byte at a time lets a match overlap its own output: distance 1 with length
          // 5 repeats the last byte five times. The mask works because the window length is a
          // power of two.
          int mask = w.length - 1, p = this.windowPos, q = (p - this.copyDistance) & mask;
          for (int i = off + n, end = i + k; i < end; i++) {
            b[i] = w[p] = w[q];
            p = (p + 1) & mask;
            q = (q + 1) & mask;
          }
          this.windowPos = p;
          n += k;
          if (this.copyLength == 0) {
            this.state = CODES;
          }
          break;
        default:
          break loop;
      }
    }
    this.adler = adler32(this.adler, b, off + checked, n - checked);
    // windowFill is updated once per call, which is why the distance check adds n.
    this.windowFill = Math.min(this.windowFill + n, this.windowSize);
    // A len of 0 returns 0; -1 only when nothing was read and the trailer is done.
    return n == 0 && this.state == DONE && len > 0 ? -1 : n;
  }

  /** Reads the zlib header and sizes the window. */
  private void readHeader() throws IOException {
    int cmf = this.bits(8), flg = this.bits(8);
    // The compression method must be 8, the window info at most 7, and the two bytes read as one
    // number must be a multiple of 31.
    if ((cmf & 15) != 8 || (cmf >>> 4) > 7 || ((cmf << 8) | flg) % 31 != 0) {
      throw new IOException("invalid zlib header");
    }
    if ((flg & 0x20) != 0) {
      throw new IOException("preset dictionary not supported");
    }
    // For example, a first byte of 0x78 gives 1 << (7 + 8) = 32768 bytes; a larger window left
    // from an earlier stream is reused.
    this.windowSize = 1 << ((cmf >>> 4) + 8);
    if (this.window == null || this.window.length < this.windowSize) {
      this.window = new byte[this.windowSize];
    }
    this.state = BLOCK;
  }

  private void readBlockHeader() throws IOException {
    this.lastBlock = this.bits(1) != 0;
    switch (this.bits(2)) {
      case 0:
        // A stored block starts at a byte boundary and gives its length followed by the ones'
        // complement of it.
        this.dropBits(this.bitCount & 7);
        int length = this.bits(16);
        if ((this.bits(16) ^ length) != 0xffff) {
          throw new IOException("invalid stored block length");
        }
        this.copyLength = length;
        this.state = STORED;
        break;
      case 1:
        if (fixedDist == null) {
          byte[] lengths = new byte[288];
          for (int i = 0; i < 288; i++) {
            lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
          }
          // A root of 9 covers the longest fixed literal code, so neither fixed table has
          // sub-tables; maxSymbol rejects literal codes 286 and 287 and distance codes 30 and 31.
          fixedLit = buildTable(lengths, 0, 288, 9, 285);
          for (int i = 0; i < 32; i++) {
            lengths[i] = 5;
          }
          fixedDist = buildTable(lengths, 0, 32, 5, 29);
        }
        this.lit = fixedLit;
        this.dist = fixedDist;
        this.state = CODES;
        break;
      case 2:
        this.readDynamicTables();
        this.state = CODES;
        break;
      default:
        throw new IOException("invalid block type");
    }
  }

  private void readDynamicTables() throws IOException {
    // Counts of literal/length codes, distance codes and code-length codes from the block header.
    int nlit = this.bits(5) + 257, ndist = this.bits(5) + 1, ncode = this.bits(4) + 4;
    // Literal and distance lengths share one array, so a repeat may run from one into the other;
    // the first 19 entries serve the code-length code first, and they are cleared afterwards.
    byte[] lengths = new byte[nlit + ndist];
    for (int i = 0; i < ncode; i++) {
      // Code-length lengths arrive in CLORDER's order, and any that are not sent stay 0.
      lengths[CLORDER[i]] = (byte) this.bits(3);
    }
    CodeTable codes = buildTable(lengths, 0, 19, 7, 18);
    for (int i = 0; i < 19; i++) {
      lengths[i] = 0;
    }
    for (int i = 0; i < nlit + ndist;) {
      int s = this.decode(codes), repeat;
      byte value = 0;
      if (s < 16) {
        lengths[i++] = (byte) s;
        continue;
      } else if (s == 16) {
        if (i == 0) {
          throw new IOException("invalid bit length repeat");
        }
        value = lengths[i - 1];
        repeat = 3 + this.bits(2);
      } else if (s == 17) {
        repeat = 3 + this.bits(3);
      } else {
        repeat = 11 + this.bits(7);
      }
      if (i + repeat > nlit + ndist) {
        throw new IOException("invalid bit length repeat");
      }
      while (repeat-- > 0) {
        lengths[i++] = value;
      }
    }
    // Without a code for symbol 256 the block could never end.
    if (lengths[256] == 0) {
      throw new IOException("missing end-of-block code");
    }
    this.lit = buildTable(lengths, 0, nlit, 9, 285);
    this.dist = buildTable(lengths, nlit, ndist, 6, 29);
  }

  /**
   * Builds the decode table of a canonical Huffman code: the next "root"
   * input bits (bit-reversed code) index symbols[] and values[] (the code
   * length); a longer code has values[] = -(bits of its sub-table) and
   * symbols[] = the sub-table's index, the sub-tables following the root.
   */
  static CodeTable buildTable(byte[] lengths, int off, int n, int root, int maxSymbol) throws IOException {
    int[] count = new int[16];
    int[] next = new int[16];
    int max = 0;
    // Counts the codes of each length; length 0 means the symbol is unused.
    for (int i = 0; i < n; i++) {
      int l = lengths[off + i];
      count[l]++;
      if (l > max) {
        max = l;
      }
    }
    count[0] = 0;
    // left is the number of unused codes of length l, and going negative means the lengths are
    // oversubscribed. next[l] is the first canonical code of length l: lengths {2, 1, 3, 3} give
    // next[1] = 0, next[2] = 2 and next[3] = 6, so the codes are 10, 0, 110 and 111.
    for (int l = 1, left = 1, code = 0; l < 16; l++) {
      left = (left << 1) - count[l];
      if (left < 0) {
        throw new IOException("invalid code lengths");
      }
      code = (code + count[l - 1]) << 1;
      next[l] = code;
    }
    // The root shrinks to the longest code, or to 1 when every length is 0.
    if (root > max) {
      root = max > 0 ? max : 1;
    }
    int size = 1 << root;
    byte[] subBits = null;
    int[] subStart = null;
    if (max > root) {
      subBits = new byte[size];
      subStart = new int[size];
      int[] code = new int[16];
      System.arraycopy(next, 0, code, 0, 16);
      // Groups the longer codes by their first root bits; each group's sub-table needs as many
      // bits as its longest remaining suffix.
      for (int i = 0; i < n; i++) {
        int l = lengths[off + i];
        if (l > root) {
          int p = code[l]++ >>> (l - root);
          if (l - root > subBits[p]) {
            subBits[p] = (byte) (l - root);
          }
        }
      }
      // Sub-tables are laid out after the 1 << root root entries, in order of prefix.
      for (int p = 0; p < subBits.length; p++) {
        if (subBits[p] > 0) {
          subStart[p] = size;
          size += 1 << subBits[p];
        }
      }
    }
    short[] symbols = new short[size];
    int[] values = new int[size];
    for (int p = 0; subBits != null && p < subBits.length; p++) {
      if (subBits[p] > 0) {
        // Input arrives LSB first, so the table index is the code bit-reversed.
        int i = reverse(p, root);
        symbols[i] = (short) subStart[p];
        values[i] = -subBits[p];
      }
    }
    for (int s = 0; s < n; s++) {
      int l = lengths[off + s];
      if (l == 0) {
        continue;
      }
      int code = next[l]++;
      if (l <= root) {
        // A code shorter than root fills every entry whose low l bits match it: with root 9 and l
        // 7 that is four entries, 128 apart.
        for (int i = reverse(code, l); i < 1 << root; i += 1 << l) {
          symbols[i] = (short) s;
          values[i] = l;
        }
      } else {
        // A long code's prefix selects the sub-table, and its last e bits, reversed and repeated
        // every 1 << e entries, select the entry in it.
        int p = code >>> (l - root), e = l - root, base = subStart[p];
        for (int i = reverse(code & ((1 << e) - 1), e); i < 1 << subBits[p]; i += 1 << e) {
          symbols[base + i] = (short) s;
          values[base + i] = e;
        }
      }
    }
    return new CodeTable(symbols, values, root, maxSymbol, (1 << root) - 1);
  }

  /**
   * Reverses the low length bits, e.g. reverse(6, 3) turns 110 into 011, which is 3.
   */
  static int reverse(int code, int length) {
    int r = 0;
    while (length-- > 0) {
      r = (r << 1) | (code & 1);
      code >>>= 1;
    }
    return r;
  }

  /** Decodes one symbol. */
  private int decode(CodeTable t) throws IOException {
    this.needBits(t.rootBits);
    int i = this.bitBuffer & t.mask, l = t.values[i], s = t.symbols[i];
    // A negative length marks a sub-table: the root bits are dropped, and the next -l bits index
    // it.
    if (l < 0) {
      this.dropBits(t.rootBits);
      this.needBits(-l);
      i = s + (this.bitBuffer & ((1 << -l) - 1));
      l = t.values[i];
      s = t.symbols[i];
    }
    // A zero length is an entry that an incomplete code left empty.
    if (l == 0 || s > t.maxSymbol) {
      throw new IOException("invalid code");
    }
    this.dropBits(l);
    return s;
  }

  private int bits(int n) throws IOException {
    this.needBits(n);
    int v = this.bitBuffer & ((1 << n) - 1);
    this.dropBits(n);
    return v;
  }

  /** Fills the bit buffer to n bits, with zero bits past the end of the input. */
  private void needBits(int n) throws IOException {
    // Whole bytes are added, so up to n + 7 bits may be buffered afterwards.
    while (this.bitCount < n) {
      int c = this.nextByte();
      if (c < 0) {
        // Past the end, zero bytes are supplied and counted, so that decoding can still look
        // ahead.
        c = 0;
        this.padBits += 8;
      }
      this.bitBuffer |= c << this.bitCount;
      this.bitCount += 8;
    }
  }

  private void dropBits(int n) throws IOException {
    this.bitBuffer >>>= n;
    this.bitCount -= n;
    // With 3 real bits and 8 padding bits, dropping 3 leaves 8, which passes, while dropping 4
    // leaves 7, which throws.
    if (this.bitCount < this.padBits) {
      throw new EOFException("unexpected end of zlib stream");
    }
  }

  private int nextByte() throws IOException {
    if (this.inputPos == this.inputLength && !this.fillInput()) {
      return -1;
    }
    return this.input[this.inputPos++] & 0xff;
  }

  /** Reads the source in bulk, unless it has ended. */
  private boolean fillInput() throws IOException {
    if (this.inputEnded) {
      return false;
    }
    if (this.input == null) {
      this.activate();
    }
    int n = this.source.read(this.input, 0, this.input.length);
    // A short read marks the end of the input, so the source is never read again afterwards.
    if (n < this.input.length) {
      this.inputEnded = true;
    }
    this.inputPos = 0;
    // A -1 from the source becomes an empty buffer.
    this.inputLength = n > 0 ? n : 0;
    return this.inputLength > 0;
  }

  /** Copies len bytes of a stored block to b and the window. */
  private void readStored(byte[] b, int off, int len) throws IOException {
    byte[] w = this.window;
    int end = off + len, mask = w.length - 1;
    while (off < end) {
      int k = 1;
      // Bytes still held in the bit buffer are used first; because the block is byte-aligned, they
      // come as whole bytes.
      if (this.bitCount >= 8) {
        b[off] = (byte) this.bits(8);
      } else {
        if (this.inputPos == this.inputLength && !this.fillInput()) {
          throw new EOFException("unexpected end of zlib stream");
        }
        // Then whole runs are copied straight from the input buffer, bypassing the bit buffer.
        k = Math.min(end - off, this.inputLength - this.inputPos);
        System.arraycopy(this.input, this.inputPos, b, off, k);
        this.inputPos += k;
      }
      for (k += off; off < k; off++) {
        w[this.windowPos] = b[off];
        this.windowPos = (this.windowPos + 1) & mask;
      }
    }
  }

  /** Reads and checks the Adler-32, then reads the source to its end. */
  private void finish() throws IOException {
    // The trailer starts at a byte boundary and is big-endian.
    this.dropBits(this.bitCount & 7);
    int a = this.bits(8) << 24;
    a |= this.bits(8) << 16;
    a |= this.bits(8) << 8;
    a |= this.bits(8);
    if (a != this.adler) {
      throw new IOException("incorrect data check");
    }
    // Reads the source to its end, as the class comment requires.
    while (this.fillInput()) {
    }
    this.state = DONE;
  }

  /** Updates an Adler-32 checksum with len bytes of b. */
  static int adler32(int adler, byte[] b, int off, int len) {
    int s1 = adler & 0xffff, s2 = adler >>> 16;
    while (len > 0) {
      // Sums are reduced at least every 3800 bytes; at 3800 bytes the worst case is about 2.09e9,
      // which still fits in an int.
      int k = len < 3800 ? len : 3800;
      len -= k;
      while (k-- > 0) {
        s1 += b[off++] & 0xff;
        s2 += s1;
      }
      s1 %= 65521;
      s2 %= 65521;
    }
    // For example, adler32(1, "a") gives s1 = 98 and s2 = 98, which is 0x00620062.
    return (s2 << 16) | s1;
  }
}
