/*
 * Checks the PNG benchmark suite end to end, and the pool's PngEncode and PngDecode directly,
 * against one MIDlet started for the class. ImageIO is the reference in both directions: it reads
 * back what PngEncode writes. For decoding, the tests build their own PNGs with png() and chunk(),
 * deflating rows filtered with each filter type in turn. They then compare decode()'s RGB bytes
 * pixel by pixel with ImageIO's reading of the same bytes. The encoder and decoder come from
 * ObjectPool and are returned after each use.
 */
package pngtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import lib.Measurement;
import lib.ObjectPool;
import lib.Root;
import lib.Test;
import lib.TestSuite;

import org.junit.BeforeClass;

import png.PngDecode;
import png.PngEncode;
import unnamed.BenchmarkMidlet;

/** The PNG benchmark through its shipped configuration, in the MIDlet started from its JAD once it has ended its own run. */
public class PngTestTest {

    private static Root root;

    @BeforeClass
    public static void startMidlet() throws Exception {
        root = BenchmarkMidlet.startAndFinishOwnRun();
    }

    @org.junit.Test(timeout = 120000)
    public void encodeAndDecodeRatesAreValidAndTheWarmupChecksumMatches() throws Exception {
        TestSuite suite = (TestSuite) BenchmarkMidlet.run(root, "/TestSuite/Png");
        Test[] tests = suite.getTests();
        // The suite must hold exactly two tests, with encode first and decode second, as the
        // indexing below assumes.
        assertEquals(2, tests.length);
        Measurement encode = tests[0].getResult(), decode = tests[1].getResult();
        assertEquals(root.getResultId("PngEncode"), encode.id);
        assertEquals(root.getResultId("PngDecode"), decode.id);
        for (Measurement m : new Measurement[] {encode, decode}) {
            assertEquals(Measurement.UNIT_PIXELSPS, m.unit);
            assertEquals(0x18, m.flags);
            assertTrue("rate " + m.value, m.value > 0);
        }
        // The warmup is the encode test's first sub-result, of type 2, and it must carry the 0x1a
        // flags that the JVM tests expect of a checksum matching its reference.
        Measurement warmup = tests[0].getSubResults()[0];
        assertEquals(2, warmup.getType());
        assertEquals("warmup checksum " + Long.toHexString(warmup.checksum), 0x1a, warmup.flags);
        assertEquals(Measurement.FLAG_INCLUDE_IN_SCORE, suite.getResult().flags);
        assertTrue(suite.getResult().value > 0);
    }

    @org.junit.Test(timeout = 30000)
    public void aPngWrittenByPngEncodeDecodesToTheSamePixels() throws Exception {
        PngEncode encoder = (PngEncode) ObjectPool.acquire(root, "/Misc/PngEncode");
        int stride = 40 * 3;
        byte[] rgb = new byte[stride * 30];
        for (int i = 0; i < rgb.length; i++) {
            // Each channel follows its own pattern, so a swapped or shifted channel shows up: red
            // rises with i / 7, green with i * i >> 5, and blue with the row (i / stride) times 9;
            // the cast keeps the low 8 bits.
            rgb[i] = (byte) (i % 3 == 0 ? i / 7 : i % 3 == 1 ? i * i >> 5 : (i / stride) * 9);
        }
        // a 25 x 17 region at (9, 6) of a 40 x 30 picture
        byte[] png = encoder.encode(rgb, 0, stride, 9, 6, 25, 17);
        encoder.reset();
        ObjectPool.returnObject(encoder);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertNotNull(image);
        int[] expected = new int[25 * 17], actual = new int[25 * 17];
        for (int y = 0; y < 17; y++) {
            for (int x = 0; x < 25; x++) {
                // This is the offset of the region pixel within the full 40-pixel-wide picture:
                // (0, 0) maps to 6 * 120 + 9 * 3 = 747.
                int p = (y + 6) * stride + (x + 9) * 3;
                expected[y * 25 + x] = (rgb[p] & 0xff) << 16 | (rgb[p + 1] & 0xff) << 8 | rgb[p + 2] & 0xff;
                // getRGB carries alpha in the top byte, so it is masked off to compare plain RGB.
                actual[y * 25 + x] = image.getRGB(x, y) & 0xffffff;
            }
        }
        assertArrayEquals(expected, actual);
    }

    @org.junit.Test(timeout = 30000)
    public void palettedGreyAndColourPngsDecodeToImageIOsPixels() throws Exception {
        byte[] palette = new byte[3 * 256];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = (byte) (i * 37 + (i >> 3));
        }
        // in turn through the pool's one decoder: colour type 3 (palette), 0 (grey), 2 (RGB); width (2100: rows over 2048 bytes),
        // height, the first row's filter (Up, Average, Paeth)
        int[][] images = {{3, 40, 9, 4}, {0, 40, 9, 3}, {2, 30, 7, 2}, {3, 37, 5, 3}, {0, 2100, 3, 2}, {3, 2100, 3, 4}};
        for (int[] image : images) {
            // RGB has three samples per pixel, while palette indices and grey values have one.
            int type = image[0], width = image[1], height = image[2], channels = type == 2 ? 3 : 1;
            byte[] samples = new byte[width * height * channels];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (byte) (i * 7 + i / (width * channels) * 13 + (i * i >> 9));
            }
            assertDecodesAsImageIO("type " + type + ", " + width + " wide", png(type, width, height, channels, image[3], type == 3 ? palette : null, samples));
        }
        // a two-colour image, which ImageIO writes as 1-bit grey
        BufferedImage binary = new BufferedImage(16, 3, BufferedImage.TYPE_BYTE_BINARY);
        // One white pixel on black makes the image two-coloured.
        binary.setRGB(5, 1, 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(binary, "png", out);
        assertDecodesAsImageIO("1-bit grey", out.toByteArray());
    }

    private static void assertDecodesAsImageIO(String name, byte[] png) throws Exception {
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(png));
        // A limit of 0 leaves the decoder's own limit unset.
        byte[] actual = decode(png, 0);
        for (int y = 0, p = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++, p += 3) {
                // For grey images the raw sample is replicated into all three channels (0x40
                // becomes 0x404040), since getRGB on a grey raster converts through a colour space
                // and need not return the sample itself.
                int rgb = expected.getType() == BufferedImage.TYPE_BYTE_GRAY ? expected.getRaster().getSample(x, y, 0) * 0x010101 : expected.getRGB(x, y) & 0xffffff;
                assertEquals(name + ", pixel " + x + "," + y, Integer.toHexString(rgb),
                        Integer.toHexString((actual[p] & 0xff) << 16 | (actual[p + 1] & 0xff) << 8 | actual[p + 2] & 0xff));
            }
        }
    }

    @org.junit.Test(timeout = 30000)
    public void aLimitOnAGreyPngScalesEachPixelOnce() throws Exception {
        byte[] samples = new byte[16 * 4];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 5);
        }
        // half the default limit doubles the intensity
        byte[] actual = decode(png(0, 16, 4, 1, 0, null, samples), 50000);
        for (int i = 0; i < actual.length; i++) {
            // Three output bytes share each grey sample, hence i / 3: sample 3 is 15 and must come
            // out as 30, while sample 26 is 130, whose double of 260 is capped at 255.
            assertEquals("byte " + i, Math.min((samples[i / 3] & 0xff) * 2, 255), actual[i] & 0xff);
        }
    }

    /**
     * An 8-bit PNG of the samples, the first row filtered with the given filter type and each next row with the next type;
     * a text chunk follows the image data, as some tools write their notes.
     */
    private static byte[] png(int colourType, int width, int height, int channels, int filter, byte[] palette, byte[] samples) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(data)) {
            int stride = width * channels;
            // After each row the filter type advances modulo 5, so a start of 4 gives rows
            // filtered 4, 0, 1, 2, 3, 4 and so on.
            for (int y = 0; y < height; y++, filter = (filter + 1) % 5) {
                zlib.write(filter);
                for (int i = 0; i < stride; i++) {
                    // a is the left, b the upper and c the upper-left neighbour among the
                    // unfiltered samples, each 0 outside the image as PNG defines; q is the Paeth
                    // estimate.
                    int p = y * stride + i, a = i < channels ? 0 : samples[p - channels] & 0xff, b = y == 0 ? 0 : samples[p - stride] & 0xff,
                            c = i < channels || y == 0 ? 0 : samples[p - stride - channels] & 0xff, q = a + b - c;
                    // The array is indexed by filter type (None, Sub, Up, Average, Paeth), and
                    // Paeth prefers a, then b, then c on ties.
                    int[] predictors = {0, a, b, (a + b) / 2, Math.abs(q - a) <= Math.abs(q - b) && Math.abs(q - a) <= Math.abs(q - c) ? a : Math.abs(q - b) <= Math.abs(q - c) ? b : c};
                    // write keeps only the low 8 bits, which gives the difference modulo 256:
                    // sample 10 against predictor 250 is written as 16.
                    zlib.write(samples[p] - predictors[filter]);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width, height, bit depth 8 and colour type fill 10 of the 13 bytes; compression, filter
        // and interlace stay 0 from the fresh buffer.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) colourType).array());
        // PLTE must come before IDAT.
        if (palette != null) {
            chunk(out, "PLTE", palette);
        }
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "tEXt", "Comment\0made for a test".getBytes());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws Exception {
        // The CRC covers the type and body but not the length.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    /** Decodes as M3GTest's texture load does, with the pool's PngDecode of src/test/resources/Misc/PngDecode.txt: to RGB, with the limit if one is given. */
    private static byte[] decode(byte[] png, int limit) throws Exception {
        // The pooled decoder goes back in the finally block even when a read throws.
        PngDecode decoder = (PngDecode) ObjectPool.acquire(root, "/Misc/PngDecode");
        try {
            decoder.source = new ByteArrayInputStream(png);
            // The header has to be read first, because width and height size the pixel buffer.
            decoder.readHeader();
            byte[] pixels = new byte[decoder.width * decoder.height * 3];
            if (limit > 0) {
                decoder.setLimit(limit);
            }
            decoder.readImage(false, true, pixels, 0, decoder.width * 3);
            return pixels;
        } finally {
            ObjectPool.returnObject(decoder);
        }
    }
}
