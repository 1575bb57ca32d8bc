/*
 * One sequence entry: which loaded world and camera to use, its animation frame range, and a
 * duration scale.
 */
package m3g;

final class Segment {
    int worldIndex;
    int cameraId;
    int startFrame;
    int endFrame;
    float durationScale;

    Segment(int worldIndex, int cameraId, int startFrame, int endFrame, float durationScale) {
        this.worldIndex = worldIndex;
        this.cameraId = cameraId;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.durationScale = durationScale;
    }
}
