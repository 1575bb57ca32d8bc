package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.BenchmarkMidlet;

/** The pieces Submit and the tests load through: the base64 encoder into the chunked stream, a preferences name, a missing data resource. */
public class SubmitPartsTest {

    @Test
    public void base64PadsOnlyAtTheEndOfEachOutputAndTheChunksHoldAllBytes() throws Exception {
        ChunkedByteStream first = new ChunkedByteStream(), second = new ChunkedByteStream();
        Base64OutputStream b64 = new Base64OutputStream();
        b64.setOutput(first);
        b64.write('x');
        // Switching output flushes the pending 'x' into the first stream, padded to "eA==".
        b64.setOutput(second);
        b64.write('a');
        // A flush in mid-group must not pad: "abc" still encodes as the single group "YWJj" of 4
        // bytes.
        b64.flush(); // as a wrapping writer may, before the rest is written
        b64.write("bc".getBytes());
        b64.close();
        assertEquals("eA==", new String(first.toByteArray()));
        assertEquals("YWJj", new String(second.toByteArray()));
        assertEquals(4, second.size());
    }

    @Test
    public void nameOfAPathWithNoSlashIsTheWholePath() {
        assertEquals("Main", new Preferences("Main", null).getName());
        // The name is the part after the last slash.
        assertEquals("Main", new Preferences("/TestSuite/Main", null).getName());
    }

    @Test(timeout = 60000)
    public void missingDataResourceOpensAsNull() throws Exception {
        Root root = BenchmarkMidlet.startAndFinishOwnRun();
        assertNull(root.openDataStream("/Data/none.bin"));
    }
}
