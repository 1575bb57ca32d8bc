/*
 * Runs fixed, deeply nested sequences of add, subtract and XOR steps over static int words, and
 * each step takes keys[++kid & kmask] from a shared key table. All mixing state is static and
 * shared, so keys and kmask must be set first, with kmask non-negative and below keys.length. kid
 * advances once per step, so consecutive calls continue through the table. encryptBlock changes
 * only data0 and data1, decryptBlock only data0 to data3, and digest folds all eight words.
 * Instances only form a linked chain that clearChain takes apart.
 */
package jvmtest;

/** Mixing rounds that combine static data words with a key table. */
final class Mixer {

    /**
     * Successor in the chain; null ends it.
     */
    private Mixer next;

    public Mixer(Mixer next) {
        this.next = next;
    }

    /** Unlinks every node of the chain that starts here. */
    public final void clearChain() {
        // Walks iteratively and saves each successor before nulling the link, so a long chain
        // needs no extra stack. A cycle also ends, because revisiting an already cleared node
        // yields a null successor.
        Mixer curr = this;
        while (curr != null) {
            Mixer next = curr.next;
            curr.next = null;
            curr = next;
        }
    }

    /*
     *  Fields for the key table
     */

    /** Key table. */
    static int[] keys;

    /** Key table index. */
    static volatile int kid;

    /** Data words. */
    static volatile int data0, data1, data2, data3, data4, data5, data6, data7;

    /** Bit mask for key index wrapping. */
    static int kmask;

    /** Just resets the fields to default values. */
    public static void resetState() {
        // After this, keys is null, so any mixing call throws NullPointerException until a new
        // table is assigned. kid restarts at 0, so the first step after new keys and kmask are set
        // reads keys[1 & kmask].
        keys     = null;
        kid      = 0;
        data0 = data1 = data2 = data3 = data4 = data5 = data6 = data7 = 0;
        kmask    = 0;
    }

    public static int digest() {
        // data4 to data7 are not touched by any round here, so they enter the XOR exactly as last
        // assigned.
        return data0 ^ data1 ^ data2 ^ data3 ^ data4 ^ data5 ^ data6 ^ data7;
    }

    /*
     *  Two data words.
     */

    private static void mixPairXor() {
        // Pre-increment moves kid before the lookup, so with kid 0 and kmask 7 this reads keys[1]
        // and then keys[2]. Masking with a non-negative kmask keeps the index in 0..kmask even
        // after kid overflows to negative values.
        data0 ^= keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
    }

    private static void mixPairSub() {
        // int arithmetic wraps silently, so subtraction works modulo 2^32 and never throws.
        data0 -= keys[++kid & kmask];
        data1 -= keys[++kid & kmask];
    }

    private static void mixSubXor() {
        data0 -= keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
    }

    private static void roundA() {
        // Consumes 26 keys: one here, two for each of the 12 pair calls and one at the end. roundB
        // and roundC use the same count, so each of the three advances kid by 26.
        data0 -= keys[++kid & kmask];
        mixPairSub();
        mixPairSub();
        mixSubXor();
        mixPairSub();
        mixPairSub();
        mixSubXor();
        mixPairXor();
        mixSubXor();
        mixPairSub();
        mixPairXor();
        mixSubXor();
        mixPairSub();
        // The closing step on data1 mirrors the opening step on data0; every two-word round
        // brackets its calls this way. Order matters because subtraction and XOR on the same word
        // do not commute.
        data1 -= keys[++kid & kmask];
    }

    private static void roundB() {
        data0 += keys[++kid & kmask];
        mixPairXor();
        mixPairXor();
        mixPairXor();
        mixPairXor();
        mixSubXor();
        mixPairXor();
        mixPairSub();
        mixPairSub();
        mixPairSub();
        mixPairSub();
        mixPairSub();
        mixPairSub();
        data1 ^= keys[++kid & kmask];
    }

    private static void roundC() {
        data0 -= keys[++kid & kmask];
        mixPairSub();
        mixSubXor();
        mixPairXor();
        mixPairSub();
        mixPairXor();
        mixPairSub();
        mixPairXor();
        mixPairXor();
        mixSubXor();
        mixSubXor();
        mixPairXor();
        mixSubXor();
        data1 += keys[++kid & kmask];
    }

    private static void roundD() {
        // Takes 1 + 12 × 26 + 1 = 314 keys; roundE and roundF nest the same way and also take 314.
        data0 ^= keys[++kid & kmask];
        roundC();
        roundC();
        roundC();
        roundC();
        roundB();
        roundA();
        roundB();
        roundC();
        roundA();
        roundA();
        roundC();
        roundA();
        data1 ^= keys[++kid & kmask];
    }

    private static void roundE() {
        data0 -= keys[++kid & kmask];
        roundB();
        roundC();
        roundC();
        roundC();
        roundB();
        roundB();
        roundA();
        roundA();
        roundA();
        roundA();
        roundB();
        roundC();
        data1 += keys[++kid & kmask];
    }

    private static void roundF() {
        data0 ^= keys[++kid & kmask];
        roundA();
        roundA();
        roundA();
        roundC();
        roundB();
        roundA();
        roundC();
        roundC();
        roundA();
        roundA();
        roundB();
        roundB();
        data1 -= keys[++kid & kmask];
    }

    private static void roundG() {
        // Takes 2 + 12 × 314 = 3770 keys, as do roundH and roundI.
        data0 += keys[++kid & kmask];
        roundF();
        roundE();
        roundF();
        roundE();
        roundE();
        roundE();
        roundD();
        roundE();
        roundF();
        roundE();
        roundE();
        roundF();
        data1 ^= keys[++kid & kmask];
    }

    private static void roundH() {
        data0 -= keys[++kid & kmask];
        roundE();
        roundF();
        roundD();
        roundD();
        roundF();
        roundD();
        roundF();
        roundF();
        roundE();
        roundD();
        roundD();
        roundD();
        data1 += keys[++kid & kmask];
    }

    private static void roundI() {
        data0 -= keys[++kid & kmask];
        roundD();
        roundE();
        roundD();
        roundE();
        roundF();
        roundF();
        roundF();
        roundE();
        roundE();
        roundD();
        roundD();
        roundE();
        data1 += keys[++kid & kmask];
    }

    static public final void encryptBlock() {
        // One call performs 2 + 12 × 3770 = 45242 lookups, so kid ends 45242 higher and the next
        // call starts from that table position. Only data0 and data1 change.
        data0 += keys[++kid & kmask];
        roundH();
        roundH();
        roundH();
        roundH();
        roundH();
        roundG();
        roundI();
        roundG();
        roundG();
        roundG();
        roundH();
        roundG();
        data1 ^= keys[++kid & kmask];
    }

    /*
     *  Four data words.
     */

    private static void quadXor() {
        // XORs keys into data0 and data1 but subtracts from data2 and data3, using four lookups.
        data0 ^= keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
        data2 -= keys[++kid & kmask];
        data3 -= keys[++kid & kmask];
    }

    private static void quadSubXor() {
        // Subtracts from data0, data2 and data3 and XORs into data1, using four lookups.
        data0 -= keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
        data2 -= keys[++kid & kmask];
        data3 -= keys[++kid & kmask];
    }

    private static void quadSub() {
        data0 -= keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
        data2 -= keys[++kid & kmask];
        data3 -= keys[++kid & kmask];
    }

    private static void quadRoundA() {
        // Takes 2 + 12 × 4 + 2 = 52 keys, as do quadRoundB and quadRoundC.
        data0 ^= keys[++kid & kmask];
        data1 += keys[++kid & kmask];
        quadSub();
        quadSubXor();
        quadXor();
        quadSub();
        quadSubXor();
        quadSubXor();
        quadXor();
        quadXor();
        quadXor();
        quadXor();
        quadXor();
        quadSub();
        data2 += keys[++kid & kmask];
        data3 -= keys[++kid & kmask];
    }

    private static void quadRoundB() {
        data0 -= keys[++kid & kmask];
        data1 -= keys[++kid & kmask];
        quadSubXor();
        quadSubXor();
        quadSubXor();
        quadSub();
        quadSubXor();
        quadSubXor();
        quadSub();
        quadXor();
        quadSubXor();
        quadXor();
        quadSubXor();
        quadXor();
        data2 += keys[++kid & kmask];
        data3 ^= keys[++kid & kmask];
    }

    private static void quadRoundC() {
        data0 ^= keys[++kid & kmask];
        data1 += keys[++kid & kmask];
        quadSub();
        quadXor();
        quadSub();
        quadSub();
        quadSub();
        quadSub();
        quadSub();
        quadSubXor();
        quadXor();
        quadSubXor();
        quadSub();
        quadXor();
        data2 += keys[++kid & kmask];
        data3 ^= keys[++kid & kmask];
    }

    private static void quadRoundD() {
        // Takes 4 + 12 × 52 = 628 keys; quadRoundE and quadRoundF match.
        data0 += keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
        quadRoundB();
        quadRoundB();
        quadRoundC();
        quadRoundC();
        quadRoundC();
        quadRoundB();
        quadRoundB();
        quadRoundA();
        quadRoundA();
        quadRoundA();
        quadRoundA();
        quadRoundB();
        data2 ^= keys[++kid & kmask];
        data3 += keys[++kid & kmask];
    }

    private static void quadRoundE() {
        data0 ^= keys[++kid & kmask];
        data1 += keys[++kid & kmask];
        quadRoundA();
        quadRoundA();
        quadRoundC();
        quadRoundB();
        quadRoundA();
        quadRoundC();
        quadRoundC();
        quadRoundA();
        quadRoundA();
        quadRoundB();
        quadRoundB();
        quadRoundB();
        data2 += keys[++kid & kmask];
        data3 ^= keys[++kid & kmask];
    }

    private static void quadRoundF() {
        data0 -= keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
        quadRoundB();
        quadRoundB();
        quadRoundB();
        quadRoundA();
        quadRoundB();
        quadRoundC();
        quadRoundB();
        quadRoundB();
        quadRoundC();
        quadRoundC();
        quadRoundB();
        quadRoundB();
        data2 ^= keys[++kid & kmask];
        data3 += keys[++kid & kmask];
    }

    private static void quadRoundG() {
        // Takes 4 + 12 × 628 = 7540 keys, as do quadRoundH and quadRoundI.
        data0 += keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
        quadRoundD();
        quadRoundF();
        quadRoundF();
        quadRoundE();
        quadRoundD();
        quadRoundD();
        quadRoundD();
        quadRoundD();
        quadRoundE();
        quadRoundD();
        quadRoundE();
        quadRoundD();
        data2 -= keys[++kid & kmask];
        data3 ^= keys[++kid & kmask];
    }

    private static void quadRoundH() {
        data0 ^= keys[++kid & kmask];
        data1 ^= keys[++kid & kmask];
        quadRoundE();
        quadRoundE();
        quadRoundD();
        quadRoundD();
        quadRoundE();
        quadRoundD();
        quadRoundD();
        quadRoundE();
        quadRoundE();
        quadRoundE();
        quadRoundE();
        quadRoundE();
        data2 += keys[++kid & kmask];
        data3 ^= keys[++kid & kmask];
    }

    private static void quadRoundI() {
        data0 += keys[++kid & kmask];
        data1 += keys[++kid & kmask];
        quadRoundD();
        quadRoundE();
        quadRoundD();
        quadRoundF();
        quadRoundF();
        quadRoundF();
        quadRoundD();
        quadRoundD();
        quadRoundE();
        quadRoundF();
        quadRoundD();
        quadRoundD();
        data2 -= keys[++kid & kmask];
        data3 ^= keys[++kid & kmask];
    }

    static public final void decryptBlock() {
        // One call performs 4 + 12 × 7540 = 90484 lookups on data0 to data3 and advances kid by
        // that many. It leaves data4 to data7 untouched.
        data0 += keys[++kid & kmask];
        data1 += keys[++kid & kmask];
        quadRoundH();
        quadRoundI();
        quadRoundG();
        quadRoundH();
        quadRoundH();
        quadRoundH();
        quadRoundI();
        quadRoundI();
        quadRoundH();
        quadRoundG();
        quadRoundI();
        quadRoundI();
        data2 -= keys[++kid & kmask];
        data3 -= keys[++kid & kmask];
    }

}
