/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    boolean alphaWrite = true;

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }
}
