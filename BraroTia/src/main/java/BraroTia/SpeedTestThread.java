/*
 * Runs a network throughput test on its own thread. It downloads from an HTTP URL or from a fixed
 * socket endpoint, as NetMeter.useHttp chooses, and counts bytes until the stream ends or
 * NetMeter.kill_connection is set. The counters, timestamps and progress gauge are NetMeter's
 * static fields, so they are reset before each transfer. The rate goes to NetMeter.download_test,
 * and an upload test follows when uploadEnabled is 1. Status and errors are appended to
 * FPC.netMeterForm, and a missing connection switches the display to FPC.infoForm.
 */
package BraroTia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class SpeedTestThread extends Thread {

    public final void run() {
        // Reset before either branch, so the bar starts empty even when the download step is
        // turned off.
        NetMeter.gauge.setValue(0);
        if (NetMeter.useHttp == 1) {
            if (NetMeter.downloadEnabled == 1) {
                ContentConnection contentconnection = null;
                InputStream inputstream = null;
                try {
                    StringItem item = new StringItem("\n", "Using Http...\nDownloading...\n");
                    item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_LEFT);
                    FPC.netMeterForm.append(item);
                    // The opened connection is cast to ContentConnection, so httpUrl needs a
                    // scheme whose connection implements it, such as http. Opening inside the try
                    // lets ConnectionNotFoundException reach its handler below.
                    inputstream = (contentconnection = (ContentConnection) Connector.open(NetMeter.httpUrl)).openInputStream();
                    String response = "";
                    String responseLimit = "111111111111111111";
                    NetMeter.gauge.setValue(0);
                    // These counters are shared static fields, so they are cleared here to keep
                    // values from an earlier run out of this one.
                    NetMeter.progressCount = 0;
                    NetMeter.byteCounter = 0;
                    NetMeter.elapsedSeconds = 0;
                    NetMeter.startTime = 0;
                    NetMeter.endTime = 0;
                    // Timing starts only once the connection and stream are open, so connection
                    // setup is not part of the measured rate.
                    NetMeter.startTime = System.currentTimeMillis();
                    // Reads one byte per call and counts only the bytes that enter the loop body;
                    // kill_connection is expected to be set from another thread to stop the
                    // transfer early.
                    while (((inputstream.read() != -1) & (NetMeter.kill_connection == false))) {
                        // The gauge moves once every sampleInterval bytes. With sampleInterval
                        // 1024, reading 3072 bytes sets it to 0, then 1, then 2, because
                        // progressCount is read before it is incremented.
                        if (++NetMeter.byteCounter % NetMeter.sampleInterval == 0) {
                            NetMeter.gauge.setValue(NetMeter.progressCount++);
                        }
                    }
                    NetMeter.endTime = System.currentTimeMillis();
                    // Whole seconds only, since the integer division drops the remainder.
                    NetMeter.elapsedSeconds = NetMeter.endTime - NetMeter.startTime;
                    NetMeter.elapsedSeconds /= 1000L;
                    // Rate in KB per second is bytes times 1000 over 1024 times the elapsed
                    // milliseconds. For example, 204800 bytes in 2000 ms gives 204800000 / 2048000
                    // = 100. Math.max keeps the divisor nonzero when the transfer ends within the
                    // same millisecond.
                    NetMeter.download_test = (NetMeter.byteCounter * 1000L) / (1024L * Math.max(1L, NetMeter.endTime - NetMeter.startTime));
                    NetMeter.elapsedSeconds = 0;
                    if (response.length() > responseLimit.length()) {
                        FPC.netMeterForm.append(NetMeter.elapsedSeconds / 360 + "\n");
                        FPC.netMeterForm.append("Kb/sec= ");
                    }
                    // Results are shown here only when no upload test follows this download.
                    if (NetMeter.uploadEnabled == 0) {
                        NetMeter.showResults();
                    }
                } catch (ConnectionNotFoundException connectionnotfoundexception) {
                    // When no connection is configured, a hint replaces the info form's contents
                    // instead of a failure line being added.
                    FPC.infoForm.deleteAll();
                    FPC.infoForm.append("Please configure your internet connection!");
                    FPC.display.setCurrent(FPC.infoForm);
                } catch (IOException ioexception) {
                    System.out.println(ioexception.toString());
                    FPC.netMeterForm.append("Download failed: " + ioexception.toString() + "\n");
                }
                catch (ArithmeticException ae) {
                } finally {
                    try {
                        // The stream is closed before its connection, and errors while closing are
                        // ignored so they do not replace the outcome reported above.
                        if (inputstream != null) inputstream.close();
                        if (contentconnection != null) contentconnection.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Runs on this same thread after the download block, whether or not the download
            // succeeded.
            if (NetMeter.uploadEnabled == 1) {
                NetMeter.UploadTest(NetMeter.uploadUrl);
            }
        } else {
            if (NetMeter.downloadEnabled == 1) {
                StringItem item = new StringItem("\n", "Using Socket...\nDownloading...\n");
                item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                item.setLayout(Item.LAYOUT_LEFT);
                FPC.netMeterForm.append(item);
                SocketConnection socketconnection = null;
                InputStream inputstream = null;
                OutputStream outputstream = null;
                try {
                    // The socket branch always connects to this fixed host and port and does not
                    // read httpUrl.
                    inputstream = (socketconnection = (SocketConnection) Connector.open("socket://downloads.example:1080")).openInputStream();
                    outputstream = socketconnection.openOutputStream();
                    NetMeter.gauge.setValue(0);
                    NetMeter.progressCount = 0;
                    NetMeter.byteCounter = 0;
                    NetMeter.elapsedSeconds = 0;
                    NetMeter.startTime = 0;
                    NetMeter.endTime = 0;
                    // The request text is sent and flushed before startTime is taken, so the
                    // measured time begins once the request has left.
                    byte requestBytes[] = NetMeter.socketRequest.getBytes();
                    outputstream.write(requestBytes);
                    outputstream.flush();
                    NetMeter.startTime = System.currentTimeMillis();
                    while (inputstream.read() != -1 && NetMeter.kill_connection == false) {
                        if (++NetMeter.byteCounter % NetMeter.sampleInterval == 0) {
                            NetMeter.gauge.setValue(NetMeter.progressCount++);
                        }
                    }
                    NetMeter.endTime = System.currentTimeMillis();
                    NetMeter.elapsedSeconds = NetMeter.endTime - NetMeter.startTime;
                    NetMeter.elapsedSeconds /= 1000L;
                    NetMeter.download_test = (NetMeter.byteCounter * 1000L) / (1024L * Math.max(1L, NetMeter.endTime - NetMeter.startTime));
                    if (NetMeter.uploadEnabled == 0) {
                        NetMeter.showResults();
                    }
                } catch (SecurityException securityexception) {
                    FPC.netMeterForm.append(securityexception.toString());
                } catch (ConnectionNotFoundException connectionnotfoundexception) {
                    FPC.infoForm.deleteAll();
                    FPC.infoForm.append("Please configure your internet connection!");
                    FPC.display.setCurrent(FPC.infoForm);
                } catch (IOException ioexception) {
                    System.out.println(ioexception.toString());
                    FPC.netMeterForm.append("Download failed: " + ioexception.toString() + "\n");
                } finally {
                    try {
                        // Both streams are closed before the socket itself, and close errors are
                        // ignored.
                        if (inputstream != null) inputstream.close();
                        if (outputstream != null) outputstream.close();
                        if (socketconnection != null) socketconnection.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (NetMeter.uploadEnabled == 1) {
                NetMeter.UploadTest(NetMeter.uploadUrl);
            }
        }
    }
}
