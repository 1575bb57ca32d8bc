package lib;

import static org.junit.Assert.assertEquals;

/** The number registers a suite computes its score in (TestSuite), and a measurement's display text. */
public class NumbersTest {

    @org.junit.Test
    public void aRegisterThatHeldANegativeValueTakesAPositiveOne() {
        // Each test hands its registers back through setAllocIndex(r) at the end, so the next test
        // allocates from the same index.
        byte r = TestSuite.allocRegister((byte) 1);
        // The negative value goes in first, so the assert shows that a later positive set leaves
        // no sign behind.
        TestSuite.setInt(r, -40);
        TestSuite.setInt(r, 40);
        assertEquals(40, TestSuite.toInt(r));
        // The same check for the scaled setter, with a scale of 0.
        TestSuite.setIntScaled(r, -3, (short) 0);
        TestSuite.setIntScaled(r, 3, (short) 0);
        assertEquals(3, TestSuite.toInt(r));
        TestSuite.setAllocIndex(r);
    }

    /** realPower raises the value to the exponent in steps of 1/20: an exponent of 7 takes a power of 140. */
    @org.junit.Test(timeout = 10000)
    public void aValueRaisedToAnExponentOfSeven() {
        byte r = TestSuite.allocRegister((byte) 3), value = (byte) (r + 1), exponent = (byte) (r + 2);
        TestSuite.setInt(value, 2);
        TestSuite.setInt(exponent, 7);
        TestSuite.realPower(r, value, exponent);
        assertEquals(128, TestSuite.toInt(r));
        TestSuite.setAllocIndex(r);
    }

    @org.junit.Test
    public void aNegativeValueBelowOneUnitIsShownWithItsSign() {
        // A value of -5 with one decimal place must read "-0.5 s": the sign stays even though the
        // integer part is zero.
        Measurement m = new Measurement(1, -5, (byte) 1, Measurement.MULTIPLE_NONE, Measurement.UNIT_SECONDS, (byte) 0, 0L, 1);
        assertEquals("-0.5 s", m.toDisplayString());
    }
}
