/*
 * Turns each Graphics3D property with a non-null value into an InfoItem named "m3g." plus the key,
 * then appends one item saying whether an ImageDiffTest run found bilinear filtering visible. The
 * lifecycle methods are empty, so getItems() depends on no earlier call.
 */
package m3g;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.m3g.Graphics3D;

import lib.InfoItem;
import lib.Preferences;
import lib.Root;
import lib.SysInfoModule;

/**
 * The m3g system information: the properties of the 3D API and whether
 * bilinear texture filtering gives a visible difference.
 */
public final class M3GSysInfo implements SysInfoModule {

	public final void init(Root root, Preferences preferences) {
	}

	public final void activate() {
	}

	public final void reset() {
	}

	public final void dispose() {
	}

	public final InfoItem[] getItems() {
		Hashtable properties = Graphics3D.getProperties();
		// One slot beyond the properties for the filtering item.
		InfoItem[] items = new InfoItem[properties.size() + 1];
		int count = 0;
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Object value = properties.get(key);
			String name = "m3g." + key;
			if (value instanceof Integer) {
				// Both unit 6 and unit 21 make compareValue compare these numerically.
				items[count++] = new InfoItem(name, key, ((Integer) value).intValue(), (byte) 0,
						key.endsWith("Dimension") ? (byte) 6 : (byte) 21);
			} else if (value instanceof Boolean) {
				boolean flag = ((Boolean) value).booleanValue();
				items[count++] = new InfoItem(name, key, flag, flag ? "Supported" : "Not Supported", (byte) 17);
			} else if (value != null) {
				items[count++] = new InfoItem(name, key, value.toString(), (byte) 18);
			}
		}
		// The image test runs again on every call.
		boolean filtering = new ImageDiffTest().imagesDiffer();
		items[count] = new InfoItem("m3g.bilinearFiltering", "Bilinear Filtering", filtering,
				filtering ? "Supported" : "Not Supported", (byte) 17);
		return items;
	}
}
