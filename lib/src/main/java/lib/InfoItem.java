package lib;

/**
 * A node of the system information tree: a group (unit 20), a list
 * (unit 19, one child per entry) or a value (a version, a text, a
 * boolean or a number with its multiple and unit).
 * The name is the full dotted key, e.g. "main.midpVersion".
 */
public final class InfoItem {
    public final String name;

    public final String label;

    /** true when supported or present */
    public final boolean flag;

    public final String value;

    public final int intValue;

    /** the multiple of intValue */
    public final byte multiple;

    public final byte unit;

    public InfoItem firstChild;

    public InfoItem nextSibling;

    private InfoItem(String name, String label, boolean flag, String value,
            int intValue, byte multiple, byte unit) {
        this.name = name;
        this.label = label;
        this.flag = flag;
        this.value = value;
        this.intValue = intValue;
        this.multiple = multiple;
        this.unit = unit;
    }

    public InfoItem(String name, String label, String value, byte unit) {
        // A group (unit 20) is always flagged and a list (unit 19) never is; any other unit is
        // flagged when a value is given.
        this(name, label, unit == 20 || (unit != 19 && value != null), value,
                0, (byte) 0, unit);
    }

    public InfoItem(String name, String label, boolean flag, byte unit) {
        this(name, label, flag, null, 0, (byte) 0, unit);
    }

    public InfoItem(String name, String label, boolean flag, String value,
            byte unit) {
        this(name, label, flag, value, 0, (byte) 0, unit);
    }

    /** A list: one child per string */
    public InfoItem(String name, String label, String[] values, byte unit) {
        // The list is flagged only when it has at least one entry; entries are named "name.0",
        // "name.1" and so on, with unit 18.
        this(name, label, values.length > 0, null, 0, (byte) 0, unit);
        for (int i = 0; i < values.length; ++i)
            addChild(new InfoItem(name + "." + i, null, values[i], (byte) 18));
    }

    public InfoItem(String name, String label, int intValue, byte multiple,
            byte unit) {
        this(name, label, true, Integer.toString(intValue), intValue,
                multiple, unit);
    }

    public final String getParentName() {
        int i = this.name.lastIndexOf('.');
        // A name without a dot is a top-level item, whose parent name is "".
        return i < 0 ? "" : this.name.substring(0, i);
    }

    public final String getShortName() {
        // With no dot, lastIndexOf gives -1, so the whole name is returned.
        return this.name.substring(this.name.lastIndexOf('.') + 1);
    }

    /** Appends a child, keeping the order of addition */
    public final void addChild(InfoItem child) {
        if (this.firstChild == null) {
            this.firstChild = child;
            return;
        }
        InfoItem last = this.firstChild;
        // Each append walks the whole sibling chain.
        while (last.nextSibling != null)
            last = last.nextSibling;
        last.nextSibling = child;
    }

    private boolean isInt() {
        // Units 1 to 14 and 21 hold numbers and compare through intValue.
        return (this.unit >= 1 && this.unit <= 14) || this.unit == 21;
    }

    /**
     * Compares the value with the given one: numerically for numbers,
     * part by part for dotted versions ("1.10" > "1.9").
     * An item that is not present is smaller than any value.
     */
    public final int compareValue(String other) {
        if (isInt()) {
            // A non-numeric operand throws NumberFormatException.
            int o = Integer.parseInt(other);
            return this.intValue < o ? -1 : (this.intValue > o ? 1 : 0);
        }
        // An item that is not present is smaller even than an empty operand.
        if (!this.flag || this.value == null)
            return -1;
        // Non-digits inside a part are skipped and a missing part counts as 0, so "1.0" equals "1"
        // and "1.10" beats "1.9" (10 > 9).
        int i = 0, j = 0;
        while (i < this.value.length() || j < other.length()) {
            int a = 0, b = 0;
            for (; i < this.value.length() && this.value.charAt(i) != '.'; ++i)
                if (Character.isDigit(this.value.charAt(i)))
                    a = a * 10 + this.value.charAt(i) - '0';
            for (; j < other.length() && other.charAt(j) != '.'; ++j)
                if (Character.isDigit(other.charAt(j)))
                    b = b * 10 + other.charAt(j) - '0';
            if (a != b)
                return a < b ? -1 : 1;
            // Steps past the dot; an index beyond the end just reads as an empty part.
            ++i;
            ++j;
        }
        return 0;
    }

    /** Whether the value, or any entry of a list, contains the text */
    public final boolean contains(String text) {
        if (this.value != null && this.value.indexOf(text) >= 0)
            return true;
        for (InfoItem c = this.firstChild; c != null; c = c.nextSibling)
            if (c.contains(text))
                return true;
        return false;
    }

    public final String toString() {
        return this.name + ": " + (this.value != null ? this.value : "");
    }
}
