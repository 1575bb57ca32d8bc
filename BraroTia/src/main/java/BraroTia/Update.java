/*
 * Holds the two fixed update messages as shared StringItems. goUpdate starts an UpdateChecker
 * thread that decides which item to show. downloadJar asks the platform to open the new version's
 * descriptor URL and reports an IOException through showError.
 */
package BraroTia;

import java.io.IOException;

import javax.microedition.lcdui.StringItem;

public class Update extends FPC {

    private static String upToDateMessage = "**************\nYou have the latest version available.\n**************";
    static StringItem upToDateItem= new StringItem("\n", upToDateMessage);
    private static String updateAvailableMessage = "**************\nFound an update! \nClick on the download button to start downloading the new FPC Bench version.\n**************";
    static StringItem updateAvailableItem= new StringItem("\n", updateAvailableMessage);

    public static void goUpdate() {
        UpdateChecker updateChecker = new UpdateChecker();
        updateChecker.start();
    }

    public static void downloadJar() {
        try {
            instance.platformRequest("http://downloads.example/FPC/FPC_Bench_3.jad");
        } catch (IOException exception) {
            showError("Download failed: " + exception.toString());
        }
    }
}
