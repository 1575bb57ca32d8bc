/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class Object3D {
    int userID;

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    public int animate(int time) {
        return 0;
    }
}
