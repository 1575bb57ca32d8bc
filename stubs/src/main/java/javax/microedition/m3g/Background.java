/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;

    public void setColor(int ARGB) {
        color = ARGB;
    }
}
