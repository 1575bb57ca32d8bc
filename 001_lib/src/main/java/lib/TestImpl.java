package lib;

public abstract interface TestImpl extends PooledObject {

    public abstract void setName(String paramString);

    public abstract void prepare();

    public abstract Measurement[] getResults(String paramString);

    public abstract void setState(byte paramByte);

    public abstract byte getState();

    public abstract void start2();
}
