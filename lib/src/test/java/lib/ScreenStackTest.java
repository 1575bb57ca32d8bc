/*
 * Checks the MIDlet's screen stack once the class setup has started the MIDlet a single time.
 * Every test works on that shared root.uiManager, so each one either resets the stack first or
 * measures depth relative to what it finds. The commands on pushed screens are read through
 * reflection, and the last test watches which helper object the pool hands out around pingHelper.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BenchmarkMidlet;

/** The MIDlet's screen stack (Root.uiManager), once the MIDlet started from its JAD has ended its own run. */
public class ScreenStackTest {

    private static Root root;

    @BeforeClass
    public static void start() throws Exception {
        root = BenchmarkMidlet.startAndFinishOwnRun();
    }

    /** The commands the host shows on the screen. */
    private static Vector commands(Displayable screen) throws Exception {
        // Displayable has no public accessor for its commands, so the declared getCommands method
        // is made accessible and invoked, and its result is cast to Vector.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(screen);
    }

    @Test(timeout = 120000)
    public void resetPopsEveryLevelSoTheirCommandsLeaveTheirScreens() throws Exception {
        ScreenStack stack = root.uiManager;
        // The shared stack may already hold levels, so the two pushes are checked as a difference
        // from this starting depth.
        int depth = stack.stackDepth;
        Form test = new Form("test");
        stack.pushScreenWithPriority(new Form("lower"), null, null, 1, ScreenStack.EXIT_ONLY, null);
        stack.pushScreenWithPriority(test, null, null, 0, ScreenStack.ABORT_EXIT_COMMANDS, null);
        assertEquals(2, stack.stackDepth - depth);

        stack.resetStack();

        // Unlike the push count, the depth after reset is absolute: every level is gone, and the
        // abort command pushed with the top form must no longer be among that form's commands.
        assertEquals(0, stack.stackDepth);
        assertFalse(commands(test).contains(ScreenStack.ABORT_COMMAND));
    }

    @Test(timeout = 120000)
    public void popToTheBaseScreenShowsIt() {
        ScreenStack stack = root.uiManager;
        stack.resetStack();
        stack.goBack(); // the empty base level is filled by the MIDlet (its progress form)
        Displayable base = stack.getFirstScreen();
        assertNotNull(base);
        stack.pushScreenWithPriority(new Form("test"), null, null, 0, null, null);

        stack.popTo(base, false);

        assertEquals(0, stack.stackDepth);
        assertSame(base, stack.currentScreen);
    }

    @Test(timeout = 120000)
    public void pingHelperReturnsTheHelperToThePool() {
        PooledObject helper = ObjectPool.acquire(root, "/Misc/Midp20Helper");
        ObjectPool.returnObject(helper);

        root.uiManager.pingHelper(); // no command yet, so the last was more than 4 s ago
        ObjectPool.releaseAll();

        PooledObject next = ObjectPool.acquire(root, "/Misc/Midp20Helper");
        ObjectPool.returnObject(next);
        assertNotSame("still held, so not released", helper, next);
    }
}
