/*
 * Decodes a non-interlaced PNG with 1, 2, 4 or 8-bit samples from source into a caller's byte
 * array, and also serves as the InputStream that feeds the pooled inflater. The chunk-mode read
 * splits the stream into chunks, checks each chunk's CRC and joins consecutive chunks of the same
 * type, so the inflater sees the image data as one stream. Callers must call init, then activate,
 * then set source, then readHeader and readImage; dispose hands the inflater and CRC table back.
 * readMode and expectedChunkType are shared state that beginChunk, endChunk, findChunk and read
 * pass between each other.
 */
package png;

import java.io.IOException;
import java.io.InputStream;

import lib.CrcOutputStream;
import lib.ObjectPool;
import lib.Preferences;
import lib.PooledObject;
import lib.Root;
import lib.TestSuite;

import zlib.InflateStream;

public class PngDecode extends InputStream implements PooledObject {
    private Preferences preferences = null;
    private Root root               = null;
    private InflateStream inflater;
    private CrcOutputStream crc     = null;
    
    public InputStream source = null;
    // image info
    public int width;
    public int height;
    private byte bitDepth;
    private byte colorType;
    private byte interlaceMethod;
    //state variables
    private int chunkLength;
    private int chunkBytesRead;
    private int chunkType;
    /**
     * Zero means the next chunk header of any type is accepted and adopted. Otherwise a header of
     * another type makes read return -1, or throw while inHeaderChunk is set.
     */
    private int expectedChunkType;
    private boolean inHeaderChunk;
    /**
     * 0 reads straight from source; 1 reads chunk data through the CRC, opening and closing chunks
     * as needed.
     */
    private byte readMode;
    /**
     * limit and gamma both default to 100000 in reset, and together they set the brightness table
     * in applyTransfer.
     */
    private int limit;
    private int gamma;
    private boolean hasLimit;
    private int samplesPerByte;
    private int channelCount;
    /**
     * Byte distance back to the left neighbour used by the row filters.
     */
    private int bytesPerPixel;
    private int rowBytes;
    private byte sampleMask;
    private boolean hasAlpha;
    private boolean isColor;
    private boolean isPalette;
    
    private final byte[] intBuffer = new byte[4];
    private byte[] rowBuffer = null;
    /**
     * Four bytes per palette entry, with the fourth byte set to zero.
     */
    private byte[] paletteTable;
    private final byte[] singleByte = new byte[1];

    public PngDecode() {
        // reset runs here while inflater and crc are still null, which is why reset checks them
        // for null.
        this.reset();
    }
    
    /**
     * Turns on applyTransfer at the end of readImage; reset turns it off again.
     */
    public final void setLimit(int limit) {
        hasLimit=true;
        this.limit=limit;
    }
    
    public final void activate() {
        // preferences is only set by init, so init must come first. The inflater reads its
        // compressed bytes back from this decoder.
        inflater = (InflateStream) ObjectPool.acquire(this.root, this.preferences.getString("Inflate", "MISSING"));
        inflater.source=this;
        // readHeader grows this to two rows if needed; read also uses it as scratch space when
        // skipping chunk data.
        rowBuffer = new byte[4096];
        crc = new CrcOutputStream();
        CrcOutputStream.acquireCrcTable();        
    }
    
    public final void init(Root root, Preferences preferences) {
        this.preferences = preferences;
        this.root = root;        
    }
    
    /**
     * Big-endian: the bytes 00 00 01 00 give 256. It goes through read, so in mode 1 the bytes
     * count against the chunk and enter the CRC.
     */
    private int readInt() throws IOException {
        if(this.read(this.intBuffer) != 4) throw new IOException("Failed to read 4 bytes for int");
        return (this.intBuffer[0] & 0xff) << 24 | (this.intBuffer[1] & 0xff) << 16 | (this.intBuffer[2] & 0xff) << 8 | (this.intBuffer[3] & 0xff);
    }
    
    public final void readHeader() throws IOException {
        byte[] header = new byte[8], info = new byte[5];
        // The eight-byte PNG signature is read in mode 0, straight from source.
        this.read(header);
        if (header[0] != -119 || header[1] != 80 || header[2] != 78
                || header[3] != 71 || header[4] != 13 || header[5] != 10
                || header[6] != 26 || header[7] != 10) 
            throw new IOException("Incorrect PNG signature");   
        // The first chunk must have exactly this type; inHeaderChunk turns a mismatch into an
        // exception.
        this.expectedChunkType = 1229472850;
        this.inHeaderChunk = true;
        this.beginChunk();
        this.width = this.readInt();
        this.height = this.readInt();
        this.read(info);
        this.bitDepth = info[0];
        this.colorType = info[1];
        if (info[2] != 0)
             throw new IOException("Weird compression");
        if (info[3] != 0)
             throw new IOException("Weird filter method");
        this.interlaceMethod = info[4];
        if (this.interlaceMethod != 0)
            throw new IOException("interlacing not supported");
        // Reads and checks the chunk's trailing CRC, and throws if unread data remains.
        this.endChunk();
        switch (bitDepth) {
            case 16: throw new IOException("16bits/sample not supported");
            case 8: samplesPerByte=1; break;
            case 4: samplesPerByte=2; break;
            case 2: samplesPerByte=4; break;
            case 1: samplesPerByte=8; break;
            default: throw new IOException("nonstandard bitdepth");
        }
        // Keeps the low bitDepth bits: depth 2 gives 0x03 and depth 8 gives 0xff.
        sampleMask = (byte)( 0xff >>> (8-bitDepth));
        hasAlpha=false;
        isColor=true;
        isPalette=false;
        switch (colorType) {
            case 0: channelCount=1; isColor=false; break;
            case 2: channelCount=3; break;
            case 3: channelCount=1; isColor=false; isPalette=true; break;
            case 4: isColor=false; hasAlpha=true; channelCount=2; break;
            case 6: hasAlpha=true; channelCount=4; break;
            default: throw new IOException("nonstandard color type");
        }
        // RGBA at depth 8 gives 4; gray at depth 1 gives 1, since several pixels share a byte.
        this.bytesPerPixel= samplesPerByte>=channelCount?1:channelCount/samplesPerByte;
        // Rounds up to whole bytes: width 10 gray at depth 1 gives (10+7)/8 = 2, and RGB at depth
        // 8 gives 30.
        this.rowBytes=(width*channelCount + samplesPerByte-1)/samplesPerByte;
        if(rowBuffer.length < rowBytes<<1) rowBuffer=new byte[rowBytes<<1]; // two rows: the current and the prior one
    }
    
    // Skips chunks until IDAT or IEND, picking up PLTE and gAMA on the way
    private int findChunk() throws IOException {
        // Each pass opens the next header. endChunk cleared the expected type, so any type is
        // taken. Fully read chunks are closed, while IDAT stays open in mode 1 so the inflater can
        // read its data.
        boolean jump=true;
        int result=0;
        while(jump) {
            this.beginChunk();
            this.expectedChunkType=this.chunkType; // a chunk reached at the end of the image data is taken too
            switch(this.chunkType) {
                case 0x49454E44 : result=this.chunkType; jump = false; break; // IEND
                default : this.read(null, 0, this.chunkLength); break;
                case 0x49444154 : result=this.chunkType; jump = false; break; // IDAT
                case 0x67414D41 : this.gamma = this.readInt(); break; // gAMA
                // A length of 9 gives 3 entries in a 12-byte table.
                case 0x504C5445 : int l=this.chunkLength/3;this.paletteTable=new byte[l<<2]; // PLTE
                    for(int i=0;i<l;i++) {
                        this.read(this.paletteTable,i<<2,3);
                        this.paletteTable[(i<<2)+3]=0; 
                    }
                    break;
            }
            if(this.chunkBytesRead == this.chunkLength)
                this.endChunk();
        }
        return result;
    }
    
    /**
     * The PNG Paeth predictor on unsigned bytes. For a=10, b=20, c=15: p=15, pa=5, pb=5, pc=0, so
     * c is chosen. Ties prefer a, then b.
     */
    private static short paeth(short _a, short _b, short _c) {
        short a=(short)(_a&0xff), b=(short)(_b&0xff), c=(short)(_c&0xff),pa,pb,pc;
        short p=(short)(a+b-c);
        pa=(short)(a>p?a-p:p-a);
        pb=(short)(b>p?b-p:p-b);
        pc=(short)(c>p?c-p:p-c);
        return pa<=pb&&pa<=pc?a:pb<=pc?b:c;
    }
    
    private void unfilterRow(byte row[], int dst, int src) throws IOException {
        // Every inflated row starts with one filter-type byte.
        int filter = this.inflater.read();
        if(filter < 0 || filter > 4) throw new IOException("Unknown filter");
        int length=this.rowBytes;
        // The row is read in place at dst. Then a is the byte bytesPerPixel to the left, b the
        // byte above at src, and c the byte above-left. A negative src means there is no prior
        // row.
        this.inflater.read(row, dst, this.rowBytes);
        for(int i=0;i<length;i++) {
            short a,c,b;
            if(i < this.bytesPerPixel) {
                a=0;
                c=0;
                if(src < 0) b=0;
                else b=row[src];
            } else {
                if(src < this.bytesPerPixel) {
                    b=0;
                    c=0;
                } else {
                    c=row[src-this.bytesPerPixel];
                    b=row[src];
                }
                a=row[dst-this.bytesPerPixel];
            }
            // None, Sub, Up, Average and Paeth; the byte additions wrap modulo 256.
            switch(filter) {
                case 0 : break;
                case 1 : row[dst] += a; break;
                case 2 : row[dst]+=b; break;
                case 3 : row[dst] += ((a&0xff)+(b&0xff))>>>1; break;
                case 4 : row[dst] += paeth(a, b, c); break;
            }
            // src stays at -1 on the first row, so b and c stay zero.
            dst++;if(src>=0)src++;
        }
    }
    
    private void applyTransfer(byte[]buffer,int start,int w,int skip){

        int offset=start; // initialize image pointer
        final long SCALE=10485760000000000L;
        // The long cast keeps the product from overflowing int; 100000 * 100000 is 10^10. A zero
        // limit or gamma divides by zero. With both at their defaults, intensity is 1048576, which
        // is 2^20.
        long intensity=SCALE/((long)limit*gamma);
        final byte a = TestSuite.allocRegister((byte)2), b=(byte) (a+1);
        TestSuite.setIntScaled(a, (int) intensity,(short) 20);
        byte lut[]=new byte[256];
        for(int i=0;i<256;i++) {
        TestSuite.setIntScaled(b, i, (short) 8);
        TestSuite.multiply(b, b, a);
        // Each table entry is clamped to 0..255 before it is stored.
        lut[i] = (byte)  Math.min(Math.max(TestSuite.toIntScaled(b,(short) 8),0),255);
    }TestSuite.setAllocIndex(a);
         
        
        // In each row of w bytes, steps by skip and maps three bytes per pixel through the table.
        // With skip 4, the fourth (alpha) byte is left untouched.
        for(int y=0;y<height;y++) {
            for(int x=0;x<w;x+=skip) {
                int p=offset+x;
                buffer[p]=lut[buffer[p]&0xff];++p;
            buffer[p]=lut[buffer[p]&0xff];++p;
            buffer[p]=lut[buffer[p]&0xff];
            }offset+=w;
        }
    }
    
    public final void readImage(boolean hasAlpha, boolean asGray, byte image[],int offset, int rowLength) throws IOException {
        // src -1 tells unfilterRow that the first row has no prior row.
        int src = -1, dst=offset;
        switch(this.findChunk()) {
            default : throw new IOException("IDAT chunk not found");
            case 0x49444154 : break;
        }
        // The caller's hasAlpha must match the file's alpha channel in both directions.
        if(hasAlpha && !this.hasAlpha) throw new IOException("no alpha channel");
        if(!hasAlpha && this.hasAlpha) throw new IOException("alpha channel"); 
        // Colour rows are unfiltered straight into image, and the previous image row serves as the
        // prior row. This needs rowLength to be at least rowBytes.
        if(this.isColor)  for(int y=0;y<this.height;y++) {
            this.unfilterRow(image, dst, src);
            src=dst;
            dst+=rowLength;
        } else if(this.isPalette){
            if(!asGray) throw new IOException("indexed->grayscale not supported");
            for(int y=0,rowStart;y<this.height;y++) {
                // Rows alternate between the two halves of rowBuffer by y parity, so the prior row
                // survives for the Up, Average and Paeth filters.
                this.unfilterRow(rowBuffer,rowStart=(y&1)==0?0:rowBuffer.length>>>1,src);
                // Samples come out high bits first: at depth 2 the byte 11010010 gives 3, 1, 0, 2.
                for(int i=0;i<rowBytes;i++) {int packed=rowBuffer[rowStart+i];for(int j=8;j>0;) {j-=bitDepth;
                    byte c=(byte) (packed>>>j&sampleMask);int x=(c&0xff)<<2;
                    image[dst++]=this.paletteTable[x++];
                    image[dst++]=this.paletteTable[x++];
                    image[dst++]=this.paletteTable[x++];
                    if(!this.hasAlpha) continue;
                    image[dst++]=this.paletteTable[x++];
                }}dst=offset+(y+1)*rowLength;
                src=rowStart;
            }
            // else means some boring graystuff
        } else if(this.isColor) {
            throw new IOException("incompatible");
        } else for(int y=0,rowStart,packed,sample;y<this.height;y++) {
            this.unfilterRow(rowBuffer,rowStart=(y&1)==0?0:rowBuffer.length>>>1,src);
                sample=0;
                for(int i=0;i<rowBytes;i++) {packed=rowBuffer[rowStart+i];for(int j=8;j>0;) {j-=bitDepth;
                // 2-bit sample 2 gives 2*255/3 = 170; 1-bit 1 gives 255; 8-bit values are
                // unchanged.
                byte c=(byte) ((packed>>>j&sampleMask)*255/(sampleMask&0xff)); // 1, 2 and 4-bit samples scaled to 0..255
                image[dst++]=c;
                // Gray is written three times as RGB. In gray-alpha rows, even samples are gray
                // and odd samples are alpha, and alpha is written once.
                if(!this.hasAlpha||this.hasAlpha&&(sample&1)==0){
            image[dst++]=c;
            image[dst++]=c;}
                sample++;}}src=rowStart;
        }if(hasLimit) applyTransfer(image,offset,rowLength,hasAlpha?4:3);
        // The chunk after the image data must have this type.
        if(this.findChunk() != 1229278788)
            throw new IOException("IEND chunk not found");
    }
    
    /**
     * Clears per-image chunk state and the transfer settings; inflater and crc may still be null
     * here.
     */
    public void reset() {
        this.source=null;
        this.readMode = 0;
        this.chunkType = 0;
        this.chunkLength = 0;
        this.chunkBytesRead = 0;
        this.expectedChunkType = 0;
        this.inHeaderChunk = false;
        if(this.inflater != null) this.inflater.reset();
        if(this.crc != null) this.crc.resetCrc();
        this.limit=100_000;
        gamma=100_000;
        this.hasLimit=false;
    }
    
    /**
     * Gives the pooled inflater and the CRC table back; activate must run again before the next
     * use.
     */
    public final void dispose() {
        ObjectPool.returnObject(this.inflater);
        this.inflater = null;
        this.rowBuffer = null;
        this.crc.releaseCrcTable();
        this.crc = null;

        this.source=null;
    }
    
    /**
     * Throws if a chunk is still open. The zero-length read then opens the next chunk header and
     * checks it against expectedChunkType.
     */
    public final void beginChunk() throws IOException {
        if(readMode!=0) throw new IOException("mode!=RAW");
        this.readMode = 1;
        this.read(null, 0, 0);
    }
    
    /**
     * A zero-length read closes the current chunk only if its data is fully consumed. Otherwise
     * chunkType stays nonzero and this throws.
     */
    public final void endChunk() throws IOException {
        this.expectedChunkType = 0;
        if(this.readMode == 1) {
            if(this.chunkType!=0) this.read(null, 0, 0);
            if(this.chunkType!=0) throw new IOException("PNG Chunk did not end when expected");
        }
        this.readMode = 0;
        this.inHeaderChunk = false;
    }
    
    public final int read(byte dest[], int bytesStart, int bytesLength) throws IOException {   
        switch (this.readMode) {
            case 0 : if (dest == null) return (int) this.source.skip(bytesLength);
                else return this.source.read(dest, bytesStart, bytesLength);
            case 1 : 
                // An open chunk of another type stops reading at once.
                if(this.expectedChunkType != 0 && this.chunkType != 0 && this.chunkType != this.expectedChunkType) return -1;
                boolean eof = false;
                int count = 0, offset = bytesStart;
                for(;;) {
                    // The chunk data is used up, so its CRC is read raw and checked, and the chunk
                    // is closed. A request for more data then opens the next header, which joins
                    // consecutive chunks of the same type.
                    if(!eof && this.chunkBytesRead == this.chunkLength && this.chunkType != 0 && (bytesLength == 0 || count < bytesLength)) {
                        this.readMode = 0;
                        int crc = this.readInt();
                        this.readMode = 1;
                        if(~this.crc.crc!=crc) throw new IOException("PNG chunk crc failed.");
                        this.crc.resetCrc();
                        this.chunkType = 0;
                        if(bytesLength != 0) continue;
                    } else if(this.chunkType == 0 && (bytesLength == 0 || count < bytesLength)) {
                        this.readMode = 0;
                        this.chunkLength = this.readInt();
                        this.chunkType = this.readInt();
                        // intBuffer now holds the type; the CRC covers the type and the data but
                        // not the length.
                        this.crc.write(this.intBuffer);
                        this.chunkBytesRead = 0;
                        this.readMode = 1;
                        if(this.expectedChunkType == 0) {
                            this.expectedChunkType = this.chunkType;
                        } else if(this.chunkType != this.expectedChunkType) {
                            this.readMode = 0;
                            if(this.inHeaderChunk)
                                throw new IOException("Wrong PNG chunk type");
                            eof = true;
                            break;
                        }
                        if(bytesLength != 0)
                            continue;
                    } else if(!eof && bytesLength - count > 0) {
                        int desired = Math.min(bytesLength - count, this.chunkLength - this.chunkBytesRead);
                        int read;
                        // A null dest skips by reading into rowBuffer, so the skipped bytes still
                        // enter the CRC.
                        if(dest == null) {
                            if((read = this.source.read(this.rowBuffer, 0, Math.min(desired, this.rowBuffer.length))) > 0)
                                this.crc.write(this.rowBuffer, 0, read);
                        } else if((read = this.source
                                .read(dest, offset, desired)) > 0) {
                            this.crc.write(dest, offset, read);
                            offset += read;
                        }
                        if(read < 0) {
                            eof = true;
                        } else {
                            count += read;
                            this.chunkBytesRead += read;
                        }
                        continue;
                    }
                    break;
                }
                // Data read wins over end of chunk; -1 only when nothing was read and a chunk
                // ended.
                if(count > 0) return count;
                if(eof) return -1;
                return 0;
        }
        return -1;
    }
    
    public final int read() throws IOException {
        // Returns the byte as 0..255, or -1 at the end.
        return this.read(this.singleByte, 0, 1) == 1 ? this.singleByte[0] & 0xff : -1;
    }
    
    public final int read(byte dest[]) throws IOException {
        return this.read(dest, 0, dest.length);
    }

    public final void close() throws IOException {
        this.source.close();
    }

    public final void mark(int readlimit) {
        throw new RuntimeException("mark not supported");
    }

    public final int available() throws IOException {
        return 0;
    }

    public long skip(long n) throws IOException {
        // Skips inside the current chunk through read with a null dest; n is cast to int.
        return this.read(null, 0, (int)n);
    }
    
    public final boolean markSupported() {
        return false;
    }
}
