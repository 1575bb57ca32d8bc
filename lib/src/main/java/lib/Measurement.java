/*
 * Holds one immutable result: an integer value with a decimal count, a prefix code (multiple), a
 * unit code, bit flags, and the id, checksum, scale and creation time that go with it. Static
 * lookups turn the multiple and unit codes into text such as "Ki" and "B/s", and toDisplayString
 * joins that text to the value. The value shows either as a label for switch-like units or as a
 * number with its decimals placed. Unknown codes make the lookups throw IllegalArgumentException
 * instead of printing nothing.
 */
package lib;

/**
 * A single result statement
 */
public final class Measurement {

    /**
     * Raw integer; the shown number is value / 10^decimals, e.g. 1234 with 2 decimals prints as
     * 12.34.
     */
    public final int value;

    public final byte unit;

    /**
     * The number of decimals for the measured value
     */
    public final byte decimals;

    public final byte multiple;

    /**
     * Bit set built from the FLAG_ constants; the low three bits also form the type returned by
     * getType, and bit 7 turns on division by scale when formatting.
     */
    public final byte flags;

    public final long checksum;

    /**
     * Seconds since the epoch from the full constructor, 0 from the four-argument one, and carried
     * over unchanged by copy.
     */
    public final int createdTime;

    /**
     * Divisor applied to value by appendValue when flags has bit 7 set; 0 disables it.
     */
    public final int scale;
    public final int id;


    public Measurement(int id, int value, byte decimals, byte multiple,
                       byte unit, byte flags, long checksum, int scale) {
        // A negative value is rejected only when bit 1 (FLAG_DEDUP_KEY) is set and the unit is not
        // pass/fail; otherwise negatives are accepted.
        if (value < 0 && unit != UNIT_PASS_FAIL && (flags & 2) != 0) {
            throw new IllegalArgumentException("value should be >= 0");
        }
        if (decimals < 0) {
            throw new IllegalArgumentException("decimals should be >=0");
        }
        if (id <= 0) {
            throw new IllegalArgumentException("id missing");
        }
        this.id = id;
        this.value = value;
        this.decimals = decimals;
        this.multiple = multiple;
        this.unit = unit;
        this.flags = flags;
        this.checksum = checksum;
        this.scale = scale;
        this.createdTime = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Builds a plain integer measurement with no decimals, multiple, checksum or scale and a
     * createdTime of 0; decimals need no check because they are fixed at 0.
     */
    public Measurement(int id, int value, byte unit, byte flags) {
        if (value < 0 && unit != Measurement.UNIT_PASS_FAIL && (flags & 2) != 0) {

            throw new IllegalArgumentException("value should be >= 0");
        }
        if (id <= 0) {

            throw new IllegalArgumentException("id missing");
        }
        this.id = id;
        this.value = value;
        this.decimals = 0;
        this.multiple = Measurement.MULTIPLE_NONE;
        this.unit = unit;
        this.flags = flags;
        this.checksum = 0;
        this.scale = 0;
        this.createdTime = 0;
    }
    

    /**
     * Used by copy: skips validation and keeps the given createdTime instead of reading the clock.
     */
    private Measurement(int id, int value, byte decimals, byte multiple,
                       byte unit, byte flags, long checksum, int scale, int createdTime) {
        this.id=id;
        this.value=value;
        this.decimals=decimals;
        this.multiple=multiple;
        this.unit=unit;
        this.flags=flags;
        this.checksum=checksum;
        this.scale=scale;
        this.createdTime=createdTime;
    }
    

    /**
     * Times in nanoseconds (10^-9)
     */
    public static final byte MULTIPLE_NANO = 52;

    /**
     * Times in microseconds (10^-6)
     */
    public static final byte MULTIPLE_MICRO = 51;

    /**
     * Times in milliseconds (10^-3)
     */
    public static final byte MULTIPLE_MILLI = 50;
    
    /**
     * Times in kilos (10^3)
     */
    public static final byte MULTIPLE_KILO = 1;

    /**
     * Times in kibis (1024)
     */
    public static final byte MULTIPLE_KIBI = 100;

    /**
     * Times in megas (10^6)
     */
    public static final byte MULTIPLE_MEGA = 2;

    /**
     * Times in mebis (1024^2)
     */
    public static final byte MULTIPLE_MEBI = 101;

    /**
     * Times in gigas (10^9)
     */
    public static final byte MULTIPLE_GIGA = 3;

    /**
     * Times in gibis (1024^3)
     */
    public static final byte MULTIPLE_GIBI = 102;

    public static final byte MULTIPLE_NONE = 0;
    
    // No units
    public static final byte UNIT_NONE = 0;

    // Hours
    public static final byte UNIT_HOURS = 28;

    // Seconds
    public static final byte UNIT_SECONDS = 14;

    // Bytes
    public static final byte UNIT_BYTES = 2;

    // Bytes per second
    public static final byte UNIT_BPS = 3;

    // Operations
    public static final byte UNIT_FLOPS = 4;

    // Operations per second
    public static final byte UNIT_FLOPSPS = 5;

    // Number of pixels
    public static final byte UNIT_PIXELS = 6;

    // pixels per second
    public static final byte UNIT_PIXELSPS = 7;

    // The number of polygons
    public static final byte UNIT_POLYGONS = 8;

    // Polygons per second
    public static final byte UNIT_POLYGONSPS = 9;

    public static final byte UNIT_TEXELS = 10;

    public static final byte UNIT_TEXELSPS = 11;

    public static final byte UNIT_FRAMES = 12;

    public static final byte UNIT_FRAMESPS = 13;

    public static final byte UNIT_BATCHESPS = 32;

    // Values are mapped so either Pass or Fail
    public static final byte UNIT_PASS_FAIL = 15;

    // Vertices per second
    public static final byte UNIT_VERTICESPS = 24;

    public static final byte UNIT_LINEAR = 21;

    public static final byte UNIT_NEARESTNEIGHBOUR = 22;

    public static final byte UNIT_FLATLIGHTING = 17;

    public static final byte UNIT_SMOOTHLIGHTING = 19;

    public static final byte UNIT_PERVERTEXLIGHTING_OFF = 20;

    public static final byte UNIT_PERVERTEXLIGHTING_ON = 16;

    public static final byte UNIT_CLIP_OFF = 25;

    public static final byte UNIT_CLIP_ON = 23;

    // Labelled Off / On
    public static final byte UNIT_OFF_ON = 27;

    public static final byte UNIT_LEVEL_FILTER = 30;

    public static final byte UNIT_SHADING = 31;

  
    
   /**
    * FLAG_DEDUP_KEY and FLAG_SUMMARY_VALUE fall inside the low three bits that getType returns.
    */
   public static final byte FLAG_VALUE_SMALLER_IS_BETTER = (byte) (1 << 5);

    public static final byte FLAG_INCLUDE_IN_SCORE = (byte) (1 << 3);

    public static final byte FLAG_DEDUP_KEY = 1 << 1;

    public static final byte FLAG_SUMMARY_VALUE = 1 << 2;

    /**
     * Decimal multiples get SI letters and the binary ones (codes 100 to 102) IEC letters;
     * MULTIPLE_NONE gives an empty prefix and any other code throws.
     */
    private static String prefixFor(byte multiple) {
        switch (multiple) {
        case MULTIPLE_NONE:
                return "";
        case MULTIPLE_NANO:
                return "n";
        case MULTIPLE_MICRO:
                return "mu";

        case MULTIPLE_MILLI:
                return "m";

        case MULTIPLE_KIBI:
                return "Ki";

        case MULTIPLE_MEBI:
                return "Mi";

        case MULTIPLE_GIBI:
                return "Gi";
                
        case MULTIPLE_KILO:
                return "k";

        case MULTIPLE_MEGA:
                return "M";

        case MULTIPLE_GIGA:
                return "G";

        default:
              throw new IllegalArgumentException("No prefix for multiple:" +
                                                 multiple);
        }
    }

    /**
     * Switch-like units, UNIT_NONE and codes 1 and 29 map to an empty symbol, which
     * toDisplayString then leaves out together with its separating space.
     */
    public static final String unitSymbol(byte unit) {
        switch (unit) {
            case UNIT_BPS:
                return "B/s";
            case UNIT_PASS_FAIL:
            case UNIT_CLIP_OFF:
            case UNIT_CLIP_ON:
            case UNIT_OFF_ON:
            case UNIT_LEVEL_FILTER:
            case UNIT_SHADING:
            case UNIT_FLATLIGHTING:
            case UNIT_PERVERTEXLIGHTING_ON:
            case UNIT_SMOOTHLIGHTING:
            case UNIT_PERVERTEXLIGHTING_OFF:
            case UNIT_LINEAR:
            case UNIT_NEARESTNEIGHBOUR:
            case UNIT_NONE:
            case 1:
            case 29:
                return "";
            case UNIT_BYTES:
                return "B";
            case UNIT_FLOPS:
                return "Ops";
            case UNIT_FLOPSPS:
                return "Ops/s";
            case UNIT_PIXELS:
                return "Pixels";
            case UNIT_PIXELSPS:
                return "Pixels/s";
            case UNIT_POLYGONS:
                return "Polygons";
            case UNIT_POLYGONSPS:
                return "Polygons/s";
            case UNIT_TEXELS:
                return "Texels";
            case UNIT_TEXELSPS:
                return "Texels/s";
            case UNIT_FRAMES:
                return "Frames";
            case UNIT_FRAMESPS:
                return "FPS";
            case UNIT_BATCHESPS:
                return "Batches/s";
            case UNIT_VERTICESPS:
                return "Vertices/s";
            case UNIT_SECONDS:
                return "s";
            case UNIT_HOURS:
                return "h";
   
            default:
                throw new IllegalArgumentException("No string for unit:" + unit);
        }
    }

    public static final String format(byte unit, byte multiple) {
        // Prefix then symbol, e.g. MULTIPLE_KIBI with UNIT_BPS gives "KiB/s"; an unknown code in
        // either throws.
        return new StringBuffer().append(prefixFor(multiple)).append(unitSymbol(unit)).toString();
    }

    /**
     * Whether the value of this measurement is shown as a textual label
     */
    public final boolean isLabelled() {
        return label() != null;
    }

    /**
     * Returns null for units without labels and also for a labelled unit whose value has no label,
     * such as 5 for UNIT_SHADING, so that value falls back to numeric display. Pass/fail and
     * off/on treat every nonzero value as OK or On.
     */
    private String label() {
        switch (unit) {
            case Measurement.UNIT_PASS_FAIL:
                return value == 0 ? "Failed" : "OK";
            case Measurement.UNIT_OFF_ON:
              return (value == 0 ? "Off" : "On");
            case 29:
              if (value == 0)
                return "Nearest";
              if (value == 1)
                return "Linear";
              break;
            case Measurement.UNIT_LEVEL_FILTER:
              if (value == 0)
                return "Base Level";
              if (value == 2)
                return "Linear";
              if (value == 1)
                return "Nearest";
              break;
            case Measurement.UNIT_SHADING:
              if (value == 0)
                return "Flat";
              if (value == 1)   
                return "Smooth";
              break;
           
            default:
                return null;
        }
        return null;
    }

    private void appendValue(StringBuffer b) {
        String s;
        if ((s = label()) != null) {
            b.append(s);
            return;
        }
        int v = value;
        // flags is a byte, so after widening ~0x7f keeps only its sign bit: division by scale
        // happens only when bit 7 is set, and a zero scale is skipped to avoid dividing by zero.
        // Integer division drops the remainder.
        if ((flags & ~0x7f) != 0 && scale != 0) {
            v /= scale;
        }

        if (decimals != 0) { // Fractional numbers
            // mult becomes 10^decimals, e.g. 100 for 2 decimals.
            int mult = 1;
            for (int i = 0; i < decimals; i++) {
                mult *= 10;
            }
            // With v = -5 and 2 decimals, v / 100 is 0, so the sign must be written here; v = -105
            // already prints its integer part as -1.
            if (v < 0 && v / mult == 0) {
                b.append('-'); // the integer part 0 carries no sign
            }
            b.append(v / mult); // Integer part
            b.append('.');
            int start = b.length();

            // The remainder keeps the sign of v, hence the absolute value.
            b.append(Math.abs(v % mult)); // Fractional part

            int digits = b.length() - start;

            // Puts back leading zeros lost by printing the remainder as a number: v = 1205 with 2
            // decimals gives "12." then "5", one digit short, so a "0" is inserted to make
            // "12.05".
            if (digits < decimals) {
                char[] zeros = new char[decimals - digits];
                for (int i = 0; i < zeros.length; i++) {
                    zeros[i] = '0';
                }
                b.insert(start, zeros);
            }
        } else { // No decimals, just display the value
            b.append(v);
        }
    }

    /**
     * Value followed by a space and the unit text, e.g. value 3, 1 decimal, MULTIPLE_KIBI and
     * UNIT_BYTES give "0.3 KiB". The unit text is looked up first, so an unknown code throws even
     * for labelled values.
     */
    public final String toDisplayString() {
        String s = format(unit, multiple);
        StringBuffer b = new StringBuffer(16 + s.length());
        appendValue(b);

        if (s.length() > 0) {
            b.append(" ").append(s);
        }
        return b.toString();
    }

    /**
     * The duplicate passes isSameAs against the original, createdTime included.
     */
    public final Measurement copy() {
        return new Measurement(id, value, decimals, multiple, unit, flags, checksum, scale, createdTime);
    }
    
    /**
     * Returns the lowest value, keeping the earliest on ties; decimals, multiple and unit are
     * ignored, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static final Measurement findMin(Measurement[] measurements) {
      Measurement min = measurements[0];
      for (int i = 1; i < measurements.length; i++) {
       if (measurements[i].value < min.value) {
        min = measurements[i];
      }
      }
      return min;
      
    }

    /**
     * Compares all nine fields, createdTime included, so two measurements built separately with
     * the full constructor differ if created in different seconds.
     */
    public final boolean isSameAs(Measurement other) {
        if (value != other.value) return false;
        if (unit != other.unit) return false;
        if (decimals != other.decimals) return false;
        if (multiple != other.multiple) return false;
        if (flags != other.flags) return false;
        if (id != other.id) return false;
        if (checksum != other.checksum) return false;
        if (scale != other.scale) return false;
        if (createdTime != other.createdTime) return false;

        return true;
    }

    /**
     * Low three bits of flags, which include FLAG_DEDUP_KEY and FLAG_SUMMARY_VALUE.
     */
    public final byte getType() {
        return (byte) (flags & 0x07);
    }
    
    
   
}
