/*
 * Sends a benchmark export to a server and reads back a redirect URL. init reads Url, ExportXml
 * and QuerySource from preferences, activate takes the ExportXml writer from the object pool, and
 * dispose returns it. submit has the writer produce XML that passes through a CRC counter, deflate
 * and Base64 into memory. The bytes are wrapped as gzip, made URL-safe and sent as the benchmark
 * parameter of an HTTP GET. The response body is then scanned line by line for the URL.
 */
package lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import zlib.DeflateStream;

public final class Submit implements PooledObject {

  /**
   * Shared exception instances, so callers can recognize a failure by identity; every failure
   * inside open and submit is mapped to one of them.
   */
  public static final RuntimeException openFailure = new RuntimeException("Opening connection failed");
  public static final RuntimeException submitFailure = new RuntimeException("Submitting data failed");

  private Root root;

  private String url;
  public String redirectUrl;
  private String exportXmlName;
  private String querySource;

  public ExportXml exportXml;

  private HttpConnection connection;
  private OutputStream output;
  private InputStream input;

  /**
   * Holds up to 2048 response bytes; readLine consumes them from bufferPos up to bufferLen.
   */
  private byte[] buffer;
  private int bufferPos;
  private int bufferLen;


  /**
   * On a new object every field is null, so reset only clears redirectUrl.
   */
  public Submit() {    
    reset();
  }


  /*===========================================================================
   * init
   *===========================================================================*/
  public final void init(Root root, Preferences preferences) {
    // Missing keys leave the fields null; activate and submit use them as they are.
    url = preferences.getString("Url", null);
    exportXmlName = preferences.getString("ExportXml", null);
    querySource = preferences.getString("QuerySource", null);
    this.root = root;
  }


  /*===========================================================================
   * dispose
   *===========================================================================*/
  public final void dispose() {
    // free external object resources
    reset();
    // free pooled objects
    if (exportXml != null) {
      ObjectPool.returnObject(exportXml);
      exportXml = null;
    }
  }

  /*===========================================================================
   * activate
   *===========================================================================*/
  public final void activate() {
    // The pooled writer must be acquired here before submit and handed back by dispose.
    exportXml = (ExportXml)ObjectPool.acquire(root,exportXmlName);
  }


  /*===========================================================================
   * toUrlSafe
   *===========================================================================*/
  private static String toUrlSafe(String base64) {
    // Makes Base64 text usable in a query string, e.g. "a+b/c=" becomes "a-b_c.".
    return base64.replace(
                          '+','-').replace('/','_').replace('=','.');
  }

  /*===========================================================================
   * open
   *===========================================================================*/
  private void open(String path) {
    try {
      // Any failure opening the connection, such as a malformed URL, is thrown as openFailure.
      connection = (HttpConnection) Connector.open(path, Connector.READ_WRITE);
      connection.setRequestMethod(HttpConnection.GET);
    } catch (Throwable e) {
      throw openFailure;
    }
  }

  /*===========================================================================
   * submit
   *===========================================================================*/
  public final void submit() {
    // Streams are chained so data flows writer, CRC counter, deflate, Base64, then this in-memory
    // buffer.
    ChunkedByteStream out = new ChunkedByteStream();
    try {
      Base64OutputStream b64os = new Base64OutputStream();
      b64os.setOutput(out);
      
      //  GZIP HEADER: magic bytes and compression method (deflate)
      b64os.write(0x1f);
      b64os.write(0x8b);
      b64os.write(8);

      // (gzip flags)
      b64os.write(0);
      // (gzip timestamp)
      b64os.write(0);
      b64os.write(0);
      b64os.write(0);
      b64os.write(0);

      // gzip extra flags
      b64os.write(0);
      // gzip - OS Type (255 = unknown)
      b64os.write(0xff);
      
      DeflateStream dos = new DeflateStream();
      dos.init(false,15,8);
      dos.setOutput(b64os);

      // Counts the uncompressed bytes and keeps their running CRC before they reach the
      // compressor, as the gzip trailer requires.
      CrcOutputStream checkedOutputStream = new CrcOutputStream();
      CrcOutputStream.acquireCrcTable();
      checkedOutputStream.setTarget(dos);

      // The XML is encoded as ISO-8859-1, so each character is one byte in the count and the CRC.
      exportXml.setOutput(checkedOutputStream,"ISO-8859-1");   
      exportXml.writeBenchmark();
      exportXml.close();

      /*   GZIP (trailer)
      * 32-bit checksum (crc)
      * 32-bit uncompressed input size
      */
      int uncompressedLength = checkedOutputStream.byteCount;
      // The running value is complemented below to give the final CRC-32.
      int crc = checkedOutputStream.crc;
      // crc complement
      crc = crc ^ 0xffffffff;
      
      // Closing the deflate stream finishes the compressed data, so the trailer written next
      // follows it.
      checkedOutputStream.close();
      dos.close();

      // CRC Section
      b64os.write(crc);
      b64os.write(crc>>>8);
      b64os.write(crc>>>16);
      b64os.write(crc>>>24);

      // Uncompressed Length Section
      b64os.write(uncompressedLength);
      b64os.write(uncompressedLength>>>8);
      b64os.write(uncompressedLength>>>16);
      b64os.write(uncompressedLength>>>24);
    
      b64os.close();
      out.flush();
    } catch (Throwable e) {
      throw submitFailure;
    }

    // Base64 output is ASCII, so the default charset decoding gives the same characters.
    byte[] byteArray = out.toByteArray();
    String base64Plain =  new String(byteArray);
    String base64 = toUrlSafe(base64Plain);

    // "<url>?querysource=<source>&benchmark=<url-safe base64 data>"
    String path = new StringBuffer().append(url)
                  .append("?querysource=")
                  .append(querySource)
                  .append("&benchmark=")
                  .append(base64)
                  .toString();

    // The request data travels entirely in the URL; the buffered bytes are released once the
    // connection is open.
    open(path);
    out.release();

    try {
      int responseCode = connection.getResponseCode();

      // Only 100 and 200 are accepted; any other code ends up as submitFailure through the catch
      // below.
      if (responseCode != 100 && responseCode != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP response code: " + responseCode);
      }

      connection.getType();
      connection.getLength();

      input = connection.openInputStream();

      // readLocation reads the response body, so it must run before closeConnection closes the
      // input.
      redirectUrl = readLocation();
      
      closeConnection();
        
    } catch (Throwable e) {
      closeConnection();
      throw submitFailure;
    }
  }


  // PRIVATE ROUTINES


  /*===========================================================================
   * readLine
   *===========================================================================*/
  private String readLine(boolean skipToWord) throws UnsupportedEncodingException, 
      IOException {
    int startpos = 0;
    int endpos = -1;
    int len;
    byte b;
    int i;

    /* Find first letter of line; an empty line ends at 0x0a; null at the end of the data */
    for (i = bufferPos; i < bufferLen; i++) {
      b = buffer[i];
      if ((b >= 'A' && b<= 'Z') || (b >= 'a' && b <= 'z')) {
        startpos = i;
        break;
      } else if (b == '\n') {
        bufferPos = i+1;
        return "";
      }
    }
    // Running out of data before a letter or newline returns null.
    if (i == bufferLen) return null;
    
    /* Find end of line (0x0a) */
    for (i=startpos; i < bufferLen; i++) {
      b = buffer[i];
      // Bytes 0x80 and above are negative as a byte, so they also meet b <= ' ' and end the word.
      if (skipToWord && (b <= ' ' || b >= 128)) {
        // Unexpected
        endpos = i;
        break;
      } else if (b == '\n') {
        // A "\r\n" ending is stripped along with the newline.
        if (i > bufferPos) {
          if (buffer[i-1] == '\r') {
            endpos = i-1;
            bufferPos = i+1;
          }
        }
        if (endpos == -1) {
          endpos = i;
        }
        bufferPos = i+1;
        break;
      }
    }
    // Data without a final newline still yields its last line and consumes the rest of the buffer.
    if (endpos < 0) {
      // last line broken
      endpos = bufferLen;
      bufferPos = bufferLen;
    }
    len = endpos - startpos;
    // ISO-8859-1 maps each byte to one char, so len bytes fill all of temp.
    InputStream in = new ByteArrayInputStream(buffer,startpos,len);
    InputStreamReader reader = new InputStreamReader(in, "ISO-8859-1");
    char[] temp = new char[len]; // Will also be gone when finished here

    reader.read(temp,0,len);
    return new String(temp);
  }
 
  private String readLocation() throws IOException {
    // Only the first 2048 bytes are read; anything after them is ignored.
    buffer = new byte[2048];
    bufferPos=0;
    bufferLen=0;
      
    int c;    
    // Read up to 2048 bytes
    while (bufferLen<2048 && (c = input.read()) != -1) buffer[bufferLen++] = (byte)c;
    
    // An empty body gives no redirect URL.
    if (bufferLen == 0) return null;
    
    InputStream in = new ByteArrayInputStream(buffer,0,bufferLen);
    InputStreamReader reader = new InputStreamReader(in, "ISO-8859-1");
    char[] temp = new char[128]; // Will also be gone when finished here
    reader.read(temp,0,128);
    
    String s;
    // Blank lines are skipped until the first non-empty one.
    while (true) {
      if ((s = readLine(false)).length() > 0) break;
    }
    
    // If the body repeats a full "HTTP/1.1 200" response, its status line and headers are skipped
    // and the first non-empty line after the blank separator is taken.
    if (s.startsWith("HTTP/1.1 200")) {
      s = readLine(false);
      // skip all header fields
      while (true) {
        if ((s = readLine(false)).length() <= 0) break;
      }
      while (true) {
        if ((s = readLine(false)).length() > 0) break;
      }
    } else if (s.startsWith("HTTP/")) {
      // Any other embedded HTTP status means no redirect.
      return null;
    } else {
      // A plain body line is returned as it is, without the scheme check below.
      return s;
    }
    
    int l = s.length();
    if(l<8) return null;
    // The scheme is checked case-sensitively, since regionMatches is given false for ignoreCase.
    if(!s.regionMatches(false, 0, "http://", 0, 7) &&
       !s.regionMatches(false, 0, "https://", 0, 8)) return null;
      
    return s;
  }


  /*===========================================================================
   * closeConnection
   *===========================================================================*/
  private boolean closeConnection() {
    // A failed close ends the remaining steps and returns false; callers ignore the result.
    try {
      if (output != null) {
        output = null;
      }

      if (input != null) {
        input.close();
        input = null;
      }
      
      if (connection != null) {
        connection.close();
        connection = null;
      }
      
      return true;
      
    } catch (Throwable e) {
      // ignore
      return false;
    }
  }


  /*===========================================================================
   * reset
   *===========================================================================*/
  public final void reset() {
    // The pooled writer is reset but kept; only dispose hands it back to the pool.
    closeConnection();

    redirectUrl = null;
    if (exportXml != null) {
      exportXml.reset();
    }
  }
}
