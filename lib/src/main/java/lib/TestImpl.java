/*
 * Test calls start, setName, getResults, prepare and getState in that order, and may call setState
 * meanwhile.
 */
package lib;

public abstract interface TestImpl extends PooledObject {

    public abstract void setName(String name);

    public abstract void prepare();

    public abstract Measurement[] getResults(String name);

    public abstract void setState(byte newState);

    public abstract byte getState();

    public abstract void start();
}
