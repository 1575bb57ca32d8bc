/*
 * Checks whether texture filtering visibly changes rendered output. It draws one textured square,
 * with a 4x4 black and white checkerboard texture, twice into separate 4x4 off-screen images under
 * two filtering settings and compares the pixels. The constructor builds all the 3D scene objects
 * once. renderPass switches the texture filtering, binds one image and draws into it. imagesDiffer
 * runs a pass only if its flag is still false, so repeated calls reuse the images already drawn.
 */
package m3g;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class ImageDiffTest {
    Camera camera;
    Transform meshTransform;
    Transform cameraTransform;
    VertexBuffer vertexBuffer;
    IndexBuffer indexBuffer;
    Appearance appearance;
    Graphics3D graphics3D;
    Image imageFiltered;
    Image imagePlain;
    PolygonMode poly;
    CompositingMode compo;
    Texture2D tex;
    VertexArray texArr;
    short[] texcoords;
    /**
     * Set by renderPass, so each image is drawn at most once per object.
     */
    boolean plainRendered;
    boolean filteredRendered;

    public ImageDiffTest() {
        plainRendered = false;
        filteredRendered = false;
        meshTransform = new Transform();
        cameraTransform = new Transform();
        graphics3D = Graphics3D.getInstance();
        imageFiltered = Image.createImage(4, 4);
        imagePlain = Image.createImage(4, 4);
        camera = new Camera();
        // The camera sits 3 units from the square at z=1. With a 37 degree field of view, the
        // half-height seen at that distance is 3 × tan(18.5°) ≈ 1.0, so the 2-unit square about
        // fills the 4x4 target.
        cameraTransform.postTranslate(0.0F, 0.0F, 4F);
        graphics3D.setCamera(camera, cameraTransform);
        camera.setPerspective(37F, 1.0F, 1.0F, 10F);
        short positions[];
        // Four corners of a 2x2 square at z=1, ordered for a triangle strip: 12 shorts / 3
        // components = 4 vertices, each component stored in 2 bytes.
        VertexArray vArr = new VertexArray((positions = new short[]{1, 1, 1, -1, 1, 1, 1, -1, 1, -1, -1, 1}).length / 3, 3, 2);
        vArr.set(0, positions.length / 3, positions);
        // Each pair maps the corner at the same position in positions to a texture corner, e.g.
        // (1,1,1) gets (1,0).
        texcoords = new short[]{1, 0, 0, 0, 1, 1, 0, 1};
        texArr = new VertexArray(texcoords.length / 2, 2, 2);
        texArr.set(0, texcoords.length / 2, texcoords);
        vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(vArr, 1.0F, null);
        vertexBuffer.setTexCoords(0, texArr, 1.0F, null);
        // One strip of 4 indices starting at 0 gives two triangles covering the square.
        indexBuffer = new TriangleStripArray(0, new int[]{4});
        // 4x4 black and white checkerboard texture
        Image image = Image.createRGBImage(new int[]{0xff000000, 0xffffffff, 0xff000000, 0xffffffff,
                0xffffffff, 0xff000000, 0xffffffff, 0xff000000, 0xff000000, 0xffffffff, 0xff000000, 0xffffffff,
                0xffffffff, 0xff000000, 0xffffffff, 0xff000000}, 4, 4, false);
        Image2D image2d = new Image2D(100, image);
        tex = new Texture2D(image2d);

        // 228 and 240 are the Texture2D constants for replace blending and clamped wrapping in
        // both directions, so the square shows only texture colours.
        tex.setBlending(228);
        tex.setWrapping(240, 240);
        appearance = new Appearance();
        poly = new PolygonMode();
        compo = new CompositingMode();
        appearance.setPolygonMode(poly);
        appearance.setCompositingMode(compo);
    }

    private void renderPass(boolean filtered) {
        Background bg = new Background();
        bg.setColor(0x888888);
        if (filtered) {
            // Level filter 210 (nearest) with image filter 209 (linear). The plain pass differs
            // only in using nearest for both, so any change in output comes from linear sampling.
            tex.setFiltering(210, 209);
            appearance.setTexture(0, tex);
            graphics3D.bindTarget(imageFiltered.getGraphics());
            filteredRendered = true;
        } else {
            tex.setFiltering(210, 210);
            appearance.setTexture(0, tex);
            graphics3D.bindTarget(imagePlain.getGraphics());
            plainRendered = true;
        }
        graphics3D.setCamera(camera, cameraTransform);
        graphics3D.clear(bg);
        graphics3D.render(vertexBuffer, indexBuffer, appearance, meshTransform);
        // Releasing the target after each draw lets the image be read or bound again.
        graphics3D.releaseTarget();
    }

    /**
     * Reads each 4x4 image as 16 ARGB ints with a scanline length of 4 and keeps the largest
     * luminance gap between matching pixels.
     */
    public final boolean imagesDiffer() {
        int diff = 0;
        int maxDiff = 0;
        int[] filteredPixels = new int[16];
        int[] plainPixels = new int[16];
        if (!plainRendered) {
            renderPass(false);
        }
        if (!filteredRendered) {
            renderPass(true);
        }
        imageFiltered.getRGB(filteredPixels, 0, 4, 0, 0, 4, 4);
        imagePlain.getRGB(plainPixels, 0, 4, 0, 0, 4, 4);
        for(int i = 0; i < 16; i++) {
            diff = Math.abs(luminance(filteredPixels[i]) - luminance(plainPixels[i]));
            if (diff > maxDiff) {
                maxDiff = diff;
            }
        }

        boolean result = false;
        // The threshold of 5 is on a 0 to 255 scale. A filtered pixel at 130 against a plain one
        // at 127 gives 3, so the images match, while 133 against 127 gives 6, so they differ.
        if (!(maxDiff < 5)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Unweighted mean of the red, green and blue bytes, ignoring alpha. For example, 0xff808080
     * gives (128+128+128)/3 = 128.
     */
    private static int luminance(int i) {
        return ((i >> 16 & 255) + (i >> 8 & 255) + (i & 255)) / 3;
    }
}
