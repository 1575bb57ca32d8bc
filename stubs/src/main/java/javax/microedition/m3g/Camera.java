/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy, aspectRatio, near, far;
    Transform projection;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
        projection = null;
    }

    public void setGeneric(Transform transform) {
        projection = new Transform(transform);
    }

    /** Fills the transform with the projection matrix; returns 48 (GENERIC) or 49 (PERSPECTIVE). */
    public int getProjection(Transform transform) {
        if (projection != null) {
            if (transform != null) transform.set(projection);
            return 48;
        }
        if (transform != null) {
            float h = (float) Math.tan(Math.toRadians(fovy) / 2);
            float[] m = new float[16];
            m[0] = 1 / (aspectRatio * h);
            m[5] = 1 / h;
            m[10] = -(near + far) / (far - near);
            m[11] = -2 * near * far / (far - near);
            m[14] = -1;
            transform.set(m);
        }
        return 49;
    }
}
