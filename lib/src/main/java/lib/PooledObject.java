package lib;

/**
 *  PooledObject.java
 *
 *  An instance to be added to the ObjectPool.  
 *  
 *  Its purpose is to avoid duplicate instantiation, so e.g. 
 *   multiple GUI tags referencing the same image will not create
 *   multiple images in memory.
 *   
 *  - to be a generic pooled object, object uses a default parameterless 
 *      constructor "new A();", then "init(root, prefs);" later. 
 *  
 *  Once inited, it can then be "disposed".
 */
public interface PooledObject
{
    
    /**
     * Configures this object after instantiation.
     * 
     * @param root
     *            the application root.
     * @param prefs
     *            preferences to be used in initialization.
     */
    public void init( Root root, Preferences prefs);

    /**
     * Called when the pooled object is acquired and not yet active.
     */
    public void activate();

    
    /**
     * Called when the last reference to this object has been returned.
     */
    public void reset();


    /**
     * It can be released/disposed.
     * NB The object may need to be reconstructed later, so free as much
     * memory as possible.
     */
    public void dispose();

    
}
