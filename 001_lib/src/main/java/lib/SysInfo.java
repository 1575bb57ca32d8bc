package lib;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SysInfo {
    private final Root root;

    public final InfoItem rootItem;

    private final Hashtable items = new Hashtable();

    public final InfoItem m3gItem;

    public final InfoItem mmapiItem;

    public final InfoItem fileConnItem;

    private int maxDisplayWidth = 1;

    private int maxDisplayHeight = 1;

    private final Hashtable moduleStates = new Hashtable();

    private Preferences preferences = null;

    public SysInfo(Root paramRoot) {
        this.root = paramRoot;
        this.rootItem = new InfoItem("", (String) null, (String) null,
                (byte) 20);
        this.items.put("", this.rootItem);
        addProfileInfo();
        getItem("main.midpVersion");
        getItem("main.cldcVersion");
        addDisplayInfo(this.root.midlet);
        this.m3gItem = getItem("main.m3gVersion");
        this.mmapiItem = getItem("main.mmapiVersion");
        getItem("main.bluetoothVersion");
        getItem("main.jtwiVersion");
        getItem("main.pimVersion");
        this.fileConnItem = getItem("main.fileConnVersion");
        getItem("main.memFree");
        if (this.m3gItem.flag)
            addItem(new InfoItem("m3g", null, true, (byte) 20));
        if (this.mmapiItem.flag)
            addItem(new InfoItem("mmapi", null, true, (byte) 20));
        if (this.fileConnItem.flag)
            addItem(new InfoItem("fileConn", null, true, (byte) 20));
        addMiscInfo();
        if (this.fileConnItem.flag)
            addFileConnInfo();
        if (this.mmapiItem.flag)
            addMmapiInfo();
        getItem("fileConn.separator");
        getItem("fileConn.private");
    }

    public final void loadModuleGroup(String paramString) {
        this.preferences = this.root.prefs.loadPreferences(paramString);
        String[] arrayOfString = this.preferences
                .getStringArray("ModuleGroups");
        for (int i = 0; i < arrayOfString.length; ++i) {
            String str1 = arrayOfString[i];
            this.moduleStates.put(str1, "NOT DONE");
        }
        arrayOfString = this.preferences.getStringArray("AllModules");
        for (int i = 0; i < arrayOfString.length; ++i) {
            String str2 = arrayOfString[i];
            this.moduleStates.put(str2, "NOT DONE");
        }
        this.moduleStates.put("main", "DONE");
        this.moduleStates.put("misc", "DONE");
    }

    private void addItem(InfoItem paramInfoItem) {
        if ((paramInfoItem.name.equals("ui.displayWidthFull"))
                && (this.maxDisplayWidth < paramInfoItem.intValue))
            this.maxDisplayWidth = paramInfoItem.intValue;
        if ((paramInfoItem.name.equals("ui.displayHeightFull"))
                && (this.maxDisplayHeight < paramInfoItem.intValue))
            this.maxDisplayHeight = paramInfoItem.intValue;
        if ((paramInfoItem.name.equals("ui.displayWidthLimited"))
                && (this.maxDisplayWidth < paramInfoItem.intValue))
            this.maxDisplayWidth = paramInfoItem.intValue;
        if ((paramInfoItem.name.equals("ui.displayHeightLimited"))
                && (this.maxDisplayHeight < paramInfoItem.intValue))
            this.maxDisplayHeight = paramInfoItem.intValue;
        if (this.items.containsKey(paramInfoItem.name))
            throw new IllegalStateException(new StringBuffer().append(
                    "Duplicate system info key:").append(paramInfoItem.name)
                    .toString());
        String str = paramInfoItem.getParentName();
        // Missing parent groups are created on demand
        if (!this.items.containsKey(str)) {
            InfoItem localInfoItem = new InfoItem(str, (String) null,
                    (String) null, (byte) 20);
            addItem(localInfoItem);
        }
        getItem(str).addChild(paramInfoItem);
        this.items.put(paramInfoItem.name, paramInfoItem);
    }

    private static String supportedText(boolean paramBoolean) {
        return paramBoolean ? "Supported" : "Not Supported";
    }

    public final void loadModule(String paramString,
            SysInfoModule paramSysInfoModule) {
        Object localObject = this.moduleStates.get(paramString);
        if (localObject != "NOT DONE")
            return;
        try {
            InfoItem[] arrayOfInfoItem1;
            if ((arrayOfInfoItem1 = paramSysInfoModule.getItems()) == null)
                return;
            for (int i = 0; i < arrayOfInfoItem1.length; ++i) {
                InfoItem localInfoItem1 = arrayOfInfoItem1[i];
                if (localInfoItem1 != null)
                    addItem(localInfoItem1);
            }
        } catch (Throwable localThrowable) {
            this.moduleStates.put(paramString, "FAILED");
            return;
        }
        this.moduleStates.put(paramString, "DONE");
    }

    // A debug trace of what the MIDlet did; nothing reads it back
    public final void log(String paramString) {
        System.out.println(paramString);
    }

    public final InfoItem getItem(String paramString) {
        return (InfoItem) this.items.get(paramString);
    }

    // A prefix ending in '.' gets the property name appended, with its dots
    // replaced by underscores; any other prefix is used as the key as is.
    private static String prefixKey(String paramString1, String paramString2) {
        if (paramString1.charAt(paramString1.length() - 1) == '.') {
            StringBuffer localObject = new StringBuffer(
                    paramString1.length() + paramString2.length() + 6);
            char[] arrayOfChar = paramString2.toCharArray();
            for (int i = 0; i < arrayOfChar.length; ++i)
                if (arrayOfChar[i] == '.')
                    arrayOfChar[i] = '_';
            ((StringBuffer) localObject).append(paramString1);
            ((StringBuffer) localObject).append(arrayOfChar);
            return ((StringBuffer) localObject).toString();
        }
        return paramString1;
    }

    private void addBooleanProperty(String paramString1, String paramString2,
            String paramString3) {
        String str = System.getProperty(paramString3);
        boolean flag = false;
        if ((str != null) && (str.equals("true")))
            flag = true;
        addItem(new InfoItem(prefixKey(paramString1, paramString3),
                paramString2, flag, supportedText(flag), (byte) 17));
    }

    private void addVersionProperty(String paramString1, String paramString2,
            String paramString3) {
        String str = System.getProperty(paramString3);
        if (str != null) {
            addItem(new InfoItem(prefixKey(paramString1, paramString3),
                    paramString2, true, str, (byte) 16));
        } else
            addItem(new InfoItem(prefixKey(paramString1, paramString3),
                    paramString2, false, "Not Supported", (byte) 16));
    }

    private void addStringProperty(String paramString1, String paramString2,
            String paramString3) {
        String str = System.getProperty(paramString3);
        if ((str == null) || (str.length() == 0)) {
            addItem(new InfoItem(prefixKey(paramString1, paramString3),
                    paramString2, "none", (byte) 19));
        } else
            addItem(new InfoItem(prefixKey(paramString1, paramString3),
                    paramString2, Root.splitSpaces(str), (byte) 19));
    }

    private void addOptionalProperty(String paramString1, String paramString2,
            String paramString3) {
        String str = System.getProperty(paramString3);
        if (str != null) {
            addItem(new InfoItem(prefixKey(paramString1, paramString3),
                    paramString2, true, str, (byte) 18));
        } else
            addItem(new InfoItem(prefixKey(paramString1, paramString3),
                    paramString2, false, "N/A", (byte) 18));
    }

    private void addPropertyWithDefault(String paramString1, String paramString2,
            String paramString3,
            String paramString4) {
        String str = System.getProperty(paramString3);
        if (str == null)
            str = paramString4;
        addItem(new InfoItem(prefixKey(paramString1, paramString3),
                paramString2, str, (byte) 18));
    }

    private void addMmapiInfo() {
        addBooleanProperty("mmapi.", "Mixing", "supports.mixing");
        addBooleanProperty("mmapi.", "Audio Capture",
                "supports.audio.capture");
        addBooleanProperty("mmapi.", "Video Capture",
                "supports.video.capture");
        addBooleanProperty("mmapi.", "Recording", "supports.recording");
        addStringProperty("mmapi.", "Audio Capture Encodings",
                "audio.encodings");
        addStringProperty("mmapi.", "Video Capture Encodings",
                "video.encodings");
        addStringProperty("mmapi.", "Image Capture Encodings",
                "video."
                        + "snapshot.encodings");
        addStringProperty("mmapi.", "Streamable Types", "streamable.contents");
    }

    private void addFileConnInfo() {
        addOptionalProperty("fileConn.private", "MIDlet Private",
                "fileconn.dir.private");
        addOptionalProperty("fileConn.separator", "Dir Separator",
                "file.separator");
    }

    private void addDisplayInfo(MIDlet paramMIDlet) {
        Runtime localRuntime = Runtime.getRuntime();
        this.root.collectGarbage(false);
        addItem(new InfoItem("main.memFree", "Free Memory",
                (int) localRuntime.freeMemory() / 1024, (byte) 100,
                (byte) 2));
        addItem(new InfoItem("main.memTotal", "Total Memory",
                (int) localRuntime.totalMemory() / 1024, (byte) 100,
                (byte) 2));
        Display localDisplay = Display.getDisplay(paramMIDlet);
        boolean flag = localDisplay.isColor();
        addItem(new InfoItem("ui.displayColor", "Color Display", flag,
                flag ? "yes" : "no", (byte) 17));
        addItem(new InfoItem("ui.displayColors", "Colors", localDisplay
                .numColors(), (byte) 0, (byte) 21));
        addVersionProperty("main.m3gVersion", "3D API",
                "microedition.m3g." + "version");
        addVersionProperty("main.mmapiVersion", "Multimedia API",
                "microe" + "dition.media.version");
        addVersionProperty("main.bluetoothVersion", "Bluetooth API (JSR-82)",
                "bluetooth.api.version");
        addVersionProperty("main.pimVersion", "PIM API (JSR-75)",
                "microedition.pim.versi" + "on");
        addVersionProperty("main.fileConnVersion", "File Access API (JSR-75)",
                "microedition.io."
                        + "file.FileConnection.version");
    }

    private void addMiscInfo() {
        addPropertyWithDefault("misc.encoding", "Character Encoding",
                "microedition.encoding", "ISO-8859-1");
        addVersionProperty("misc.jtwiVersion", "JTWI Support",
                "microedition.jtwi.version");
        addOptionalProperty("misc.", "Host Name", "microedition.hostname");
        addVersionProperty("misc.", "Location API (JSR-179)",
                "microedition.location." + "version");
        addVersionProperty("misc.",
                "Mobile Internationalization API (JSR-238)",
                "microedition.globa" + "l.version");
        addVersionProperty("misc.", "SIP API (JSR-180)",
                "microedition.sip.version");
        addOptionalProperty("misc.", "Comm Ports", "microedition.commports");
        addOptionalProperty("misc.", "Smart Card Slots",
                "microedition.smartcardslots");
        addOptionalProperty("misc.", "SMS Center", "wireless.messaging.sms.smsc");
        addOptionalProperty("misc.", "MMS Center", "wireless.messaging.mms.mmsc");
    }

    private void addProfileInfo() {
        String str1 = System.getProperty("microedition.profiles");
        String str2 = null;
        String[] arrayOfString2;
        String[] arrayOfString1 = new String[(arrayOfString2 = Root
                .splitSpaces(str1)).length];
        int i = 0;
        for (int j = 0; j < arrayOfString2.length; ++j) {
            String str4 = arrayOfString2[j];
            int l = str4.indexOf(45);
            String str5 = null;
            String str6;
            // Profiles look like "NAME-VERSION"
            if ((l > 0) && (l + 1 < str4.length())) {
                str5 = str4.substring(l + 1);
                str6 = str4.substring(0, l);
            } else
                str6 = str4;
            if (str6.equals("MIDP")) {
                if (str5 == null)
                    str2 = "?";
                else
                    str2 = str5;
            } else
                arrayOfString1[(i++)] = str4;
        }
        if (i < arrayOfString1.length) {
            String[] arrayOfString3 = new String[i];
            System.arraycopy(arrayOfString1, 0, arrayOfString3, 0, i);
            arrayOfString1 = arrayOfString3;
        }
        if (str2 == null)
            str2 = "N/A";
        addItem(new InfoItem("main.midpVersion", "MIDP", !str2.equals("N/A"),
                str2 != null ? str2 : "Not Supported", (byte) 16));
        addItem(new InfoItem("main.otherProfiles", "Other J2ME Profiles",
                arrayOfString1, (byte) 19));
        String str3 = null;
        int i1;
        if ((((i1 = (str2 = System
                .getProperty("microedition.configuration")).indexOf(45)) > 0)
                && (i1 + 1 < (i = str2.length())) && (str2.substring(0, i1)
                .equals("CLDC")))) {
            str3 = str2.substring(i1 + 1, i);
        }
        addItem(new InfoItem("main.cldcVersion", "CLDC", str3 != null,
                str3 != null ? str3 : "Not Supported", (byte) 16));
        if (str3 == null)
            addOptionalProperty("main.configuration", "J2ME Configuration",
                    "microedition."
                            + "configuration");
        addOptionalProperty("main.platform", "J2ME Platform",
                "microedition.platform");
    }

    private static String capitalize(String str) {
        char[] arrayOfChar = new char[str.length()];
        str.getChars(0, arrayOfChar.length, arrayOfChar, 0);
        arrayOfChar[0] = Character.toUpperCase(arrayOfChar[0]);
        return new String(arrayOfChar);
    }

    public final void ensureModuleLoaded(String paramString) {
        Object localObject = this.moduleStates.get(paramString);
        if ((localObject == "DONE") || (localObject == "FAILED"))
            return;
        if (localObject != "NOT DONE") {
            throw new IllegalStateException(paramString);
        }
        if (this.root.prefs.load(paramString)) {
            SysInfoModule localModule;
            try {
                localModule = (SysInfoModule) ObjectPool.acquire(
                        this.root, paramString);
            } catch (Throwable localThrowable1) {
                this.moduleStates.put(paramString, "FAILED");
                return;
            }
            if (localModule != null)
                ObjectPool.returnObject(localModule);
            return;
        }
        // A module group lists its members under "<Group>Modules"
        String str1 = capitalize(paramString);
        String[] arrayOfString = this.preferences.getStringArray(new StringBuffer()
                .append(str1).append(
                        "Modules").toString());
        try {
            for (int i = 0; i < arrayOfString.length; ++i) {
                String str2 = arrayOfString[i];
                ensureModuleLoaded(str2);
            }
        } catch (Throwable localThrowable2) {
            this.moduleStates.put(paramString, "FAILED");
            return;
        }
        this.moduleStates.put(paramString, "DONE");
    }
}
