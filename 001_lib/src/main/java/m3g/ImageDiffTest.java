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
    Transform t0;
    Transform c0;
    VertexBuffer v0;
    IndexBuffer i0;
    Appearance a0;
    Graphics3D g0;
    Image imageFiltered;
    Image imagePlain;
    PolygonMode poly;
    CompositingMode compo;
    Texture2D tex;
    VertexArray texArr;
    short[] texcoords;
    boolean plainRendered;
    boolean filteredRendered;

    public ImageDiffTest() {
        plainRendered = false;
        filteredRendered = false;
        t0 = new Transform();
        c0 = new Transform();
        g0 = Graphics3D.getInstance();
        imageFiltered = Image.createImage(4, 4);
        imagePlain = Image.createImage(4, 4);
        camera = new Camera();
        c0.postTranslate(0.0F, 0.0F, 4F);
        g0.setCamera(camera, c0);
        camera.setPerspective(37F, 1.0F, 1.0F, 10F);
        short positions[];
        VertexArray vArr = new VertexArray((positions = new short[]{1, 1, 1, -1, 1, 1, 1, -1, 1, -1, -1, 1}).length / 3, 3, 2);
        vArr.set(0, positions.length / 3, positions);
        texcoords = new short[]{1, 0, 0, 0, 1, 1, 0, 1};
        texArr = new VertexArray(texcoords.length / 2, 2, 2);
        texArr.set(0, texcoords.length / 2, texcoords);
        v0 = new VertexBuffer();
        v0.setPositions(vArr, 1.0F, null);
        v0.setTexCoords(0, texArr, 1.0F, null);
        int stripLengths[];
        i0 = new TriangleStripArray(0, stripLengths = new int[]{4});
        // 4x4 black and white checkerboard texture
        Image image = Image.createRGBImage(new int[]{0xff000000, 0xffffffff, 0xff000000, 0xffffffff,
                0xffffffff, 0xff000000, 0xffffffff, 0xff000000, 0xff000000, 0xffffffff, 0xff000000, 0xffffffff,
                0xffffffff, 0xff000000, 0xffffffff, 0xff000000}, 4, 4, false);
        image.getWidth();
        image.getHeight();
        Image2D image2d = new Image2D(100, image);
        tex = new Texture2D(image2d);

        tex.setBlending(228);
        tex.setWrapping(240, 240);
        a0 = new Appearance();
        poly = new PolygonMode();
        compo = new CompositingMode();
        a0.setPolygonMode(poly);
        a0.setCompositingMode(compo);
    }

    private void renderPass(boolean filtered) {
        Background bg = new Background();
        bg.setColor(0x888888);
        if (filtered) {
            tex.setFiltering(210, 209);
            a0.setTexture(0, tex);
            g0.bindTarget(imageFiltered.getGraphics());
            filteredRendered = true;
        } else {
            tex.setFiltering(210, 210);
            a0.setTexture(0, tex);
            g0.bindTarget(imagePlain.getGraphics());
            plainRendered = true;
        }
        g0.setCamera(camera, c0);
        g0.clear(bg);
        g0.render(v0, i0, a0, t0);
        g0.releaseTarget();
    }

    public final boolean imagesDiffer() {
        int diffOverall = 0;
        int rgbMax = 0;
        int[] rgbData0 = new int[16];
        int[] rgbData1 = new int[16];
        if (!plainRendered) {
            renderPass(false);
        }
        if (!filteredRendered) {
            renderPass(true);
        }
        imageFiltered.getRGB(rgbData0, 0, 4, 0, 0, 4, 4);
        imagePlain.getRGB(rgbData1, 0, 4, 0, 0, 4, 4);
        for(int i = 0; i < 16; i++) {
            diffOverall = Math.abs(luminance(rgbData0[i]) - luminance(rgbData1[i]));
            if (diffOverall > rgbMax) {
                rgbMax = diffOverall;
            }
        }

        boolean result = false;
        if (!(rgbMax < 5)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private static int luminance(int i) {
        return ((i >> 16 & 255) + (i >> 8 & 255) + (i & 255)) / 3;
    }
}
