/*
 * Sets up a MIDlet's display, system info, preferences and screen stack from a named configuration
 * resource, and serializes resource loading. loadImage, loadBytes, openDataStream and openStream
 * all run under one static lock and call acquire, which makes the current thread the owner and
 * closes whatever stream was still open, so each Root holds at most one open resource stream.
 * collectGarbage drops cached images and preferences and repeats System.gc until free memory stops
 * growing. It skips the run when the ObjectPool release counters show nothing was freed since the
 * previous run.
 */
package lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Root {
  /**
   * Root preferences with path "/" and no entries; used only for its loadPreferences and reverse
   * lookups, which share the static cache.
   */
  public final Preferences prefs;
  /**
   * Configuration loaded from the resource "<name>.txt"; its SysInfo and UiManager entries choose
   * the module group and the screen stack setup.
   */
  private final Preferences config;
  public final SysInfo sysInfo;
  public final MIDlet midlet;
  public final ScreenStack uiManager;
  public final Display display;
  /**
   * Set after the first collectGarbage; until then every call runs a collection whatever the
   * release counters say.
   */
  public boolean gcTimed=false;
  /**
   * ObjectPool release tally seen at the last collection, compared with both counters to detect
   * that nothing new was released.
   */
  private int gcReleaseCount=0;

  public Root(MIDlet midlet, String name) {
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
    sysInfo = new SysInfo(this);

    prefs = new Preferences("/",null);
    // loadPreferences throws IllegalStateException when the configuration resource is missing, so
    // construction fails before the screen stack exists.
    config = prefs.loadPreferences(name);

    sysInfo.loadModuleGroup(config.getString("SysInfo",null));
    uiManager = new ScreenStack(this, config.getString("UiManager",null));
  }

  /**
   * Objects queued by register; the extended collection empties it and calls copyResults on each
   * Test among them.
   */
  private Vector gcQueue=null;
   
  private static void sleep() {
    try {
      Thread.sleep(50);
    } catch(InterruptedException e) {}
  }
  // Runs the garbage collector until the free memory stops growing
  private static int gcHelper(int freeKBytes) {
    Runtime rt = Runtime.getRuntime();
    System.gc();
    // Stops at the first reading that is not larger than the previous one, e.g. 100 KB passed in,
    // then 120, then 120 returns 120 after two 50 ms sleeps.
    for(;;) {
      sleep();
      int freeKBytesBefore = freeKBytes;
      freeKBytes = (int)(rt.freeMemory()/1024);
      if(freeKBytesBefore >= freeKBytes) break;
    }
    return freeKBytes;
  }
  
  /**
   * Run garbage collector.
   * @return the elapsed milliseconds, 0 if nothing was released since the last run
   */
  public final int collectGarbage(boolean extended) {
  
    boolean mustGC = ! gcTimed;
    
    int releaseTally = ObjectPool.getReleaseTally();
    int releaseCount = ObjectPool.getReleaseCount();
    
    // Example: after one run with tally 5 stored, a call with tally 5 and count 5 returns 0 at
    // once; a tally of 6 forces a new run.
    if(!mustGC && releaseTally==gcReleaseCount && releaseCount==gcReleaseCount) {
      return 0; // nothing to do    
    } 
    gcReleaseCount = releaseTally;
    
    Runtime rt = Runtime.getRuntime();
    rt.totalMemory();
    int freeKBytes = (int)(rt.freeMemory()>>10);
    
    // Dropping the static image table lets cached images be reclaimed by the collections below.
    if(images!=null) {
      images.clear(); images = null;
    }
    // Closes any stream still open so its buffers can be collected too.
    release();
    long time = System.currentTimeMillis();
    // Extended mode also empties the preferences cache, so later lookups reread their resource
    // files.
    if(extended) {
      Preferences.clearCache();
      freeKBytes = gcHelper(freeKBytes);
      sleep();
      if( gcQueue!=null ) {
        Object[] queue = new Object[gcQueue.size()];
        gcQueue.copyInto( queue );
        gcQueue.setSize(0); gcQueue=null;
        for(int i=0;i<queue.length;i++) {
          Object o = queue[i];
          if(o instanceof Test) ((Test)o).copyResults();
        }
      }
    }
    gcHelper(freeKBytes);
    sleep();
    time = System.currentTimeMillis()-time;
    // Guarantees a nonzero result after an actual run, since 0 is reserved for a skipped
    // collection.
    if(time<=0) time=1;
    gcTimed = true;
    return (int)time;
  }

  /**
   * Register an Object to be cleaned up on the next extended garbage collection.
   * @param object
   */
  public final void register(Object object) {
    // Duplicates are ignored, so each object gets copyResults at most once per extended
    // collection.
    if(gcQueue==null) gcQueue = new Vector(16);
    if(gcQueue.contains(object)) return;
    gcQueue.addElement(object);
  }
  
  // Close any open resource stream and give up ownership
  public final void release() {
    // Ownership is cleared and one waiting thread is woken so it can open its own stream.
    synchronized(lock) {
      acquire();
      owner = null;
      lock.notify();
    }
  }
  // Wait for another thread's open stream, then take ownership and close the open streams
  private final void acquire() {
    final Thread thisThread = Thread.currentThread();
    int waits = 0;
    // Waits only while another live thread owns an open stream; a dead owner or no open stream
    // lets the caller take over at once.
    while (  owner != null && owner != thisThread && owner.isAlive() &&
           ( stream != null || dataStream != null )
          ) {
      // Gives up after ten waits of up to 80 ms each, about 0.8 s.
      if (waits >= 10) throw new IllegalStateException("res thread");
      try { lock.wait(80); waits++; } catch(InterruptedException e) { throw new RuntimeException("interrupt"); }
      catch(IllegalMonitorStateException e) { throw new RuntimeException(); } 
    }
    // Closing both streams here means opening a new resource always ends the previous one.
    owner = thisThread;
    if(dataStream!=null) {
      try { 
        dataStream.close();
      } catch(Throwable k) { 
      } finally { 
        dataStream=null; 
      }
    }
    if(stream!=null) {
      try {
        stream.close();
      } catch(Throwable k) {
      } finally {
        stream=null; 
      }
    }
  }

  /**
   * Static, so ownership and the lock are shared by all Root instances.
   */
  private static Thread owner = null;
  private static final Object lock = new Object();

  /**
   * Image cache keyed by resource name, shared by all instances and cleared by collectGarbage.
   */
  private static Hashtable images = null;
  public final Image loadImage(String name) throws IOException {
    synchronized(lock) {
      if(images!=null && images.containsKey(name)) { 
        return (Image)images.get(name);
      }
      // A cached image is returned without acquire, so only a first load closes the current
      // stream.
      acquire();
      Image img = Image.createImage(name);
      if(images==null) {
        images = new Hashtable();
      }
      images.put(name, img);
      lock.notify();
      return img;
    }
  }
  public final byte[] loadBytes(String name) {
    synchronized(lock) {
      InputStream is = openStream(name);
      // Returns null when the resource is missing, and also when reading fails, because byteArray
      // then stays null.
      if(is==null) return null;
      ChunkedByteStream chunkedStream = new ChunkedByteStream();
      byte[] byteArray = null;
      try {
        // Read file in chunks of 1024 bytes
        while(chunkedStream.readFrom(is,1024)>0) {
        }
        chunkedStream.flush();
        byteArray = chunkedStream.toByteArray();
      } catch(Throwable e) {
      }
      // The current thread owns the stream opened above, so acquire closes it without waiting.
      acquire();
      lock.notify();
      return byteArray;
    }
  }

  private DataInputStream dataStream=null;
  /**
   * The wrapper is kept in dataStream so the next acquire closes it; the result is null when the
   * resource is missing.
   */
  public final DataInputStream openDataStream(String name) {
    synchronized(lock) {
      try {
        InputStream is = openStream(name);
        dataStream = is == null ? null : new DataInputStream(is);
      } catch(Throwable e) {
      }
      return dataStream;
    }
  }
  private InputStream stream=null;
  public final InputStream openStream(String name) {
    synchronized(lock) {
      acquire();
      try {
        stream = midlet.getClass().getResourceAsStream(name);
      } catch(Throwable e) {
      }
      return stream;
    }
  }

  /**
   * Konvertiert die Resultnummer in den Nummern-String.
   */
  public final String idToString(int idNumber) {
    // The reversed ResultIds table maps each id number, as a decimal string, back to its id
    // string.
    Preferences reverse = prefs.reverse("/Misc/ResultIds");
    String idString = reverse.getString(Integer.toString(idNumber),null);
    if (idString == null) throw new IllegalArgumentException("no idString for:"+idNumber);    
    return idString;
  }

  /**
   * Konvertiert den Nummern-String in die Resultnummer.
   */
  public final int getResultId(String idString) {
    Preferences preferences = prefs.loadPreferences("/Misc/ResultIds");
    // -1 marks a missing key; a negative number stored in the file is rejected the same way.
    int idNumber = preferences.getInt(idString, -1);
    if (idNumber < 0) {
      throw new IllegalArgumentException("no idNumber for:" + idString);
    }
    return idNumber;
  }

  /*===========================================================================
   * splitSpaces
   *===========================================================================*/
  public final static String[] splitSpaces(String s) {
    // Two passes over the characters: the first counts tokens to size the array, the second fills
    // it.
    char[] chars = s.toCharArray();
    int cnt = 0;
    String[] strings = null;
    
    for(int i=0; i<2; i++) {
      int start = 0;
      boolean in = false;
      if (i==1) {
        strings = new String[cnt];
        cnt=0;
      }
      // Running j up to chars.length closes a token that ends the string; only ' ' separates
      // tokens, e.g. " a  bc " gives {"a","bc"} and "" gives an empty array.
      for (int j = 0; j <= chars.length; j++) {
        if (in) {
          if (j == chars.length || chars[j] == ' ') {
            in = false;
            if (i==1) strings[cnt] = new String(chars, start, j - start);
            cnt ++;
          }
        } else {
          if (j < chars.length && chars[j] != ' ') {
            in = true;
            start = j;
          }
        }        
      }
    }
    
    return strings;
  }
  
  /**
   * The helper comes from the object pool; any failure, including a missing helper, is ignored and
   * the helper is still returned.
   */
  public final void interruptThread(Thread t) {
    PooledObject helper = null;
    try {
      helper = ObjectPool.acquire(this,"/Misc/Cldc11Helper");
      ((Callback)helper).interruptThread(t);
      ObjectPool.returnObject(helper);
    } catch(Throwable e) {
      if(helper!=null) ObjectPool.returnObject(helper);
    }
  }

  /**
   * Returns the helper's answer on whether the MIDlet must exit; any failure returns the helper
   * and becomes an IOException.
   */
  public final boolean platformRequest(String url) throws IOException {
    boolean mustExit = false;
    PooledObject helper = null;
    try {
      helper = ObjectPool.acquire(this,"/Misc/Midp20Helper"); 
      mustExit = ((Callback)helper).platformRequest(url);
      ObjectPool.returnObject(helper);
    } catch(Throwable e) {
      if(helper!=null) ObjectPool.returnObject(helper);
      throw new IOException("no midp20helper");
    }
    return mustExit;
  }
}
