/*
 * Builds, once, the static M3G objects that Graphics3DCanvas renders each frame: a 24-vertex cube
 * with per-face normals and texture coordinates, six triangle strips, an unlit and a lit
 * appearance sharing one texture made from FPC's image, a camera pulled back along z, a white
 * light and a background colour. The fields stay null until init() runs, so it must be called
 * before any painting.
 */
package BraroTia;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// the 3Dimension scene: a cube textured with FPC.imageTexture, the camera, a light and two appearances (unlit, lit)
final class Graphics3DInit {

    // JSR-184 constants
    private static final int RGB = 99;          // Image2D.RGB
    private static final int DIFFUSE = 2048;    // Material.DIFFUSE
    private static final int AMBIENT = 1024;    // Material.AMBIENT

    static Graphics3D g3d;
    static Camera camera;
    static Transform cameraTransform;
    static Light light;
    static Background background;
    static VertexBuffer cube;
    static IndexBuffer cubeStrips;
    static Appearance textured;
    static Appearance texturedLit;

    // cube faces (front, back, left, right, top, bottom) as triangle strips of 4 vertices
    private static final short[] POSITIONS = {
        10, 10, 10, -10, 10, 10, 10, -10, 10, -10, -10, 10,
        -10, 10, -10, 10, 10, -10, -10, -10, -10, 10, -10, -10,
        -10, 10, 10, -10, 10, -10, -10, -10, 10, -10, -10, -10,
        10, 10, -10, 10, 10, 10, 10, -10, -10, 10, -10, 10,
        10, 10, -10, -10, 10, -10, 10, 10, 10, -10, 10, 10,
        10, -10, 10, -10, -10, 10, 10, -10, -10, -10, -10, -10};
    /**
     * One normal per face, in the face order of POSITIONS, each pointing along one axis at the
     * largest byte magnitude.
     */
    private static final byte[] FACE_NORMALS = {0, 0, 127, 0, 0, -127, -127, 0, 0, 127, 0, 0, 0, 127, 0, 0, -127, 0};
    /**
     * Texture coordinates for the four corners of a strip, repeated for every face.
     */
    private static final short[] FACE_TEXCOORDS = {1, 0, 0, 0, 1, 1, 0, 1};

    static void init() {
        g3d = Graphics3D.getInstance();

        byte[] normals = new byte[72];
        short[] texCoords = new short[48];
        for (int v = 0; v < 24; v++) {
            // Vertex v belongs to face v / 4 and is corner v % 4 of its strip; e.g. v = 9 takes
            // the left-face normal (-127, 0, 0) and texture coordinate (0, 0).
            System.arraycopy(FACE_NORMALS, (v / 4) * 3, normals, v * 3, 3);
            System.arraycopy(FACE_TEXCOORDS, (v % 4) * 2, texCoords, v * 2, 2);
        }
        // 24 vertices of 3 components stored as 2-byte shorts; the normal array below uses 1 byte
        // per component.
        VertexArray positionArray = new VertexArray(24, 3, 2);
        positionArray.set(0, 24, POSITIONS);
        VertexArray normalArray = new VertexArray(24, 3, 1);
        normalArray.set(0, 24, normals);
        VertexArray texCoordArray = new VertexArray(24, 2, 2);
        texCoordArray.set(0, 24, texCoords);
        cube = new VertexBuffer();
        // Scale 1 and no bias keep the cube 20 units wide (-10..10), leaving a 4-unit gap at the
        // 24-unit spacing used by Graphics3DCanvas.
        cube.setPositions(positionArray, 1.0f, null);
        cube.setNormals(normalArray);
        cube.setTexCoords(0, texCoordArray, 1.0f, null);
        // Six strips of 4 implicit indices starting at 0 cover vertices 0..23, one strip per face.
        cubeStrips = new TriangleStripArray(0, new int[] {4, 4, 4, 4, 4, 4});

        Texture2D texture = new Texture2D(new Image2D(RGB, FPC.getInstance().getImageTexture()));
        textured = new Appearance();
        textured.setTexture(0, texture);
        Material material = new Material();
        material.setColor(DIFFUSE | AMBIENT, 0xFFFFFFFF);
        texturedLit = new Appearance();
        texturedLit.setTexture(0, texture);
        texturedLit.setMaterial(material);

        camera = new Camera();
        cameraTransform = new Transform();
        // The camera sits 80 units out on +z and, unrotated, looks down -z at the cubes around the
        // origin.
        cameraTransform.postTranslate(0.0f, 0.0f, 80.0f);
        // Used only by lit renders, where Graphics3DCanvas adds it with a null transform.
        light = new Light();
        light.setColor(0xFFFFFF);
        background = new Background();
        background.setColor(0xFF202040);
    }
}
