/*
 * Contract for objects that load worlds, choose cameras and advance animation by frame.
 */
package m3g;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.World;

public interface SceneManager {

    void load(Object[] loaded);
    World getWorld();
    void animate();
    void setFrame(int frame);
    int getTotalFrames();
    Camera[] getCameras();
}
