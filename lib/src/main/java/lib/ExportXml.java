/*
 * Serialises a benchmark report as indented XML: an XML declaration, then a Benchmark element
 * holding System_Info from root's InfoItem tree, Settings from type-4 sub-results, and Results
 * from the test suite tree. Callers set root through init, open a stream with setOutput, assign
 * suite, call writeBenchmark and then close. The element writers share depth, inline and tagNames
 * to place newlines, indentation and end tags. idIndex and settingIds collect ids across the whole
 * document, so result ids can be made unique and each setting is written once. reset clears them
 * before another document.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * This class exports XML files. The implementation handles naming
 * and values, and writes the XML from given data structures.
 */
public final class ExportXml implements PooledObject {

        /**
         * Source of the system info tree and of id-to-name lookups. It must be set by init before
         * writeBenchmark, and dispose clears it.
         */
        private Root root;

        /**
         * Written into the declaration and also given to the OutputStreamWriter, so the declared
         * and actual encodings are the same string.
         */
        private String encoding; // XML document encoding

        // Document structure.
        public TestSuite suite;

        /**
         * Held only so close can drop it; the writer closes the stream itself.
         */
        private OutputStream outputStream;

        /**
         * Non-null while an output is open. setOutput refuses a second output until close or reset
         * clears this.
         */
        private OutputStreamWriter writer;

        /**
         * Increments in openElement and startElement, decrements in closeElement, and indexes both
         * indents and tagNames. At most 13 elements can therefore be open before an index throws.
         */
        private int depth; // Indicates the XML element nesting level.
        /**
         * Entry d starts a new line and indents it for nesting level d.
         */
        private final String[] indents = {"\n", "\n ", "\n  ", "\n   ", "\n    ", "\n     ", "\n      ", "\n       ",
                        "\n       ", "\n        ", "\n         ", "\n          ", "\n           "};
        /**
         * Filled on open, so closeElement can write the matching end tag without the caller naming
         * it again.
         */
        private String[] tagNames; // An array as long as the number of levels.
        /**
         * True right after text, CDATA or a tag written through writeWrapped; while it is true,
         * the next open or close skips the newline. Trace for writeVersion("1"): <Version> leaves
         * inline false, the CDATA sets it true, so </Version> follows on the same line, and inline
         * is then false again for the next sibling.
         */
        boolean inline = false;

        /**
         * Maps each written result id to its name and is created on first use, so writeName can
         * move a derived id past ids already taken.
         */
        private Hashtable idIndex = null;
        /**
         * Maps a setting id, as a decimal string, to the first Measurement written for it.
         */
        private Hashtable settingIds = null;

        public ExportXml() {
                // reset sizes tagNames and zeroes depth; with no writer open, its close step does
                // nothing.
                reset();
        }

        /*
         *  Element and attribute outputting.
         */

        private void writeXmlDeclaration() throws IOException {
                // Written without a leading newline, so it sits on the first line and Benchmark
                // follows on the next.
                writer.write("<?xml version=\"1.0\" encoding=\"");
                writer.write(encoding);
                writer.write("\"?>");
        }

        private void writeCdata(String string) throws IOException {
                writeWrapped("<![CDATA[", string, "]]>");
        }

        private void writeWrapped(String prefix, String string, String suffix) throws IOException {
                // Sets inline first, so content written here keeps the following end tag on the
                // same line; the tag writers reset it afterwards.
                inline = true;
                writer.write(prefix);
                writer.write(string);
                writer.write(suffix);
        }

        private void writeText(String text) throws IOException {
                inline = true;
                writer.write(text);
        }

        private void openElement(String element) throws IOException {
                // After nested elements, the tag goes on a new line indented to its level; after
                // inline content, it follows directly.
                if (!inline) {
                        writer.write(indents[depth]);
                }
                // Stored before depth grows, so closeElement finds it at the same index.
                tagNames[depth] = element;
                writeWrapped("<", element, ">");
                // Cleared after the tag itself, so a child element starts on its own line.
                inline = false;
                depth += 1;
        }

        private void startElement(String element) throws IOException {
                // Leaves the start tag open for attributes, and the caller must finish it with
                // closeStartTag. Unlike openElement, it does not go through writeWrapped.
                tagNames[depth] = element;
                if (!inline) {
                        writer.write(indents[depth]);
                }
                writer.write("<");
                writer.write(element);
                inline = false;
                depth += 1;
        }

        private void writeAttributeFlag(String attribute) throws IOException {
                // Writes raw text after a space, so a caller can pass a full key="value" pair, as
                // writeIntElement does for base.
                writer.write(" ");
                writer.write(attribute);
        }

        private void writeAttribute(String key, String value) throws IOException {
                // Key and value are written exactly as given, with the value between double
                // quotes.
                writer.write(" ");
                writer.write(key);
                writer.write("=\"");
                writer.write(value);
                writer.write("\"");
        }

        private void closeStartTag() throws IOException {
                // Does not touch depth or inline; depth already grew in startElement.
                writer.write(">");
        }

        private void closeElement() throws IOException {
                // Decrements first, so the indent and the tagNames entry match the opening level.
                // An element opened at depth 2 used indents[2] and tagNames[2], and after this
                // step depth is 2 again.
                depth -= 1;
                if (!inline) {
                        writer.write(indents[depth]);
                }
                writeWrapped("</", tagNames[depth], ">");
                // Cleared so the next sibling or the parent's end tag starts on a new line.
                inline = false;
        }

        /*
         *  Element outputting.
         */

        private void writeVersion(String value) throws IOException {
                openElement("Version");
                writeCdata(value);
                closeElement();
        }

        // Used for all integer-based elements
        private void writeIntValue(byte decimals, byte multiple, byte unit, int value) throws IOException {
                writeIntElement("IntValue", decimals, multiple, unit, value);
        }

        private void writeResultValue(String elementType, Measurement r) throws IOException {
                // Uses the measurement's own decimals, multiple and unit.
                writeIntElement(elementType, r.decimals, r.multiple, r.unit, r.value);
        }

        private void writeIntElement(String elementType, byte decimals, byte multiple, byte unit, int value) throws IOException {
                // Example: value 1500 with MULTIPLE_KILO and decimals 2 gives exp 3 - 2 = 1 and
                // text 1500. Value 3 with MULTIPLE_KIBI and decimals 0 gives exp 0 and text 3072.
                startElement(elementType);
                writeAttributeFlag("base=\"10\"");

                // Map the multiple to a decimal exponent; binary multiples are applied to the value.
                int exp;
                // long, because binary multiples can exceed int range: 3 with MULTIPLE_GIBI
                // becomes 3221225472.
                long multiplied = value;
                switch (multiple) {
                        case Measurement.MULTIPLE_NONE:
                                exp = 0;
                                break;
                        case Measurement.MULTIPLE_KILO:
                                exp = 3;
                                break;
                        case Measurement.MULTIPLE_MEGA:
                                exp = 6;
                                break;
                        case Measurement.MULTIPLE_GIGA:
                                exp = 9;
                                break;
                        case Measurement.MULTIPLE_MILLI:
                                exp = -3;
                                break;
                        case Measurement.MULTIPLE_MICRO:
                                exp = -6;
                                break;
                        case Measurement.MULTIPLE_NANO:
                                exp = -9;
                                break;
                        case 53:
                                exp = -12;
                                break;
                        case Measurement.MULTIPLE_KIBI:
                                exp = 0;
                                multiplied *= 1024; // 2^10
                                break;
                        case Measurement.MULTIPLE_MEBI:
                                exp = 0;
                                multiplied *= 1048576; // 2^20
                                break;
                        case Measurement.MULTIPLE_GIBI:
                                exp = 0;
                                multiplied *= 1073741824; // 2^30
                                break;
                default:
                                // Thrown after the start tag and base attribute are written and
                                // depth has grown, so the output is left mid-element.
                                throw new IllegalStateException("Unknown multiple:" + multiple);
                }
                // decimals shifts the exponent down: decimals 2 with MULTIPLE_MEGA writes exp="4".
                writeAttribute("exp", Integer.toString(exp - decimals));

                String symbol;
                // The unit attribute appears only for a non-null, non-empty symbol.
                if ((symbol = Measurement.unitSymbol(unit)) != null && symbol.length() > 0) {
                        writeAttribute("unit", symbol);
                }

                closeStartTag();
                // Text sets inline, so closeElement writes the end tag directly after the number.
                writeText(Long.toString(multiplied));
                closeElement();
        }

        private void writeValue(InfoItem item) throws IOException {

                // Units 1 to 14 and 21 become IntValue elements with zero decimals and the item's
                // multiple. Units 16, 17 and 18 write version, boolean and string content, and any
                // other unit throws.
                switch (item.unit) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 21:
                                writeIntValue((byte) 0, item.multiple, item.unit, item.intValue);
                                break;
                        case 16:
                                writeVersion(item.value);
                                break;
                        case 17:
                                writeText(item.flag ? "true" : "false");
                                break;
                        case 18:
                                // "N/A" is written as plain text, everything else as CDATA.
                                if (item.value.equals("N/A")) {
                                        writeText(item.value);
                                } else {
                                        writeCdata(item.value);
                                }
                                break;
                        default:
                                throw new IllegalArgumentException("Unknown unit:" + item.unit);
                }
        }

        private void writeNode(InfoItem item, boolean flat) throws IOException {

                InfoItem child = item.firstChild;

                // Skip these branches.
                String name = item.name;
                // These four names are dropped with their whole subtree; no element or value is
                // written for them.
                if (name.compareTo("m3g") == 0 ||
                                name.compareTo("mmapi") == 0 ||
                                name.compareTo("fileConn") == 0 ||
                                name.compareTo("misc") == 0) {
                        return;
                }

                // Output element, unless we are in "flat" mode.
                String currentName = null;
                if (!flat) {
                    // Flat mode means the caller has already written the wrapping element, so none
                    // is opened or closed here.
                    String shortName = item.getShortName();
                        // Just capitalise the first letter
                        currentName = shortName.substring(0, 1).toUpperCase() + shortName.substring(1);
                        // Example: short name cpu opens element Cpu. An empty short name throws
                        // StringIndexOutOfBoundsException while capitalising.
                        openElement(currentName);
                }

                // Output value or subnodes.
                if (item.unit == 19 || item.unit == 23) {

                    // Each child gets an element named after this node without its last character.
                        String extendedName = currentName != null ? currentName : item.getShortName();
                        // Example: a node named Fonts wraps each child in a Font element. In flat
                        // mode the uncapitalised short name is used, so fonts gives font.
                        String itemName = extendedName.substring(0, extendedName.length() - 1);

                        // Children are written flat, so a child's own name produces no element;
                        // only its content or subtree fills the wrapper.
                        while (child != null) {
                                openElement(itemName);
                                writeNode(child, true);
                                closeElement();
                                child = child.nextSibling;
                        }
                } else if (item.unit == 20) {
                    // Children are written normally, each in an element named after it.
                    while (child != null) {
                                writeNode(child, false);
                                child = child.nextSibling;
                        }
                } else {
                        // Leaf units must have no children; a child here throws with the item's
                        // text.
                        if (child != null) {
                                throw new IllegalStateException("has children:" + item.toString());
                        }
                        writeValue(item);
                }


                if (!flat) {
                        closeElement();
                }
        }

        private void writeSystemInfo() throws IOException {
                // The root item is written flat, so no element is produced for the root itself.
                openElement("System_Info");
                writeNode(root.sysInfo.rootItem, true);
                closeElement();
        }

        private void writeEnumValue(String s, int i) throws IOException {
                // Produces EnumValue with the number in Plain and the text as CDATA in Formatted.
                openElement("EnumValue");
                openElement("Plain");
                writeText(Integer.toString(i));
                closeElement();
                openElement("Formatted");
                writeCdata(s);
                closeElement();
                closeElement();
        }

        private void writeTest(String categoryName, int categoryId, Test test) throws IOException {

                // A disabled test aborts the export with a RuntimeException that has no message.
                // In the two named categories only the test carrying the named score is written;
                // the empty branches write nothing for every other test there.
                if (!test.enabled) {
                        throw new RuntimeException();
                } else if (categoryName.compareTo("JVM Tests") == 0 &&
                                test.getScoreName().compareTo("JVM Score") != 0) {
                } else if (categoryName.compareTo("Image Processing Tests") == 0 &&
                                test.getScoreName().compareTo("PNG Score") != 0) {
                } else {
                        // Combine the result and the available sub-results.
                        openElement("Result");
                        Measurement result = test.getResult();
                        int numSubItems = 0;
                        Measurement[] subResults = test.getSubResults();
                        String[] names = null;
                        int[] enums = null;
                        int[] derivations = null;
                        Measurement[] selectedResults = null;

                        if (subResults != null && subResults.length > 0) {
                                // The four arrays are filled in parallel and compacted, so their
                                // first numSubItems entries describe the kept sub-results in
                                // original order.
                                names = new String[subResults.length];
                                enums = new int[subResults.length];
                                derivations = new int[subResults.length];
                                selectedResults = new Measurement[subResults.length];
                                // Find out which sub-results are suitable and count how many.
                                for (int i = 0; i < subResults.length; i++) {
                                        Measurement rd = subResults[i];
                                        // -1 means the derivation falls back to enumId; only
                                        // battery results set it explicitly, to 0.
                                        int derivation = -1;
                                        int enumId = -1;
                                        String suffix = null;
                                        Measurement selection = null;
                                        switch (rd.getType()) {
                                                case 1:
                                                        suffix = "Calibration";
                                                        enumId = 10000;
                                                        selection = rd;
                                                        break;
                                                case 2:
                                                        suffix = "Sanity Checks";
                                                        enumId = 1000;
                                                        selection = rd;
                                                        break;
                                                case 3:
                                                        suffix = "Info";
                                                        enumId = 100000;
                                                        selection = rd;
                                                        break;
                                                case 4:
                                                        // Settings are written separately.
                                                        break;
                                                case 5:
                                                        suffix = "Battery Test";
                                                        enumId = 4;
                                                        derivation = 0;
                                                        selection = rd;
                                                        break;
                                                default:
                                                        // An unknown type throws with the Result element
                                                        // already open.
                                                        throw new IllegalStateException("Unknown secondary result type:");
                                        }

                                        // List only those suitable.
                                        if (selection != null) {
                                                // Example: a calibration sub-result gets derivation
                                                // 10000, so writeName tries result.id + 10000 as its
                                                // id.
                                                if (derivation < 0) {
                                                        derivation = enumId;
                                                }
                                                derivations[numSubItems] = derivation;
                                                names[numSubItems] = suffix;
                                                enums[numSubItems] = enumId;
                                                selectedResults[numSubItems] = selection;
                                                numSubItems++;
                                        }
                                }
                        }

                        // Output the element data.

                        // The core results
                        writeResult(categoryName, categoryId, 0, result, test.getScoreName()); // Forced name.

                        // The sub-results
                        if (numSubItems > 0) {
                                // Sub-results are nested in their own Results list inside the
                                // parent Result element.
                                openElement("Results");
                                for (int i = 0; i < numSubItems; i++) {
                                        openElement("Result");
                                        // Each sub-result uses its label and enum id as its
                                        // Category, and a null override, so its displayed name
                                        // comes from writeName's derived name.
                                        writeResult(names[i], enums[i], derivations[i], selectedResults[i], null);
                                        closeElement();
                                }
                                closeElement();
                        }

                        closeElement();
                }

        }

        private void writeName(Measurement result, int derivation, String nameOverride) throws IOException {

                openElement("Name");
                // The name is looked up from the underived id, before the derivation changes it.
                int id = result.id;
                String name = root.idToString(id);

                // Generate a derived id and a corresponding name for derived results.
                id += derivation;
                // Example with derivation 10000 and id 42: 10042 is tried first; if it is taken,
                // duplications becomes 1 and 20042 is tried, and so on. With derivation 0 the id
                // never moves, so a second use of the same id throws.
                int duplications = 0;
                // Check for duplicates.
                if (idIndex != null) {
                while (idIndex.containsKey(new Integer(id))) {
                        duplications++;
                        id += derivation;
                        // Sanity check of ID's.
                        if (derivation == 0) {
                                throw new RuntimeException("Duplicate id " + id + " " + name);
                        }
                }
                }

                // Add extra info for sub-results.
                if (derivation > 0) {
                        // Bit 2 is tested before bit 1, so a result with both bits gets " sanity
                        // check " plus the count of skipped ids, which is 0 when the first try was
                        // free. Only a positive derivation adds a suffix, so battery results with
                        // derivation 0 keep the plain name.
                        if ((result.flags & 2) != 0) {
                                name += " sanity check " + duplications;
                        } else if ((result.flags & 1) != 0) {
                                name += " calibration " + duplications;
                        }
                }

                // Pair the id and name.
                if (idIndex == null) {
                        idIndex = new Hashtable();
                }
                // The registered name is the derived one, even when nameOverride replaces the
                // displayed text.
                idIndex.put(new Integer(id), name);

                // Output element
                if (nameOverride != null) {
                        name = nameOverride;
                }
                writeEnumValue(name, id);
                closeElement();
        }

        private void writeResult(String categoryName, int categoryId, int derivation, Measurement result, String nameOverride) throws IOException {
                writeName(result, derivation, nameOverride);
                // Elements always come in this order: Name, ResultValue and Status, then the
                // optional Category, Checksum, ChecksumReference, Loops and Timestamp.
                writeResultValue("ResultValue", result);

                openElement("Status");
                // Status is N/A for UNIT_NONE; otherwise it is Valid or Invalid according to the
                // include-in-score flag.
                if (result.unit == Measurement.UNIT_NONE) {
                        writeEnumValue("N/A", 1);
                } else if ((result.flags & Measurement.FLAG_INCLUDE_IN_SCORE) != 0) {
                        writeEnumValue("Valid", 0);
                } else {
                        writeEnumValue("Invalid", 2);
                }
                closeElement();

                if (categoryName != null) {
                        // Output category
                        openElement("Category");
                        writeEnumValue(categoryName, categoryId);
                        closeElement();
                }

                // Flag 0x10 writes the low 32 bits of the long checksum as Checksum and the high
                // 32 bits as ChecksumReference; checksum 0x0000000500000007 gives 7 and 5.
                if ((result.flags & 0x10) != 0) {
                        openElement("Checksum");
                        writeIntValue((byte) 0, (byte) 0, (byte) 22, (int) (result.checksum & 0xffffffffL));
                        closeElement();
                }

                if ((result.flags & 0x10) != 0) {
                        openElement("ChecksumReference");
                        writeIntValue((byte) 0, (byte) 0, (byte) 22, (int) (result.checksum >>> 32));
                        closeElement();
                }

                // Loops and Timestamp appear only for positive values; zero or negative values are
                // left out.
                if (result.scale > 0) {
                        openElement("Loops");
                        writeIntValue((byte) 0, (byte) 0, (byte) 21, result.scale);
                        closeElement();
                }

                if (result.createdTime > 0) {
                        openElement("Timestamp");
                        writeIntValue((byte) 0, (byte) 0, (byte) 21, result.createdTime);
                        closeElement();
                }
        }

        private void writeSuiteResults(TestSuite testSuite) throws IOException {

                // Preorder traversal: the suite's own result comes first, then each child in array
                // order. Nested suites switch to their own category, while plain tests carry the
                // enclosing suite's category.
                Test[] children = testSuite.getTests();

                // Output the suite's own result.
                int categoryId = testSuite.getCategoryNumber();
                String categoryName = testSuite.getCategoryName();
                writeTest(categoryName, categoryId, testSuite);

                // Output the children, recursing into nested suites.
                for (int k = 0; k < children.length; k++) {
                        Test subTest = children[k];
                        if (subTest instanceof TestSuite) {
                                writeSuiteResults((TestSuite) subTest); // recursive
                        } else {
                                writeTest(categoryName, categoryId, subTest);
                        }
                }

        }

        // Writes the setting sub-results of a test once per id and updates settingIds.
        private void writeSettings(Test test) throws IOException {

                // Filter sub settings

                Measurement[] subs = test.getSubResults();
                // No sub-results means no settings; an empty array also writes nothing.
                if (subs == null) {
                        return;
                }

                // Sized to hold all sub-results and filled from the front; only the first n
                // entries are used.
                Measurement[] settings = new Measurement[subs.length];
                int n = 0;
                for (int k = 0; k < subs.length; k++) {
                        Measurement r = subs[k];
                        if (r.getType() == 4) {
                                settings[n++] = r;
                        }
                }


                // Write filtered settings.

                for (int k = 0; k < n; k++) {
                        Measurement s = settings[k];
                        // Keys are decimal strings here but Integer objects in idIndex, so the two
                        // tables never share entries.
                        String id = Integer.toString(s.id);
                        Measurement written;
                        // A repeated id is skipped when its measurement matches the one already
                        // written and throws when it differs, so each setting appears once.
                        if (settingIds != null && (written = (Measurement) settingIds.get(id)) != null) {
                                if (!s.isSameAs(written)) {
                                        throw new IllegalStateException("duplicate id");
                                }
                        } else {
                                if (settingIds == null) {
                                        settingIds = new Hashtable();
                                }
                                settingIds.put(id, s);

                                openElement("Setting");
                                // Registers the id in idIndex with derivation 0. Settings are
                                // written before Results, so a later core result with the same id
                                // throws Duplicate id.
                                writeName(s, 0, null);

                                openElement("Values");
                                // Labelled settings show display text with the raw value as the
                                // number; the others use the int element with their own unit.
                                if (s.isLabelled()) {
                                        writeEnumValue(s.toDisplayString(), s.value);
                                } else {
                                        writeResultValue("IntValue", s);
                                }
                                closeElement();

                                closeElement();
                        }
                }
        }

        private void writeSuiteSettings(TestSuite testSuite) throws IOException {

                // Same preorder traversal as writeSuiteResults: the suite first, then its
                // children.
                Test[] children = testSuite.getTests();

                // Output the suite's own settings.
                writeSettings(testSuite);

                // Output the children's settings, recursing into nested suites.
                for (int k = 0; k < children.length; k++) {
                        Test subTest = children[k];
                        if (subTest instanceof TestSuite) {
                                writeSuiteSettings((TestSuite) subTest); // Recursive.
                        } else {
                                writeSettings(subTest);
                        }
                }

        }

        private void writeResults() throws IOException {
                openElement("Results");
                writeSuiteResults(suite);
                closeElement();
        }

        private void writeSettingsSection() throws IOException {
                openElement("Settings");
                writeSuiteSettings(suite);
                closeElement();
        }

        public final void writeBenchmark() throws IOException {

                // Needs init, setOutput and suite first. Output may stay in the writer's buffer
                // until close. The id tables persist, so a second call without reset finds the
                // first document's ids already registered.
                writeXmlDeclaration();

                // Write sections.
                openElement("Benchmark");

                writeSystemInfo();
                writeSettingsSection();
                writeResults();

                closeElement();
        }

        /*
         *  Startup initialisation.
         */

        public final void init(final Root root, final Preferences prefs) {
                this.root = root;
        }

        public final void reset() {
                // Makes the object reusable: it clears both id tables and the nesting depth, gives
                // tagNames fresh slots and closes any open writer. A failing close becomes an
                // IllegalStateException without the original cause.
                idIndex = null;
                settingIds = null;

                depth = 0;
                tagNames = new String[indents.length];
                try {
                        close();
                } catch (Throwable t) {
                        throw new IllegalStateException();
                }
        }

        public final void activate() {
        }

        public final void dispose() {
        // Only drops references; an open writer stays open until close or reset.
        suite = null;
        root = null;
        }

        /*
         * Output presets
         */
        public final void setOutput(final OutputStream out, final String encoding) throws UnsupportedEncodingException {
                this.encoding = encoding;
                if (writer != null) { // The previous output must be closed first.
                        throw new IllegalStateException();
                }
                outputStream = out;
                // An unsupported encoding throws here and leaves writer null, so setOutput can be
                // retried.
                writer = new OutputStreamWriter(out, encoding);
        }

        public final void close() throws IOException {
                if (writer != null) {
                        // Cleared before closing, so setOutput can open a new output even when
                        // close throws.
                        final OutputStreamWriter osw = writer;
                        writer = null;
                        osw.close();
                }
                if (outputStream != null) {
                        // The stream was already closed through the writer; only the reference is
                        // dropped here.
                        outputStream = null;
                }
        }
}
