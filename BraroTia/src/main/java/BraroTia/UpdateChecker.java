/*
 * Checks for a newer version on a background thread. It reads a text file from a fixed HTTP URL
 * and decides only on the response length. A response no longer than responseLimit counts as up to
 * date and puts Update.upToDateItem on infoForm; a longer one puts Update.updateAvailableItem on
 * updateForm. A missing connection shows a setup hint, other I/O errors go to FPC.showError, and
 * the stream and connection are closed in finally.
 */
package BraroTia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

final class UpdateChecker extends Thread {

    public final void run() {
        ContentConnection contentconnection = null;
        InputStream inputstream = null;
        try {
            inputstream = (contentconnection = (ContentConnection) Connector.open("http://downloads.example/FPC/update.txt")).openInputStream();
            String response = "";
            String responseLimit = "11111111111111111111111111111111111111";
            int numData;
            while ((numData = inputstream.read()) != -1) {
                // Each byte becomes one char without any character decoding, so the length
                // compared below is the byte count; a 40-byte file gives 40.
                response += (char) numData;
            }
            if (response.length() <= responseLimit.length()) {
                // The form is emptied before the shared item is appended, so that item is never
                // still attached from an earlier check; an LCDUI item may belong to only one form
                // at a time.
                int dimensione = FPC.infoForm.size();
                for (int i1 = 0; i1 < dimensione; i1++) {
                    FPC.infoForm.delete(0);
                }
                FPC.showForm(FPC.infoForm);
                Update.upToDateItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                Update.upToDateItem.setLayout(Item.LAYOUT_LEFT);
                FPC.infoForm.append(Update.upToDateItem);
                FPC.display.setCurrent(FPC.infoForm);
            } else {
                // The update form is cleared the same way, for the same reason, before its shared
                // item is appended.
                int dimensione = FPC.updateForm.size();
                for (int i1 = 0; i1 < dimensione; i1++) {
                    FPC.updateForm.delete(0);
                }
                FPC.showForm(FPC.updateForm);
                Update.updateAvailableItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                Update.updateAvailableItem.setLayout(Item.LAYOUT_LEFT);
                FPC.updateForm.append(Update.updateAvailableItem);
                FPC.display.setCurrent(FPC.updateForm);
            }
        } catch (ConnectionNotFoundException connectionnotfoundexception) {
            FPC.infoForm.deleteAll();
            FPC.infoForm.append("Please configure your internet connection!");
            FPC.display.setCurrent(FPC.infoForm);
        } catch (IOException ioexception) {
            System.out.println(ioexception.toString());
            FPC.showError("Update check failed: " + ioexception.toString());
        } finally {
            try {
                if (inputstream != null) inputstream.close();
                if (contentconnection != null) contentconnection.close();
            } catch (IOException e) {
            }
        }
    }
}
