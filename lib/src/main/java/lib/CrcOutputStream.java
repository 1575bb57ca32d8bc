package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream which calculates the CRC of data output, optionally
 * forwarding the data to a target stream.
 */
public final class CrcOutputStream extends OutputStream
{
    /** The CRC lookup table */
    private static int[] crcTable = null;
    
    /** The count of users holding a reference to the table */
    private static int tableRefCount = 0;
    
    /** The target stream - if any. */
    private OutputStream target;
    
    /** The total bytes output */
    public int byteCount;

    /** The CRC of the total bytes output */
    public int crc;   
    
    /** Constructor. Resets the CRC to its default value */
    public CrcOutputStream()
    {
        // A new stream has no target, a CRC register of all ones and a zero count; the table must
        // still be acquired before any write.
        this.resetCrc();        
    }

    /** Initialize the CRC table */
    private final static void buildCrcTable()
    {
        crcTable = new int[256];
        
        int index;
        int value;
        int bit;
        
        for (index = 0; index <= 255; index++)
        {
            value = index;
            
            for (bit = 8; bit > 0; bit--)
            {
                if ((value & 1) == 1)
                {
                    // 0xedb88320 is the bit-reversed CRC-32 polynomial, so bits are processed
                    // least significant first.
                    value = (value >>> 1) ^ 0xedb88320;
                }
                else
                {
                    value >>>= 1;
                }
            }
            
            crcTable[index] = value;
        }          
    }    
    
    /**
     * Write the specified number of bytes
     * @param b
     *   The bytes to write
     * @param off
     *   The and offset into b
     * @param len
     *   The number of bytes to write
     * @throws IOException
     *   If the byts could not be written
     */
    public final void write(
            byte[] b, 
            int off, 
            int len) throws IOException
    {
        // Data goes to the target first; if that write throws, byteCount and crc keep their old
        // values.
        if (this.target != null)
        {
            this.target.write(b, off, len);
        }
    
        this.byteCount += len;
        int pos = off;
        int crc = this.crc;
        
        for (; len-- != 0; pos++)
        {
            // The byte is sign-extended, but the mask keeps only the low eight bits, so -1 and 255
            // select the same entry.
            int ix = (crc ^ b[pos]) & 0xff;
            crc = (crc >>> 8) ^ crcTable[ix];
        }
        
        this.crc = crc;
    }
    
    /**
     * Write the specified byte
     * @param b
     *   The byte to write
     * @throws IOException
     *   If the byte could not be written
     */
    public final void write( int b) throws IOException
    {
        if (this.target != null)
        {
            this.target.write(b);
        }
        
        this.byteCount += 1;
        int crc = this.crc;
        int index = (crc ^ b) & 255;
        // Shift binds tighter than xor, so this is (crc >>> 8) ^ crcTable[index]. It throws
        // NullPointerException if the table is not acquired.
        this.crc = crc >>> 8 ^ crcTable[index];
    }    

    /**
     * Write the specified number of bytes
     * @param ab
     *   The bytes to write
     * @throws IOException
     *   If the bytes could not be written
     */
    public final void write(byte[] ab) throws IOException
    {
        if (this.target != null)
        {
            this.target.write(ab);
        }
        
        this.byteCount += ab.length;
        
        int crc = this.crc;

        for (int pos = 0; pos < ab.length; ++pos)
        {
            int index = (crc ^ ab[pos]) & 255;
            crc = crc >>> 8 ^ crcTable[index];
        }
        
        this.crc = crc;
    }    
    
    /** Flush the output */
    public final void flush()
    {  
    }
    
    /**
     * Close the stream
     * 
     * @throws IOException
     *   If an error occurs closing the stream
     */
    public final void close() throws IOException
    {  
    }    
    
    /**
     * Set the target stream that the written data is forwarded to.
     * @param target
     *   The target stream to write to.
     * @throws IOException 
     */
    public final void setTarget( OutputStream target) throws IOException
    {
        if  (this.target != null)
        {
            this.close();
        }
        
        this.target = target;
    }

    /**
     * Release reference to the CRC table.
     * If the reference count is zero the table will be released.
     */
    public final void releaseCrcTable()
    {
        this.target = null;
        --tableRefCount;
        
        // Unmatched releases push the count below zero; it is clamped to zero and the table is
        // dropped, so the next acquire rebuilds it.
        if (tableRefCount <= 0)
        {
            crcTable = null;
            tableRefCount = 0;
        }
    }

    /** Reset the CRC to its default value */
    public final void resetCrc()
    {
        this.target = null;
        // The register is never inverted here, so the standard CRC-32 of the written bytes is
        // ~crc.
        this.crc = -1;
        this.byteCount = 0;
    }

    /**
     * Acquire a reference to the CRC table, building it if needed.
     */
    public static void acquireCrcTable()
    {
        if (tableRefCount == 0)
        {
            buildCrcTable();
        }
        
        ++ tableRefCount;
    }
}
