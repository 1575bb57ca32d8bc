package jvmtest;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import lib.Measurement;
import lib.PooledObject;
import lib.Preferences;
import lib.Root;
import lib.ScreenStack;
import lib.Test;
import lib.TestImpl;

public class JvmTest 
    extends Form 
    implements TestImpl, CommandListener, Runnable, PooledObject
{
    private byte testId         = -1;       // current test id
    private boolean valid;                  // Validity of these test results
    private boolean randomInvalid;          // set if the random data could not be read in full
    public volatile byte abortFlags;        /* if set, this test will abort */
    private int minTime;                    // minimum test time in ms
    private int calibrationRuns;            // multiple-calibration mode: number of runs
    protected int calibrationTime;          // unit timing time
    protected int testTime;                 // test time
    protected long randomSalt;              // salt xored into the random values
    private String[] randomResourceNames;    // array of random data resources
    private Preferences preferences;        // preferences;
    protected Root root;                    
    private Gauge gauge;                    // gauge for showing progress

    protected boolean calibrating;          // if true, test measures calibration runs
    protected String title;                 // title on the test screen;
    protected String testName;              // name of the current test.

    /* -- time measurement -- */

    private volatile int remainingMsecs;    // number of ms used for test+calibration
    private volatile boolean running;       // if true, clock is currently running
    public static volatile int loopLimit;   // upper bound of the timed loops
    private long startTimeMs;               // starttime in system time
    private int elapsedMs;                  // elapsed time so far, updated when the clock stops

    /**
     * Limits the number of iterations of the next timed loop;
     * 0 means no limit.
     */
    protected int maxIterations;

    /**
     * If true, the number of iterations in each test run is determined dynamically
     */
    protected boolean adaptive;

    /**
     * Holds the overhead calibration results, indexed by test id,
     * for completing the current benchmark.
     */
    private Measurement[] overheadResults = null;

    /**
     * Records how often each calibrated operation is used by the current
     * benchmark. Array index is the id of the calibrating test, value is
     * the count per loop.
     */
    protected byte[] usedOps = null;


    /**
     * Random numbers read from the random resources and xored with
     * randomSalt. Built on demand and released by releaseCaches().
     */
    protected int[] randomInts = null;

    /**
     * Random long numbers read from the random resources and xored with
     * randomSalt. Built on demand and released by releaseCaches().
     */
    protected long[] randomLongs = null;

    /**
     * Allocates the global jvmtest instance
     */
    public JvmTest() {
        super("Virtual Machine Test");
        reset();
    }

    /* ======================================================================== */
    /* - MAIN TESTER APPLET ------------------------------------------------- */

    /**
     * Initializes the main jvmtest instance
     */
    public final void init(Root root, Preferences preferences) {
        setTitle(preferences.getString("Title", getTitle()));

        this.preferences = preferences;
        this.root = root;

        minTime = preferences.getInt("MinTimeMsecs", 250);
        randomResourceNames = preferences.getStringArray("RandomResourceNames");
        randomSalt = preferences.getInt("randomSalt", 0);
        calibrationTime = preferences.getInt("CalibrationTime", 2*minTime);
        testTime = preferences.getInt("TestTime", 2*minTime);
        calibrationRuns = preferences.getInt("CalibrationRuns", 3);
    }
    
    /**
     * Creates the progress gauge and adds it to the form.
     */
    public final void activate() {
        gauge = new Gauge("", false, 1000, 0);
        append(gauge);
    }

    /**
     * Nothing to do on start.
     */
    public final void start() {}

    /**
     * Test completion thread. Sleeps for the duration
     * of the test, and sets loopLimit to -1000000000 on exit.
     * This will cause the test to stop even if the loopcount
     * check position is not reached for some reason.
     */
    public void run() {
        while(remainingMsecs > 0 && ((abortFlags & 0x70) == 0)) {
            int duration = 200;

            if(remainingMsecs < 200)
                duration = remainingMsecs;

            if(duration <= 50) 
                duration = 50;
            Test.sleepInterruptibly(duration);

            advanceProgress(duration);

            if(running) remainingMsecs -= duration;
        }

        // test is over, stop the test main loop.
        loopLimit = -1000000000;
    }

    /**
     * Called by the sub test to tell the main
     * canvas the timing is starting
     */
    protected final void startTiming(int msecs) {
        elapsedMs = 0;
        valid = !randomInvalid;
        remainingMsecs = msecs;
        
        // adaptive tests are stopped by the completion thread.
        if(adaptive) {
            root.collectGarbage(false);
            root.gcTimed = false;
            Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Starts the system time clock and sets loopLimit to maxIterations,
     * or to Integer.MAX_VALUE if no limit is set.
     */
    protected final void startClock() {
        if(running) return;
        loopLimit = maxIterations == 0 ? Integer.MAX_VALUE : maxIterations;
        running = true;
        startTimeMs = System.currentTimeMillis();
    }

    /**
     * Stops the clock and adds the time since startClock()
     * to the elapsed time.
     */
    protected final void stopClock() {
        long realTime = System.currentTimeMillis();
        if(!running) return;
        running = false;
        elapsedMs += (int)(realTime - startTimeMs);
    }

    /**
     * Marks the current run as not valid.
     */
    private void markInvalid() {
        valid = false;
    }

    /**
     * Checks the timing of the finished run and builds its results.
     * @param loopCounter number of loop iterations done
     * @param tLoopOps number of operations per iteration
     * @param multiple scale of the result, 0 == 1:1, 1 == 1:1000, 2 == 1:1000000
     * @param decimals decimal places of the result
     * @param checksum checksum of the values computed by the test
     * @return the score and the time per operation
     */
    protected final Measurement[] buildResults(int loopCounter, int tLoopOps,
		  byte multiple, byte decimals, long checksum) 
    {
	if(running) 
	    throw new IllegalStateException();
	
	remainingMsecs = 0;
	Test.joinRunner();
	
	byte flags = 16; 
	
	// if not in adaptive mode, the checksum is checked against
	// the reference value in the preference store.
	if(!adaptive) {
	    flags = 18;
	    
	    String tag = "ChkSumReference_" + testName + "_" + loopCounter;
	    if(!preferences.containsLong(tag, checksum)) {
		flags |= 32;
	    }
	}

	/*
	 * Iterates all operations and sums up overhead calibration
	 * value for each operation. 
	 */
	int overheads = 0;
	maxIterations = 0;
 
	for (int i=0; i<95; i++) {
	    if (usedOps[i] == 0)
		    continue;
 
	    int overhead;
 
	    if ((overhead = overheadResults[i].value) <= 0) {
                new StringBuffer().append("Overhead ").append(i).append(" timing invalid (<=0)").toString();
		markInvalid();
	    } 
            else {
                overheads += overhead * usedOps[i];
	    }
	}

	/* Calculate the actual test results */
	int tLoopPS    = 0,  // time per loop in picoseconds
	    tLoopOpPS  = 0,  // time per operation without overhead
	    overheadMS = 0;  // estimated timing overhead in ms

	if(elapsedMs < 0) {
            new StringBuffer().append("Total loop time < 0 :").append(elapsedMs).toString();
	    markInvalid(); 
	} 
        else if(elapsedMs < minTime && (flags & 2) == 0) {
            new StringBuffer().append("Total loop time ").append(elapsedMs).append(" < ").append(minTime).append("(minTime)").toString();
            markInvalid(); 
	}

	if(loopCounter > 0)
	    tLoopPS = (int)((elapsedMs * 1000L*1000L*1000L) / loopCounter);
	
	if(loopCounter <= 0) {
            new StringBuffer().append("loopCounter <= 0 :").append(loopCounter).toString();
            markInvalid();
	}

	if(tLoopPS <= 0 && (flags & 2) == 0) {
            new StringBuffer().append("tLoopPS <= 0 :").append(tLoopPS).toString();
	    markInvalid(); 
	}
	
	if(tLoopOps > 0) 
	    tLoopOpPS = (tLoopPS - overheads) / tLoopOps;
	
	if(tLoopOps <= 0 && (flags & 2) == 0) {
            new StringBuffer().append("loopOps <= 0 :").append(tLoopOps).toString();
	    markInvalid(); 
	}
	
	if(tLoopOpPS <= 0) tLoopOpPS = 0;

	if(tLoopOpPS <= 0 && (flags & 2) == 0) {
            new StringBuffer().append("tLoopOpPS <= 0 :").append(tLoopOpPS).toString();
	    markInvalid();
	}
	
	/* The overhead of the calibrated operations is subtracted
	 * from the elapsed time. */
	if((overheadMS = (int)((long)overheads * (long)loopCounter / 
		               (1000L*1000L*1000L))) < 0) 
	{
            new StringBuffer().append("overheadMS < 0 :").append(overheadMS).toString();
	    markInvalid(); 
	}
	
	long result = 0;
	
	int netMs = elapsedMs;
	if((netMs -= overheadMS) > 0) 
	{
	    result = (long)loopCounter * 1000L * (long)tLoopOps / (long)netMs;
	    
	    switch(multiple) {
	    case 0: result /= 1; break;
	    case 1: result /= 1000; break;
	    case 2: result /= 1000000; break;
	    default: throw new IllegalArgumentException("Unsupported multiple");
	    }
	}
	
	if(netMs <= 0 && 
	   (flags & 2) == 0) 
	{
            new StringBuffer().append("tLoopOps <= 0 :").append(netMs).toString();
	    markInvalid();
	}
	
	if((abortFlags & 0x70) != 0) {
	    markInvalid();
	}

	if(result >= (long)Integer.MAX_VALUE) {
	    new StringBuffer().append("score larger than int:").append(result).toString();
	    markInvalid();
	}

	if(valid)
            flags |= Measurement.FLAG_INCLUDE_IN_SCORE;

	if((abortFlags & 0x40) != 0) {
            flags |= 0x40;
	}

	Measurement res = new Measurement(
	        testId, (int)result, (byte)0, 
	        multiple, decimals, flags, checksum, loopCounter);
	
	Measurement opc = new Measurement(
	        testId, tLoopOpPS, 
	        (byte)0, 
		(byte)53, Measurement.UNIT_SECONDS, (byte)(flags | 1), checksum, loopCounter);
	
	return new Measurement[] { res, opc };
    }

    // events -------------------------------------------------------------------

    /**
     * Aborts the test on the abort command, otherwise hands
     * the command on to the screen manager.
     */
    public void commandAction(Command cmd, Displayable from) {	
	if(cmd == ScreenStack.ABORT_COMMAND) {
	    setState((byte)64);
	    return;
	}

	root.uiManager.handleExitCommand(cmd);
    }

    // status modification -------------------------------------------------------

    /**
     * Reads abortion state.
     */
    public final byte getState() { return abortFlags; }

    /**
     * Modifies abortion state.
     * If an abort flag is set, loopLimit is set to -1000000000 so the
     * running loop stops.
     */
    public final void setState(byte newState) {
	abortFlags = newState;
	if((newState & 0x70) != 0)
	    loopLimit = -1000000000;
    }
    
    /**
     * Resets the gauge with the given label and maximum value.
     * A maximum value <= 0 is replaced by 10.
     */
    protected final void startProgress(String text, int value) {
	if(value <= 0) value = 10;
	gauge.setValue(0);
	gauge.setMaxValue(value);
	gauge.setLabel(text);
    }
    
    /**
     * Force gauge to 100%
     */
    protected final void completeProgress() {
	gauge.setValue(gauge.getMaxValue());
    }
    
    /**
     * Moves the progress gauge forward. The value is bounded by the 
     * maximum value as set in startProgress().
     * @param value the number of units to increase in gauge
     */
    protected final void advanceProgress(int value) {
	int max = gauge.getMaxValue();

	if((value = gauge.getValue() + value) > max) value = max;

	gauge.setValue(value);
    }
    
    /**
     * Returns the applet on its initial state, 'ready to go'.
     */
    public void reset() {	
	usedOps = null;

	valid = false;
	abortFlags = 0;
	
	calibrating = false;
	title = null; 
	testName  = null;
	testId = -1;

	remainingMsecs = 0;
	loopLimit = -1000000000;
	startTimeMs = 0;
	running = false;
	elapsedMs = 0;
	
	adaptive = true;
	maxIterations = 0;
    }

    /**
     * Drops the cached random data.
     */
    protected void releaseCaches() {
	if(randomInts != null) {
	    randomInts = null;
	    root.gcTimed = false;
	}
	
	if(randomLongs != null) {
	    randomLongs = null;
	    root.gcTimed = false;
	}
    }
    
    /**
     * Releases everything held by the test.
     */
    public final void dispose() {
	prepare();

	releaseCaches();
	usedOps = null;
	overheadResults = null;
	preferences = null;
	root = null;
	randomResourceNames = null;
	gauge  = null;
	
	Mixer.resetState();
	this.delete(0);
    }

    // tests ---------------------------------------------------------------------
    //
    
    /**
     * Returns a filled-in result array for results that 
     * were excluded or cancelled 
     */
    public final Measurement[] fallbackResult(int measureTime) {
	return new Measurement[] {
            new Measurement(testId, measureTime, (byte)0, 
		            Measurement.MULTIPLE_MILLI, Measurement.UNIT_SECONDS, (byte)0, 0L, 0)
        };
    }
    
    /**
     * Iterative version of Adding with stored elements
     */
    private Measurement[] benchmarkSimple() {
	if(calibrating) 
	    return fallbackResult(calibrationTime + 1*100);
	
	// test/calibration code

	int loopCounter = 0, tLoopOps = 0;

	/* initialization */
	int[]
	    a = getRandomInts();

	int checksum = 0;

	// end initialization
	advanceProgress(100);
	startTiming(calibrationTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    checksum += a[++tLoopOps & 8191];
	}
	stopClock();
	return buildResults(loopCounter, 1, (byte)1, (byte)0x05, checksum);
    }

    /**
     * Sums values of the random table into two separate checksums.
     */
    private Measurement[] benchmarkXorPair() 
    {
	usedOps[51]  = 1;
	
	if(calibrating) 
	    return fallbackResult(calibrationTime + 1*100);
	
	// test/calibration code

	int loopCounter = 0, tLoopOps = 0;

	/* initialization */
	int[]
	    a = getRandomInts();

	int checksum1 = 0, checksum2 = 0;

	// end initialization
	advanceProgress(100);
	startTiming(calibrationTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    checksum1 += a[++tLoopOps & 8191];
	    checksum2 += a[++tLoopOps & 8191];
	}
	stopClock();
	return buildResults(loopCounter, 1, (byte)1, (byte)0x05, 
		checksum1 ^ checksum2);
    }

    /**
     * Derives the loop overhead from the calibration results
     * of tests 51 and 52.
     */
    private Measurement[] benchmarkBaseline() {
	usedOps[51]  = 1;
	usedOps[52]  = 1;
	
	if(calibrating) 
	    return null;	      // cannot be calculated.
	
	root.gcTimed = true;

	// test/calibration code, extracts overhead

	int opsPerIt  = 1;            // operations by the test loop

	int overheadTime = overheadResults[51].value -
	    (overheadResults[52].value * opsPerIt);

	Measurement timing = new Measurement(
	    testId, overheadTime, 
	    (byte)0, 
		    (byte)53, Measurement.UNIT_SECONDS,
		    (byte)9, 0, 0);

	return new Measurement[] { null, timing };
    }

    /**
     * Chain of xor operations on values loaded from the random table.
     */
    private Measurement[] benchmarkXorChain()
    {
	usedOps[50]  = 1;

	if(calibrating) {
	    return fallbackResult(calibrationTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 

	int[]
	    a = getRandomInts();

	int l0 = 0, l1 = 0, l2 = 0, l3 = 0,
	    l4 = 0, l5 = 0, l6 = 0, l7 = 0,
	    l8 = 0, l9 = 0;

	// end initialization
	advanceProgress(100);
	startTiming(calibrationTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l9 ^= l0;
	    l0 = a [++tLoopOps&8191];
	    l9 ^= l1;
	    l1 = a [++tLoopOps&8191];
	    l9 ^= l2;
	    l2 = a [++tLoopOps&8191];
	    l9 ^= l3;
	    l3 = a [++tLoopOps&8191];
	    l9 ^= l4;
	    l4 = a [++tLoopOps&8191];
	    l9 ^= l5;
	    l5 = a [++tLoopOps&8191];
	    l9 ^= l6;
	    l6 = a [++tLoopOps&8191];
	    l9 ^= l7;
	    l7 = a [++tLoopOps&8191];
	    l9 ^= l8;
	    l8 = a [++tLoopOps&8191];
	}
	stopClock();
	return buildResults(loopCounter, 9, (byte)1, (byte)0x05, l9);
    }

    /**
     * Same as XorChain but with 64-bit operands
     */
    private Measurement[] benchmarkXorLongChain()
    {
	usedOps[50]  = 1;

	if(calibrating) {
	    return fallbackResult(calibrationTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 

	long[]
	    a = getRandomLongs();

	long l0 = 0, l1 = 0, l2 = 0, l3 = 0,
	    l4 = 0, l5 = 0, l6 = 0, l7 = 0,
	    l8 = 0, l9 = 0;

	// end initialization
	advanceProgress(100);
	startTiming(calibrationTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l9 ^= l0;
	    l0 = a [++tLoopOps&4095];
	    l9 ^= l1;
	    l1 = a [++tLoopOps&4095];
	    l9 ^= l2;
	    l2 = a [++tLoopOps&4095];
	    l9 ^= l3;
	    l3 = a [++tLoopOps&4095];
	    l9 ^= l4;
	    l4 = a [++tLoopOps&4095];
	    l9 ^= l5;
	    l5 = a [++tLoopOps&4095];
	    l9 ^= l6;
	    l6 = a [++tLoopOps&4095];
	    l9 ^= l7;
	    l7 = a [++tLoopOps&4095];
	    l9 ^= l8;
	    l8 = a [++tLoopOps&4095];
	}
	stopClock();
	return buildResults(loopCounter, 9, (byte)1, (byte)0x05, l9);
    }

    /**
     * Multiple adds with table indirection
     */
    private Measurement[] benchmarkMixedAdd()
    {
	usedOps[50]  = 1;
	usedOps[65]  = 9;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 
	
	int[]
	    a = getRandomInts();

	final int stride = 0x1fff;

	int l0 = 0, l1 = 0, l2 = 0, l3 = 0,
	    l4 = 0, l5 = 0, l6 = 0, l7 = 0,
	    l8 = 0, l9 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l9 ^= l0 - l1 + l2  - l4 + l7;
	    l2 = a [++tLoopOps&stride];
	    l9 ^= l1 - l2 + l3  - l5 + l8;
	    l3 = a [++tLoopOps&stride];
	    l9 ^= l2 - l3 + l4  - l6 + l0;
	    l4 = a [++tLoopOps&stride];
	    l9 ^= l3 - l4 + l5  - l7 + l1;
	    l5 = a [++tLoopOps&stride];
	    l9 ^= l4 - l5 + l6  - l8 + l2;
	    l6 = a [++tLoopOps&stride];
	    l9 ^= l5 - l6 + l7  - l0 + l3;
	    l7 = a [++tLoopOps&stride];
	    l9 ^= l6 - l7 + l8  - l1 + l4;
	    l8 = a [++tLoopOps&stride];
	    l9 ^= l7 - l8 + l0  - l2 + l5;
	    l0 = a [++tLoopOps&stride];
	    l9 ^= l8 - l0 + l1  - l3 + l6;
	    l1 = a [++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 36, (byte)1, (byte)0x05, l9);
    }

    private Measurement[] benchmarkLongMixedAdd()
    {
	usedOps[50]  = 1;
	usedOps[71]  = 9;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 
	
	long[]
	    a = getRandomLongs();

	final int stride = 0xfff;

	long l0 = 0, l1 = 0, l2 = 0, l3 = 0,
	    l4 = 0, l5 = 0, l6 = 0, l7 = 0,
	    l8 = 0, l9 = 0;
		
	/**
	 * Multiple adds with table indirection
	 */

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l9 ^= l0 - l1 + l2  - l4 + l7;
	    l2 = a [++tLoopOps&stride];
	    l9 ^= l1 - l2 + l3  - l5 + l8;
	    l3 = a [++tLoopOps&stride];
	    l9 ^= l2 - l3 + l4  - l6 + l0;
	    l4 = a [++tLoopOps&stride];
	    l9 ^= l3 - l4 + l5  - l7 + l1;
	    l5 = a [++tLoopOps&stride];
	    l9 ^= l4 - l5 + l6  - l8 + l2;
	    l6 = a [++tLoopOps&stride];
	    l9 ^= l5 - l6 + l7  - l0 + l3;
	    l7 = a [++tLoopOps&stride];
	    l9 ^= l6 - l7 + l8  - l1 + l4;
	    l8 = a [++tLoopOps&stride];
	    l9 ^= l7 - l8 + l0  - l2 + l5;
	    l0 = a [++tLoopOps&stride];
	    l9 ^= l8 - l0 + l1  - l3 + l6;
	    l1 = a [++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 36, (byte)1, (byte)0x05, l9);
    }

    private Measurement[] benchmarkMixedMul()
    {
	usedOps[50]  = 1;
	usedOps[65]  = 9;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 
	
	int[]
	    a = getRandomInts();

	final int stride = 0x1fff;

	int l0 = 0, l1 = 0, l2 = 0, l3 = 0,
	    l4 = 0, l5 = 0, l6 = 0, l7 = 0,
	    l8 = 0, l9 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l9 ^= l0 * l1 * l2  * l4 * l7;
	    l2 = a [++tLoopOps&stride];
	    l9 ^= l1 * l2 * l3  * l5 * l8;
	    l3 = a [++tLoopOps&stride];
	    l9 ^= l2 * l3 * l4  * l6 * l0;
	    l4 = a [++tLoopOps&stride];
	    l9 ^= l3 * l4 * l5  * l7 * l1;
	    l5 = a [++tLoopOps&stride];
	    l9 ^= l4 * l5 * l6  * l8 * l2;
	    l6 = a [++tLoopOps&stride];
	    l9 ^= l5 * l6 * l7  * l0 * l3;
	    l7 = a [++tLoopOps&stride];
	    l9 ^= l6 * l7 * l8  * l1 * l4;
	    l8 = a [++tLoopOps&stride];
	    l9 ^= l7 * l8 * l0  * l2 * l5;
	    l0 = a [++tLoopOps&stride];
	    l9 ^= l8 * l0 * l1  * l3 * l6;
	    l1 = a [++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 36, (byte)1, (byte)0x05, l9);
    }

    private Measurement[] benchmarkLongMixedMul()
    {
	usedOps[50]  = 1;
	usedOps[71]  = 9;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 
	
	long[]
	    a = getRandomLongs();

	final int stride = 0xfff;

	long l0 = 0, l1 = 0, l2 = 0, l3 = 0,
	    l4 = 0, l5 = 0, l6 = 0, l7 = 0,
	    l8 = 0, l9 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l9 ^= l0 * l1 * l2  * l4 * l7;
	    l2 = a [++tLoopOps&stride];
	    l9 ^= l1 * l2 * l3  * l5 * l8;
	    l3 = a [++tLoopOps&stride];
	    l9 ^= l2 * l3 * l4  * l6 * l0;
	    l4 = a [++tLoopOps&stride];
	    l9 ^= l3 * l4 * l5  * l7 * l1;
	    l5 = a [++tLoopOps&stride];
	    l9 ^= l4 * l5 * l6  * l8 * l2;
	    l6 = a [++tLoopOps&stride];
	    l9 ^= l5 * l6 * l7  * l0 * l3;
	    l7 = a [++tLoopOps&stride];
	    l9 ^= l6 * l7 * l8  * l1 * l4;
	    l8 = a [++tLoopOps&stride];
	    l9 ^= l7 * l8 * l0  * l2 * l5;
	    l0 = a [++tLoopOps&stride];
	    l9 ^= l8 * l0 * l1  * l3 * l6;
	    l1 = a [++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 36, (byte)1, (byte)0x05, l9);
    }

    private Measurement[] benchmarkDivide()
    {
	usedOps[50]  = 1;
	usedOps[65]  = 8;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = -1;

	// initialization 
	
	int[]
	    a = getRandomInts();
	randomInts = null;

	// shift the values down and avoid divisors 0, -1 and 1
	for(int j = 0; j < a.length; j++) {
	    int num = a[j];

	    num = (num >> ((7-(j&7))<<2));

	    if(num == 0 || num == -1 || num == 1)
		num = 3;

	    a[j] = num;
	}

	final int stride = 0x1fff;

	int l0 = 100, l1 = 100, l2 = 100, l3 = 100,
	    l4 = 100, l5 = 100, l6 = 100, l7 = 100,
	    l8 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l8 ^= l4 / l0;
	    l0 = a [++tLoopOps&stride];
	    l8 ^= l5 / l1;
	    l1 = a [++tLoopOps&stride];
	    l8 ^= l6 / l2;
	    l2 = a [++tLoopOps&stride];
	    l8 ^= l7 / l3;
	    l3 = a [++tLoopOps&stride];
	    l8 ^= l4 / l0;
	    l4 = a [++tLoopOps&stride];
	    l8 ^= l5 / l1;
	    l5 = a [++tLoopOps&stride];
	    l8 ^= l6 / l2;
	    l6 = a [++tLoopOps&stride];
	    l8 ^= l7 / l3;
	    l7 = a [++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 8, (byte)1, (byte)0x05, l8);
    }

    private Measurement[] benchmarkLongDivide()
    {
	usedOps[50]  = 1;
	usedOps[71]  = 8;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = -1;

	// initialization 
	
	long[]
	    a = getRandomLongs();
	randomLongs = null;

	// shift the values down and avoid divisors 0, -1 and 1
	for(int j = 0; j < a.length; j++) {
	    long num = a[j];

	    num = (num >> ((7-(j&7))<<3));

	    if(num == 0 || num == -1 || num == 1)
		num = 3;

	    a[j] = num;
	}

	final int stride = 0xfff;

	long l0 = 100, l1 = 100, l2 = 100, l3 = 100,
	    l4 = 100, l5 = 100, l6 = 100, l7 = 100,
	    l8 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l8 ^= l4 / l0;
	    l0 = a [++tLoopOps&stride];
	    l8 ^= l5 / l1;
	    l1 = a [++tLoopOps&stride];
	    l8 ^= l6 / l2;
	    l2 = a [++tLoopOps&stride];
	    l8 ^= l7 / l3;
	    l3 = a [++tLoopOps&stride];
	    l8 ^= l4 / l0;
	    l4 = a [++tLoopOps&stride];
	    l8 ^= l5 / l1;
	    l5 = a [++tLoopOps&stride];
	    l8 ^= l6 / l2;
	    l6 = a [++tLoopOps&stride];
	    l8 ^= l7 / l3;
	    l7 = a [++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 8, (byte)1, (byte)0x05, l8);
    }


    /**
     * Adding with stored elements
     */
    private Measurement[] benchmarkLongAddIndexed()
    {
	usedOps[50]  = 1;
	usedOps[65]  = 9;
	usedOps[72]  = 18;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 
	
	int[] histogram = getRandomInts();
	randomInts = null;

	for(int i = 0; i < histogram.length; i++) {
	    histogram[i] &= 0xfff;
	}

	long[]
	    a = getRandomLongs();

	final int stride = 0x1fff;

	long l0 = 0;

	int   i0 = 0, i1 = 0, i2 = 0, i3 = 0,
	      i4 = 0, i5 = 0, i6 = 0, i7 = 0,
	      i8 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l0 += a[i0 ^ i1] + a[i1];
	    i0  = histogram[++tLoopOps&stride];
	    l0 += a[i1 ^ i2] + a[i2];
	    i1  = histogram[++tLoopOps&stride];
	    l0 += a[i2 ^ i2] + a[i3];
	    i2  = histogram[++tLoopOps&stride];
	    l0 += a[i3 ^ i2] + a[i4];
	    i3  = histogram[++tLoopOps&stride];
	    l0 += a[i4 ^ i2] + a[i5];
	    i4  = histogram[++tLoopOps&stride];
	    l0 += a[i5 ^ i2] + a[i6];
	    i5  = histogram[++tLoopOps&stride];
	    l0 += a[i6 ^ i2] + a[i7];
	    i6  = histogram[++tLoopOps&stride];
	    l0 += a[i7 ^ i2] + a[i8];
	    i7  = histogram[++tLoopOps&stride];
	    l0 += a[i8 ^ i2] + a[i0];
	    i8  = histogram[++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 18, (byte)1, (byte)0x05, l0);
    }

    /**
     * max selections combined with xor, long
     */
    private Measurement[] benchmarkLongMinMax()
    {
	usedOps[50]  = 1;
	usedOps[71]  = 9;
	
	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 
	
	long[]
	    a = getRandomLongs();

	final int stride = 0xfff;

	long l0 = 0, l1 = 0, l2 = 0, l3 = 0,
	    l4 = 0, l5 = 0, l6 = 0, l7 = 0,
	    l8 = 0, l9 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l9 ^= l0 <= l1 ? (l1 > l4 ? l1 : l4) :
	          l2 >  l7 ? l2 : l7;
	    l2 = a [++tLoopOps&stride];
	    l9 ^= l1 <= l2 ? (l2 > l5 ? l2 : l5) :
	          l3 >  l8 ? l3 : l8;
	    l3 = a [++tLoopOps&stride];
	    l9 ^= l2 <= l3 ? (l3 > l5 ? l3 : l5) :
	          l4 > l0 ? l4 : l0;
	    l4 = a [++tLoopOps&stride];
	    l9 ^= l3 <= l4 ? (l4 > l6 ? l4 : l6) :
	          l5 > l1 ? l5 : l1;
	    l5 = a [++tLoopOps&stride];
	    l9 ^= l4 <= l5 ? (l5 > l7 ? l5 : l7) :
	          l6 > l2 ? l6 : l2;
	    l6 = a [++tLoopOps&stride];
	    l9 ^= l5 <= l6 ? (l6 > l8 ? l6 : l8) :
	          l7 > l3 ? l7 : l3;
	    l7 = a [++tLoopOps&stride];
	    l9 ^= l6 <= l7 ? (l7 > l0 ? l7 : l0) :
	          l8 > l4 ? l8 : l4;
	    l8 = a [++tLoopOps&stride];
	    l9 ^= l7 <= l8 ? (l8 > l1 ? l8 : l1) :
	          l0 > l5 ? l0 : l5;
	    l0 = a [++tLoopOps&stride];
	    l9 ^= l8 <= l0 ? (l0 > l2 ? l0 : l2) :
	          l1 > l6 ? l1 : l6;
	    l1 = a [++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 18, (byte)1, (byte)0x05, l9);
    }

    /**
     * max selections combined with xor, int
     */
    private Measurement[] benchmarkMinMax()
    {
	usedOps[50]  = 1;
	usedOps[65]  = 9;
	
	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 
	
	int[]
	    a = getRandomInts();

	final int stride = 0x1fff;

	int l0 = 0, l1 = 0, l2 = 0, l3 = 0,
	    l4 = 0, l5 = 0, l6 = 0, l7 = 0,
	    l8 = 0, l9 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l9 ^= l0 <= l1 ? (l1 > l4 ? l1 : l4) :
	          l2 >  l7 ? l2 : l7;
	    l2 = a [++tLoopOps&stride];
	    l9 ^= l1 <= l2 ? (l2 > l5 ? l2 : l5) :
	          l3 >  l8 ? l3 : l8;
	    l3 = a [++tLoopOps&stride];
	    l9 ^= l2 <= l3 ? (l3 > l5 ? l3 : l5) :
	          l4 > l0 ? l4 : l0;
	    l4 = a [++tLoopOps&stride];
	    l9 ^= l3 <= l4 ? (l4 > l6 ? l4 : l6) :
	          l5 > l1 ? l5 : l1;
	    l5 = a [++tLoopOps&stride];
	    l9 ^= l4 <= l5 ? (l5 > l7 ? l5 : l7) :
	          l6 > l2 ? l6 : l2;
	    l6 = a [++tLoopOps&stride];
	    l9 ^= l5 <= l6 ? (l6 > l8 ? l6 : l8) :
	          l7 > l3 ? l7 : l3;
	    l7 = a [++tLoopOps&stride];
	    l9 ^= l6 <= l7 ? (l7 > l0 ? l7 : l0) :
	          l8 > l4 ? l8 : l4;
	    l8 = a [++tLoopOps&stride];
	    l9 ^= l7 <= l8 ? (l8 > l1 ? l8 : l1) :
	          l0 > l5 ? l0 : l5;
	    l0 = a [++tLoopOps&stride];
	    l9 ^= l8 <= l0 ? (l0 > l2 ? l0 : l2) :
	          l1 > l6 ? l1 : l6;
	    l1 = a [++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 18, (byte)1, (byte)0x05, l9);
    }


    /**
     * Adding with stored elements
     */
    private Measurement[] benchmarkAddIndexed()
    {
	usedOps[50]  = 1;
	usedOps[65]  = 9;
	usedOps[66]  = 18;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	int loopCounter = 0, tLoopOps = 0;

	// initialization 
	
	int[] histogram = getRandomInts(),
	      a         = histogram;
	randomInts = null;

	for(int i = 0; i < histogram.length; i++) {
	    histogram[i] &= 0x1fff;
	}

	final int stride = 0x1fff;

	int l0 = 0;

	int   i0 = 0, i1 = 0, i2 = 0, i3 = 0,
	      i4 = 0, i5 = 0, i6 = 0, i7 = 0,
	      i8 = 0;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    l0 +=  a[i0 ^ i1] +  a[i1];
	    i0  = histogram[++tLoopOps&stride];
	    l0 +=  a[i1 ^ i2] +  a[i2];
	    i1  = histogram[++tLoopOps&stride];
	    l0 +=  a[i2 ^ i2] +  a[i3];
	    i2  = histogram[++tLoopOps&stride];
	    l0 +=  a[i3 ^ i2] +  a[i4];
	    i3  = histogram[++tLoopOps&stride];
	    l0 +=  a[i4 ^ i2] +  a[i5];
	    i4  = histogram[++tLoopOps&stride];
	    l0 +=  a[i5 ^ i2] +  a[i6];
	    i5  = histogram[++tLoopOps&stride];
	    l0 +=  a[i6 ^ i2] +  a[i7];
	    i6  = histogram[++tLoopOps&stride];
	    l0 +=  a[i7 ^ i2] +  a[i8];
	    i7  = histogram[++tLoopOps&stride];
	    l0 +=  a[i8 ^ i2] +  a[i0];
	    i8  = histogram[++tLoopOps&stride];
	}
	stopClock();
	return buildResults(loopCounter, 18, (byte)1, (byte)0x05, l0);
    }

    /**
     * Measures the allocation of chained objects.
     */
    private Measurement[] benchmarkAllocation()
    {
	usedOps[50]  = 1;

	if(calibrating) {
	    return fallbackResult(testTime + 2*100);
	}

	if(maxIterations > 100) maxIterations = 100;

	int loopCounter = 0;

	Mixer l0 = null;

	Runtime r = Runtime.getRuntime();

	int size  = 1024;  
	int allocations;
	int usedBytes;
	int allocationsPerRun = Integer.MAX_VALUE;

	// estimate the object size from the memory used by the allocations
	if(adaptive || maxIterations == 0) {
	    for(int j = 0; j < 4; j++) {
		long startFree = r.freeMemory();

		for(allocations = usedBytes = 0; usedBytes < (1<<13); ) {
		    l0 = new Mixer(l0);
		    if((allocations++ & 255) == 0)
			usedBytes = (int)(startFree-r.freeMemory());
		}

		int objectSize = ((usedBytes * 8) / allocations);

		if(size > objectSize)
		    size = objectSize;

		root.gcTimed = false;

		l0.clearChain();
		l0 = null;

		root.collectGarbage(false);
		advanceProgress(50);
	    }
	    allocationsPerRun = (int)((r.freeMemory() * 8L) / size);
	    allocationsPerRun /= 5;
	} 

	int runs = 0;
	startTiming(testTime);
	do {
	    if(adaptive || maxIterations == 0) 
		maxIterations = allocationsPerRun + loopCounter;
	    startClock();

	    for (; loopCounter < loopLimit; loopCounter++) {
		l0 = new Mixer(l0);
		l0 = new Mixer(l0);
		l0 = new Mixer(l0);
		l0 = new Mixer(l0);
	    }
	    stopClock();

	    runs++;
	    root.gcTimed = false;
	    l0.clearChain();
	    l0 = null;
	    root.collectGarbage(false);

	    /* Repeats until enough time is measured, the iteration limit
	     * is reached or the test is aborted. */
	} while(elapsedMs < (minTime*2) &&
		(adaptive || maxIterations > loopCounter) &&
		((abortFlags & 0x70) == 0) &&
		runs < minTime);

	Measurement[] result = 
	    buildResults(loopCounter, 4, (byte)1, (byte)0x05, loopCounter);
	return result;
    }

    /**
     * Tests static access to variables.
     */
    private Measurement[] benchmarkStaticAccess()
    {
	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	Mixer.resetState();
	Mixer.keys = getRandomInts();
	Mixer.kmask = 4095;

	int loopCounter = 0;

	final int bytesPerIt = 22621;

	if(!adaptive && maxIterations > 1)
	    maxIterations = 1;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    Mixer.encryptBlock();
	}
	stopClock();
	    
	int chk = Mixer.digest();
	Mixer.resetState();
	return buildResults(loopCounter * bytesPerIt, 1, (byte)1, (byte)0x05, chk);
    }

    /**
     * Like benchmarkStaticAccess, but runs decryptBlock().
     */
    private Measurement[] benchmarkStaticAccessWide()
    {
	usedOps[92]  = 1;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	Mixer.resetState();
	Mixer.keys = getRandomInts();
	Mixer.kmask = 4095;

	int loopCounter = 0;

	final int bytesPerIt = 22621;

	if(!adaptive && maxIterations > 1)
	    maxIterations = 1;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    Mixer.decryptBlock();
	}
	stopClock();
	    
	int chk = Mixer.digest();
	Mixer.resetState();
	return buildResults(loopCounter * bytesPerIt, 2, (byte)1, (byte)0x05, chk);
    }

    /**
     * Same loop as benchmarkStaticAccess, calibrated
     * against benchmarkStaticAccessWide.
     */
    private Measurement[] benchmarkStaticAccessNarrow()
    {
	usedOps[93]  = 2;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	Mixer.resetState();
	Mixer.keys = getRandomInts();
	Mixer.kmask = 4095;

	int loopCounter = 0;

	final int bytesPerIt = 22621;

	if(!adaptive && maxIterations > 1)
	    maxIterations = 1;

	advanceProgress(100);
	startTiming(testTime);
	startClock();

	for (; loopCounter < loopLimit; loopCounter++) {
	    Mixer.encryptBlock();
	}
	stopClock();
	    
	int chk = Mixer.digest();
	Mixer.resetState();
	return buildResults(loopCounter * bytesPerIt, 1, (byte)1, (byte)0x05, chk);
    }

    public final int[] getRandomInts() {
	if(randomInts != null)
	    return randomInts;

	releaseCaches();

	final int   arrayLength    = 0x2000; //8192
	final int[] result = new int[arrayLength];
	final int[] saltWords = { (int)(randomSalt >>> 32), 
				     (int)randomSalt };

	InputStream fileStream;
	DataInputStream d;

	int    idx = 0, q, last;

	/**
	 * Reads the random resources in turn until the array is full,
	 * xoring the values with the salt; stops, marking the data invalid,
	 * when a pass over the resources reads nothing.
	 */

	while(idx < result.length) {
	    last = idx;
	    for(q = 0; idx < result.length && q < randomResourceNames.length;) {
		try {
		    fileStream = root.openStream(randomResourceNames[q]);
		    d = new DataInputStream(fileStream);

		    for(; idx < result.length; ) {
			result[idx++] = d.readInt() ^ saltWords[idx&1];
		    }
		} 
		catch(EOFException eof) {
		}
		catch(IOException ioe) {
		    randomInvalid = true;
		}

		q++;
	    }
	    if(idx == last) {
		randomInvalid = true;
		break;
	    }
	}
	root.release();
	randomInts = result;
	return result;
    }

    public final long[] getRandomLongs() {
	if(randomLongs != null)
	    return randomLongs;

	releaseCaches();

	final int   arrayLength    = 0x1000; //4096
	final long[] result = new long[arrayLength];

	InputStream fileStream;
	DataInputStream d;

	int    idx = 0, q, last;

	/**
	 * Reads the random resources in turn until the array is full,
	 * xoring the values with the salt; stops, marking the data invalid,
	 * when a pass over the resources reads nothing.
	 */

	while(idx < arrayLength) {
	    last = idx;
	    for(q = 0; idx < arrayLength && q < randomResourceNames.length;) {
		try {
		    fileStream = root.openStream(randomResourceNames[q]);
		    d = new DataInputStream(fileStream);

		    for(; idx < arrayLength; ) {
			result[idx++] = d.readLong() ^ randomSalt;
		    }
		} 
		catch(EOFException eof) {
		}
		catch(IOException ioe) {
		    randomInvalid = true;
		}

		q++;
	    }
	    if(idx == last) {
		randomInvalid = true;
		break;
	    }
	}
	root.release();
	randomLongs = result;
	return result;
    }
 
    private Measurement[] benchmarkArrayCopy() 
    {
	usedOps[50]  = 1;
	usedOps[65]  = 2;

	if(calibrating) {
	    return fallbackResult(testTime + 1*100);
	}

	final int[] a = getRandomInts();
	advanceProgress(100);

	int  loopCounter = 0, 
             tLoopOps    = 0, 
	     i, j;

	final int stride     = a.length-1024;
	final int copyLength = 1024;

	startTiming(testTime);
	startClock();

	for (loopCounter = i = 0, j = 1; 
	     loopCounter < loopLimit; loopCounter++) 
	 {
	    i += a[++tLoopOps&0x1fff];
	    j += a[++tLoopOps&0x1fff];
	    i &= 0x1fff;
	    j &= 0x1fff;
	    if(i > stride) i -= stride;
	    if(j > stride) j -= stride;
	    System.arraycopy(a, i, a, j, copyLength);
	}
	stopClock();

	// the copies have changed the random data, so drop it.
	randomInts = null;
	root.gcTimed = false;

	Measurement[] ret = 
	    buildResults(loopCounter, copyLength * 2 * 2,
		             (byte)2, (byte)0x03, i);
	
	return ret;
    }

    // control -----------------------------------------------------
    
    /**
     * Maps given benchmark ordnumber down to a given benchmark.
     *
     * @param typeCode ordnumber to set to the benchmark
     */
    protected Measurement[] runTest(byte typeCode) {
	switch(typeCode) {
	case 51:       return benchmarkSimple();
	case 50:       return benchmarkBaseline();
	case 52:       return benchmarkXorPair();

	case 65:       return benchmarkXorChain();
	case 66:       return benchmarkMixedAdd();
	case 67:       return benchmarkMixedMul();
	case 68:       return benchmarkDivide();
	case 69:       return benchmarkAddIndexed();
	case 70:       return benchmarkMinMax();

	case 71:       return benchmarkXorLongChain();
	case 72:       return benchmarkLongMixedAdd();
	case 73:       return benchmarkLongMixedMul();
	case 74:       return benchmarkLongDivide();
	case 75:       return benchmarkLongAddIndexed();
	case 76:       return benchmarkLongMinMax();

	case 77:
	case 78:
	case 79:
	case 80:
	case 81:
	case 82:
	case 83:
	case 84:
	case 85:
	case 86:
	case 87:
	case 88:
	case 89:       return null;

	case 90:       return benchmarkArrayCopy();
	case 91:       return benchmarkAllocation();
	case 92:       return benchmarkStaticAccess();
	case 93:       return benchmarkStaticAccessWide();
	case 94:       return benchmarkStaticAccessNarrow();
	default: throw new IllegalArgumentException();
	}
    }

    /**
     * Prepares a test
     * @param typeCode ordinal number to set to the test
     */
    private Measurement[] prepareTest(byte typeCode) {
	/* prepares for test run. */
	if(usedOps == null) { 
	    usedOps = new byte[95]; 
	}
	
	for(byte i = 0; i < usedOps.length; i++) {
	    usedOps[i] = 0;
	}

	testId = typeCode;
	testName  = root.idToString(testId);
	
	return runTest(typeCode);
    }

    /**
     * Runs the test in calibrating mode and returns the ids of the
     * calibrating tests it uses that have no overhead result yet.
     */
    private byte[] findUncalibratedOps(byte typeCode) {
	calibrating = true;

	final byte[] result = new byte[95];
        byte sz = 0;

	prepareTest(typeCode);

	for(byte i = 0; i < result.length; i++) {
	    if(usedOps[i] > 0 && 
	       (overheadResults == null || overheadResults[i] == null)) 
	    {
		result[sz++] = i;
	    }
	}
	byte[] ret = new byte[sz];
	System.arraycopy(result, 0, ret, 0,  ret.length);
	return ret;
    }

    /**
     * Orders the given test and the tests it depends on so that every
     * test comes after the tests it needs for calibration. The given
     * test comes last.
     */
    private byte[] orderDependencies(byte typeCode) {
	final byte order[] = new byte[95];
	final boolean pending[] = new boolean[order.length];
	final byte done[] = new byte[order.length];

        byte numDone = 0;

	final boolean resolved[] = new boolean[order.length];
	
	for(int k = 0; k < order.length; k++) {
	    pending[k]  = false;
	    resolved[k] = false;
	}

	int i = 0;
	order[i] = typeCode;
	int numFound = 1;

	pending[typeCode] = true;

	while(numFound > 0) {
	    int   c = order[i];
	    final byte[] uncalibrated = findUncalibratedOps((byte)c);

	    // see if all these have been resolved
	    int numUnresolved = 0;

	    for(int j = 0; j < uncalibrated.length; j++) {
		if(!resolved[uncalibrated[j]]) {
		    numUnresolved++;
		}
	    }

	    if(numUnresolved == 0) {
		// all is well. Push c to done, shift list
		done[numDone++] = (byte)c;
		
		System.arraycopy(order, i+1, order, i,
		        numFound - i - 1);
		numFound--;
		pending[c] = false;
		resolved[c] = true;
	    } else {
		// not all is well. push all substates to the order list.
		for(int j = 0; j < uncalibrated.length; j++) {
		    if(!pending[uncalibrated[j]] && !resolved[uncalibrated[j]]) {
			pending [uncalibrated[j]] = true;
			order[numFound++] = uncalibrated[j];
		    }
		}
		i++;
	    }
	    
	    if(i >= numFound) i = 0;
	}
	byte[] ret = new byte[numDone];
	System.arraycopy(done, 0, ret, 0, numDone);
	return ret;
    }

    /**
     * Runs a single subtest in calibrating mode and returns
     * its estimated work.
     */
    private int estimateWork(byte typeCode) {
	calibrating = true;
	final Measurement[] prepared;

	if((prepared = prepareTest(typeCode)) == null) {
	    return 0;
	}
	if(prepared.length != 1 || 
		prepared[0].unit != Measurement.UNIT_SECONDS ||
		prepared[0].decimals != 0 ||
		prepared[0].multiple != Measurement.MULTIPLE_MILLI) 
	{
	    throw new IllegalStateException();
	}

	return prepared[0].value;
    }
    
    /**
     * Returns the estimated work of calibrating a test.
     * @param typeCode ordinal number of the subtest to calibrate
     */
    private int estimateCalibrationWork(byte typeCode) {
	final byte[] order = orderDependencies(typeCode);

	int weightedTime = 0;

	for(int i = 0; i < order.length - 1; i++) {
	    byte op = order[i];
	    
	    int numCalibrationRuns = calibrationRuns;

	    if(op == 50) 
		numCalibrationRuns = 1;

	    weightedTime += estimateWork(op) *
	                    numCalibrationRuns;
	}

	return weightedTime;
    }

    /**
     * Runs the subtest itself, not in calibrating mode.
     *
     * @param typeCode ordinal number to set to the subtest to run
     */
    private Measurement[] runUncalibrated(byte typeCode)
    {
	calibrating = false;
	return (prepareTest(typeCode));
    }

    /**
     * Runs the calibrating tests the given test depends on and stores
     * the minimum of each series in overheadResults.
     * @param typeCode ordinal number of the subtest to calibrate
     * @return all calibration measurements
     */
    private Measurement[] calibrateAll(byte typeCode)
    {
	if(overheadResults == null) {
	    overheadResults = new Measurement[95];
	}
	final byte[] order = orderDependencies(typeCode);

	final Vector measurements = 
	    new Vector((order.length - 1) * calibrationRuns);

	Measurement timing;
	Measurement[] series;
	byte op;
	int numCal;

	for(int i = 0; i < (order.length - 1); i++) {
	    op = order[i];

	    numCal = calibrationRuns;

	    if(op == 50)
		numCal = 1;

	    series = new Measurement[numCal];
	    for(int k = 0; k < numCal; k++) {
		timing = runUncalibrated(op)[1];
		measurements.addElement(timing);
		series[k] = timing;
	    }
	    overheadResults[op] = 
		Measurement.findMin(series);
	}

	final Measurement[] ret = new Measurement[measurements.size()];
	measurements.copyInto(ret);
	return ret;
    }

    
    // main control / fork ------------------------------------------------------
    //

    /**
     * Returns an array of results for a given benchmark.
     * @param id name of the benchmark
     */
    public final Measurement[] getResults(String id) {
	int   typeInt;

	if((typeInt = root.getResultId(id)) > Byte.MAX_VALUE) {
	    throw new IllegalStateException(id + " id > Byte.MAX_VALUE");
	}
	
        Measurement adaptiveResult = null, fixedRunResult = null, calibration[] = null;

	byte type = (byte)typeInt;
	int totalWorkUnits = 0, overheadSampleWork = 0;

	totalWorkUnits += estimateCalibrationWork(type);
	overheadSampleWork += estimateWork(type);

	if(abortFlags == 0) {
	    startProgress("Calibrate", totalWorkUnits);
	    calibration = calibrateAll(type);
	    completeProgress();
	}

	overheadSampleWork += 50;
	
	startProgress(title, overheadSampleWork);

	// a run with a fixed iteration limit, then an adaptive run
	if(abortFlags == 0) {
	    maxIterations = 12000;
	    adaptive = false;
	    fixedRunResult = runUncalibrated(type)[0];
	    advanceProgress(50);
	    adaptive = true;
	}

	if(abortFlags == 0)
	    adaptiveResult = runUncalibrated(type)[0];

	if(abortFlags == 0)
	    completeProgress();

	int nrResults = 0;

	if(adaptiveResult != null)
	    nrResults++;

	if(fixedRunResult != null)
	    nrResults++;

	if(calibration != null) 
	    nrResults += calibration.length;

	Measurement[] ret = new Measurement[nrResults];

	nrResults = 0;

	if(adaptiveResult != null) {
	    ret[nrResults++] = adaptiveResult;
	}

	if(fixedRunResult != null) {
	    ret[nrResults++] = fixedRunResult;
	}
	
	if(calibration != null) {
	    for(int k = 0; k < calibration.length; k++)
		ret[nrResults++] = calibration[k];
	}
	
	return ret;
    }

    public final void setName(String name) {
	title = preferences.getString("Title"+name, name);
	
	gauge.setLabel(title);
	gauge.setValue(0);
	gauge.setMaxValue(1000);

	// put it in front if its not already there
	if(root.uiManager.currentScreen != this) {
	    root.uiManager.pushScreenWithPriority(this, this, null, 0, 
		                ScreenStack.ABORT_EXIT_COMMANDS, null);
	}

	root.uiManager.waitForShown();
    }

    public final void prepare() {
	root.uiManager.popTo(this, true);
    }
}
