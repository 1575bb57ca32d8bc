package pngtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import lib.Measurement;
import lib.ObjectPool;
import lib.Root;
import lib.Test;
import lib.TestSuite;

import org.junit.BeforeClass;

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
        Test[] tests = suite.createImpl();
        assertEquals(2, tests.length);
        Measurement encode = tests[0].getResult(), decode = tests[1].getResult();
        assertEquals(root.getResultId("PngEncode"), encode.id);
        assertEquals(root.getResultId("PngDecode"), decode.id);
        for (Measurement m : new Measurement[] {encode, decode}) {
            assertEquals(Measurement.UNIT_PIXELSPS, m.unit);
            assertEquals(0x18, m.flags);
            assertTrue("rate " + m.value, m.value > 0);
        }
        Measurement warmup = tests[0].getSubResults()[0];
        assertEquals(2, warmup.getType());
        assertEquals("warmup checksum " + Long.toHexString(warmup.sequence), 0x1a, warmup.flags);
        assertEquals(Measurement.FLAG_INCLUDE_IN_SCORE, suite.getResult().flags);
        assertTrue(suite.getResult().value > 0);
    }

    @org.junit.Test(timeout = 30000)
    public void aPngWrittenByPngEncodeDecodesToTheSamePixels() throws Exception {
        PngEncode encoder = (PngEncode) ObjectPool.acquire(root, "/Misc/PngEncode");
        int stride = 40 * 3;
        byte[] rgb = new byte[stride * 30];
        for (int i = 0; i < rgb.length; i++) {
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
                int p = (y + 6) * stride + (x + 9) * 3;
                expected[y * 25 + x] = (rgb[p] & 0xff) << 16 | (rgb[p + 1] & 0xff) << 8 | rgb[p + 2] & 0xff;
                actual[y * 25 + x] = image.getRGB(x, y) & 0xffffff;
            }
        }
        assertArrayEquals(expected, actual);
    }
}
