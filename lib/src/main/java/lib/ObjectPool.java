package lib;

import java.util.Hashtable;

/**
 * ObjectPool.java
 *
 * A registry (or pool) of PooledObjects. Objects are identified by the
 * preferences they were created from, so acquiring an object with the
 * same preferences returns the pooled instance and raises its reference
 * count.
 *
 *  - On first acquisition the object is instantiated from the first
 *              "Class-n" preference whose "SysReq-n" requirements are met,
 *              then "init" and "activate" are called.
 *  - "returnObject" lowers the reference count and calls "reset" once
 *              no references are left.
 *  - Unreferenced objects are disposed by "releaseAll", or before an
 *              acquisition whose preferences set "MemoryCleanupBefore"
 *              (objects listed in "IndirectObjRequired" are kept).
 */
public final class ObjectPool
{
    /** the reference counts of the pooled objects */
    private static final int[] refCounts = 
    		new int[ 64];
    
    private static int createdCount = 0;

    private static int releaseCount = 0;

    private static int resetCount = 0;

    private static int activeCount = 0;
        
    /**
     * These arrays run in parallel by slot; a slot is free when its pooledPreferences entry is
     * null, so at most 64 objects are pooled.
     */
    private static final PooledObject[] pooledObjects = 
    		new PooledObject[ 64];    		
    /** prefs in order respective to the pool */
    private static final Preferences[] pooledPreferences = 
    		new Preferences[ 64];
    /** whether the pooled object at the same index has been activated */
    private static final boolean[] pooledActive =     	
    		new boolean[ 64];
       
    /**
     * Keyed by preference path and holding either the loaded Class or failedMarker.
     */
    private static final Hashtable classCache = new Hashtable();
    
    private static boolean cleanupDone = false; 
    
    /** Marker cached for preferences whose class could not be loaded */
    private static final Boolean failedMarker = new Boolean(false);
    
    /** A class not found exception */
    public static final RuntimeException classLoadFailure =
        new RuntimeException("class loading failed");

    public static final RuntimeException instantiationFailure =
        new RuntimeException("object instantiation failed");

    public static final RuntimeException configFailure =
        new RuntimeException("config method failed");

    public static final RuntimeException initFailure =
        new RuntimeException("init method failed");

    /** Prevent any instantiation of ObjectPool */
    private ObjectPool()
    {
    }

    /**
     * Returns true if the System information is acceptable
     * 
     * @param sysInfo
     *   The system information
     * @param prefs
     *   The preferences object
     * @param prefix
     *   The name of the requirement list: entries are either a name or
     *   a name followed by a comparison and a value
     *   
     * @return true if the System information is acceptable
     */
    public final static boolean meetsRequirements(
            SysInfo sysInfo, Preferences prefs, String prefix)
    {
        String values[] = prefs.getStringArray(prefix);
        
        // An empty or absent requirement list is always met.
        if (values.length == 0)
        {
            return true;
        }
        
        boolean ok = true;
        
        for (int i = 0; i < values.length && ok; i++)
        {
            String name = values[i];
            String comparison = null;
            String operand = null;
            
            // Tokens come as a name, optionally followed by a comparison and an operand; a next
            // token that is not a known operator is read as the next name.
            if (values.length > i + 1)
            {
                comparison = values[i + 1];
            }
            
            if (values.length > i + 2)
            {
                operand = values[i + 2];
            }

            int comparisonOp = -1;
            
            if (comparison != null)
            {
                if (comparison.equals(">="))
                {
                    comparisonOp = 0;
                }
                else if (comparison.equals(">"))
                {
                    comparisonOp = 1;
                }
                else if (comparison.equals("<="))
                {
                    comparisonOp = 2;
                }
                else if (comparison.equals("<"))
                {
                    comparisonOp = 3;
                }
                else if (comparison.equals("contains"))
                {
                    comparisonOp = 4;
                }
            }

            InfoItem item = sysInfo.getItem(name);
            
            // A name alone needs an item that is present and flagged; an unknown item fails even
            // when a comparison follows.
            if (comparisonOp < 0 || item == null)
            {
                ok = item != null && item.flag;
            }
            else
            {
                if (operand == null)
                {
                    // A comparison among the last two tokens has no operand and throws.
                    throw new RuntimeException( prefix + " syntax err!");
                }
                
                switch (comparisonOp)
                {
                case 0: // >=
                    ok = item.compareValue(operand) >= 0;
                    
                    break;
                    
                case 1: // >
                    ok = item.compareValue(operand) > 0;
                    
                    break;
                    
                case 2: // <=
                    ok = item.compareValue(operand) <= 0;
                    
                    break;
                    
                case 3: // <
                    ok = item.compareValue(operand) < 0;
                    
                    break;
                    
                case 4: // contains
                    ok = item.contains(operand);
                    
                    break;
                }
                
                // Skips the comparison and operand already used.
                i += 2;
            }
            
            if (!ok)
            {
                break;
            }
        }
        
        return ok;
    }    
    
    /**
     * Load the class using the class name supplied in the
     * preferences.
     * 
     * @param prefs
     *   The preferences
     *   
     * @return The loaded class.
     */
    private final static Class loadClass( Root root, 
    							Preferences prefs)
    {
        String key = prefs.path;
        Object cached = classCache.get(key);
        
        if (cached != null)
        {
            if (!(cached instanceof Class))
            {
                return null;
            }
            
            return (Class) cached;
        }
        
        // Tries Class-0 to Class-3 in order; the first whose SysReq list is met and whose class
        // loads wins.
        for (int i = 0; i < 4; i++)
        {
            try
            {
                // Get the class requirements
                if (meetsRequirements(root.sysInfo, prefs, 
                            "SysReq-" + i))
                {
                    String classStr = prefs.getString("Class-" + i, 
                            null);
                    
                    Class cls = Class.forName(classStr);
                     
                    if (cls != null)
                    {
                        classCache.put(key, cls);
                        
                        return cls;
                    }
                }
            }
            catch (Throwable t)
            {
                // try the next alternative
            }
        }
        
        // The failure is cached, so later acquisitions for this path fail at once without
        // retrying.
        classCache.put(key, failedMarker);
        
        return null;
    }

    /** 
     * Get a pooled object. Makes one if required and inits it.
     * 
     * @param prefPath
     *   The path of the preferences to be used for the instantiation and
     *   initialisation of the pooled object.
     *   
     * @return The pooled object.
     */
    public static PooledObject acquire( Root root, 
    									String prefPath )
    {
        // load preferences from path
        Preferences prefs = root.prefs.loadPreferences( prefPath);
        PooledObject retval = null;        
        boolean active = false;

        int registryIdx = -1;

        if ( prefs.getBoolean("MemoryCleanupBefore", false))
        {
            String [] requiredPrefs = prefs.getStringArray("IndirectObjRequired");
            // The requested path is kept as well, so an unreferenced pooled instance of it
            // survives the cleanup and is reused below.
            String [] keepPaths = new String[ requiredPrefs.length + 1];
            System.arraycopy( requiredPrefs, 0, keepPaths, 0,  
            		requiredPrefs.length );
            // keep the requested object itself
            keepPaths[ keepPaths.length -1] = prefs.path;
            releaseUnused( keepPaths);  // immediately unload unused resources
            // Passes whether the last release pass freed every unreferenced object.
            root.collectGarbage( cleanupDone);  
        }

        // A match is found by Preferences.equals; the count is raised before any activation.
        for (int i = 0; i < pooledPreferences.length; ++i)
        {
            if (pooledPreferences[i] != null 
                    && pooledPreferences[i].equals( prefs))
            {
                registryIdx = i;
                retval = pooledObjects[registryIdx];
                active = pooledActive[registryIdx];
                refCounts[registryIdx]++;
                break;
            }
        }
        
        Class cls = null;
        
        // A class is loaded only when no pooled instance matched.
        if (retval == null && ( cls = loadClass(root, prefs)) == null)
        {
            throw classLoadFailure;
        }

        if (retval == null)
        {
            try
            {
                retval = (PooledObject) cls.newInstance();
                if (retval == null)
                {
                    throw new IllegalStateException( cls.getName() + " newInstance null");                    
                }
                createdCount++;
            } 
            catch (Throwable t)
            {
                // Every creation failure, a failed cast included, becomes the shared
                // instantiationFailure and the cause is dropped.
                throw instantiationFailure;
            }
            
            try
            {
                retval.init( root, prefs);
                active = false;
            }
            catch (Throwable t)
            {
                // The new object has no slot yet, so this only disposes it and counts the release.
                release( retval, -1 );
                throw configFailure;
            }            
        }

        if (retval != null)
        {
            if (registryIdx < 0)
            {
                // A new object takes the first free slot and starts with one reference.
                for (int i = 0; i < pooledPreferences.length; ++i)
                {
                    if (pooledPreferences[i] == null)
                    {
                        registryIdx = i;
                        break;
                    }
                }
                if (registryIdx < 0)
                {
                    throw new ArrayIndexOutOfBoundsException( "IndirectObj pool full");
                }

                refCounts[registryIdx] = 1;
            }
            cleanupDone = false;
                                        
            pooledObjects[registryIdx] = retval;
            pooledPreferences[registryIdx] = prefs;
            
            pooledActive[ registryIdx] = active;            

            try
            {
            	// reset() in returnObject leaves the slot active, so reacquiring a returned object
            	// does not call activate again.
            	if ( active==false)
                {
                    activeCount++;
                    
                    active = true;
                    pooledActive[registryIdx] = active;
                    retval.activate();
                }
            }
            catch (Throwable t)
            {
                // A failed activation frees the slot, references included, and disposes the
                // object.
                pooledActive[ registryIdx] = false;

                release( retval, registryIdx );
            
                throw initFailure;
            }
            pooledActive[ registryIdx] = active;

        }

        // Runs on every acquisition, so an active SysInfoModule is loaded again each time.
        registerSysInfo( root, retval);

        return retval;

    }

    /**
     * Register the pooled object with the system information if it is
     * an active SysInfoModule.
     * 
     * @param pooledObject The pooled object
     */
    private final static void registerSysInfo( Root root,
            						PooledObject pooledObject)
    {        
        int index = indexOf(pooledObject);

        if (index < 0)
        {
            return;
        }
        
        Preferences prefs = pooledPreferences[index];
        
        if ( pooledActive[index] && (pooledObject instanceof 
                SysInfoModule))
        {
            // The module name defaults to the preference path.
            String prefName = prefs.getString("SysInfoModule", prefs.path);
            SysInfoModule module = (SysInfoModule) pooledObject;
            
            root.sysInfo.loadModule( prefName, module);
        }        
    }

    public static final void releaseAll()
    {
        releaseUnused( null );
    }
    
    /**
     * Remove pooled objects that have no references, except those whose
     * preference path is listed.
     */
    private static void releaseUnused( String[] keepPaths)
    {
        boolean released;
        int releasedCount = 0;
        int keptCount = 0;
        
        // Repeats the scan until a pass releases nothing.
        do
        {
            released = false;
            
            for (int i = 0; i < pooledPreferences.length; ++i)
            {
                if (pooledPreferences[i] == null)
                {
                    continue;
                }
                
                if (refCounts[i] != 0)
                {
                    continue;
                }

                boolean keep = false;
                if (keepPaths != null)
                	for (int j = 0; j < keepPaths.length; j++)
                		if ( pooledPreferences[i].path.equals( keepPaths[j]) )                	
                			keep = true;                	

                if (keep == true)
                {              	
                	keptCount++;
                }
                else
                {
                	release(pooledObjects[i], i);
                    released = true;
                    
                    releasedCount++;
                }
            }
        }
        while (released);
            
        // everything unused was released
        if (keptCount == 0 && releasedCount > 0)  
        {
            cleanupDone = true;	 
        }
    }

    /*
     * Get the index of the pooled object
     * 
     * @param pooledObject The pooled object
     * 
     * @return The index (-1 if not found in the table)
     */
    private static int indexOf(PooledObject pooledObject)
    {
        for (int i = 0; i < pooledObjects.length; ++i)
        {
            if (pooledObjects[i] == pooledObject)
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Dispose of a pooled object and remove it from the pool.
     * 
     * @param pooledObject
     */
    private static void release(PooledObject pooledObject, int index)
    {
        // Without an index, the slot is found by identity; an object not in the pool is still
        // disposed and counted.
        if (index < 0)
        {
            index = indexOf( pooledObject );
        }

        if (index >= 0)
        {
            pooledObjects[index] = null;
            pooledPreferences[index] = null;
            pooledActive[index] = false;
            refCounts[index] = 0;
        }

        try
        {
            pooledObject.dispose();
        }
        catch (Throwable t)
        {
            // Ignore
        }
        
        releaseCount++;

        return;
    }

    /** 
     * Indicate that this object no longer needs to be held. 
     * 
     * @param pooledObject The pooled object
     */
    public final static void returnObject(PooledObject pooledObject)
    {
        // Any return clears cleanupDone, so the next cleanup is a fresh one.
        cleanupDone = false;
        
        int index = indexOf( pooledObject );

        if (index >= 0)
        {
            // Returns of objects not in the pool, or already at zero, are ignored; at zero the
            // object stays pooled for reuse and only an active one is reset.
            if (refCounts[index] > 0)
            {
                refCounts[index]--;

                if (refCounts[index] == 0)
                {
                    if (pooledActive[index])
                    {
                        try
                        {
                            pooledObject.reset();
                            resetCount++;
                        }
                        catch (Throwable t)
                        {
                            // Ignore
                            resetCount++;
                        }
                    }
                }
            }
        }
                
        return;
    }
        
    /**
     * NB This method would not be thread safe if we processed released events
     */
    public final static void resetAll()
    {
        // First frees unreferenced objects, then forces the rest to zero references, resets them
        // and releases them too; every error is swallowed.
        try
        {
            releaseAll();

            boolean released = false;
            
            for (int i = 0; i < pooledPreferences.length; ++i)
            {
                if (pooledPreferences[i] == null)
                {
                    continue;
                }
                
                released = true;
                refCounts[i] = 0;
                try
                {
                    PooledObject disposedInstance = pooledObjects[i];

                    if (disposedInstance != null)
                    {
                        disposedInstance.reset();
                    }
                }
                catch (Throwable t)
                {
                    // Ignore
                }
            }
                        
            if (released)
            {
                releaseAll();
            }
        }
        catch (Throwable t)
        {
            // Ignore
        }
    }
        
    
    /**
     * Both getters return the same release count.
     */
    public final static int getReleaseCount()
    {
        return releaseCount;
    }
    
    public final static int getReleaseTally()
    {
        return releaseCount;
    }
        
}
