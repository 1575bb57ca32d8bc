package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream to write base64 encoded data. Does not buffer the entire
 * data set in a byte array. 
 */
public final class Base64OutputStream extends OutputStream
{
    /** The wrapped output stream */
    private OutputStream out;
    
    /** The input byte number */
    private int inputCount;
    
    /** The bits to be encoded */
    private int bitBuffer;
    
    /** The unencoded bit counter */
    private int bitCount;
    
    /** The output buffer */
    private byte[] outBuffer;
    
    /** The current write position in the buffer */
    private int bufWrite;
    
    /** The current read position in the buffer */
    private int bufRead;
    
    /** The number of output characters emitted in the current line */
    private int lineLength;

    /** Constructor. Allocate a 256 byte buffer and initialize the state */
    public Base64OutputStream()
    {
        // The buffer is used as a ring indexed with & 255, so its length must stay 256.
        this.outBuffer = new byte[256];   
        this.resetState();
    }    

    /**
     * Write the specified number of bytes
     * 
     * @param b
     *   The bytes to write
     * @param off
     *   The and offset into b
     * @param len
     *   The number of bytes to write
     * @throws IOException
     *   If the byts could not be written
     */    
    public final void write(byte[] b, int off, int len) throws IOException
    {
        // Bits are kept left-aligned in bitBuffer. Encoding first whenever more than 16 bits are
        // pending keeps the total at 24 or less after a byte is added, so no bit is shifted out of
        // the int.
        while (len-- > 0)
        {
            if (this.bitCount > 16)
            {
                this.encodeBits();
            }
            
            // The byte goes directly below the pending bits. With 2 bits pending the shift is 22,
            // so the byte fills bits 29 to 22.
            this.bitBuffer |= ((b[off++] & 255) << (24 - this.bitCount));
            this.bitCount += 8;
            ++ this.inputCount;
        }  
    }  
    
    /**
     * Write the specified byte
     * 
     * @param b
     *   The byte to write
     * @throws IOException
     *   If the byte could not be written
     */
    public final void write(int b) throws IOException
    {
        // Same rule as the array write: at most 24 bits are pending after a byte is added.
        if (this.bitCount > 16)
        {
            encodeBits();
        }   
    
        this.bitBuffer |= (((b & 255) << (24 - this.bitCount)));
        this.bitCount += 8;
        ++ this.inputCount;
    }    
    
    /**
     * Encode as many bits as we can
     */
    private void encodeBits() throws IOException
    {
        int bitCount = this.bitCount;
        int bufWrite = this.bufWrite;
        int bitBuffer = this.bitBuffer;
        byte[] outBuffer = this.outBuffer;
        
        // 24 bits give at most four characters, so at least five free slots are kept. The indexes
        // grow without bound, but the masked difference stays correct after they overflow because
        // 256 divides 2^32.
        if ((outBuffer.length - ((this.bufWrite - this.bufRead) & 255)) < 5)
        {
            this.writeBuffer();
        }        
        
        // Each pass turns the top 6 bits into one character, and the left shift brings in zeros.
        // Fewer than 6 bits are left afterwards.
        while (bitCount >= 6)
        {
            int bits = bitBuffer;
            bitBuffer = (bits << 6);
            outBuffer[bufWrite++ & 255] = toBase64Char((byte) (bits >>> 26));
            bitCount -= 6;
        }           
        
        this.bitBuffer = bitBuffer;        
        this.bitCount = bitCount;
        this.bufWrite = bufWrite;
    } 
    
    /**
     * Convert a 6 bit number into a valid base 64 characters
     * 
     * @param byteValue
     *   The 6 bit number
     *   
     * @return The base 64 character
     */
    private static byte toBase64Char( byte byteValue)
    {
        // 0-25 map to 'A'-'Z', 26-51 to 'a'-'z', 52-61 to '0'-'9' (52 - 4 = 48, '0'), 62 to '+'
        // and 63 to '/'.
        return
            ((byteValue <= 25) ? (byte) (byteValue + 65) :              
            ((byteValue <= 51) ? (byte) (byteValue + (97 - 26)) :
            ((byteValue <= 61) ? (byte) (byteValue - (52 - 48)) :
            ((byteValue == 62) ? (byte) ('+') : (byte) ('/')))));
    }
    
    /** Reset the state of this encoder */
    private void resetState()
    {
        this.bitBuffer = 
        this.bitCount =
        this.bufWrite = 
        this.bufRead =
        this.lineLength =
        this.inputCount = 0;        
    }    
        
    /**
     * Write the specified number of bytes
     * @param b
     *   The bytes to write
     * @throws IOException
     *   If the bytes could not be written
     */
    public final void write( byte[] b) throws IOException
    {
        this.write(b, 0, b.length);
    }  
    
    /**
     * Write the contents of the buffer up to the write position to the
     * underlying stream, in chunks of at most 76 characters.
     * 
     * @throws IOException
     *   if an error occurs wriring to the stream
     */
    private void writeBuffer() throws IOException
    {
        // Runs are cut so that none crosses a 76-character line boundary or the end of the ring.
        // lineLength only decides where the runs are split.
        int count = (this.bufWrite - this.bufRead) & 255;
        
        while (count > 0)
        {
            int nextWrite = Math.min
                    (76 - this.lineLength,  count);
        
            int writePos = this.bufRead & 255;
            
            // A run that passes index 255 is written in two pieces: the tail of the array, then
            // its start.
            if ((writePos + nextWrite) > 256)
            {
                int chunk = 256 - writePos;
                this.out.write(this.outBuffer, writePos, chunk);
                this.out.write(
                        this.outBuffer, 0, nextWrite - chunk);
            }
            else
            {
                this.out.write(this.outBuffer, writePos, nextWrite);
            }   
            
            this.bufRead += nextWrite;           
            count -= nextWrite;
            this.lineLength += nextWrite;
            
            if (this.lineLength == 76)
            {
                this.lineLength = 0;
            }
        }
    }
    
    /**
     * Flush the whole base64 characters in this buffer to the target stream;
     * the bits of an incomplete character wait for more data or close()
     * 
     * @throws IOException
     *   If an error occurs writing to the underlying stream
     */
    public final void flush() throws IOException
    {
        this.encodeBits();    
        this.writeBuffer();        
    }     
    
    /**
     * Close the stream: flush it, then pad the last character and write
     * the padding characters
     * 
     * @throws IOException
     *   If an error occurs closing the stream
     */
    public final void close() throws IOException
    {
        this.flush();
    
        // The unused low bits of bitBuffer are already zero, so raising bitCount to 6 emits the
        // last character padded with zero bits.
        if (this.bitCount != 0)
        {
            // Pad out to a 6 bit boundary with null bits
            int pad = 6 - this.bitCount;            
            this.bitCount += pad;
            this.encodeBits();
        }
        
        this.writeBuffer();        
        
        // Write the padding characters
        int rem = this.inputCount % 3;
        rem = (rem == 0) ? rem : 3 - rem;
        
        for ( int i = 0; i < rem; ++i)
        {
            this.out.write('=');
            ++ this.lineLength;
            
            if (this.lineLength == 76)
            {
                this.lineLength = 0;
            }
        }
        
        if (this.lineLength != 0)
        {
            this.lineLength = 0;
        }  
        // The destination is dropped but not closed, and a later setOutput then skips close().
        this.out = null;
    }
    
    /**
     * Set the destination stream to write to
     * 
     * @param out
     *   The destination stream
     */
    public final void setOutput(OutputStream out) throws IOException
    {
        if ( this.out != null)
        {
            this.close();
        }
        
        this.resetState();
        this.out = out; 
    }    
}
