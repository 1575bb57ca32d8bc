/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

/**
 * Only texture units 0 and 1 exist here; JSR-184 allows as many units as the device reports.
 */
public class Appearance extends Object3D {
    PolygonMode polygonMode;
    CompositingMode compositingMode;
    Material material;
    Texture2D[] textures = new Texture2D[2];

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
