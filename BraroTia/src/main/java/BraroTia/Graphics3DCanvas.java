/*
 * Runs the M3G scene built by Graphics3DInit on a background thread: for each pass, run() forces
 * FRAMES synchronous repaints and turns the elapsed time into frames per second. The shared
 * FPC.testNumero selects the pass, and paint() reads it together with frame to pick the cube
 * count, the lighting and the rotation. Graphics3DInit.init() must have run first, since paint()
 * uses every field it fills.
 */
package BraroTia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.m3g.Transform;

// 3Dimension benchmark: 8 renders of the textured cube scene (1, 2, 4, 8 cubes, unlit then lit), each timed for its average fps;
// the best values are saved and the result is shown on completedForm; any key aborts to the main menu
final class Graphics3DCanvas extends Canvas implements Runnable {

    private static final int RENDERS = 8;
    private static final int FRAMES = 40;
    private final int[] averageFps = new int[RENDERS];
    private final Transform cubeTransform = new Transform();
    /**
     * Prevents a second benchmark thread, because showNotify is called again each time the canvas
     * becomes visible.
     */
    private boolean started = false;
    /**
     * Volatile because keyPressed writes it on the event thread while run() polls it on the
     * benchmark thread.
     */
    private volatile boolean aborted = false;
    private int frame = 0;

    Graphics3DCanvas() {
        setFullScreenMode(true);
    }

    protected final void showNotify() {
        if (started) return;
        started = true;
        new Thread(this).start();
    }

    protected final void keyPressed(int key) {
        aborted = true;
        FPC.display.setCurrent(FPC.getInstance().mainForm);
    }

    public final void run() {
        int totalScore = 0;
        for (FPC.testNumero = 0; FPC.testNumero < RENDERS && !aborted; FPC.testNumero++) {
            long start = System.currentTimeMillis();
            for (frame = 0; frame < FRAMES && !aborted; frame++) {
                repaint();
                // serviceRepaints blocks until paint() has finished, so each iteration times one
                // complete frame.
                serviceRepaints();
            }
            long time = System.currentTimeMillis() - start;
            // A zero elapsed time counts as 1 ms; e.g. 40 frames in 800 ms give 40 * 1000 / 800 =
            // 50 fps.
            averageFps[FPC.testNumero] = (int) (FRAMES * 1000L / (time > 0 ? time : 1));
            totalScore += averageFps[FPC.testNumero];
        }
        // An aborted run saves and shows nothing, leaving the main menu that keyPressed set.
        if (aborted) return;

        StringBuffer result = new StringBuffer("**************\n3Dimension Benchmark\n");
        for (int i = 0; i < RENDERS; i++) {
            String key = "avgFpsTest" + (i + 1);
            // Each stored per-render value only ever rises, so the store keeps the best fps seen.
            if (averageFps[i] > Preferences.getInt(key)) Preferences.setInt(key, averageFps[i]);
            result.append("Render " + (i + 1) + ": " + averageFps[i] + " fps\n");
        }
        if (totalScore > Preferences.getInt("totalScore")) Preferences.setInt("totalScore", totalScore);
        Preferences.setInt("almenoUnTest", 1);
        result.append("Total Score: " + totalScore + "\n**************\n");
        FPC.getInstance().setAverageFpsString(result.toString());

        int formSize = FPC.completedForm.size();
        for (int x = 0; x < formSize; x++) {
            FPC.completedForm.delete(0);
        }
        FPC.showForm(FPC.completedForm);
        StringItem fpsItem = new StringItem(null, FPC.getAverageFpsString());
        fpsItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fpsItem.setLayout(Item.LAYOUT_LEFT);
        FPC.completedForm.append(fpsItem);
        FPC.display.setCurrent(FPC.completedForm);
    }

    public final void paint(Graphics g) {
        // Clamped because testNumero is left at RENDERS when run() ends, and a late repaint would
        // read that value.
        int render = FPC.testNumero < RENDERS ? FPC.testNumero : RENDERS - 1;
        // Renders 0-3 and 4-7 both draw 1, 2, 4 and 8 cubes; e.g. render 5 draws 1 << 1 = 2 cubes
        // in 2 columns and 1 row, lit.
        int cubes = 1 << (render % 4);
        int columns = cubes < 4 ? cubes : 4;
        int rows = cubes / columns;
        Graphics3DInit.g3d.bindTarget(g);
        try {
            Graphics3DInit.g3d.clear(Graphics3DInit.background);
            Graphics3DInit.camera.setPerspective(60.0f, (float) getWidth() / getHeight(), 1.0f, 1000.0f);
            Graphics3DInit.g3d.setCamera(Graphics3DInit.camera, Graphics3DInit.cameraTransform);
            Graphics3DInit.g3d.resetLights();
            if (render >= 4) Graphics3DInit.g3d.addLight(Graphics3DInit.light, null);
            for (int i = 0; i < cubes; i++) {
                cubeTransform.setIdentity();
                // Centres the grid at 24-unit spacing; with 8 cubes (4 columns, 2 rows), cube 5
                // lands at x = (1 - 1.5) * 24 = -12, y = (0.5 - 1) * 24 = -12.
                cubeTransform.postTranslate((i % columns - (columns - 1) / 2.0f) * 24.0f, ((rows - 1) / 2.0f - i / columns) * 24.0f, 0.0f);
                // 9 degrees per frame turns each cube through a full 360 degrees over the 40
                // frames of a pass.
                cubeTransform.postRotate(frame * 9.0f, 1.0f, 1.0f, 0.0f);
                Graphics3DInit.g3d.render(Graphics3DInit.cube, Graphics3DInit.cubeStrips,
                        render >= 4 ? Graphics3DInit.texturedLit : Graphics3DInit.textured, cubeTransform);
            }
        } finally {
            // In finally so a rendering exception does not leave g bound to Graphics3D.
            Graphics3DInit.g3d.releaseTarget();
        }
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Render " + (render + 1) + "/" + RENDERS + ": " + cubes + (cubes == 1 ? " cube" : " cubes") + (render >= 4 ? ", lit" : ""),
                1, 1, Graphics.LEFT | Graphics.TOP);
    }
}
