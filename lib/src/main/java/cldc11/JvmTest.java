/*
 * Adds thirteen floating-point micro-benchmarks to the inherited jvmtest.JvmTest and picks one
 * through runTest by a one-byte test id, handing any other id to the superclass. While
 * calibrating, each benchmark returns a fallback result at once. Otherwise it builds an input
 * table from the inherited random ints or longs, starts the clock and runs loopLimit passes that
 * each walk nine consecutive slots of a results array. It then stops the clock and passes a
 * checksum of the results to buildResults. Float and double tables are cached in two fields, and
 * building either first calls releaseCaches, so within this class at most one is held at a time.
 */
package cldc11;

import lib.Measurement;

/**
 * Besides the protected fields, only runTest and releaseCaches are reachable from outside. Every
 * private method is reached from runTest's switch, either directly or through a benchmark.
 */
public class JvmTest extends jvmtest.JvmTest {
    /**
     * Each test id is a char literal narrowed to byte. The switch in runTest needs them distinct.
     * Several benchmarks also use TEST_FLOAT_ADD, TEST_DOUBLE_ADD or TEST_DOUBLE_MIXED_ADD as
     * indexes into the inherited usedOps array.
     */
    private static final byte TEST_FLOAT_ADD = 'M';
    private static final byte TEST_FLOAT_MIXED_ADD = 'N';
    private static final byte TEST_FLOAT_MUL = 'O';
    private static final byte TEST_FLOAT_DIV = 'P';
    private static final byte TEST_FLOAT_MIN_MAX = 'Q';
    private static final byte TEST_DOUBLE_ADD = 'R';
    private static final byte TEST_DOUBLE_MIXED_ADD = 'S';
    private static final byte TEST_DOUBLE_MUL = 'T';
    private static final byte TEST_DOUBLE_DIV = 'U';
    private static final byte TEST_DOUBLE_MIN_MAX = 'V';
    private static final byte TEST_SIN_COS = 'W';
    private static final byte TEST_SQRT = 'X';
    private static final byte TEST_TAN = 'Y';

    /**
     * These hold the last float or double input table so that the next benchmark of the same width
     * reuses it instead of rebuilding it. Null means nothing is cached.
     */
    protected float[] cachedFloats = null;
    protected double[] cachedDoubles = null;

    /**
     * Calls the superclass version first, then drops both cached tables. It clears the inherited
     * root.gcTimed flag only when at least one array was actually dropped, so with nothing cached
     * the flag is left alone.
     */
    protected final void releaseCaches() {
        super.releaseCaches();
        if (cachedFloats != null) {
            cachedFloats = null;
            root.gcTimed = false;
        }
        if (cachedDoubles != null) {
            cachedDoubles = null;
            root.gcTimed = false;
        }
    }

    // Folds exponents and mantissas of all values into one checksum; NaN and infinity are rejected.
    private static long checksumFloats(float[] inputValues) {
        // Exponent fields are summed scaled by eight, and only the low 24 bits survive the final
        // mask. The mantissa total wraps at 40 bits, so shifting it left by 24 fills exactly the
        // 64 bits of the result.
        long mantissaSum = 0;
        long exponentSum = 0;
        float f;
        for(int i = 0; i < inputValues.length; ++i) {
            // A single NaN or infinite slot aborts the whole measurement. This is why the division
            // tests seed their registers with nonzero values: 0/0 would put NaN into a results
            // slot.
            if (Float.isNaN(f = inputValues[i]) || Float.isInfinite(f)) {
                throw new IllegalStateException();
            }
            int data = Float.floatToIntBits(f);
            // The masked value is non-negative, so the arithmetic shift moves the 8-bit exponent
            // to bits 3 to 10, which equals exponent times 8. Example: 1.0f (0x3f800000) adds 127
            // * 8 = 1016 here and 0 to mantissaSum.
            exponentSum += (data & 0x7f800000) >> 20;
            // Masking after every add keeps the total modulo 2^40, so it always fits in the bits
            // left above the 24-bit exponent part.
            mantissaSum = (mantissaSum + (data & 0x7fffff)) & 0xFFFFFFFFFFl;
        }
        // The exponent total is cut to 24 bits and placed below the mantissa total, so the two
        // parts never overlap.
        return (mantissaSum << 24) | (exponentSum & 0xffffff);
    }

    /**
     * Uses the same layout as checksumFloats, but the exponent is taken unscaled and only the low
     * 40 of the 52 mantissa bits are added.
     */
    private static long checksumDoubles(double[] inputValues) {
        long mantissaSum = 0;
        long exponentSum = 0;
        double f;
        for(int i = 0; i < inputValues.length; ++i) {
            if (Double.isNaN(f = inputValues[i]) || Double.isInfinite(f)) {
                throw new IllegalStateException();
            }
            long data = Double.doubleToLongBits(f);
            // The sign bit is masked off first, so the shift yields the biased exponent 0..2047.
            // Example: 1.5 (0x3ff8000000000000) adds 1023 here and nothing to mantissaSum, because
            // its only mantissa bit is bit 51, above the 40 bits kept.
            exponentSum +=  (data & 0x7ff0000000000000l) >> 52;
            mantissaSum = (mantissaSum + (data & 0xFFFFFFFFFFl)) & 0xFFFFFFFFFFl;
        }
        return (mantissaSum << 24) | (exponentSum & 0xffffff);
    }

    /**
     * Returns the cached table if there is one. Otherwise it makes one float per random int, with
     * random sign and mantissa and an exponent that rises across the array. An empty random array
     * gives an empty cached table; diff becomes infinite but is never used.
     */
    private float[] buildFloatTable() {
        if (cachedFloats!=null) {
            return cachedFloats;
        }
        // The random ints are fetched before releaseCaches runs. The local reference keeps them
        // usable whatever the release drops, and the release also discards any cached double
        // table.
        final int data[] = getRandomInts();
        releaseCaches();
        final float[] floats = new float[data.length];
        final float pivot = 102.0f;
        float exp = pivot;
        // exp climbs from 102 by 35 / length per element, so floor(exp) spans about 102..136. For
        // example, with 8192 entries, diff is about 0.00427.
        float diff = (239.0f - pivot * 2) / floats.length;
        for(int i = 0; i < data.length; ++i) {
            int rnd = data[i];
            // Keeps the random sign and 23 mantissa bits. It replaces the exponent with floor(exp)
            // plus the low four random exponent bits (0..15), giving biased exponents 102..151, so
            // magnitudes run from 2^-25 to just under 2^25. Since the field is never 0 or 255, no
            // value is zero, subnormal, infinite or NaN. The shift binds tighter than |, so only
            // the exponent sum is moved.
            int val = (rnd & 0x807fffff) // sign + mantissa
                    | (((((rnd & 0x7f800000)>>>23))&0xf /*exponent*/ )
                    +  (int)Math.floor(exp)) << 23;
            floats[i] = Float.intBitsToFloat(val);
            exp+=diff;
        }
        return cachedFloats = floats;
    }

    /**
     * This is the double counterpart of buildFloatTable: it reuses cachedDoubles if that is set,
     * otherwise it builds one value per random long and caches it.
     */
    private double[] buildDoubleTable() {
        if (cachedDoubles != null) {
            return cachedDoubles;
        }
        // The order matches buildFloatTable: random longs first, then releaseCaches, which also
        // drops any cached float table.
        final long[] data = getRandomLongs();
        releaseCaches();
        final float pivot = 820.0f;
        final double[] doubles = new double[data.length];
        float exp = pivot;
        // exp starts at 820 and rises by 376 / length per element, so floor(exp) spans about
        // 820..1195. For example, with 4096 entries the step is about 0.0918.
        float diff = (2016.0f - (pivot * 2)) / doubles.length;
        for(int i = 0; i < data.length; ++i) {
            final long value = data[i];
            long exponent = value & 0x7ff0000000000000l;
            // Adds the low five random exponent bits (0..31) to floor(exp), giving biased
            // exponents 820..1226, so magnitudes run from 2^-203 to just under 2^204. The sum is a
            // long because exponent is a long, so << 52 truly shifts by 52; an int operand would
            // shift by 52 mod 32 = 20.
            long val = (value & 0x800fffffffffffffl) // sign + mantissa
                       | (((exponent>>> 52) & 0x1f) + (int)Math.floor(exp)) << 52;
            final double dvalue = Double.longBitsToDouble(val);
            // This throws if the exponent ranges ever allowed zero, NaN or infinity. With the
            // present ranges it does not fire.
            if (dvalue == 0.0d || Double.isNaN(dvalue) || Double.isInfinite(dvalue)) {
                throw new IllegalStateException();
            }
            doubles[i] = dvalue;
            exp += diff;
        }
        return cachedDoubles = doubles;
    }

    /**
     * Builds a fresh, uncached table with random signs and magnitudes in [0.5, 1). It still calls
     * releaseCaches, so both cached tables are dropped even though nothing new is stored.
     */
    private double[] buildUnitDoubleTable() {
        final long[] data = getRandomLongs();
        releaseCaches();

        final double[] doubles = new double[data.length];
        // keeps sign and mantissa, fixes the exponent so magnitudes lie in [0.5, 1)
        final long expTag = 0x3fe0000000000000L;
        for (int i = 0; i < doubles.length; ++i) {
            // The mask keeps bit 63 and the 52 mantissa bits, and expTag sets biased exponent
            // 1022. Example: a random long of 0 gives 0x3fe0000000000000 = 0.5, and setting every
            // mantissa bit gives just under 1.0.
            final long mantissa   = 0x800fffffffffffffL;
            long data0 = (data[i] & mantissa) | expTag;
            doubles[i] = Double.longBitsToDouble(data0);
        }
        return doubles;
    }

    /**
     * Measures one float add per step. Each of nine registers is added into the current slot and
     * then reloaded from the table at that slot, so a loaded value is added one pass later.
     */
    private Measurement[] benchmarkFloatAdd() {
        usedOps[50] = 1;
        int compCounter = 0;
        // While calibrating, it returns the inherited fallback result before any table is built or
        // the clock is started.
        if (calibrating) {
            return fallbackResult(calibrationTime + 100);
        }
        float[] floats = buildFloatTable();
        // results has the table's length and starts at zero. A new array is made on every call, so
        // sums never carry over between runs.
        float[] results = new float[floats.length];
        // Table construction and advanceProgress happen before startTiming and startClock are
        // called.
        advanceProgress(100);

        // The two add tests pass calibrationTime here and to fallbackResult; every other benchmark
        // passes testTime.
        startTiming(calibrationTime);
        startClock();
        float f0 = 0;
        float f1 = 0;
        float f2 = 0;
        float f3 = 0;
        float f4 = 0;
        float f5 = 0;
        float f6 = 0;
        float f7 = 0;
        float f8 = 0;
        int j = 0;

        // loopLimit is an inherited field that is read on every pass. After the loop, j holds the
        // number of completed passes and goes to buildResults.
        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            // Each pass starts one after the previous pass's last slot and wraps with & 8191, so
            // the table needs at least 8192 entries. Example: pass one uses slots 1..9 and pass
            // two uses 10..18; slot 0 is reached only after the wrap.
            int curj = (compCounter& 8191);
            // Trace: in pass one, f0 is 0 and becomes floats[1]; in pass two, results[10] +=
            // floats[1]. So each lap, results[i] gains floats[i - 9] (mod 8192).
            results[curj] = results[curj] + f0;
            f0 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f1;
            f1 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f2;
            f2 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f3;
            f3 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f4;
            f4 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f5;
            f5 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f6;
            f6 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f7;
            f7 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f8;
            f8 = floats[curj];
            // the next pass continues after the last index used
            compCounter = curj;
        }
        stopClock();
        // The checksum runs after stopClock and reads every slot of results, so all stores made in
        // the loop affect the returned value.
        return buildResults(j, 9, (byte) 1, (byte) 5, checksumFloats(results));
    }

    /**
     * Each step adds a five-term signed sum of registers into the slot. It then reloads registers
     * in the rotation f2, f3 … f8, f0, f1, so later steps read values loaded earlier in the same
     * pass.
     */
    private Measurement[] benchmarkFloatMixedAdd() {
        usedOps[50] = 1;
        // Writes 9 at the TEST_FLOAT_ADD index and 1 at index 50. Every float benchmark except the
        // add test makes this same pair of writes.
        usedOps[TEST_FLOAT_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        float[] floats = buildFloatTable();
        float[] results = new float[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        float f0 = 0;
        float f1 = 0;
        float f2 = 0;
        float f3 = 0;
        float f4 = 0;
        float f5 = 0;
        float f6 = 0;
        float f7 = 0;
        float f8 = 0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 8191);
            // Example from pass one: all registers are 0, so results[1] gains 0 and f2 becomes
            // floats[1]. At slot 2, the term -f2 already uses that new value.
            results[curj] += f0 - f1 + f2 - f4 + f7;
            f2 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += f1 - f2 + f3 - f5 + f8;
            f3 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += f2 - f3 + f4 - f6 + f0;
            f4 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += f3 - f4 + f5 - f7 + f1;
            f5 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += f4 - f5 + f6 - f8 + f2;
            f6 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += f5 - f6 + f7 - f0 + f3;
            f7 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += f6 - f7 + f8 - f1 + f4;
            f8 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += f7 - f8 + f0 - f2 + f5;
            f0 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += f8 - f0 + f1 - f3 + f6;
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 36, (byte) 1, (byte) 5, checksumFloats(results));
    }

    /**
     * Uses the same rotation as the mixed-add test, but with products. Since registers start at 0,
     * a step adds 0 until all five of its factors have been loaded.
     */
    private Measurement[] benchmarkFloatMul() {
        usedOps[50] = 1;
        usedOps[TEST_FLOAT_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        float[] floats = buildFloatTable();
        float[] results = new float[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        float f0 = 0;
        float f1 = 0;
        float f2 = 0;
        float f3 = 0;
        float f4 = 0;
        float f5 = 0;
        float f6 = 0;
        float f7 = 0;
        float f8 = 0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 8191);
            // Each product has five factors below 2^25, so it stays below 2^125, which is within
            // float range.
            results[curj] = results[curj] + f0 * f1 * f2 * f4 * f7;
            f2 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f1 * f2 * f3 * f5 * f8;
            f3 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f2 * f3 * f4 * f6 * f0;
            f4 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f3 * f4 * f5 * f7 * f1;
            f5 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f4 * f5 * f6 * f8 * f2;
            f6 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f5 * f6 * f7 * f0 * f3;
            f7 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f6 * f7 * f8 * f1 * f4;
            f8 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f7 * f8 * f0 * f2 * f5;
            f0 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] = results[curj] + f8 * f0 * f1 * f3 * f6;
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 36, (byte) 1, (byte) 5, checksumFloats(results));
    }

    /**
     * Each step compares two registers and, depending on the outcome, adds the larger of one of
     * two other pairs. Because > is strict, a tie picks the second candidate; with all registers
     * at 0, the first step adds f4 = 0.
     */
    private Measurement[] benchmarkFloatMinMax() {
        usedOps[50] = 1;
        usedOps[TEST_FLOAT_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        float[] floats = buildFloatTable();
        float[] results = new float[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        float f0=0, f1=0,f2=0,f3=0,f4=0,f5=0,f6=0,f7=0,f8=0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 8191);
            results[curj] += (f0 <= f1) ? ((f1>f4) ? f1 : f4) : ((f2 > f7)? f2:f7);
            f2 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f1 <= f2) ? ((f2>f5) ? f2 : f5) : ((f3 > f8)? f3:f8);
            f3 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f2 <= f3) ? ((f3>f5) ? f3 : f5) : ((f4 > f0)? f4:f0);
            f4 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f3 <= f4) ? ((f4>f6) ? f4 : f6) : ((f5 > f1)? f5:f1);
            f5 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f4 <= f5) ? ((f5>f7) ? f5 : f7) : ((f6 > f2)? f6:f2);
            f6 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f5 <= f6) ? ((f6>f8) ? f6 : f8) : ((f7 > f3)? f7:f3);
            f7 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f6 <= f7) ? ((f7>f0) ? f7 : f0) : ((f8 > f4)? f8:f4);
            f8 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f7 <= f8) ? ((f8>f1) ? f8 : f1) : ((f0 > f5)? f0:f5);
            f0 = floats[curj];
            // the ninth step updates the same slot again
            results[curj] += (f8 <= f0) ? ((f0>f2) ? f0 : f2) : ((f1 > f6)? f1:f6);
            // The eighth and ninth steps share a slot, so the slot loaded into f1 here gets no
            // write in this pass, and the next pass starts after it. Example: pass one writes
            // slots 1..8, loads f1 from slot 9, and pass two starts at 10. 8192 leaves remainder 2
            // when divided by 9, so the skipped slots shift after each wrap.
            curj = ((curj + 1) & 8191);
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 18, (byte) 1, (byte) 5, checksumFloats(results));
    }

    /**
     * Uses the same rotation as the multiply test, with four divisions per step. The table holds
     * no zero, so after the registers are reloaded no divisor is zero.
     */
    private Measurement[] benchmarkFloatDiv() {
        usedOps[50] = 1;
        usedOps[TEST_FLOAT_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        float[] floats = buildFloatTable();
        float[] results = new float[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        // With zeros, the first step would compute 0/0 = NaN and checksumFloats would throw. With
        // 100, pass one adds (100/100)/100/100/100 = 1e-6 to results[1].
        float f0=100, f1=100,f2=100,f3=100,f4=100,f5=100,f6=100,f7=100,f8=100;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 8191);
            results[curj] += (f0 / f1) / f2 / f4 / f7;
            f2 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f1 / f2) / f3 / f5 / f8;
            f3 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f2 / f3) / f4 / f6 / f0;
            f4 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f3 / f4) / f5 / f7 / f1;
            f5 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f4 / f5) / f6 / f8 / f2;
            f6 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f5 / f6) / f7 / f0 / f3;
            f7 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f6 / f7) / f8 / f1 / f4;
            f8 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f7 / f8) / f0 / f2 / f5;
            f0 = floats[curj];
            curj = ((curj + 1) & 8191);
            results[curj] += (f8 / f0) / f1 / f3 / f6;
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 36, (byte) 1, (byte) 5, checksumFloats(results));
    }
    /**
     * This is the double version of benchmarkFloatAdd. The index wraps with & 4095, so the double
     * table needs at least 4096 entries, and results[i] gains floats[i - 9] (mod 4096) each lap.
     */
    private Measurement[] benchmarkDoubleAdd() {
        usedOps[50] = 1;
        int compCounter = 0;

        if (calibrating) {
            return fallbackResult(calibrationTime + 100);
        }

        double[] floats = buildDoubleTable();
        double[] results = new double[floats.length];
        advanceProgress(100);

        startTiming(calibrationTime);
        startClock();
        double f0 = 0;
        double f1 = 0;
        double f2 = 0;
        double f3 = 0;
        double f4 = 0;
        double f5 = 0;
        double f6 = 0;
        double f7 = 0;
        double f8 = 0;
        int j = 0;

        for (j = 0; j < loopLimit; j += 1) {
            compCounter += 1;
            int curj = ((compCounter) & 4095);
            results[curj] = results[curj] + f0;
            f0 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] = results[curj] + f1;
            f1 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] = results[curj] + f2;
            f2 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] = results[curj] + f3;
            f3 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] = results[curj] + f4;
            f4 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] = results[curj] + f5;
            f5 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] = results[curj] + f6;
            f6 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] = results[curj] + f7;
            f7 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] = results[curj] + f8;
            f8 = floats[curj];
            compCounter = curj;
        }
        stopClock();

        return buildResults(j, 9, (byte) 1, (byte) 5, checksumDoubles(results));
    }

    /**
     * This is the double version of the mixed-add test, with the same register rotation and 4095
     * wrapping.
     */
    private Measurement[] benchmarkDoubleMixedAdd() {
        usedOps[50] = 1;
        usedOps[TEST_DOUBLE_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        double[] floats = buildDoubleTable();
        double[] results = new double[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        double f0 = 0;
        double f1 = 0;
        double f2 = 0;
        double f3 = 0;
        double f4 = 0;
        double f5 = 0;
        double f6 = 0;
        double f7 = 0;
        double f8 = 0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 4095);
            results[curj] += f0 - f1 + f2 - f4 + f7;
            f2 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f1 - f2 + f3 - f5 + f8;
            f3 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f2 - f3 + f4 - f6 + f0;
            f4 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f3 - f4 + f5 - f7 + f1;
            f5 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f4 - f5 + f6 - f8 + f2;
            f6 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f5 - f6 + f7 - f0 + f3;
            f7 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f6 - f7 + f8 - f1 + f4;
            f8 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f7 - f8 + f0 - f2 + f5;
            f0 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f8 - f0 + f1 - f3 + f6;
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 36, (byte) 1, (byte) 5, checksumDoubles(results));
    }

    /**
     * This is the double version of the multiply test. Five factors below 2^204 keep each product
     * below 2^1020, which is within double range.
     */
    private Measurement[] benchmarkDoubleMul() {
        usedOps[50] = 1;
        usedOps[TEST_DOUBLE_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        double[] floats = buildDoubleTable();
        double[] results = new double[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        double f0 = 0;
        double f1 = 0;
        double f2 = 0;
        double f3 = 0;
        double f4 = 0;
        double f5 = 0;
        double f6 = 0;
        double f7 = 0;
        double f8 = 0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 4095);
            results[curj] += f0 * f1 * f2 * f4 * f7;
            f2 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f1 * f2 * f3 * f5 * f8;
            f3 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f2 * f3 * f4 * f6 * f0;
            f4 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f3 * f4 * f5 * f7 * f1;
            f5 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f4 * f5 * f6 * f8 * f2;
            f6 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f5 * f6 * f7 * f0 * f3;
            f7 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f6 * f7 * f8 * f1 * f4;
            f8 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f7 * f8 * f0 * f2 * f5;
            f0 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += f8 * f0 * f1 * f3 * f6;
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 36, (byte) 1, (byte) 5, checksumDoubles(results));
    }


    /**
     * This is the double version of the min/max test. 4096 leaves remainder 1 when divided by 9,
     * so the slot skipped in each pass also drifts after every wrap.
     */
    private Measurement[] benchmarkDoubleMinMax() {
        usedOps[50] = 1;
        usedOps[TEST_DOUBLE_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        double[] floats = buildDoubleTable();
        double[] results = new double[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        double f0=0, f1=0,f2=0,f3=0,f4=0,f5=0,f6=0,f7=0,f8=0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 4095);
            results[curj] += (f0 <= f1) ? ((f1>f4) ? f1 : f4) : ((f2 > f7)? f2:f7);
            f2 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f1 <= f2) ? ((f2>f5) ? f2 : f5) : ((f3 > f8)? f3:f8);
            f3 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f2 <= f3) ? ((f3>f5) ? f3 : f5) : ((f4 > f0)? f4:f0);
            f4 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f3 <= f4) ? ((f4>f6) ? f4 : f6) : ((f5 > f1)? f5:f1);
            f5 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f4 <= f5) ? ((f5>f7) ? f5 : f7) : ((f6 > f2)? f6:f2);
            f6 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f5 <= f6) ? ((f6>f8) ? f6 : f8) : ((f7 > f3)? f7:f3);
            f7 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f6 <= f7) ? ((f7>f0) ? f7 : f0) : ((f8 > f4)? f8:f4);
            f8 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f7 <= f8) ? ((f8>f1) ? f8 : f1) : ((f0 > f5)? f0:f5);
            f0 = floats[curj];
            // the ninth step updates the same slot again
            results[curj] += (f8 <= f0) ? ((f0>f2) ? f0 : f2) : ((f1 > f6)? f1:f6);
            curj = ((curj + 1) & 4095);
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 18, (byte) 1, (byte) 5, checksumDoubles(results));
    }

    /**
     * This is the double version of the division test, and the registers start at 100 for the same
     * reason, to avoid 0/0.
     */
    private Measurement[] benchmarkDoubleDiv() {
        usedOps[50] = 1;
        usedOps[TEST_DOUBLE_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        double[] floats = buildDoubleTable();
        double[] results = new double[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        double f0=100, f1=100,f2=100,f3=100,f4=100,f5=100,f6=100,f7=100,f8=100;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 4095);
            results[curj] += (f0 / f1) / f2 / f4 / f7;
            f2 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f1 / f2) / f3 / f5 / f8;
            f3 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f2 / f3) / f4 / f6 / f0;
            f4 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f3 / f4) / f5 / f7 / f1;
            f5 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f4 / f5) / f6 / f8 / f2;
            f6 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f5 / f6) / f7 / f0 / f3;
            f7 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f6 / f7) / f8 / f1 / f4;
            f8 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f7 / f8) / f0 / f2 / f5;
            f0 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += (f8 / f0) / f1 / f3 / f6;
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 36, (byte) 1, (byte) 5, checksumDoubles(results));
    }
    /**
     * Each step adds the sine of one register plus or minus the cosine of the next, alternating
     * the sign from step to step.
     */
    private Measurement[] benchmarkSinCos() {
        usedOps[50] = 1;
        usedOps[TEST_DOUBLE_ADD] = 9;
        usedOps[TEST_DOUBLE_MIXED_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        // When the inherited adaptive flag is false, this lowers the inherited maxIterations field
        // to 1000. It is a field write, not a local limit; the tangent and square-root tests do
        // the same.
        if (!adaptive && maxIterations>1000) {
            maxIterations = 1000;
        }

        double[] floats = buildDoubleTable();
        double[] results = new double[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        double f0=0, f1=0,f2=0,f3=0,f4=0,f5=0,f6=0,f7=0,f8=0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 4095);
            // Trace: results[t] gains sin(floats[t - 1]) ± cos(floats[t - 9]). The sine register
            // was loaded one step earlier, while the cosine register is read before this step
            // reloads it. The very first step adds sin(0) + cos(0) = 1.
            results[curj] += Math.sin(f1) + Math.cos(f2);
            f2 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sin(f2) - Math.cos(f3);
            f3 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sin(f3) + Math.cos(f4);
            f4 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sin(f4) - Math.cos(f5);
            f5 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sin(f5) + Math.cos(f6);
            f6 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sin(f6) - Math.cos(f7);
            f7 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sin(f7) + Math.cos(f8);
            f8 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sin(f8) - Math.cos(f0);
            f0 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sin(f0) + Math.cos(f1);
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 18, (byte) 1, (byte) 5, checksumDoubles(results));
    }

    /**
     * Builds its own unit table instead of using the cached double table. That call runs
     * releaseCaches, so any cached float or double table is dropped.
     */
    private Measurement[] benchmarkTan() {
        usedOps[50] = 1;
        usedOps[TEST_DOUBLE_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        if (!adaptive && maxIterations>1000) {
            maxIterations = 1000;
        }

        double[] floats = buildUnitDoubleTable();
        int n = floats.length;
        // After scaling, magnitudes lie in about [0.785, 1.5707960), between pi/4 and just under
        // pi/2. So every tangent is finite and at least about 1 in magnitude.
        for (int i = 0; i < n; i++) {
            floats[i] *= 1.5707960126356313; // slightly less than pi / 2
        }
        double[] results = new double[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        double f0=0, f1=0,f2=0,f3=0,f4=0,f5=0,f6=0,f7=0,f8=0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 4095);
            // Each step takes the tangent of the register loaded one step earlier, so once the
            // registers are filled, results[t] gains tan(floats[t - 1]); the first step adds
            // tan(0) = 0.
            results[curj] += Math.tan(f1);
            f2 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.tan(f2);
            f3 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.tan(f3);
            f4 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.tan(f4);
            f5 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.tan(f5);
            f6 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.tan(f6);
            f7 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.tan(f7);
            f8 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.tan(f8);
            f0 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.tan(f0);
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 9, (byte) 1, (byte) 5, checksumDoubles(results));
    }

    /**
     * Takes the double table, detaches it from the cache and makes every value non-negative in
     * place. Since the table holds no zero, all square-root arguments in the loop are positive
     * except the initial zero registers.
     */
    private Measurement[] benchmarkSqrt() {
        usedOps[50] = 1;
        usedOps[TEST_DOUBLE_ADD] = 9;
        int compCounter = 0;
        if (calibrating) {
            return fallbackResult(testTime + 100);
        }
        if (!adaptive && maxIterations>1000) {
            maxIterations = 1000;
        }


        double[] floats = buildDoubleTable();
        // Cleared directly rather than through releaseCaches, so no later benchmark receives the
        // altered array and root.gcTimed is left unchanged here. The array itself stays in use as
        // a local.
        cachedDoubles = null;
        int n = floats.length;
        for (int i = 0; i < n; i++) {
            floats[i] = Math.abs(floats[i]);
        }
        double[] results = new double[floats.length];
        advanceProgress(100);

        startTiming(testTime);
        startClock();
        double f0=0, f1=0,f2=0,f3=0,f4=0,f5=0,f6=0,f7=0,f8=0;
        int j = 0;

        for(j = 0; j < loopLimit; j+=1) {
            compCounter += 1;
            int curj = (compCounter& 4095);
            // As in the tangent test, results[t] gains sqrt(floats[t - 1]) once the registers are
            // filled. The very first step adds sqrt(0) = 0.
            results[curj] += Math.sqrt(f1);
            f2 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sqrt(f2);
            f3 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sqrt(f3);
            f4 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sqrt(f4);
            f5 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sqrt(f5);
            f6 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sqrt(f6);
            f7 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sqrt(f7);
            f8 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sqrt(f8);
            f0 = floats[curj];
            curj = ((curj + 1) & 4095);
            results[curj] += Math.sqrt(f0);
            f1 = floats[curj];
            compCounter = curj;
        }
        stopClock();
        return buildResults(j, 9, (byte) 1, (byte) 5, checksumDoubles(results));
    }

    /**
     * Maps each of the thirteen ids declared above to its benchmark, and any other id goes to the
     * superclass runTest. The method is final, so subclasses cannot reroute these ids.
     */
    protected final Measurement[] runTest(final byte testId) {
        switch(testId) {
            case TEST_FLOAT_ADD:
                return benchmarkFloatAdd();
            case TEST_FLOAT_MIXED_ADD:
                return benchmarkFloatMixedAdd();
            case TEST_FLOAT_MUL:
                return benchmarkFloatMul();
            case TEST_FLOAT_DIV:
                return benchmarkFloatDiv();
            case TEST_FLOAT_MIN_MAX:
                return benchmarkFloatMinMax();
            case TEST_DOUBLE_ADD:
                return benchmarkDoubleAdd();
            case TEST_DOUBLE_MIXED_ADD:
                return benchmarkDoubleMixedAdd();
            case TEST_DOUBLE_MUL:
                return benchmarkDoubleMul();
            case TEST_DOUBLE_DIV:
                return benchmarkDoubleDiv();
            case TEST_DOUBLE_MIN_MAX:
                return benchmarkDoubleMinMax();
            case TEST_SIN_COS:
                return benchmarkSinCos();
            case TEST_SQRT:
                return benchmarkSqrt();
            case TEST_TAN:
                return benchmarkTan();
            default:
                return super.runTest(testId);
        }
    }
}
