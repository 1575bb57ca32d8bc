package lib;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Preferences {
  public String path;
  private Hashtable entries = new Hashtable();
  
  /*===========================================================================
   * Cache file content URL -> Preferences
   *===========================================================================*/
  private static Hashtable cache=null;
  
  /*===========================================================================
   * Constructor
   *===========================================================================*/
  Preferences(String path, InputStream is) {
    this.path = path;
    // We don't need to fill the map when called by reverse()
    if (is == null) {
      return;
    }

    try {
      InputStreamReader inputStreamReader;

      inputStreamReader = new InputStreamReader(is, "ISO-8859-1");
      int lineSize = 1168;
      char[] lineBuffer = new char[lineSize];
      boolean eof = false;
      int lineBufferFilled = 0;

      while (!eof || lineBufferFilled > 0) {
        // copy char from stream to lineBuffer...
        while (lineBufferFilled < lineBuffer.length && !eof) {
          int charsRead =
              inputStreamReader.read(lineBuffer, lineBufferFilled,
                                     lineBuffer.length - lineBufferFilled);

          if (charsRead < 0) {
            eof = true;
          } else {
            lineBufferFilled += charsRead;
          }
        }

        if (lineBufferFilled > 0) {
          int startOfLine = -1; // start of zero length line
          int startOfComment = -1; // start of zero length comment
          int endOfLine = -1; // end of line
          int nextLine = -1; // next line
          int firstColon = -1;
          int i = 0;

          while (i < lineBufferFilled) {
            char chr1, chr2;

            chr1 = lineBuffer[i];
            chr2 = i + 1 < lineBufferFilled ? lineBuffer[i + 1] : '\u0000';

            if (chr1 == '\n' || chr1 == '\r') {
              endOfLine = i;
              nextLine = (chr2 == '\n' || chr2 == '\r') ? i + 2 : i + 1;
              break;
            } else {
              if (startOfLine < 0 && startOfComment < 0 &&
                  (chr1 == '#' || chr1 == '/' && chr2 == '/')) {
                startOfComment = i;
              }

              if (startOfLine < 0 && chr1 != ' ' && chr1 != '\t') {
                startOfLine = i;
              }

              if (chr1 == ':' && firstColon < 0) {
                firstColon = i;
              }
            }

            i++;
          }

          if (endOfLine < 0) {
            endOfLine = lineBufferFilled;
            nextLine = lineBufferFilled;
          }

          if (nextLine < 0) {
            nextLine = endOfLine;
          }

          if (startOfLine >= 0 &&
              (startOfLine != startOfComment || startOfComment < 0) &&
              firstColon >= 0) {
            String key = String.valueOf(lineBuffer, 0, firstColon).trim();
            String value =
                String.valueOf(lineBuffer, firstColon + 1,
                               endOfLine - (firstColon + 1)).trim();
            entries.put(key,value);
          }

          // move
          lineBufferFilled -= nextLine;

          if (lineBufferFilled > 0) {
            System.arraycopy(lineBuffer, nextLine, lineBuffer, 0,
                             lineBufferFilled);
          }
        }
      }

      inputStreamReader.close();
    } catch (Throwable e) {}

  }
  
  /*===========================================================================
   * Read preferences related to the file;
   * - returns a cached Preferences if it was already loaded
   *===========================================================================*/
  public final Preferences loadPreferences(String name) {
    if(cache==null) cache = new Hashtable();
    if(cache.containsKey(name)) return (Preferences)cache.get(name);
    
    String urlFile = name+".txt";
    InputStream is = getClass().getResourceAsStream(urlFile);
    if(is==null) { 
      throw new IllegalStateException("not found:"+urlFile);
    }

    Preferences p=null;
    try {
      p = new Preferences(name,is);
    } finally {
      try {
        is.close();
      } catch (Throwable e) {}
    }

    cache.put(name, p);
    return p;
  }

  /*===========================================================================
   * Preferences of the file with keys and values swapped
   *===========================================================================*/
  public final Preferences reverse(String name) {
    if(cache==null) cache = new Hashtable();
    
    String urlReverse=name+"/REVERSE";
    if(cache.containsKey(urlReverse)) return (Preferences)cache.get(urlReverse);
    
    Preferences prefs = loadPreferences(name);
    Enumeration keys = prefs.entries.keys();
    Hashtable map = new Hashtable();
    while(keys.hasMoreElements()) {
      String k = (String)keys.nextElement();
      map.put(prefs.entries.get(k),k);
    }
    
    Preferences reversed = new Preferences(urlReverse,null);
    reversed.entries = map;
    return reversed;
  }

  /*===========================================================================
   * Read preferences related to the file; returns true on success 
   *===========================================================================*/
  public final boolean load(String name) {
    if(cache!=null && cache.containsKey(name)) return true;
    
    String urlFile = name+".txt";
    InputStream is = getClass().getResourceAsStream(urlFile);
    if(is==null) return false; 
    Preferences p = new Preferences(name,is);
    if(cache==null) cache = new Hashtable();
    cache.put(name,p);
    return true;
  }

  /*===========================================================================
   * Return name of the file, the part behind the last "/"
   *===========================================================================*/
  public final String getName() {
    int lastSlash = -1;
    int next = path.indexOf('/');
    while (next >= 0) {
      lastSlash = next;
      next = path.indexOf('/', lastSlash + 1);
    }
    return path.substring(lastSlash + 1); 
  }
  
  /*===========================================================================
   * Get a value according to the related Key; the default otherwise
   *===========================================================================*/
  public final String getString(String key, String defaultValue) {
    if (!entries.containsKey(key)) {
      return defaultValue;
    }
    return (String)entries.get(key);
  } 

  /*===========================================================================
   * Get a int value according to the related Key;
   *===========================================================================*/
  public final int getInt(String key, int defaultValue) {
    if (!entries.containsKey(key)) {
      return defaultValue;
    }
    return Integer.parseInt((String)entries.get(key), 10);
  }

  /*===========================================================================
   * Whether a long value is in the list;
   *===========================================================================*/
  public final boolean containsLong(String key, long value) {
    String[] hexStrings = getStringArray(key);
    for (int i = 0; i < hexStrings.length; i++) {
      if (Long.parseLong(hexStrings[i], 16) == value) {
        return true;
      }
    }
    return false;
  }

  /*===========================================================================
   * Get a Boolean value according to the related Key; the default otherwise
   *===========================================================================*/
  public final boolean getBoolean(String key, boolean defaultValue) {
    if (!entries.containsKey(key)) {
      return defaultValue;
    }
    String value = (String)entries.get(key);

    if (value.equals("true")) {
      return true;
    }
    if (value.equals("false")) {
      return false;
    }
    throw new RuntimeException(key);
  }
  
  /*===========================================================================
   * Get an Array of space separated String-Values according to the related Key;
   * an empty array otherwise
   *===========================================================================*/
  public final String[] getStringArray(String key) {
    return Root.splitSpaces(getString(key, ""));
  }
  
  /*===========================================================================
   * Preferences.equals
   *===========================================================================*/
  public final boolean equals(Object obj) {
    if (obj instanceof Preferences) {
      return ((Preferences)obj).path.equals(path);
    }
    return super.equals(obj);
  }
  
  /*===========================================================================
   * clearing cache, so garbaging is also possible
   *===========================================================================*/
  public final static void clearCache() {
    if(cache==null) return;
    cache.clear();
    cache=null;
  }
  
}
