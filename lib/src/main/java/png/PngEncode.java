package png;

import java.io.IOException;

import lib.ChunkedByteStream;
import lib.CrcOutputStream;
import lib.ObjectPool;
import lib.Preferences;
import lib.PooledObject;
import lib.Root;

import zlib.DeflateStream;

/**
 * Writes 8-bit RGB images as PNG into a ChunkedByteStream. Every chunk CRC is over type plus data
 * and is stored complemented.
 */
public final class PngEncode implements PooledObject {
    private Preferences preferences=null;
    private Root root = null;
    private DeflateStream deflater=null;
    private CrcOutputStream crc = null;
    private ChunkedByteStream output = null;
    
    public final void activate() {
        deflater=(DeflateStream)ObjectPool.acquire(this.root,this.preferences.getString("Deflater","DeflaterMissing"));
        crc = new CrcOutputStream();
        CrcOutputStream.acquireCrcTable();
        output = new ChunkedByteStream();
    }
    
    public final void init(Root root,Preferences preferences) {
        this.preferences=preferences;
        this.root=root;
    }
    
    public final void reset() {
        this.output.reset();
        this.deflater.reset();
        this.crc.resetCrc();
    }
    
    public final void dispose() {
        ObjectPool.returnObject(this.deflater);
        this.deflater=null;
        this.crc.releaseCrcTable();
        this.crc=null;
        this.output.release();
        this.output=null;
    }

    /**
     * Every row is written with filter type 4 and a leading type byte. Outside the image,
     * neighbours count as 0: the first row has no row above, and the first three bytes of a row
     * have no left pixel.
     */
    private static void filterImage(byte[] imageRGB, int offset, int stride, int left, int top, int imageWidth, int imageHeight, byte[] imageBytes) {
        int a;int ptr=offset+top*stride+left*3, firstRow=ptr,src=ptr;int above=ptr-stride,rowBytes=imageWidth*3,rowSkip=stride-3*imageWidth,dst=0
                ,b,c;
        for(int i=0;i<imageHeight;i++) {
            imageBytes[dst++] = 4;
        for(int j=0;j<rowBytes;j++,src++,above++) {
                    if(j<=2) {
                        a=c=0;
        b = above>=firstRow?imageRGB[above]:0;
    } else {
                        a=imageRGB[src-3];
        b = above>=firstRow?imageRGB[above]:0;
        c = above>=firstRow?imageRGB[above-3]:0;
                    }
                        int p=(a&0xff)+(b&0xff)-(c&0xff);
            int pa=p>(a&0xff)?p-(a&0xff):(a&0xff)-p;
            int pb=p>(b&0xff)?p-(b&0xff):(b&0xff)-p;
            int pc=p>(c&0xff)?p-(c&0xff):(c&0xff)-p;
            if(pa<=pb&&pa<=pc) {
                imageBytes[dst++] = (byte) (imageRGB[src] - a);
                            } else if(pb<=pc) {
                imageBytes[dst++] = (byte) (imageRGB[src] - b);
                            } else {
                imageBytes[dst++] = (byte) (imageRGB[src] - c);
                }
}
            // Moves both pointers from the end of this row's pixels to the start of the next row,
            // stride bytes after the previous start.
            above+=rowSkip;
        src+=rowSkip;
        }        
    }
    
    public final byte[] encode(byte[] imageRGB, int offset, int stride, int left, int top, int imageWidth, int imageHeight) throws IOException {
        this.writeHeader(imageWidth, imageHeight);
        // One filter byte per row. Example: 10×2 pixels gives (30 + 1) × 2 = 62 bytes.
        byte[] rawData=new byte[(imageWidth*3+1)*imageHeight];
        this.output.allocate(8);
        this.crc.resetCrc();
        byte[] o=this.output.buffer;
        o[4]=73;o[5]=68;o[6]=65;o[7]=84;
        this.output.count=8;
        
        // Only the four type bytes go into the CRC. The length slot at 0..3 is filled after
        // deflating.
        this.crc.write(this.output.buffer,4,4);
       
        
        this.filterImage(imageRGB, offset, stride, left, top, imageWidth, imageHeight, rawData);
        crc.setTarget(output);
        this.output.minChunk = 1024;
        this.deflater.setOutput(crc);
        
        int dataStart = this.output.size();
        this.deflater.write(rawData);
        this.deflater.close();
        this.output.minChunk = 64;
        // The length is taken from how much the output grew while deflating.
        int dataLength = this.output.size()-dataStart;
        
        this.output.wrap(o, 0);
        this.output.writeInt(dataLength);
        this.output.rollback();
        this.output.writeInt(~crc.crc);
        this.crc.close();
        output.close();
        

        this.writeEnd();
        this.output.flush();
        return this.output.toByteArray();
    }
    
    private void finishChunk(final int start) throws IOException {
        byte data[]=this.output.buffer;
        int endPos=this.output.count,dataLength,chunkSize;
        dataLength=(chunkSize=endPos-start)-8;
        this.crc.write(data, start+4, chunkSize-4);
        this.output.wrap(data, start);
        this.output.writeInt(dataLength);
        this.output.rollback();
        this.output.writeInt(~this.crc.crc);
        this.crc.resetCrc();
    }
    
    private void writeHeader(int width, int height) throws IOException {
        this.output.allocate(33);
        byte[] o=this.output.buffer;
        o[0]=-119;o[1]=80;o[2]=78;o[3]=71;
        o[4]=13;o[5]=10;o[6]=26;o[7]=10;
        // Bytes 8..11 are left for the length that finishChunk fills in.
        o[12]=73;o[13]=72;o[14]=68;o[15]=82; 
        this.output.count=16;
        this.output.writeInt(width);
        this.output.writeInt(height);
        // Bit depth 8 and colour type 2, three channels per pixel, as filterImage writes.
        o[24]=8;
        o[25]=2;
        this.output.count=29;
        // The chunk spans 29 - 8 = 21 bytes. Minus 4 for the length and 4 for the type, that
        // leaves 13 bytes of data.
        this.finishChunk(8);
    }
    
    private void writeEnd() {
        this.output.allocate(12);
        byte[] o=this.output.buffer;
        o[4]=73;o[5]=69;o[6]=78;o[7]=68;
        o[8]=-82;o[9]=66;o[10]=96;o[11]=-126;
        this.output.count=12;
    }
}
