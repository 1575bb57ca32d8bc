package lib;

/**
 * A data item whose length and data is immutable. Chunks are linked
 * into a chain which can be joined into a single array.
 */
public final class ByteChunk
{
    /** The next chunk */
    private ByteChunk next = null;    
    
    /** The data */
    private byte[] data;
    
    /** The length of the data */
    private final int length;    
    
    /**
     * Constructor
     * 
     * @param data
     *   The data
     * @param length
     *   The length of the data
     * @param previous
     *   The previous chunk in the chain (may be null)
     */
    public ByteChunk( byte[] data, int length, ByteChunk previous)
    {
        this.length = length;
        this.data = data;
        
        if ( previous != null)
        {
            // A previous chunk that already had a successor is relinked to this one, which
            // detaches the rest of its old chain.
            previous.next = this;
        }
    }   
    
    /**
     * Free up any resources consumed by this chain
     */
    public final void clearChain()
    {
        ByteChunk current = this;
        
        while ( current != null)
        {
            ByteChunk next = current.next;
            
            // Unlink the chain to aid garbage collection
            current.next = null;
            current.data = null;
            
            current = next;
        }        
    }    
    
    /**
     * Join the data together
     * 
     * @param expectedLength
     *   The expected length
     *   
     * @return The resulting array (all data concatenated into a single array)
     */
    public final byte[] joinChunks(final int expectedLength)
    {
        // The size comes from the caller, not from the chunk lengths. A smaller chunk total leaves
        // trailing zeros, and a larger one makes arraycopy throw IndexOutOfBoundsException.
        byte[] retval = new byte[ expectedLength];
        ByteChunk current = this;        
        int writePos = 0;
        
        while (current != null)
        {
            int toWrite = current.length;
            
            // Empty chunks are skipped, so their data may be null without arraycopy throwing.
            if (toWrite != 0)
            {
                System.arraycopy(
                        current.data, 0, retval, writePos, toWrite);
                writePos += toWrite;
            }
            
            current = current.next;
        } 
        
        return retval;
    }    
}
