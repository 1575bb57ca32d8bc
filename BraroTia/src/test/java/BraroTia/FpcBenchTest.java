/*
 * Starts FPC Bench once for the whole class and, before each test, presses backCommand and waits
 * for the main menu, so every test begins from the same screen. Tests press commands by name, wait
 * with await for a screen given by its title and a piece of its text, then check what the screen
 * shows and what Preferences stored. Values seeded before a run decide which way each best-result
 * rule must go: a seed a real run cannot beat must survive, and one it beats must be replaced.
 */
package BraroTia;

import static BraroTia.FpcScreens.await;
import static BraroTia.FpcScreens.press;
import static BraroTia.FpcScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** FPC Bench run in MicroEmulator's headless host; each test presses FPC's commands as a user would and reads its screens and store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // Exit (zExit) ends the MIDlet, so it runs last
public class FpcBenchTest {

    private static FPC fpc;

    @BeforeClass
    public static void startFpcBench() throws Exception {
        // One MIDlet instance serves every test, so values in the store carry from one test to the
        // next.
        fpc = FpcScreens.start();
    }

    @Before
    public void backToMainMenu() throws Exception {
        press("backCommand");
        await("FPC Bench", "");
    }

    @Test
    public void startShowsSplashThenMainMenuWithLogoAndTicker() {
        assertTrue("splash not shown", FpcScreens.sawSplash);
        Form main = fpc.mainForm;
        assertTrue(main.get(0) instanceof ImageItem);
        assertTrue(main.getTicker().getString().contains("www.benchvendor.example"));
    }

    @Test
    public void cpuBenchmarkShowsCompletedAndStoresTheBetterTime() throws Exception {
        // 99 is seeded so the real run is expected to replace it with its shorter time.
        Preferences.setInt("dareupload16", 99);
        press("startCommand");
        await("FPC Bench", "Choose a benchmark");
        press("digits16kCommand");
        Form done = (Form) await("COMPLETED", "16000 Fibonacci numbers in ");
        // 10 is the gauge maximum set in PiBench, so the progress bar ended full.
        assertEquals(10, PiBench.gauge.getValue());
        assertEquals(FPC.cpuSeconds16k, Preferences.getInt("dareupload16"));
        assertTrue(Preferences.getInt("dareupload16") < 99);
        assertEquals(1, Preferences.getInt("almenoUnTest"));
        assertEquals("COMPLETED holds the logo and one result", 2, done.size());
    }

    @Test
    public void rmsSpeedometerShowsSpeedsAndKeepsTheBestStored() throws Exception {
        // A write speed no run can beat must stay, while a read speed of 0 must give way to this
        // run's value.
        Preferences.setInt("dareRMS", Integer.MAX_VALUE);
        Preferences.setInt("dareRmsRead", 0);
        press("rmsSpeedometerCommand");
        String text = text(await("RMS SPEED TEST", "RMS Read Speed= "));
        assertTrue(text, text.contains("RMS Size= ") && text.contains("RMS Write Speed= "));
        assertEquals(Integer.MAX_VALUE, Preferences.getInt("dareRMS"));
        assertEquals(RmsSpeedometer.dareRmsRead, Preferences.getInt("dareRmsRead"));
        assertTrue(Preferences.getInt("sizeRMS") > 0);
    }

    @Test
    public void maxMemoryAllocShowsAndStoresItsResult() throws Exception {
        Preferences.setInt("memoriaTotale", 0);
        press("maxMemoryCommand");
        String text = text(await("Max Memory Alloc", " bytes"));
        assertTrue(text, text.contains("Max memory alloc by JVM =\n" + Preferences.getInt("memoriaTotale") + " bytes"));
        assertTrue(Preferences.getInt("memoriaTotale") > 0);
    }

    @Test
    public void threeDimensionShowsEightRendersAndStoresTheBest() throws Exception {
        // totalScore seeded at the maximum must survive while avgFpsTest8 seeded at 0 must be
        // overwritten, checking both sides of the best-value rule.
        Preferences.setInt("totalScore", Integer.MAX_VALUE);
        Preferences.setInt("avgFpsTest8", 0);
        press("threeDimensionCommand");
        String text = text(await("COMPLETED", "Total Score: "));
        for (int i = 1; i <= 8; i++) assertTrue(text, text.contains("Render " + i + ": "));
        assertTrue(text, text.contains("Render 8: " + Preferences.getInt("avgFpsTest8") + " fps"));
        assertTrue(Preferences.getInt("avgFpsTest8") > 0);
        assertEquals("a better total score is kept", Integer.MAX_VALUE, Preferences.getInt("totalScore"));
    }

    @Test
    public void systemInfoDispInfoAnd3DInfo() throws Exception {
        press("systemInfoCommand");
        await("System Info", "JSR184 3D API=\n1.1");
        press("dispInfoCommand");
        // Polls up to 5 seconds for DisplayInfoCanvas, then presses 5 on it, after which the main
        // menu is expected.
        long end = System.currentTimeMillis() + 5000;
        while (!(FPC.display.getCurrent() instanceof DisplayInfoCanvas) && System.currentTimeMillis() < end) Thread.sleep(10);
        ((DisplayInfoCanvas) FPC.display.getCurrent()).keyPressed(Canvas.KEY_NUM5);
        await("FPC Bench", "");
        press("systemInfoCommand");
        await("System Info", "HeapMemory=");
        press("info3DCommand");
        String text = text(await("System Info", "maxLights=\n8"));
        String[] keys = {"maxSpriteCropDimension", "maxTextureDimension", "maxTransformsPerVertex", "maxViewportDimension", "numTextureUnits",
            "supportAntialiasing", "supportDithering", "supportLocalCameraLighting", "supportMipmapping", "supportPerspectiveCorrection", "supportTrueColor"};
        // Each 3D property must appear with a value, not the text null.
        for (String key : keys) assertTrue(key, text.contains(key + "=\n") && !text.contains(key + "=\nnull"));
    }

    @Test
    public void savedResultsShowsValuesAndResetDeletesThem() throws Exception {
        // Seeded values show that the screen reads the store before reset.
        Preferences.setInt("sizeRMS", 512);
        Preferences.setInt("dareupload32", 3);
        press("savedResultsCommand");
        String text = text(await("Saved results", "NetMeter"));
        assertTrue(text, text.contains("32k: 3 sec") && text.contains("RMS size: 512 Kb"));
        press("resetCommand");
        await("Saved results", "Saved results has been deleted.");
        press("backCommand");
        press("savedResultsCommand");
        text = text(await("Saved results", "NetMeter"));
        // (?s) lets . cross newlines, so the match fails if any line still ends in fps, sec or Kb
        // after the reset.
        assertFalse(text, text.matches("(?s).*(fps|sec|Kb)\n.*"));
        assertTrue(text, text.contains("Total Score: not tested") && text.contains("32k: not tested") && text.contains("RMS size: not tested"));
        assertEquals(0, Preferences.getInt("almenoUnTest"));
    }

    @Test
    public void optionsAreKeptAcrossARestart() throws Exception {
        press("optionsCommand");
        Form options = (Form) await("Options", "vibration");
        ((ChoiceGroup) options.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(0, true);
        // Leaving with optionsBackCommand saves index 0 chosen in both groups above.
        press("optionsBackCommand");
        await("FPC Bench", "");
        // a restart starts with the defaults and the choices read back from the store
        FPC.vibration = false;
        FPC.sound = false;
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(1, true);
        // Reopening Options must bring back index 0 from the store, overriding the flipped choices
        // and the cleared statics.
        press("optionsCommand");
        await("Options", "vibration");
        assertEquals(0, ((ChoiceGroup) options.get(0)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) options.get(1)).getSelectedIndex());
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(1, true);
        // Choosing index 1 again and leaving turns both options off, so later tests run without
        // vibration or sound.
        press("optionsBackCommand");
        assertFalse(FPC.vibration || FPC.sound);
    }

    @Test
    public void infoAndHelp() throws Exception {
        press("infoCommand");
        await("Info", "FPC Bench ver. 3.1");
        press("backCommand");
        press("helpCommand");
        await("Help", "CPU/Memory benchmark");
    }

    @Test
    public void zExitEndsFpcBench() throws Exception {
        press("exitCommand");
        // Polls up to 5 seconds for MicroEmulator's bridge to report a different current MIDlet.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == fpc && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(MIDletBridge.getCurrentMIDlet() != fpc);
    }
}
