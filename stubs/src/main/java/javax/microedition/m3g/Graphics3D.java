/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state, clears with a plain fill and draws nothing else;
 * render runs the vertex positions through the transform (a renderer's vertex stage), so a frame costs per vertex. */
package javax.microedition.m3g;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private Camera camera;
    private final Vector lights = new Vector();
    /** Sum of the last transformed positions, kept so the vertex stage is not optimised away */
    float transformed;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public static Hashtable getProperties() {
        Hashtable p = new Hashtable();
        p.put("supportAntialiasing", Boolean.FALSE);
        p.put("supportTrueColor", Boolean.FALSE);
        p.put("supportDithering", Boolean.FALSE);
        p.put("supportMipmapping", Boolean.TRUE);
        p.put("supportPerspectiveCorrection", Boolean.TRUE);
        p.put("supportLocalCameraLighting", Boolean.FALSE);
        p.put("maxLights", new Integer(8));
        p.put("maxViewportDimension", new Integer(1024));
        p.put("maxTextureDimension", new Integer(256));
        p.put("maxSpriteCropDimension", new Integer(256));
        p.put("maxTransformsPerVertex", new Integer(2));
        p.put("numTextureUnits", new Integer(1));
        return p;
    }

    public void bindTarget(Object target) {
        if (this.target != null) throw new IllegalStateException("target already bound");
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        if (!(target instanceof Graphics)) throw new IllegalStateException("no target");
        Graphics g = (Graphics) target;
        g.setColor(background == null ? 0 : background.color & 0xFFFFFF);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    public int addLight(Light light, Transform transform) {
        lights.addElement(light);
        return lights.size() - 1;
    }

    public void resetLights() {
        lights.removeAllElements();
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        if (target == null || camera == null) throw new IllegalStateException("no target or camera");
        VertexArray positions = vertices.positions;
        if (positions == null || positions.shorts == null) return;
        float[] m = transform == null ? new Transform().m : transform.m;
        float scale = vertices.positionScale, sum = 0;
        for (int i = 0; i < positions.shorts.length; i += 3) {
            float x = positions.shorts[i] * scale, y = positions.shorts[i + 1] * scale, z = positions.shorts[i + 2] * scale;
            sum += m[0] * x + m[1] * y + m[2] * z + m[3] + m[4] * x + m[5] * y + m[6] * z + m[7] + m[8] * x + m[9] * y + m[10] * z + m[11];
        }
        transformed = sum;
    }

    public void render(World world) {
        if (target == null) throw new IllegalStateException("no target");
    }
}
