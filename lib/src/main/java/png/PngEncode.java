package png;

import java.io.IOException;

import lib.ChunkedByteStream;
import lib.CrcOutputStream;
import lib.ObjectPool;
import lib.Preferences;
import lib.PooledObject;
import lib.Root;

import zlib.DeflateStream;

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

    private static void filterImage(byte[] imageARGB, int offset, int width, int left, int top, int imageWidth, int imageHeight, byte[] imageBytes) {
        int b,f=top*width+left*3;int ptr=offset+f, row=ptr,ptr2=ptr;int offset2=ptr-width,m=imageWidth*3,n=width-3*imageWidth,offset1=0
                ,a,c;
        for(int i=0;i<imageHeight;i++) {
            imageBytes[offset1++] = 4;
        for(int j=0;j<m;j++,ptr2++,offset2++) {
                    if(j<=2) {
                        b=c=0;
        a = offset2>=row?imageARGB[offset2]:0;
    } else {
                        b=imageARGB[ptr2-3];
        a = offset2>=row?imageARGB[offset2]:0;
        c = offset2>=row?imageARGB[offset2-3]:0;
                    }
                        int p=(b&0xff)+(a&0xff)-(c&0xff);
            int pa=p>(b&0xff)?p-(b&0xff):(b&0xff)-p;
            int pb=p>(a&0xff)?p-(a&0xff):(a&0xff)-p;
            int pc=p>(c&0xff)?p-(c&0xff):(c&0xff)-p;
            if(pa<=pb&&pa<=pc) {
                imageBytes[offset1++] = (byte) (imageARGB[ptr2] - b);
                            } else if(pb<=pc) {
                imageBytes[offset1++] = (byte) (imageARGB[ptr2] - a);
                            } else {
                imageBytes[offset1++] = (byte) (imageARGB[ptr2] - c);
                }
}
            offset2+=n;
        ptr2+=n;
        }        
    }
    
    public final byte[] encode(byte[] imageARGB, int offset, int width, int left, int top, int imageWidth, int imageHeight) throws IOException {
        this.writeHeader(imageWidth, imageHeight);
        byte[] rawData=new byte[(imageWidth*3+1)*imageHeight];
        this.output.allocate(8);
        this.crc.resetCrc();
        byte[] o=this.output.buffer;
        o[4]=73;o[5]=68;o[6]=65;o[7]=84;
        this.output.count=8;
        
        this.crc.write(this.output.buffer,4,4);
       
        
        this.filterImage(imageARGB, offset, width, left, top, imageWidth, imageHeight, rawData);
        crc.setTarget(output);
        this.output.minChunk = 1024;
        this.deflater.setOutput(crc);
        
        int DATASTART = this.output.size();
        this.deflater.write(rawData);
        this.deflater.close();
        this.output.minChunk = 64;
        int DATALENGTH = this.output.size()-DATASTART;
        
        this.output.wrap(o, 0);
        this.output.writeInt(DATALENGTH);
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
        int endPos=this.output.count,dataLength,crcStart;
        dataLength=(crcStart=endPos-start)-8;
        this.crc.write(data, start+4, crcStart-4);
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
        o[12]=73;o[13]=72;o[14]=68;o[15]=82; 
        this.output.count=16;
        this.output.writeInt(width);
        this.output.writeInt(height);
        o[24]=8;
        o[25]=2;
        this.output.count=29;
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
