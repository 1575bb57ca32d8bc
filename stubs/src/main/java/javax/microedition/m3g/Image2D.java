/* Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves: only the members the projects call; it keeps state and draws nothing. */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    int format, width, height;
    byte[] pixels;
    Object image;

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
        // Every format but 100 gets 3 bytes per pixel here; JSR-184 sizes each format by its own
        // components.
        pixels = new byte[width * height * (format == 100 ? 4 : 3)];
    }

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }

    public void set(int x, int y, int width, int height, byte[] image) {
        int bpp = format == 100 ? 4 : 3;
        for (int row = 0; row < height; row++)
            System.arraycopy(image, row * width * bpp, pixels, ((y + row) * this.width + x) * bpp, width * bpp);
    }
}
