/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class Material extends Object3D {
    final int[] colors = new int[4];
    float shininess;

    /** target is AMBIENT 1024, DIFFUSE 2048, EMISSIVE 4096 or SPECULAR 8192 */
    public void setColor(int target, int ARGB) {
        for (int i = 0; i < 4; i++) if ((target & (1024 << i)) != 0) colors[i] = ARGB;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }
}
