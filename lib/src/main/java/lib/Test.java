/*
 * Runs one benchmark by taking a TestImpl from ObjectPool at the preference path TestImpl, driving
 * it, and storing its Measurements as a main result plus sub-results. run checks requirements,
 * createImpl acquires the implementation, and runImpl starts it and collects results, notifying
 * the MIDlet at start and finish. The volatile state byte is shared with other threads: setState
 * can change it meanwhile, and runImpl checks it between steps, stopping early once it leaves 0 or
 * 1. init must be called before run; reset makes the object runnable again.
 */
package lib;

import unnamed.MainMIDletWeb;

public class Test implements Runnable, PooledObject {
    public boolean enabled;

    protected Preferences preferences;

    protected volatile MainMIDletWeb midlet;

    protected Root root;

    /**
     * Cleared by every failure path and by unmet requirements; only reset sets it true again.
     */
    private volatile boolean ready;

    protected Measurement currentResult;

    protected Measurement defaultResult;

    protected Measurement[] subResults;

    /**
     * 0 before start, 1 after notifyStarted, 2 after notifyFinished; bits within 0x70 come from
     * setState or addState, and 16 is set when a throwable escapes.
     */
    public volatile byte state;

    /**
     * Non-null only during the running phase of runImpl, so setState can forward to it.
     */
    private TestImpl impl;

    private volatile boolean started;

    /**
     * The thread currently inside sleepInterruptibly, which joinRunner waits for.
     */
    private static volatile Thread runnerThread = null;

    public Test() {
        reset();
    }

    public final void init(Root root, Preferences preferences) {
        this.preferences = preferences;
        this.root = root;
        // The fallback result is zero-filled, with its id taken from root.getResultId for the
        // sub-test name.
        this.defaultResult = new Measurement(root.getResultId(getSubTestName()),
                0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0L, 0);
    }

    public void setMidlet(MainMIDletWeb midlet) {
        this.midlet = midlet;
    }

    /**
     * Takes and clears the recorded sleeper thread and waits for it if it is still alive; an
     * interruption while waiting is ignored.
     */
    public static final void joinRunner() {
        Thread thread;
        if ((thread = runnerThread) == null)
            return;
        runnerThread = null;
        if (!thread.isAlive())
            return;
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    public static final boolean sleepInterruptibly(int ms) {
        int elapsed = 0;
        long start = System.currentTimeMillis();
        boolean interrupted = false;
        // Sleeps again after an early wake-up until ms have passed: with ms 100 and a wake at 60,
        // it sleeps another 40. It returns true once interrupted, and false at once for ms of 0 or
        // less.
        for (int remaining = ms; (remaining > 0) && (!interrupted); remaining = ms - elapsed) {
            try {
                runnerThread = Thread.currentThread();
                Thread.sleep(remaining);
                runnerThread = null;
            } catch (InterruptedException e) {
                interrupted = true;
            } finally {
                runnerThread = null;
            }
            elapsed = (int) (System.currentTimeMillis() - start);
        }
        return interrupted;
    }

    protected final void notifyStarted() {
        if (this.midlet != null)
            this.midlet.testStarted();
        // Only 0 becomes 1, so a state already set by setState is kept.
        if (this.state == 0)
            this.state = 1;
    }

    protected final void notifyFinished() {
        if (this.midlet != null)
            this.midlet.testFinished(this);
        if (this.state == 1)
            this.state = 2;
    }

    public void setState(byte newState) {
        this.state = newState;
        // Forwarding happens only for values with a 0x70 bit while an implementation is running.
        if ((((newState & 0x70) != 0) && (this.impl != null))
                && (this.started))
            this.impl.setState(newState);
    }

    protected byte getStateMask() {
        // 112 is 0x70.
        return 112;
    }

    public final void addState(byte newState) {
        // Adds masked bits only when the state has none yet: state 1 with 16 becomes 17, while a
        // state that already has 32 stays unchanged.
        if (this.state == newState)
            return;
        int mask = getStateMask();
        if ((newState & mask) == 0)
            return;
        if ((this.state & mask) != 0)
            return;
        this.state = (byte) (this.state | newState & mask);
    }

    /**
     * Returns null on failure. A class-load or instantiation failure only clears ready; any other
     * throwable also sets state 16.
     */
    private final TestImpl createImpl() {
        String implPath = this.preferences.getString("TestImpl", null);
        try {
            return (TestImpl) ObjectPool.acquire(this.root,
                    implPath);
        } catch (Throwable t) {
            if ((t == ObjectPool.classLoadFailure)
                    || (t == ObjectPool.instantiationFailure)) {
                this.ready = false;
            } else {
                this.ready = false;
                this.state = 16;
            }
        }
        return null;
    }

    private final TestImpl runImpl(TestImpl testImpl) {
        // Set once notifyStarted has run, so notifyFinished is called only in that case.
        int notified = 0;
        try {
            testImpl.start();
            // A state changed by another thread aborts the run; the returned implementation is
            // then released by run.
            if (this.state != 0) {
                return testImpl;
            }
            this.impl = testImpl;
            notified = 1;
            notifyStarted();
            Thread.yield();
            String subTestName = getSubTestName();
            testImpl.setName(subTestName);
            if (this.state != 1) {
                return testImpl;
            }
            this.root.collectGarbage(false);
            this.root.gcTimed = false;
            if (this.state != 1) {
                return testImpl;
            }
            // Results are read before prepare, and the state the implementation reports is merged
            // in before it goes back to the pool.
            Measurement[] results = testImpl
                    .getResults(subTestName);
            testImpl.prepare();
            addState(testImpl.getState());
            this.impl = null;
            ObjectPool.returnObject(testImpl);
            // Nulling the local makes the normal path return null, so run does not release the
            // object or call finishRun a second time.
            testImpl = null;
            this.root.register(this);
            for (int j = 0; j < results.length; ++j) {
                Measurement result = results[j];
                String redirectPath;
                Test target = this;
                // A RedirectResult preference named after the result id stores this result on
                // another pooled Test, which is returned to the pool afterwards.
                if ((redirectPath = this.preferences.getString(
                        new StringBuffer().append(
                                "RedirectResult").append(
                                this.root.idToString(result.id))
                                .toString(), null)) != null) {
                    target = (Test) ObjectPool.acquire(
                            this.root, redirectPath);
                }
                int k = 0;
                Measurement[] subs = null;
                target.currentResult = result;
                Measurement sub;
                // Following results of types 1..4 belong to this result as sub-results
                while (++j < results.length) {
                    switch ((sub = results[j]).getType()) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            break;
                        default:
                            sub = null;
                            --j;
                    }
                    if (sub == null)
                        break;
                    if (subs == null)
                        subs = new Measurement[results.length];
                    subs[(k++)] = sub;
                }
                if (k > 0) {
                    target.subResults = new Measurement[k];
                    System.arraycopy(subs, 0, target.subResults,
                            0, k);
                }
                if (redirectPath != null)
                    ObjectPool.returnObject(target);
            }
            finishRun();
        } catch (Throwable t) {
            this.ready = false;
            this.state = 16;
        }
        if (notified != 0)
            notifyFinished();
        return testImpl;
    }

    private void finishRun() {
        this.root.uiManager.resetStack();
        ObjectPool.releaseAll();
        this.root.collectGarbage(true);
    }

    public void run() {
        // currentResult set means the test already ran; reset clears it.
        if (this.started)
            throw new IllegalStateException("Test already started");
        if (this.currentResult != null)
            return;
        if (!checkRequirements())
            return;
        this.started = true;
        this.root.uiManager.resetStack();
        TestImpl testImpl = null;
        if (this.state == 0)
            testImpl = createImpl();
        if ((testImpl != null) && (this.state == 0))
            testImpl = runImpl(testImpl);
        // Reached when runImpl stopped early or a throwable escaped before release; the
        // implementation still goes back to the pool.
        if (testImpl != null) {
            this.impl = null;
            ObjectPool.returnObject(testImpl);
            finishRun();
        }
        this.started = false;
    }

    public final void copyResults() {
        // Replaces the stored results with what copy returns.
        if (this.currentResult != null)
            this.currentResult = this.currentResult.copy();
        if (this.subResults != null) {
            Measurement[] copy = new Measurement[this.subResults.length];
            for (int i = 0; i < copy.length; ++i) {
                copy[i] = this.subResults[i].copy();
            }
            this.subResults = copy;
        }
    }

    public final boolean checkRequirements() {
        if (!this.ready)
            return false;
        // Requirements are checked against SysInfo under EnabledSysReq; a failure stays until
        // reset.
        if (!ObjectPool.meetsRequirements(this.root.sysInfo,
                this.preferences, "EnabledSysReq")) {
            this.ready = false;
        }
        return this.ready;
    }

    public final Measurement getResult() {
        // Before any run this falls back to the zero-filled default from init.
        if (this.currentResult == null) {
            this.currentResult = this.defaultResult;
        }
        return this.currentResult;
    }

    public final Measurement[] getSubResults() {
        if (this.subResults == null) {
            return null;
        }
        // The array is new, but its Measurements are the stored ones.
        Measurement[] copy = new Measurement[this.subResults.length];
        System.arraycopy(this.subResults, 0, copy, 0,
                this.subResults.length);
        return copy;
    }

    public final boolean isIncludedInScore() {
        return this.preferences.getBoolean("IsIncludedInScore", true);
    }

    public String getSubTestName() {
        // Defaults to the preferences' own name.
        return this.preferences.getString("SubTestName",
                this.preferences.getName());
    }

    public void reset() {
        this.currentResult = null;
        this.subResults = null;
        this.ready = true;
        this.state = 0;
        this.started = false;
        this.impl = null;
        this.enabled = true;
    }

    /**
     * Drops the MIDlet, preferences and default result, so init must run again before reuse.
     */
    public void dispose() {
        this.midlet = null;
        this.preferences = null;
        this.defaultResult = null;
    }

    public void activate() {
    }

    public final String getTitle() {
        return this.preferences.getString("Title", null);
    }

    public final String getScoreName() {
        String name;
        // Falls back to the Title preference, which may itself be null.
        if ((name = this.preferences.getString("ScoreName", null)) == null) {
            name = getTitle();
        }
        return name;
    }
}
