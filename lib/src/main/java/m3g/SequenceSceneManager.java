/*
 * Plays a sequence of loaded M3G worlds, each for a span of benchmark frames. loadSegments turns
 * the segment list into parallel per-segment arrays of world, camera, start frame and duration,
 * and primes every world once. setFrame then picks the segment covering a given frame and switches
 * its camera, and animate maps that frame to the world's animation time. Static helpers build a
 * manager from a class name, falling back to this class.
 */
package m3g;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class SequenceSceneManager implements SceneManager {

    /**
     * Parallel arrays with one entry per segment, filled by loadSegments.
     */
    protected Segment[] segments;
    protected int[] segmentLengths;
    protected int[] segmentDurations;
    protected int[] segmentStarts;
    protected World[] worlds;
    protected Camera[] cameras;
    protected int currentIndex;
    protected int currentFrame;
    /**
     * Sum of all segment durations, in frames.
     */
    protected int totalFrames;
    protected Camera activeCamera = null;

    int previousIndex = 0;
    Image scratchImage = Image.createImage(2, 2);
    Graphics3D graphics3D = Graphics3D.getInstance();

    /**
     * A segment's duration in frames is its length times targetFps divided by its durationScale;
     * start frames are running sums. Example: lengths 10 and 20 at 30 fps with scale 1 give
     * durations 300 and 600, starts 0 and 300, and a total of 900.
     */
    public final void loadSegments(Object[] loaded, int targetFps, Segment[] segmentList) {
        if (segmentList == null) {
            throw new IllegalArgumentException();
        }

        segments = segmentList;
        segmentLengths = new int[segmentList.length];
        segmentDurations = new int[segmentList.length];
        segmentStarts = new int[segmentList.length];
        worlds = new World[segmentList.length];
        cameras = new Camera[segmentList.length];
        int start = 0;

        for (int i = 0; i < segmentList.length; ++i) {
            segmentLengths[i] = segmentList[i].endFrame - segmentList[i].startFrame;
            segmentDurations[i] = (int)((float)(segmentLengths[i] * targetFps) / segmentList[i].durationScale);
            segmentStarts[i] = start;
            worlds[i] = (World)loaded[segmentList[i].worldIndex];

            try {
                // Id 0 keeps the world's current active camera; any other id is looked up with
                // find.
                if (segmentList[i].cameraId != 0) {
                    cameras[i] = (Camera) worlds[i].find(segmentList[i].cameraId);
                } else {
                    cameras[i] = worlds[i].getActiveCamera();
                }

                worlds[i].setActiveCamera(cameras[i]);
            } catch (Exception e) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("Bad camera id in SceneManager: ").append(segmentList[i].cameraId);
                throw new RuntimeException(buffer.toString());
            }

            // Skeletons go back to an identity pose before the first animate call.
            resetSkeletons(worlds[i]);
            worlds[i].animate(0);
            // render once off-screen so the world is fully prepared before timing starts
            graphics3D.bindTarget(scratchImage.getGraphics());
            graphics3D.render(worlds[i]);
            graphics3D.releaseTarget();
            start += segmentDurations[i];
            totalFrames += segmentDurations[i];
        }
    }

    /**
     * One segment over world 0 with its active camera, length 1000 at 30 fps and scale 1, so
     * totalFrames becomes 30000.
     */
    public void load(Object[] loaded) {
        int targetFps = 30;
        Segment segment = new Segment(0, 0, 0, 1000, 1.0F);
        Segment[] segmentList = new Segment[]{segment};
        loadSegments(loaded, targetFps, segmentList);
    }

    public final World getWorld() {
        return worlds[currentIndex];
    }

    /**
     * Animation time is the segment's startFrame plus durationScale times the frames since the
     * segment began. Example: startFrame 0, scale 1 and frame 60 in a segment starting at 0 give
     * time 60.
     */
    public final void animate() {
        float millis = segments[currentIndex].startFrame + segments[currentIndex].durationScale * (float)(currentFrame - segmentStarts[currentIndex]);
        worlds[currentIndex].animate((int)millis);
    }

    /**
     * Picks the first segment whose end lies past frame: with starts 0 and 300 and durations 300
     * and 600, frame 450 selects index 1. A frame at or beyond totalFrames leaves the index
     * unchanged.
     */
    public final void setFrame(int frame) {
        currentFrame = frame;

        for (int i = 0; i < segmentDurations.length; ++i) {
            if (segmentStarts[i] + segmentDurations[i] > frame) {
                currentIndex = i;
                if (previousIndex != currentIndex) {
                    previousIndex = currentIndex;
                }

                // The camera is set only when it differs from the last one, so most frames make no
                // call.
                if (activeCamera != cameras[currentIndex]) {
                    worlds[currentIndex].setActiveCamera(cameras[currentIndex]);
                    activeCamera = cameras[currentIndex];
                }
                break;
            }
        }
    }

    /**
     * Walks the scene graph depth first and resets the skeleton of each SkinnedMesh it finds.
     */
    private void resetSkeletons(Group group) {
        for (int i = 0; i < group.getChildCount(); ++i) {
            if (group.getChild(i) instanceof SkinnedMesh) {
                resetTransforms(((SkinnedMesh)group.getChild(i)).getSkeleton());
            } else if (group.getChild(i) instanceof Group) {
                resetSkeletons((Group)group.getChild(i));
            }
        }

    }

    /**
     * Sets identity on the group and, recursively, on every descendant group.
     */
    private void resetTransforms(Group group) {
        Transform transform;
        (transform = new Transform()).setIdentity();
        group.setTransform(transform);

        for (int i = 0; i < group.getChildCount(); ++i) {
            if (group.getChild(i) instanceof Group) {
                resetTransforms((Group)group.getChild(i));
            }
        }
    }

    /**
     * Any failure to find or instantiate the class falls back to a plain SequenceSceneManager.
     */
    public static SceneManager createManager(String className) {
        SceneManager sceneManager;
        try {
            sceneManager = (SceneManager) Class.forName(className).newInstance();
        } catch (Exception e) {
            sceneManager = new SequenceSceneManager();
        }

        return sceneManager;
    }

    /**
     * Example: "\bird.m3g" becomes "/bird.m3g", and index 1 is upper-cased to give "/Bird.m3g".
     * The text between the last slash and the first dot is "Bird", giving "m3g.BirdSceneManager".
     */
    public static String classNameFor(String fileName) {
        fileName = fileName.replace('\\', '/');
        StringBuffer buffer = new StringBuffer();
        char[] chars;
        (chars = fileName.toCharArray())[1] = Character.toUpperCase(chars[1]);
        String lastSegment = new String(chars);
        lastSegment = lastSegment.substring(lastSegment.lastIndexOf('/') + 1, lastSegment.indexOf('.'));
        buffer.append("m3g.").append(lastSegment).append("SceneManager");
        return buffer.toString();
    }

    public final int getTotalFrames() {
        return totalFrames;
    }

    /**
     * Returns the internal array itself.
     */
    public final Camera[] getCameras() {
        return cameras;
    }
}
