/*
 * Runs a list of subtests named in the preferences and combines their included results into one
 * score. Each counted result's value is scaled by 0.1 per decimal, the scores are multiplied, and
 * the product's geometric mean is multiplied by a configured factor. Calls go activate to acquire
 * the subtests from ObjectPool, then run (with reset between runs), then dispose to hand them
 * back. The arithmetic uses a static bank of sixteen software floating-point registers, each a
 * 56-bit mantissa, a power-of-two exponent and a sign. All instances share the bank and reserve
 * and free registers in stack order through allocRegister and setAllocIndex.
 */
package lib;

import unnamed.MainMIDletWeb;

/**
 * A test suite that executes other tests
 * The score is a product of scores obtained from subtests
 */
public class TestSuite extends Test {
    /**
     * Subtests acquired in activate, trimmed to those that loaded; null after dispose, so run,
     * setMidlet and getTests need activate first.
     */
    protected Test[] tests;

    /**
     * Volatile so a setState call on another thread reads the subtest currently assigned.
     */
    protected volatile Test currentTest;

    /**
     * Number of names configured, kept after trimming so run can tell whether any subtest failed
     * to load.
     */
    private int testCount;

    public void reset() {
        super.reset();
        this.currentTest = null;
        if (tests != null) {
            for (int i = 0; i < tests.length; i++) {
                Test t;
                if ((t = tests[i]) != null) {
                    t.reset();
                }
            }
        }
    }

    public final void dispose() {
        super.dispose();
        this.currentTest = null;
        if (tests != null) {
            for (int i = 0; i < tests.length; i++) {
                Test t;
                if ((t = tests[i]) != null) {
                    tests[i] = null;
                    ObjectPool.returnObject(t);
                }
            }
        }
        tests = null;
    }

    public final void activate() {
        super.activate();
        // Any failure while acquiring a name is swallowed and that name skipped, e.g. 5 names with
        // 1 failure leave a 4-entry array while testCount stays 5.
        String[] ss = preferences.getStringArray("Tests");
        tests = new Test[testCount = ss.length];
        int count = 0;
        int i = 0, size = ss.length;
        while (i < size) {
            String s = ss[i];
            i++;
            try {
                tests[count] = (Test) ObjectPool.acquire(root, s);
                count++;
            } catch (Throwable e) {
            }
        }
        if (count != testCount) {
            Test[] subset = new Test[count];
            System.arraycopy(tests, 0, subset, 0, count);
            tests = subset;
        }
    }

    public void run() {
        if (!checkRequirements()) {
            return;
        }
        byte registers, resultReg, scoreReg, tmpReg;
        // The suite's score starts out includable only when every configured subtest loaded.
        byte scoreFlags = testCount == tests.length ? Measurement.FLAG_INCLUDE_IN_SCORE : (byte) 0;

        {
            // Three registers: running product, current subtest score and scratch; released at the
            // end by resetting the allocation index to their base.
            registers = allocRegister((byte) 3);
            resultReg = (byte) (registers + 0);
            scoreReg = (byte) (registers + 1);
            tmpReg = (byte) (registers + 2);
        }
        {
            setInt(resultReg, 1);
        }
        byte resultCount = 0; // Number of measurements done
        notifyStarted();
        // Stops early once state has a bit in 0x60, the same mask getStateMask reports.
        for (int i = 0; i < tests.length &&
                (state & 0x60) == 0; i++) {
            currentTest = tests[i];
            // A skipped subtest that would have counted makes the suite's own score
            // non-includable, since the product lacks its factor.
            if (!currentTest.checkRequirements()) {
                if (currentTest.isIncludedInScore()) {
                    scoreFlags &= (~Measurement.FLAG_INCLUDE_IN_SCORE);
                }
                continue;
            }
            try {
                currentTest.run();
            } catch (Throwable e) {
                // Any failure in the subtest sets state 16, which after the loop clears the
                // include flag.
                state = 16;
            }
            addState(currentTest.state);
            Measurement t;
            if (null != (t = currentTest.getResult())) {
                if (currentTest.isIncludedInScore()) {
                    // A counting subtest whose result lacks FLAG_INCLUDE_IN_SCORE makes the
                    // suite's score non-includable, and its value is not multiplied in.
                    if ((t.flags & Measurement.FLAG_INCLUDE_IN_SCORE) == 0) {
                        scoreFlags &= (~Measurement.FLAG_INCLUDE_IN_SCORE);
                    } else {
                        int loopResultLimit = 1;
                        Measurement[] ms = currentTest.getSubResults();
                        if (ms != null) {
                            loopResultLimit += (ms.length);
                        }
                        // If the main result or any sub-result is smaller-is-better, the suite's
                        // result carries that flag too; only the flags of sub-results are read,
                        // their values are not multiplied in.
                        for (int resultIndex = 0; resultIndex < loopResultLimit; resultIndex++) {
                            Measurement mm = resultIndex == 0 ? t : ms[resultIndex - 1];
                            if ((mm.flags & Measurement.FLAG_VALUE_SMALLER_IS_BETTER) != 0) {
                                scoreFlags |= Measurement.FLAG_VALUE_SMALLER_IS_BETTER;
                            }
                        }

                        // Score = value × 0.1^decimals, e.g. value 1234 with 2 decimals becomes
                        // about 12.34; 107374182 / 2^30 is just below 0.1.
                        setInt(scoreReg, t.value);
                        if (t.decimals >= 0) {
                            // 0.1 raised to the number of decimals
                            setIntScaled(tmpReg, 107374182, (short) 30);
                            power(tmpReg, tmpReg, t.decimals);
                            multiply(scoreReg, scoreReg, tmpReg);
                        }
                        {
                            // Product of all counted scores so far; it starts at 1.
                            multiply(resultReg, resultReg, scoreReg);
                        }
                        resultCount++;
                    }
                }
            }
        }

        // Bits 0x10, 0x20 or 0x40, including the 16 set on a subtest failure, withdraw the score;
        // bit 0x40 is also copied into the result's flags.
        if ((state & 0x70) != 0) {
            scoreFlags &= (~Measurement.FLAG_INCLUDE_IN_SCORE);
        }
        if ((state & 0x40) != 0) {
            scoreFlags |= 0x40;
        }

        // Geometric mean: scores 12.34 and 3.0 give product 37.02 and a square root near 6.08.
        // nthRoot stops once its bracket is narrower than 1/16, so the mean is only that precise.
        // With zero or one counted result the product is used directly, so zero results give 1
        // before the multiplier.
        if (resultCount > 1) {
            {
                nthRoot(resultReg, resultReg, resultCount);
            }
        }
        {
            // ScoreMultiplier defaults to 1; toInt then rounds to the nearest integer, e.g. 6.08 ×
            // 100 gives 608.
            setInt(tmpReg, preferences.getInt("ScoreMultiplier", 1));
            multiply(resultReg, resultReg, tmpReg);
        }
        int result = toInt(resultReg);
        // The result uses unit code 1, which has an empty symbol, no decimals and scale 1, with
        // the flags gathered above.
        currentResult = new Measurement(root.getResultId(getSubTestName()), result, (byte) 0, Measurement.MULTIPLE_NONE, (byte) 1, scoreFlags, 0, 1);

        {
            // Frees the three registers so the static allocation index is back where this run
            // found it.
            setAllocIndex(registers);
        }
        notifyFinished();
    }

    public final String getSubTestName() {
        return new StringBuffer().append("TestSuite").append(super.getSubTestName()).toString();
    }

    public final void setState(byte newState) {
        state = newState;
        // Only states with a bit in 0x70 are forwarded to the running subtest, so a nested suite
        // passes them further down.
        if ((newState & 0x70) != 0) {
            if (currentTest != null) {
                currentTest.setState(newState);
            }
        }
    }

    protected final byte getStateMask() {
        return (byte) 0x60;
    }

    /**
     * Needs tests filled by activate; every subtest receives the same midlet.
     */
    public final void setMidlet(MainMIDletWeb midlet) {
        super.setMidlet(midlet);
        {
            int i = 0, count = tests.length;
            while (i < count) {
                Test t = tests[i];
                t.setMidlet(midlet);
                i++;
            }
        }
    }

    /**
     * A fresh array each call, so callers can reorder or clear it without changing the suite's
     * list; the Test objects themselves are shared.
     */
    public final Test[] getTests() {
        Test[] impl = new Test[tests.length];
        System.arraycopy(tests, 0, impl, 0, tests.length);
        return impl;
    }

    public final int getCategoryNumber() {
        return preferences.getInt("CategoryNumber", 0);
    }

    public final String getCategoryName() {
        return preferences.getString("CategoryName", "Unknown");
    }

    /*
     * Big number handling routines.
     */

    private static final int nreg = 16;
    /**
     * Next free register; allocRegister raises it and setAllocIndex lowers it back, giving
     * stack-order reservation across all instances.
     */
    private static byte allocIndex = 0;
    /**
     * Register i holds mantissas[i] / 2^55 × 2^exponents[i], negated when signs[i] is true; after
     * normalize a nonzero mantissa lies in [2^55, 2^56) and zero has exponent 0 and a positive
     * sign.
     */
    private static final long mantissas[] = new long[nreg];
    private static final short exponents[] = new short[nreg];
    private static final boolean signs[] = new boolean[nreg];

    /**
     * Returns the base of count consecutive registers; the check uses >=, so index 15 is never
     * handed out and at most 15 registers are in use at once.
     */
    public static final byte allocRegister(byte count) {
        if (allocIndex + count >= nreg) {
            throw new ArrayIndexOutOfBoundsException();
        }
        byte registerIndex = allocIndex;
        allocIndex += count;
        return registerIndex;
    }

    public static final void setAllocIndex(byte index) {
        if ((index >= nreg) || (index < 0)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        allocIndex = index;
    }

    /**
     * Position of the highest set bit plus one, e.g. 5 gives 3 and 0 gives 0; a negative value
     * gives 64. The mask moves up in steps of 16 while the value still has bits above it, then the
     * search backs off one step and retries with steps of 4, then 1.
     */
    public static final byte bitLength(long value) {
        if (value == 0) {
            return 0;
        }
        byte len = 0;
        long mask = -1;
        byte shift = 16;
        while (len < 64) {
            mask <<= shift;
            byte previous = len;
            len += shift;
            if ((mask & value) == 0) {
                if (shift == 1) {
                    return (byte) (previous + 1);
                }
                mask = -1;
                if (len > 0) {
                    len -= shift;
                    mask <<= len;
                }
                shift >>>= 2;
            }
        }
        return 64;
    }

    public static final void copyNumber(byte dst, byte src) {
        mantissas[dst] = mantissas[src];
        exponents[dst] = exponents[src];
        signs[dst] = signs[src];
    }

    /**
     * Moves a negative raw mantissa's sign into signs, then shifts the mantissa so its top bit is
     * bit 55, changing the exponent to keep the value: setInt(1) stores 1 with exponent 55, which
     * becomes 2^55 with exponent 0.
     */
    public static final void normalize(byte index) {
        if (mantissas[index] < 0) {
            signs[index] = true;
            mantissas[index] *= -1;
        }
        byte bits = bitLength(mantissas[index]);
        if (bits == 0) {
            exponents[index] = 0;
            signs[index] = false;
        } else if (bits < 56) {
            byte shift = (byte) (56 - bits);
            mantissas[index] <<= shift;
            exponents[index] -= shift;
        } else if (bits > 56) {
            byte shift = (byte) (bits - 56);
            mantissas[index] >>>= shift;
            exponents[index] += shift;
        }
    }

    /**
     * Multiplies the two 56-bit mantissas exactly into a 112-bit product by splitting each into
     * 28-bit halves, keeps the top 56 bits and ORs in 1 if any dropped bit was set. All operands
     * are read before any register is written, so resultIndex may equal either source, which
     * power's squaring relies on.
     */
    public static final void multiply(byte resultIndex, byte index1, byte index2) {
        long hi, lo;
        long a1, a2, b1, b2;
        long x, y;
        long mant2 = mantissas[index2];
        short exp = exponents[index1];
        a1 = mantissas[index1] >> 28;
        a2 = mantissas[index1] & 0x0fffffff;
        b1 = mant2 >> 28;
        b2 = mant2 & 0x0fffffff;
        x = a2 * b2;
        y = a1 * b2 + b1 * a2;
        lo = x + ((y & 0xfffffff) << 28);
        // hi takes the product's bits from 56 upward plus the carry out of lo; lo is then
        // left-aligned so its top bits can be shifted into hi.
        hi = a1 * b1 + (y >>> 28) + (lo >>> 56);
        lo <<= 8;
        exp += exponents[index2];
        if (hi == 0) {
            hi = lo >>> 8;
            lo = 0;
            exp -= 56;
        }
        byte shift = (byte) (56 - bitLength(hi));
        // Two normalized mantissas give a product in [2^110, 2^112); the exponent becomes e1 + e2
        // + 1 - shift so the value stays mantissa / 2^55 × 2^exp.
        exp -= (shift - 1);
        if (shift < 0) {
            hi >>>= (shift * -1);
        } else if (shift > 0) {
            hi <<= shift;
            hi |= lo >>> (64 - shift);
            if (lo << shift != 0) {
                hi |= 1;
            }
        }
        signs[resultIndex] = signs[index1] ^ signs[index2];
        exponents[resultIndex] = exp;
        mantissas[resultIndex] = hi;
    }

    /**
     * Square-and-multiply on the magnitude: exponent 5 (binary 101) multiplies the result by x,
     * squares twice to x^4 and multiplies again, giving x^5. The sign is negative only for a
     * negative base with an odd exponent, and exponent 0 gives 1. Copying the base into a
     * temporary before setting the result to 1 lets resultIndex equal valueIndex.
     */
    public static final void power(byte resultIndex, byte valueIndex, int exponent) {
        {
            byte tempIndex = allocRegister((byte) 1);
            int power = exponent;
            copyNumber(tempIndex, valueIndex);
            setInt(resultIndex, 1);
            signs[resultIndex] = ((exponent & 1) == 0) ? false : signs[tempIndex];
            signs[tempIndex] = false;
            for (; ; ) {
                if ((power & 1) == 1) {
                    multiply(resultIndex, resultIndex, tempIndex);
                }
                power >>>= 1;
                if (power == 0) {
                    break;
                }
                multiply(tempIndex, tempIndex, tempIndex);
            }
            setAllocIndex(tempIndex);
        }
    }

    /**
     * Approximates value^exponent as the 20th root of value^round(20 × exponent), so the exponent
     * is in effect rounded to a multiple of 1/20. nthRoot only searches from 1 upward, so the
     * radicand is first multiplied by 1024^20, which raises the root by 1024; lowering the
     * exponent by 10 divides that back out.
     */
    public static final void realPower(byte resultIndex, byte valueIndex, byte exponentIndex) {
        byte registers, scaleReg, stepsReg, powerReg;
        int steps = 20;
        int scale = 1024;
        {
            registers = allocRegister((byte) 3);
            scaleReg = (byte) (registers + 0);
            stepsReg = (byte) (registers + 1);
            powerReg = (byte) (registers + 2);
        }
        {
            setInt(scaleReg, scale);
        }
        {
            setInt(stepsReg, steps);
        }
        {
            multiply(powerReg, stepsReg, exponentIndex);
        }
        int power = toInt(powerReg);
        {
            copyNumber(resultIndex, valueIndex);
        }
        {
            power(resultIndex, resultIndex, power);
        }
        {
            power(powerReg, scaleReg, steps);
        }
        {
            multiply(resultIndex, resultIndex, powerReg);
        }
        {
            nthRoot(resultIndex, resultIndex, (byte) steps);
        }
        exponents[resultIndex] -= 10;
        setAllocIndex(registers);
    }

    // Helper function, returns true if the number in p is less than the one in q.
    // relies on internal properties of data structures, i.e. that the fraction has
    // been normalised - it won't work for arbitrary data.
    public static final boolean isLessThan(byte p, byte q) {
        // A zero mantissa gets the lowest exponent so zero compares below every positive number;
        // for two negatives the comparison is reversed.
        short p1 = exponents[p], p2 = exponents[q];
        if (signs[p] != signs[q]) {
            if (!signs[p]) {
                return false;
            }
            return true;
        }
        if (!signs[p]) {
            if (mantissas[p] == 0) {
                p1 = Short.MIN_VALUE;
            }
            if (mantissas[q] == 0) {
                p2 = Short.MIN_VALUE;
            }
            if (p1 == p2) {
                return mantissas[p] < mantissas[q];
            }
            return (p1 < p2);
        } else {
            if (mantissas[p] == 0) {
                p1 = Short.MIN_VALUE;
            }
            if (mantissas[q] == 0) {
                p2 = Short.MIN_VALUE;
            }

            if (p1 == p2) {
                return mantissas[q] < mantissas[p];
            }
            return (p2 < p1);
        }
    }

    /**
     * Stores |value| with exponent 55, which already means value × 2^0, and normalize scales it
     * into the mantissa range.
     */
    public static final void setInt(byte index, int value) {
        signs[index] = value < 0;
        if (value < 0) {
            value = -value;
        }
        mantissas[index] = value;
        exponents[index] = 55;
        {
            normalize(index);
        }
    }

    public static final int toInt(byte index) {
        return toIntScaled(index, (short) 0);
    }

    /**
     * Rounds value × 2^scale to the nearest integer, halves away from zero, by shifting off the
     * fractional bits and adding the last bit shifted out: 2.5 is mantissa 5 × 2^53 with exponent
     * 1, giving 2 plus a round bit of 1, so 3. Magnitudes below 1 return 0 without rounding, so
     * 0.75 gives 0, and values beyond the int range saturate at Integer.MIN_VALUE or
     * Integer.MAX_VALUE.
     */
    public static final int toIntScaled(byte index, short scale) {
        int mshift;
        int round = 0;
        long mv = mantissas[index];
        short ev = (short) (exponents[index] + scale);

        if ((ev < 0) || (ev >= 56)) {
            return (ev >= 56) ? (signs[index] ? Integer.MIN_VALUE : Integer.MAX_VALUE) : 0;
        }
        mshift = (56 - ev - 1);
        if (mshift > 0) {
            round = (int) (mv >>> (mshift - 1)) & 1;
        }
        mv >>>= mshift;
        if (signs[index]) {
            mv = -mv;
            round = -round;
            if (mv <= Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            }
        } else {
            if (mv >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) (mv + round);
    }

    /**
     * Stores value × 2^-scale, e.g. (107374182, 30) gives just under 0.1.
     */
    public static final void setIntScaled(byte index, int value, short scale) {
        signs[index] = value < 0;
        if (value < 0) {
            value = -value;
        }
        mantissas[index] = value;
        exponents[index] = (short) (55 - scale);
        normalize(index);
    }

    /**
     * Aligns the smaller-exponent operand to the larger, using three extra low bits and a sticky
     * bit so bits shifted out still count, then adds or subtracts magnitudes and takes the larger
     * one's sign. Example: -5 + 3 aligns 3 to 5's exponent and subtracts, giving 2 with 5's
     * negative sign. A zero operand just copies the other, and dstIndex may equal a source since
     * both are read first.
     */
    public static final void add(byte dstIndex, byte srcIndex1, byte srcIndex2) {
        short exp1, exp2;
        boolean sgn1, sgn2;
        long mant1, mant2;

        if (mantissas[srcIndex1] == 0) {
            copyNumber(dstIndex, srcIndex2);
            return;
        } else if (mantissas[srcIndex2] == 0) {
            copyNumber(dstIndex, srcIndex1);
            return;
        }
        if (exponents[srcIndex2] > exponents[srcIndex1]) {
            byte t2 = srcIndex1;
            srcIndex1 = srcIndex2;
            srcIndex2 = t2;
        }
        mant1 = mantissas[srcIndex1] << 3;
        mant2 = mantissas[srcIndex2] << 3;
        exp1 = (short) (exponents[srcIndex1] - 3);
        exp2 = (short) (exponents[srcIndex2] - 3);
        sgn1 = signs[srcIndex1];
        sgn2 = signs[srcIndex2];
        if (exp1 > exp2) {
            int k = exp1 - exp2;
            // Java takes long shift counts modulo 64, so the alignment is capped at 63, which
            // leaves only the sticky bit.
            if (k > 63) {
                k = 63;
            }
            mant2 = (mant2 >>> k) | ((mant2 << (64 - k) != 0) ? 1 : 0);
        }
        if (sgn1 ^ sgn2) {
            if (mant2 > mant1) {
                mant1 = -mant1;
                sgn1 = sgn2;
            } else {
                mant2 = -mant2;
            }
        }
        mant1 += mant2;
        mantissas[dstIndex] = mant1;
        exponents[dstIndex] = exp1;
        signs[dstIndex] = sgn1;
        {
            normalize(dstIndex);
        }
    }

    /**
     * Bisection for value^(1/degree): high starts at 2 and doubles until high^degree is no less
     * than value, and each pass halves the bracket by testing the midpoint's power against value.
     * It stops once high minus low is below 1/16 and returns the last midpoint, so the precision
     * is absolute and the search never goes below 1. valueIndex's sign is flipped and restored to
     * subtract it, and the result is written only at the end, so resultIndex may equal valueIndex.
     */
    public static final void nthRoot(byte resultIndex, byte valueIndex, byte degree) {
        byte registers;
        byte scratchIndex, lowIndex, highIndex, midIndex;
        {
            registers = allocRegister((byte) 4);
            scratchIndex = (byte) (registers + 0);
            lowIndex = (byte) (registers + 1);
            highIndex = (byte) (registers + 2);
            midIndex = (byte) (registers + 3);
        }
        {
            setInt(highIndex, 1);
        }

        do {
            exponents[highIndex]++;
            power(scratchIndex, highIndex, degree);
        } while (isLessThan(scratchIndex, valueIndex));

        copyNumber(lowIndex, highIndex);
        // low = high / 2, the previous candidate whose power was below value, or 1 when the first
        // candidate 2 already sufficed.
        exponents[lowIndex]--;
        normalize(lowIndex);
        for (; ; ) {
            add(midIndex, lowIndex, highIndex);
            exponents[midIndex]--;
            normalize(midIndex);
            signs[lowIndex] = !signs[lowIndex];
            add(scratchIndex, lowIndex, highIndex);
            signs[lowIndex] = !signs[lowIndex];
            // An exponent below -4 means high - low is under 2^-4.
            if (exponents[scratchIndex] < -4) {
                break;
            }
            power(scratchIndex, midIndex, degree);
            signs[valueIndex] = !signs[valueIndex];
            add(scratchIndex, scratchIndex, valueIndex);
            signs[valueIndex] = !signs[valueIndex];
            // A non-negative mid^degree - value makes mid the new high, otherwise the new low;
            // swapping indices reuses the old bound's register for the next midpoint.
            if (!signs[scratchIndex]) {
                byte swap = highIndex;
                highIndex = midIndex;
                midIndex = swap;
            } else {
                byte swap = lowIndex;
                lowIndex = midIndex;
                midIndex = swap;
            }
        }
        copyNumber(resultIndex, midIndex);
        {
            setAllocIndex(registers);
        }
    }
}
