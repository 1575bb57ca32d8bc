/*
 * Gathers device capabilities into static fields and shows them as text on FPC forms. readInfo
 * fills the fields from Graphics3D properties, Runtime memory figures, system properties and
 * Class.forName probes for optional API classes. Each of the two display methods calls readInfo,
 * empties systemInfoForm and appends one small-font StringItem: a general report in one case, the
 * 3D limits in the other. testMaxMemoryAlloc allocates 100 KB blocks until the heap runs out,
 * shows the heap size it reached, and keeps the largest such value in Preferences under
 * "memoriaTotale", which loadStoredMemory reads back.
 */
package BraroTia;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.m3g.Graphics3D;

public class SystemInfo extends FPC {
 
    /**
     * The SplashCanvas constructor appends to this text, and the general report prints it
     * unchanged.
     */
    static String touchSupport = "";
    /**
     * Incremented by each call to either display method.
     */
    private static int displayCount = 0;
    static String configuration;
    static String profiles;
    static String platform;
    static String encoding;
    static String fileConnectionVersion;
    static String bluetoothVersion;
    static String locale;
    static String smscAddress;
    static String mediaVersion;
    static String cldcVersion;
    static String webServicesVersion;
    static String securityVersion;
    static String locationVersion;
    static String sipVersion;
    static String m3gVersion;
    static String jtwiVersion;
    static String mmscAddress;
    static String advancedGraphicsVersion;
    static String chapiVersion;
    static String svgVersion;
    static String paymentVersion;
    static String advancedMmapiVersion;
    static String i18nVersion;
    static String eglVersion;
    static String msaVersion;
    static String fullMsaVersion;
    static String sensorVersion;
    static String communicationVersion;
    static String midp3Version;
    static String broadcastVersion;
    static String xmlApiVersion;
    static String drmVersion;
    static String egePlatform;
    static String nokiaApi;
    /**
     * Total heap in bytes; together with freeHeap it is sampled by readInfo right after a
     * collection request.
     */
    static long heapMemory;
    static long freeHeap;
    /**
     * Heap size reached by the memory probe, or the stored best after loadStoredMemory has run.
     */
    private static long maxMemoryAlloc2;
    static String capuchinVersion;
    static String capuchinFlashVersion;
    /**
     * Fetched once when the class is initialised; every readInfo call reads from this same table.
     */
    private static Hashtable graphicsProperties = Graphics3D.getProperties();
    static Boolean supportAntialiasing;
    static Boolean supportTrueColor;
    static Boolean supportDithering;
    static Boolean supportMipmapping;
    static Boolean supportPerspectiveCorrection;
    static Boolean supportLocalCameraLighting;
    static String maxLights;
    static String maxViewportDimension;
    static String maxTextureDimension;
    static String maxSpriteCropDimension;
    static String maxTransformsPerVertex;
    static String numTextureUnits;

    public static void readInfo() {
        // The numeric limits go through toString, so each of these keys must be present in the
        // table. The six Boolean flags are kept as objects and may stay null.
        maxLights = graphicsProperties.get("maxLights").toString();
        maxSpriteCropDimension = graphicsProperties.get("maxSpriteCropDimension").toString();
        maxTextureDimension = graphicsProperties.get("maxTextureDimension").toString();
        maxTransformsPerVertex = graphicsProperties.get("maxTransformsPerVertex").toString();
        maxViewportDimension = graphicsProperties.get("maxViewportDimension").toString();
        numTextureUnits = graphicsProperties.get("numTextureUnits").toString();
        supportAntialiasing = ((Boolean) graphicsProperties.get("supportAntialiasing"));
        supportDithering = ((Boolean) graphicsProperties.get("supportDithering"));
        supportLocalCameraLighting = ((Boolean) graphicsProperties.get("supportLocalCameraLighting"));
        supportMipmapping = ((Boolean) graphicsProperties.get("supportMipmapping"));
        supportPerspectiveCorrection = ((Boolean) graphicsProperties.get("supportPerspectiveCorrection"));
        supportTrueColor = ((Boolean) graphicsProperties.get("supportTrueColor"));


        // Requesting a collection first makes freeHeap count memory held only by garbage as free.
        System.gc();
        heapMemory = Runtime.getRuntime().totalMemory();
        freeHeap = Runtime.getRuntime().freeMemory();
        configuration = System.getProperty("microedition.configuration");
        profiles = System.getProperty("microedition.profiles");

        platform = System.getProperty("microedition.platform");
        // When MIDP-3 is absent this stores the four-letter text "null" rather than a null
        // reference; the two print the same. A profiles value of "MIDP-2.0" gives "null", and one
        // containing "MIDP-3.0" gives "1.0".
        if (profiles.indexOf("MIDP-3") == -1) {
            midp3Version = "null";
        } else {
            midp3Version = "1.0";
        }

        // Reads the same property as configuration and shows it again under the JSR139 heading.
        cldcVersion = System.getProperty("microedition.configuration");
        encoding = System.getProperty("microedition.encoding");
        locale = System.getProperty("microedition.locale");
        fileConnectionVersion = System.getProperty("microedition.io.file.FileConnection.version");
        // Assumed present, then replaced by the text "null" if the Bluetooth class cannot be
        // loaded.
        bluetoothVersion = "1.0";

        try {
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (ClassNotFoundException e) {
            bluetoothVersion = "null";
        }

        // System.getProperty returns null for undefined keys, and these fields keep that null,
        // which the report prints as null.
        smscAddress = System.getProperty("wireless.messaging.sms.smsc");
        mediaVersion = System.getProperty("microedition.media.version");
        locationVersion = System.getProperty("microedition.location.version");
        sipVersion = System.getProperty("microedition.sip.version");
        m3gVersion = System.getProperty("microedition.m3g.version");
        jtwiVersion = System.getProperty("microedition.jtwi.version");
        mmscAddress = System.getProperty("wireless.messaging.mms.mmsc");
        chapiVersion = System.getProperty("microedition.chapi.version");
        msaVersion = System.getProperty("microedition.msa.version");
        communicationVersion = System.getProperty("microedition.contactless.version");
        xmlApiVersion = System.getProperty("javax.microedition.xmlapi.version");
        capuchinVersion = System.getProperty("com.sonyericsson.capuchin.version");
        capuchinFlashVersion = System.getProperty("com.sonyericsson.capuchin.flash.version");
        // Each probe from here on first resets its field to null, so a value from an earlier call
        // cannot survive, and sets it only when Class.forName finds the class.
        nokiaApi = null;
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            nokiaApi = "supported";
        } catch (ClassNotFoundException e) {
        }
        securityVersion = null;
        try {
            Class.forName("javax.microedition.securityservice.CMSMessageSignatureService");
            securityVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        // Either security class alone is enough; when both load, the second probe writes the same
        // value again.
        try {
            Class.forName("javax.microedition.apdu.APDUConnection");
            securityVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        webServicesVersion = null;
        try {
            Class.forName("javax.microedition.xml.rpc.Element");
            webServicesVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        svgVersion = null;
        try {
            Class.forName("javax.microedition.m2g.SVGImage");
            svgVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        paymentVersion = null;
        try {
            Class.forName("javax.microedition.payment.TransactionModule");
            paymentVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        eglVersion = null;
        try {
            Class.forName("javax.microedition.khronos.egl.EGLConfig");
            eglVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        advancedGraphicsVersion = null;
        try {
            Class.forName("javax.microedition.plaf.PlatformFactory");
            advancedGraphicsVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        advancedMmapiVersion = null;
        try {
            Class.forName("javax.microedition.amms.Module");
            advancedMmapiVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        i18nVersion = null;
        try {
            Class.forName("javax.microedition.global.Formatter");
            i18nVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        sensorVersion = null;
        try {
            Class.forName("javax.microedition.sensor.SensorManager");
            sensorVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        egePlatform = null;
        try {
            Class.forName("com.infusio.ege.toolkit.ExenMIDlet");
            egePlatform = "supported";
        } catch (ClassNotFoundException e) {
        }
        broadcastVersion = null;
        try {
            Class.forName("javax.microedition.broadcast.connection.BroadcastConnection");
            broadcastVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }

        drmVersion = null;

        try {
            Class.forName("javax.microedition.drm.DRMContent");
            drmVersion = "1.0";
        } catch (ClassNotFoundException e) {
        }
        fullMsaVersion = null;

        // Full MSA is reported only when all eight of these fields are non-null.
        if (msaVersion != null && webServicesVersion != null && securityVersion != null && locationVersion != null && sipVersion != null && chapiVersion != null && paymentVersion != null && i18nVersion != null) {
            fullMsaVersion = "1.0";
        }

    }

    /**
     * Fills up to 1000 slots with 102400-byte arrays, about 100 MB at most, and stops at the first
     * OutOfMemoryError. maxMemoryAlloc2 takes totalMemory after each allocation that succeeds, so
     * it records how far the heap grew, not the bytes allocated. If the very first block fails,
     * the field keeps its earlier value.
     */
    static void testMaxMemoryAlloc() {
        Form memoryForm = new Form("Max Memory Alloc");
        Object blocks[] = new Object[1000];
        // Allocate 100 KB blocks until the heap runs out
        for (int k = 0; k < 1000; k++) {
            try {
                blocks[k] = new byte[102400];
                maxMemoryAlloc2 = Runtime.getRuntime().totalMemory();
            } catch (OutOfMemoryError outofmemoryerror) {
                break;
            }
        }

        // Dropping the array and requesting a collection frees the blocks before the result form
        // is built.
        blocks = null;
        Runtime.getRuntime().gc();
        int dimensione = memoryForm.size();
        for (int i1 = 0; i1 < dimensione; i1++) {
            memoryForm.delete(0);
        }

        // Back command events go to the shared instance listener.
        memoryForm.addCommand(backCommand);
        memoryForm.setCommandListener(instance);
        showForm(memoryForm);
        String s = "Max memory alloc by JVM =\n" + (maxMemoryAlloc2) + " bytes\n";
        StringItem item = new StringItem("\n", s);
        item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        item.setLayout(Item.LAYOUT_LEFT);
        // Only the largest value is kept. A stored 8000000 is overwritten by a measured 12582912,
        // while a smaller measurement leaves the stored value alone. The long is narrowed to int
        // for setInt.
        long memoriaTotaleSalvata = Preferences.getInt("memoriaTotale");
        if (memoriaTotaleSalvata < maxMemoryAlloc2) {
            Preferences.setInt("memoriaTotale", (int) maxMemoryAlloc2);
        }
        memoryForm.append(item);
        display.setCurrent(memoryForm);
    }

    static long loadStoredMemory() {
        // Overwrites the probe result with the stored best, so later reports show the saved
        // figure.
        maxMemoryAlloc2 = Preferences.getInt("memoriaTotale");
        return maxMemoryAlloc2;
    }

    public static void displayInfoOnScreen() {
        // Re-reads every field on each call, so memory figures and probes reflect the moment of
        // display.
        readInfo();
        // Removing index 0 once for each starting item empties the form before the new report goes
        // in.
        int dimensione = systemInfoForm.size();
        for (int i1 = 0; i1 < dimensione; i1++) {
            systemInfoForm.delete(0);
        }
        showForm(systemInfoForm);

        // Any field left null is concatenated as the text null, so unsupported items read as null
        // in the report.
        String s = "HeapMemory=\n" + (heapMemory) + " bytes\n" + "FreeHeap=\n" + (freeHeap) + " bytes\n" + "Profile= " + "\n" + (profiles) + "\n" + "Configuration=" + "\n" + (configuration) + "\n" + "Encoding=\n" + (encoding) + "\n" + "Platform=\n" + (platform) + "\n"
                + "JVM touch support=\n" + (touchSupport) + "\n" + "JSR75 File/PIM API=\n" + (fileConnectionVersion) + "\n" + "JSR82 Bluetooth API=\n" + (bluetoothVersion) + "\n" + "JSR118 Info API=\n" + (locale) + "\n" + "JSR120 WMA 1 API=" + "\n" + (smscAddress) + "\n" + "JSR135 Multimedia API=\n"
                + (mediaVersion) + "\n" + "JSR139 cldc=\n" + (cldcVersion) + "\n" + "JSR172 Web Services=\n" + (webServicesVersion) + "\n" + "JSR177 Security API=\n" + (securityVersion) + "\n" + "JSR179 Location API=\n" + (locationVersion) + "\n" + "JSR180 SIP API=\n" + (sipVersion) + "\n"
                + "JSR184 3D API=\n" + (m3gVersion) + "\n" + "JSR185 JTWI=\n" + (jtwiVersion) + "\n" + "JSR205 WMA 2 API=\n" + (mmscAddress) + "\n" + "JSR209 Advanced Graphics=" + "\n" + (advancedGraphicsVersion) + "\n" + "JSR211 CHAPI=\n" + (chapiVersion) + "\n" + "JSR226 2D Vector Graphics=" + "\n" + (svgVersion) + "\n" + "JSR229 Payment API=\n"
                + (paymentVersion) + "\n" + "JSR234 Advanced MMAPI=\n" + (advancedMmapiVersion) + "\n" + "JSR238 Internationalization API=\n" + (i18nVersion) + "\n" + "JSR239 binding for OpenGL ES=\n" + (eglVersion) + "\n" + "JSR248 MSA Umbrella=" + "\n" + (msaVersion) + "\n" + "JSR248 Fully featured MSA=" + "\n" + (fullMsaVersion) + "\n"
                + "JSR256 Sensor API=\n" + (sensorVersion) + "\n" + "JSR257 Communication API=\n" + (communicationVersion) + "\n" + "JSR271 Mobile Information Device Profile 3\n" + (midp3Version) + "\n" + "JSR272 Mobile Broadcast Service API" + "\n" + (broadcastVersion) + "\n" + "JSR280 XML API=" + "\n" + (xmlApiVersion) + "\n" + "JSR300 DRM API=\n" + (drmVersion) + "\n" + "Infusio EGE Platform=\n"
                + egePlatform + "\n" + "Nokia API=" + "\n" + (nokiaApi) + "\n" + "Capuchin Project API=\n" + (capuchinVersion) + "\n" + "Capuchin Project Flash Lite Version=\n" + (capuchinFlashVersion) + "\n";

        StringItem item = new StringItem("\n", s);
        item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        item.setLayout(Item.LAYOUT_LEFT);
        systemInfoForm.append(item);
        displayCount++;
        display.setCurrent(systemInfoForm);
    }

    public static void displayInfoOnScreenM3G() {

        // Only the Graphics3D fields are printed here, although readInfo still gathers everything,
        // including the memory sample and all probes.
        readInfo();
        int dimensione = systemInfoForm.size();
        for (int i1 = 0; i1 < dimensione; i1++) {
            systemInfoForm.delete(0);
        }
        showForm(systemInfoForm);
        String s = "maxLights=\n" + (maxLights) + "\n" + "maxSpriteCropDimension=\n" + (maxSpriteCropDimension) + "\n" + "maxTextureDimension=\n" + (maxTextureDimension) + "\n" + "maxTransformsPerVertex=\n" + (maxTransformsPerVertex) + "\n" + "maxViewportDimension=\n" + (maxViewportDimension) + "\n" + "numTextureUnits=\n" + (numTextureUnits) + "\n"
                + "supportAntialiasing=\n" + (supportAntialiasing) + "\n" + "supportDithering=\n" + (supportDithering) + "\n" + "supportLocalCameraLighting=\n" + (supportLocalCameraLighting) + "\n" + "supportMipmapping=\n" + (supportMipmapping) + "\n" + "supportPerspectiveCorrection=\n" + (supportPerspectiveCorrection) + "\n" + "supportTrueColor=\n" + (supportTrueColor) + "\n";

        StringItem item = new StringItem("\n", s);
        item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        item.setLayout(Item.LAYOUT_LEFT);
        systemInfoForm.append(item);
        displayCount++;
        display.setCurrent(systemInfoForm);
    }
}
