package lib;

import unnamed.MainMIDletWeb;

public class Test implements Runnable, PooledObject {
    public boolean enabled;

    protected Preferences preferences;

    protected volatile MainMIDletWeb midlet;

    protected Root root;

    private volatile boolean ready;

    protected Measurement currentResult;

    protected Measurement defaultResult;

    protected Measurement[] subResults;

    public volatile byte state;

    private TestImpl impl;

    private volatile boolean started;

    private static volatile Thread runnerThread = null;

    public Test() {
        reset();
    }

    public final void init(Root paramRoot, Preferences paramPreferences) {
        this.preferences = paramPreferences;
        this.root = paramRoot;
        this.defaultResult = new Measurement(paramRoot.getResultId(getSubTestName()),
                0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0L, 0);
    }

    public void setMidlet(MainMIDletWeb paramMIDletWeb) {
        this.midlet = paramMIDletWeb;
    }

    public static final void joinRunner() {
        Thread localThread;
        if ((localThread = runnerThread) == null)
            return;
        runnerThread = null;
        if (!localThread.isAlive())
            return;
        try {
            localThread.join();
        } catch (InterruptedException localInterruptedException) {
        }
    }

    public static final boolean sleepInterruptibly(int paramInt) {
        int i = 0;
        long l = System.currentTimeMillis();
        boolean f = false;
        for (int j = paramInt; (j > 0) && (!f); j = paramInt - i) {
            try {
                runnerThread = Thread.currentThread();
                Thread.sleep(j);
                runnerThread = null;
            } catch (InterruptedException localInterruptedException) {
                f = true;
            } finally {
                runnerThread = null;
            }
            i = (int) (System.currentTimeMillis() - l);
        }
        return f;
    }

    protected final void notifyStarted() {
        if (this.midlet != null)
            this.midlet.testStarted();
        if (this.state == 0)
            this.state = 1;
    }

    protected final void notifyFinished() {
        if (this.midlet != null)
            this.midlet.testFinished(this);
        if (this.state == 1)
            this.state = 2;
    }

    public void setState(byte paramByte) {
        this.state = paramByte;
        if ((((paramByte & 0x70) != 0) && (this.impl != null))
                && (this.started))
            this.impl.setState(paramByte);
    }

    protected byte getStateMask() {
        return 112;
    }

    public final void addState(byte paramByte) {
        if (this.state == paramByte)
            return;
        int i = getStateMask();
        if ((paramByte & i) == 0)
            return;
        if ((this.state & i) != 0)
            return;
        this.state = (byte) (this.state | paramByte & i);
    }

    private final TestImpl createImpl() {
        String str = this.preferences.getString("TestImpl", null);
        try {
            TestImpl localObject;
            return localObject = (TestImpl) ObjectPool.acquire(this.root,
                    str);
        } catch (Throwable localObject) {
            if ((localObject == ObjectPool.classLoadFailure)
                    || (localObject == ObjectPool.instantiationFailure)) {
                this.ready = false;
            } else {
                this.ready = false;
                this.state = 16;
            }
        }
        return null;
    }

    private final TestImpl runImpl(TestImpl paramTestImpl) {
        int i = 0;
        try {
            paramTestImpl.start2();
            if (this.state != 0) {
                return paramTestImpl;
            }
            this.impl = paramTestImpl;
            i = 1;
            notifyStarted();
            Thread.currentThread();
            Thread.yield();
            String str1 = getSubTestName();
            paramTestImpl.setName(str1);
            if (this.state != 1) {
                return paramTestImpl;
            }
            this.root.collectGarbage(false);
            this.root.gcTimed = false;
            if (this.state != 1) {
                return paramTestImpl;
            }
            Measurement[] arrayOfMeasurement = paramTestImpl
                    .getResults(str1);
            paramTestImpl.prepare();
            addState(paramTestImpl.getState());
            this.impl = null;
            ObjectPool.returnObject(paramTestImpl);
            paramTestImpl = null;
            this.root.register(this);
            for (int j = 0; j < arrayOfMeasurement.length; ++j) {
                Measurement localMeasurement1 = arrayOfMeasurement[j];
                String str2;
                Test localTest = this;
                if ((str2 = this.preferences.getString(
                        new StringBuffer().append(
                                "RedirectResult").append(
                                this.root.idToString(localMeasurement1.id))
                                .toString(), null)) != null) {
                    localTest = (Test) ObjectPool.acquire(
                            this.root, str2);
                }
                int k = 0;
                Measurement[] localObject = null;
                localTest.currentResult = localMeasurement1;
                Measurement localMeasurement2;
                // Following results of types 1..4 belong to this result as sub-results
                while (++j < arrayOfMeasurement.length) {
                    switch ((localMeasurement2 = arrayOfMeasurement[j]).getType()) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            break;
                        default:
                            localMeasurement2 = null;
                            --j;
                    }
                    if (localMeasurement2 == null)
                        break;
                    if (localObject == null)
                        localObject = new Measurement[arrayOfMeasurement.length];
                    localObject[(k++)] = localMeasurement2;
                }
                if (k > 0) {
                    localTest.subResults = new Measurement[k];
                    System.arraycopy(localObject, 0, localTest.subResults,
                            0, k);
                }
                if (str2 != null)
                    ObjectPool.returnObject(localTest);
            }
            finishRun();
        } catch (Throwable localThrowable) {
            this.ready = false;
            this.state = 16;
        }
        if (i != 0)
            notifyFinished();
        return paramTestImpl;
    }

    private void finishRun() {
        this.root.uiManager.resetStack();
        ObjectPool.releaseAll();
        this.root.collectGarbage(true);
    }

    public void run() {
        if (this.started)
            throw new IllegalStateException("Test already started");
        if (this.currentResult != null)
            return;
        if (!checkRequirements())
            return;
        this.started = true;
        this.root.uiManager.resetStack();
        TestImpl localTestImpl = null;
        if (this.state == 0)
            localTestImpl = createImpl();
        if ((localTestImpl != null) && (this.state == 0))
            localTestImpl = runImpl(localTestImpl);
        if (localTestImpl != null) {
            this.impl = null;
            ObjectPool.returnObject(localTestImpl);
            finishRun();
        }
        this.started = false;
    }

    public final void copyResults() {
        if (this.currentResult != null)
            this.currentResult = this.currentResult.copy();
        if (this.subResults != null) {
            Measurement[] arrayOfMeasurement = new Measurement[this.subResults.length];
            for (int i = 0; i < arrayOfMeasurement.length; ++i) {
                arrayOfMeasurement[i] = this.subResults[i].copy();
            }
            this.subResults = arrayOfMeasurement;
        }
    }

    public final boolean checkRequirements() {
        if (!this.ready)
            return false;
        if (!ObjectPool.meetsRequirements(this.root.sysInfo,
                this.preferences, "EnabledSysReq")) {
            this.ready = false;
        }
        return this.ready;
    }

    public final Measurement getResult() {
        if (this.currentResult == null) {
            this.currentResult = this.defaultResult;
        }
        return this.currentResult;
    }

    public final Measurement[] getSubResults() {
        if (this.subResults == null) {
            return null;
        }
        Measurement[] arrayOfMeasurement = new Measurement[this.subResults.length];
        System.arraycopy(this.subResults, 0, arrayOfMeasurement, 0,
                this.subResults.length);
        return arrayOfMeasurement;
    }

    public final boolean isIncludedInScore() {
        return this.preferences.getBoolean("IsIncludedInScore", true);
    }

    public String getSubTestName() {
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
        String str;
        if ((str = this.preferences.getString("ScoreName", null)) == null) {
            str = getTitle();
        }
        return str;
    }
}
