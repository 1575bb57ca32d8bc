/*
 * Builds a tree of InfoItems from device properties, keyed by dotted names such as
 * mmapi.supports_mixing, and loads further modules into it by name. The constructor fills the
 * main, ui, misc and per-API groups in a fixed order. Every item enters through addItem, which
 * creates missing parent groups, links the child and tracks the largest display size seen. Module
 * progress is kept in moduleStates as the literals NOT DONE, DONE or FAILED. loadModuleGroup must
 * run before ensureModuleLoaded, which reads the preferences it loads.
 */
package lib;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SysInfo {
    private final Root root;

    public final InfoItem rootItem;

    /**
     * Every registered item by full name, the root included under the empty key; addItem refuses a
     * second item with the same name.
     */
    private final Hashtable items = new Hashtable();

    /**
     * Version items whose flag decides whether the constructor adds the matching group and its
     * detail items.
     */
    public final InfoItem m3gItem;

    public final InfoItem mmapiItem;

    public final InfoItem fileConnItem;

    /**
     * Largest value seen on any ui.displayWidthFull or ui.displayWidthLimited item; it starts at 1
     * and only grows.
     */
    private int maxDisplayWidth = 1;

    private int maxDisplayHeight = 1;

    /**
     * Values are compared by identity, so only the three state literals may be stored here; a name
     * with no entry counts as unknown.
     */
    private final Hashtable moduleStates = new Hashtable();

    /**
     * Stays null until loadModuleGroup runs.
     */
    private Preferences preferences = null;

    public SysInfo(Root root) {
        this.root = root;
        // The root is stored directly rather than through addItem, so it is never linked under a
        // parent.
        this.rootItem = new InfoItem("", null, (String) null,
                (byte) 20);
        this.items.put("", this.rootItem);
        addProfileInfo();
        getItem("main.midpVersion");
        getItem("main.cldcVersion");
        addDisplayInfo(this.root.midlet);
        // The add methods above must have run first: getItem returns null for an absent key, and
        // reading flag below would then throw.
        this.m3gItem = getItem("main.m3gVersion");
        this.mmapiItem = getItem("main.mmapiVersion");
        getItem("main.bluetoothVersion");
        getItem("main.jtwiVersion");
        getItem("main.pimVersion");
        this.fileConnItem = getItem("main.fileConnVersion");
        getItem("main.memFree");
        // Each group is added with flag true before its detail items; if the details came first,
        // addItem would create the group on demand and this add would throw as a duplicate.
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

    /**
     * Marks every name listed under ModuleGroups and AllModules as NOT DONE, then marks main and
     * misc DONE because the constructor already filled them. A name listed twice is just stored
     * again.
     */
    public final void loadModuleGroup(String prefPath) {
        this.preferences = this.root.prefs.loadPreferences(prefPath);
        String[] modules = this.preferences
                .getStringArray("ModuleGroups");
        for (int i = 0; i < modules.length; ++i) {
            this.moduleStates.put(modules[i], "NOT DONE");
        }
        modules = this.preferences.getStringArray("AllModules");
        for (int i = 0; i < modules.length; ++i) {
            this.moduleStates.put(modules[i], "NOT DONE");
        }
        this.moduleStates.put("main", "DONE");
        this.moduleStates.put("misc", "DONE");
    }

    private void addItem(InfoItem item) {
        // Display maxima are updated before the duplicate check, so a duplicate display item still
        // raises them before the throw; widths 176 then 240 leave 240.
        if ((item.name.equals("ui.displayWidthFull"))
                && (this.maxDisplayWidth < item.intValue))
            this.maxDisplayWidth = item.intValue;
        if ((item.name.equals("ui.displayHeightFull"))
                && (this.maxDisplayHeight < item.intValue))
            this.maxDisplayHeight = item.intValue;
        if ((item.name.equals("ui.displayWidthLimited"))
                && (this.maxDisplayWidth < item.intValue))
            this.maxDisplayWidth = item.intValue;
        if ((item.name.equals("ui.displayHeightLimited"))
                && (this.maxDisplayHeight < item.intValue))
            this.maxDisplayHeight = item.intValue;
        if (this.items.containsKey(item.name))
            throw new IllegalStateException(new StringBuffer().append(
                    "Duplicate system info key:").append(item.name)
                    .toString());
        String parentName = item.getParentName();
        // Missing parent groups are created on demand
        if (!this.items.containsKey(parentName)) {
            addItem(new InfoItem(parentName, null,
                    (String) null, (byte) 20));
        }
        // The parent is registered by now either way, so getItem cannot return null here.
        getItem(parentName).addChild(item);
        this.items.put(item.name, item);
    }

    private static String supportedText(boolean supported) {
        return supported ? "Supported" : "Not Supported";
    }

    public final void loadModule(String name,
            SysInfoModule module) {
        Object state = this.moduleStates.get(name);
        // Only NOT DONE proceeds; DONE, FAILED and unknown names return at once.
        if (state != "NOT DONE")
            return;
        try {
            InfoItem[] moduleItems;
            // A null array returns without a state change, so the module stays NOT DONE and a
            // later call tries again.
            if ((moduleItems = module.getItems()) == null)
                return;
            for (int i = 0; i < moduleItems.length; ++i) {
                InfoItem item = moduleItems[i];
                if (item != null)
                    addItem(item);
            }
        } catch (Throwable t) {
            // Any throwable, including a duplicate-key exception from addItem, marks the module
            // FAILED; items added before it stay in the tree.
            this.moduleStates.put(name, "FAILED");
            return;
        }
        this.moduleStates.put(name, "DONE");
    }

    // A debug trace of what the MIDlet did; nothing reads it back
    public final void log(String message) {
        System.out.println(message);
    }

    public final InfoItem getItem(String name) {
        return (InfoItem) this.items.get(name);
    }

    // A prefix ending in '.' gets the property name appended, with its dots
    // replaced by underscores; any other prefix is used as the key as is.
    private static String prefixKey(String prefix, String property) {
        // The prefix must be non-empty, or charAt throws. Example: mmapi. with supports.mixing
        // gives mmapi.supports_mixing, while fileConn.private comes back unchanged.
        if (prefix.charAt(prefix.length() - 1) == '.') {
            StringBuffer key = new StringBuffer(
                    prefix.length() + property.length() + 6);
            char[] chars = property.toCharArray();
            for (int i = 0; i < chars.length; ++i)
                if (chars[i] == '.')
                    chars[i] = '_';
            key.append(prefix);
            key.append(chars);
            return key.toString();
        }
        return prefix;
    }

    private void addBooleanProperty(String keyPrefix, String label,
            String property) {
        String value = System.getProperty(property);
        boolean flag = false;
        // Only the exact lowercase string true counts; null, TRUE or yes all give Not Supported.
        if ((value != null) && (value.equals("true")))
            flag = true;
        addItem(new InfoItem(prefixKey(keyPrefix, property),
                label, flag, supportedText(flag), (byte) 17));
    }

    /**
     * The flag records only whether the property exists; the constructor reads these flags for
     * m3g, mmapi and fileConn.
     */
    private void addVersionProperty(String keyPrefix, String label,
            String property) {
        String value = System.getProperty(property);
        if (value != null) {
            addItem(new InfoItem(prefixKey(keyPrefix, property),
                    label, true, value, (byte) 16));
        } else
            addItem(new InfoItem(prefixKey(keyPrefix, property),
                    label, false, "Not Supported", (byte) 16));
    }

    private void addStringProperty(String keyPrefix, String label,
            String property) {
        String value = System.getProperty(property);
        // An absent or empty value is stored as none; otherwise the item holds the array from
        // Root.splitSpaces.
        if ((value == null) || (value.length() == 0)) {
            addItem(new InfoItem(prefixKey(keyPrefix, property),
                    label, "none", (byte) 19));
        } else
            addItem(new InfoItem(prefixKey(keyPrefix, property),
                    label, Root.splitSpaces(value), (byte) 19));
    }

    private void addOptionalProperty(String keyPrefix, String label,
            String property) {
        String value = System.getProperty(property);
        // A present value is kept even when empty; only null gives N/A with flag false.
        if (value != null) {
            addItem(new InfoItem(prefixKey(keyPrefix, property),
                    label, true, value, (byte) 18));
        } else
            addItem(new InfoItem(prefixKey(keyPrefix, property),
                    label, false, "N/A", (byte) 18));
    }

    private void addPropertyWithDefault(String keyPrefix, String label,
            String property,
            String defaultValue) {
        String value = System.getProperty(property);
        // The default replaces only a null value, so an empty string is kept.
        if (value == null)
            value = defaultValue;
        addItem(new InfoItem(prefixKey(keyPrefix, property),
                label, value, (byte) 18));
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
        // These prefixes have no trailing dot, so the keys are exactly fileConn.private and
        // fileConn.separator, the names the constructor looks up.
        addOptionalProperty("fileConn.private", "MIDlet Private",
                "fileconn.dir.private");
        addOptionalProperty("fileConn.separator", "Dir Separator",
                "file.separator");
    }

    private void addDisplayInfo(MIDlet midlet) {
        Runtime runtime = Runtime.getRuntime();
        // Collecting first means the free-memory reading follows that collection.
        this.root.collectGarbage(false);
        // Byte counts become KiB by dividing by 1024, so 524288 free bytes show as 512.
        addItem(new InfoItem("main.memFree", "Free Memory",
                (int) runtime.freeMemory() / 1024, Measurement.MULTIPLE_KIBI,
                Measurement.UNIT_BYTES));
        addItem(new InfoItem("main.memTotal", "Total Memory",
                (int) runtime.totalMemory() / 1024, Measurement.MULTIPLE_KIBI,
                Measurement.UNIT_BYTES));
        Display display = Display.getDisplay(midlet);
        boolean flag = display.isColor();
        addItem(new InfoItem("ui.displayColor", "Color Display", flag,
                flag ? "yes" : "no", (byte) 17));
        addItem(new InfoItem("ui.displayColors", "Colors", display
                .numColors(), Measurement.MULTIPLE_NONE, (byte) 21));
        // These five version items are the ones the constructor fetches and checks right after
        // this method.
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

    /**
     * Splits microedition.profiles into the MIDP version and a list of every other profile, then
     * parses microedition.configuration for a CLDC version.
     */
    private void addProfileInfo() {
        String profileList = System.getProperty("microedition.profiles");
        String value = null;
        String[] profiles;
        // Sized for all tokens and trimmed later to the number of non-MIDP profiles.
        String[] otherProfiles = new String[(profiles = Root
                .splitSpaces(profileList)).length];
        int n = 0;
        for (int j = 0; j < profiles.length; ++j) {
            String profile = profiles[j];
            int dash = profile.indexOf('-');
            String version = null;
            String profileName;
            // Profiles look like "NAME-VERSION"
            if ((dash > 0) && (dash + 1 < profile.length())) {
                version = profile.substring(dash + 1);
                profileName = profile.substring(0, dash);
            } else
                profileName = profile;
            // MIDP-2.0 gives 2.0 and bare MIDP gives ?; a dash at index 0 or at the end keeps the
            // whole token as the name. If MIDP appears twice, the last one wins.
            if (profileName.equals("MIDP")) {
                if (version == null)
                    value = "?";
                else
                    value = version;
            } else
                otherProfiles[(n++)] = profile;
        }
        // For MIDP-2.0 IMP-1.0, n is 1, so otherProfiles is cut to IMP-1.0.
        if (n < otherProfiles.length) {
            String[] trimmed = new String[n];
            System.arraycopy(otherProfiles, 0, trimmed, 0, n);
            otherProfiles = trimmed;
        }
        // With no MIDP token the item gets N/A and flag false.
        if (value == null)
            value = "N/A";
        addItem(new InfoItem("main.midpVersion", "MIDP", !value.equals("N/A"),
                value != null ? value : "Not Supported", (byte) 16));
        addItem(new InfoItem("main.otherProfiles", "Other J2ME Profiles",
                otherProfiles, (byte) 19));
        String cldcVersion = null;
        int configDash;
        // CLDC-1.1 gives 1.1, with n reused as the string length. Any other configuration leaves
        // cldcVersion null, and the raw value is then shown under main.configuration.
        if ((((configDash = (value = System
                .getProperty("microedition.configuration")).indexOf('-')) > 0)
                && (configDash + 1 < (n = value.length())) && (value.substring(0, configDash)
                .equals("CLDC")))) {
            cldcVersion = value.substring(configDash + 1, n);
        }
        addItem(new InfoItem("main.cldcVersion", "CLDC", cldcVersion != null,
                cldcVersion != null ? cldcVersion : "Not Supported", (byte) 16));
        if (cldcVersion == null)
            addOptionalProperty("main.configuration", "J2ME Configuration",
                    "microedition."
                            + "configuration");
        addOptionalProperty("main.platform", "J2ME Platform",
                "microedition.platform");
    }

    /**
     * The string must be non-empty, or chars[0] throws; mmapi becomes Mmapi.
     */
    private static String capitalize(String str) {
        char[] chars = new char[str.length()];
        str.getChars(0, chars.length, chars, 0);
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }

    /**
     * Settles a module or group once, recording DONE or FAILED; a name that loadModuleGroup never
     * listed throws IllegalStateException.
     */
    public final void ensureModuleLoaded(String name) {
        Object state = this.moduleStates.get(name);
        if ((state == "DONE") || (state == "FAILED"))
            return;
        if (state != "NOT DONE") {
            throw new IllegalStateException(name);
        }
        // When prefs load the name, the module is taken from the pool and handed back; this branch
        // changes the state only if acquiring fails.
        if (this.root.prefs.load(name)) {
            SysInfoModule module;
            try {
                module = (SysInfoModule) ObjectPool.acquire(
                        this.root, name);
            } catch (Throwable t) {
                this.moduleStates.put(name, "FAILED");
                return;
            }
            if (module != null)
                ObjectPool.returnObject(module);
            return;
        }
        // A module group lists its members under "<Group>Modules"
        String groupName = capitalize(name);
        // For a group named mmapi, the member list is read from MmapiModules.
        String[] members = this.preferences.getStringArray(new StringBuffer()
                .append(groupName).append(
                        "Modules").toString());
        try {
            // A member that fails records FAILED without throwing, so the group can still become
            // DONE; only a throw, such as an unknown member name, marks the group FAILED.
            for (int i = 0; i < members.length; ++i) {
                ensureModuleLoaded(members[i]);
            }
        } catch (Throwable t) {
            this.moduleStates.put(name, "FAILED");
            return;
        }
        this.moduleStates.put(name, "DONE");
    }
}
