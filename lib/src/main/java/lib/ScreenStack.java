package lib;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * A class which stacks together displayables.
 * 
 */
public final class ScreenStack implements CommandListener
{
    /** the application root */
    private final Root root;

    /** the preferences used to construct the stack */
    private final Preferences prefs;
    
    /** the current display (will be the same across different panels) */
    public final Display display;

    /** the current screen */
    public Displayable currentScreen;
    
    /** the current stack level */
    public int stackDepth = 0;
    
    /** When set, this ScreenStack will not add the Command.EXIT */
    private final boolean implicitExit;

    /** the max level */
    private final int maxLevel;

    /** the screens of the stack */
    private final Displayable[] screens;
    
    /** index i is relative to each screen item at index i*/
    private final int[] levelPriority;
    
    /** index i is relative to each screen item at index i*/
    private final Command[][] levelCommands;
    
    /** index i is relative to each screen item at index i*/
    private final Object[][] levelObjects;
    
    /** index i is relative to each screen item at index i*/
    private final Item[] levelItems;
    
    /** index i is relative to each screen item at index i*/
    private final Object[] levelTags;
    
    /** index i is relative to each screen item at index i*/
    private final CommandListener[] levelListeners;
    
    /** the listener asked to activate the base level when it is empty */
    public CommandListener fallbackListener = null; 

    /** The loading form */
    private final Form loadingForm;
    
    /** Command to exit from the current display */
    public static final Command EXIT_COMMAND =
        new Command("Exit", Command.EXIT, 41);

    /** Command to exit from the current screen */
    public static final Command DISMISS_COMMAND =
    	new Command("Dismiss", Command.BACK, 40);

    /** Command to pop off a screen */
    public static final Command CANCEL_COMMAND = 
        new Command("Cancel", Command.BACK, 40);

    public static final Command ABORT_COMMAND = 
                new Command("Abort", Command.CANCEL, 40);

    public static final Command BACK_COMMAND = 
        new Command("Back", Command.BACK, 40);

    public static final Command ACTIVATE_BASE_COMMAND = 
         new Command("_activateBaseLevel", Command.SCREEN, 40);

    public static final Command OK_COMMAND = 
        new Command("Ok", Command.OK, 40);  
    public static final Command PROCEED_COMMAND = 
        new Command("Ok", Command.OK, 40);  
    public static final Command[] EXIT_ONLY =
        { ScreenStack.EXIT_COMMAND,
        };
    
    public static final Command[] BACK_EXIT_COMMANDS =
        { ScreenStack.BACK_COMMAND ,
          ScreenStack.EXIT_COMMAND,
        };
        
    public static final Command[] OK_EXIT_COMMANDS =
        { ScreenStack.PROCEED_COMMAND ,
          ScreenStack.EXIT_COMMAND,
        };
    
    public static final Command[] ABORT_EXIT_COMMANDS =
        { ScreenStack.ABORT_COMMAND ,
          ScreenStack.EXIT_COMMAND,
        };
    
    /** What commands mean BACK */
    private static final Command[] BACK_CANCEL_OK_COMMANDS = 
    {
            BACK_COMMAND,
            CANCEL_COMMAND,
            DISMISS_COMMAND,
            OK_COMMAND,
        };
    
    /** Commands that replace the default Exit command on a screen */
    private static final Command[] ABORT_BACK_COMMANDS = 
    {
            ABORT_COMMAND,
            EXIT_COMMAND,
            DISMISS_COMMAND,
            CANCEL_COMMAND,
            BACK_COMMAND,
        };
    
    /** time of the last command, in seconds */
    private int lastTouchTime = 0;
    
    /**
     * Returns true if the current screen has been shown.
     * Gives up after 20 attempts.
     * 
     * @return true if the current screen has been shown.
     */
    public final synchronized boolean waitForShown()
    {
        // At most 20 attempts. The second attempt repaints a Canvas instead of sleeping, and every
        // other attempt sleeps 20 ms.
        for ( int i = 0; i < 20; ++i)
        {
            if (display.getCurrent() == currentScreen)
            {
                if (currentScreen.isShown())
                {
                    return true;
                }
            }

            if (i == 1 && currentScreen instanceof Canvas)
            {
                ((Canvas) currentScreen).repaint();
            }
            else
            {
                // Wait briefly
                Test.sleepInterruptibly(20);
            }
        }
        
        return false;        
    }
    
    /**
     * Create a screen stack.
     *
     * @param root
     *            the application root
     * @param pref_name
     *            the pref name to use.
     */
    public ScreenStack( Root root, String pref_name) 
    {        
        this.root = root;
        this.display = root.display;

        this.prefs = root.prefs.loadPreferences(pref_name);
        
        // Level 0 is the base, so every per-level array holds maxLevel + 1 entries. Pushing above
        // maxLevel overruns them.
        this.maxLevel = prefs.getInt("StackLevelMax", 0);

        this.implicitExit = prefs.getBoolean("ImplicitExitInEveryDisplayable", 
                false);
        
        // store the screens
        this.levelPriority = new int[this.maxLevel + 1];
        this.levelTags = new Object[ this.maxLevel + 1 ];
        this.levelCommands = new Command[this.maxLevel + 1][];
        this.levelObjects = new Object[this.maxLevel + 1][];
        this.levelListeners = new CommandListener[this.maxLevel + 1];
        this.screens = new Displayable[this.maxLevel + 1];
        this.levelItems = new Item[this.maxLevel + 1];

        loadingForm = new Form("Loading");
    }


    /*
     * Reset the stack to its base level, showing the loading form
     * until the display is ready.
     */
    public final synchronized void resetStack()
    {
        while (this.stackDepth > 0)
        {
            this.popLevel();
        }
        
        // Show the loading form first
        this.pushScreen( loadingForm, fallbackListener, null, null, null );
        this.showCurrent();
        
        // Our aim is to have something on the screen as quickly as possible
        // that people can see.
        this.waitForShown();
        
        // Now we can invalidate the base form
        this.pushScreen( null, fallbackListener, null, null, null );
    }
    
    /**
     * Set the screen of the current stack level.
     *
     * @param screen
     *            the screen
     * @param listener 
     *            the CommandListener
     * @param tag
     *            the associated tag
     * @param commands
     *            arg commands associated with this screen.
     * @param objects
     *            the objects associated with the overridden commands
     */
    public final synchronized void pushScreen
            ( Displayable screen, CommandListener listener, Object tag,
                    Command[] commands, Object[] objects)
    {
        levelTags[ stackDepth] = tag;
        // Replaces the current level in place without pushing. MAX_VALUE priority means only
        // another MAX_VALUE push can collapse this level.
        levelPriority[this.stackDepth] = Integer.MAX_VALUE;
        levelCommands[this.stackDepth] = commands;
        levelObjects[this.stackDepth] = objects;
        levelListeners[this.stackDepth] = listener;
        this.screens[this.stackDepth] = screen;
        
        // Only shown directly at the base level
        if (screen != null && this.stackDepth == 0)
        {
            this.showCurrent();
        }
    }

    /**
     * Push a new screen onto the stack.
     *
     * @param screen
     *            the screen
     * @param priority
     *            the override priority. The screen will "collapse" any 
     *            stack levels of lower priority
     * @param commands
     *            arg commands associated with this screen.
     * @param objects
     *            the objects associated with the overridden commands
     */
    public final synchronized void pushScreenWithPriority(
            Displayable screen, CommandListener listener, Object tag,
            int priority, Command[] commands, Object[] objects
            )
    {
        // Levels whose priority is lower than or equal to the new one are popped first. With
        // priorities 5 and 3 on the stack, a push at 4 pops the 3 and keeps the 5.
        this.pushLevel(screen, listener, tag, priority,
                commands, objects);

        showCurrent();
    }
    
    /**
     * Pop the top screen from the stack and show the lower screen.
     */
    public final synchronized void goBack()
    {
        if ( this.stackDepth > 0)
        {
            this.popLevel();
        }
        
        showCurrent();
    }
    
    /**    Go back to the last screen, popping any screens as we go. */
    public final synchronized void popTo( Displayable lastScreen, boolean backUp)
    {
        // Searches from the top, so the nearest match wins. The matching level is popped too,
        // leaving the level below it on top, but the base is never popped.
        for ( int i = this.stackDepth; i >= 0; --i)
        {
            if ( screens[i] == lastScreen)
            {
                while ( this.stackDepth >= i && this.stackDepth > 0)
                {
                    this.popLevel();
                }
                // Only when backUp is set and the stack ended at an empty base is the stack
                // rebuilt through resetStack.
                boolean goTop = backUp && (this.stackDepth == 0) 
                        && ( screens[ 0] == null) ;
                if ( goTop)
                {
                    resetStack();
                }
                else
                {
                    showCurrent();
                }
                break;
            }
        }
    }

    /**
     * Pop back to the specified level of the stack. If a level is higher
     * than the current screen this request will be ignored.
     * 
     * @param level
     *   The level to pop back to
     */
    private synchronized void popToLevel(int level)
    {
        int count = 0;
        
        while (this.stackDepth > level && this.stackDepth > 0)
        {
            this.popLevel();
            ++ count;
        }
        
        // Shows nothing when no level was popped.
        if ( count > 0)
        {
            showCurrent();
        }
    }
    
    /**
     * Pop back to the specified screen if it is on the stack, then show
     * the alert over it if it is the current screen.
     * 
     * @param alert
     *   The alert to display.
     * @param returnTo
     *   The screen to return to.
     */
    public final synchronized void showAlert(
            Alert alert, Displayable returnTo)
    {
        // Check whether the current level
        for (int i = this.stackDepth; i >= 0; --i)
        {
            if (returnTo == this.screens[i])
            {
                popToLevel( i );
                
                break;
            }
        }
        
        // If returnTo is not the current screen after popping, the alert is dropped without
        // notice.
        if (returnTo != currentScreen)
        {
            return;
        }
        
        display.setCurrent( alert, returnTo);
    }
    
    /**
     * Get the first screen in this stack
     * @return The screen
     */
    public final Displayable getFirstScreen()
    {
        return this.screens[0];
    }
    
    /**
     * Return the command data associated with the specified command.
     * This can be searched for by commandAction on the level listener.
     * 
     * @param command
     *   The command
     *   
     * @return The command data (may be null if no command matched)
     */
    public final synchronized Object getCommandData(Command command)
    {
        // Only the top level is searched. objects[i] belongs to commands[i], and commands are
        // matched by identity.
        Object[] objects = this.levelObjects[this.stackDepth];
        Command[] commands = this.levelCommands[this.stackDepth];
        
        if (objects == null)
        {
            return null;
        }
        
        for ( int i = 0; i < commands.length; ++i)
        {
            if ( commands[i] == command)
            {                
                return objects[i];
            }
        }
        
        return null;
    }
    
    /**
     * Ping the MIDP 2.0 helper if the last command was more than
     * 4 seconds ago.
     */
    public final void pingHelper()
    {            
        int uTime = (int) (System.currentTimeMillis() / 1000);
        
        int timeSinceTouch = uTime - lastTouchTime;
        
        // Only when at least 5 whole seconds have passed.
        if ( timeSinceTouch > 4) // only if last touch was 4 sec ago
        {
            Callback helper = null;
        
            try
            {
                helper = (Callback) ObjectPool.acquire( root, "/Misc/Midp20Helper");

                helper.flashBacklight(1);
            }
            catch( Throwable t)
            {
                // lastTouchTime is left unchanged on failure, so the next call tries again. The
                // finally block still returns the helper.
                return;
            }
            finally
            {
                if ( helper != null)
                    ObjectPool.returnObject( (PooledObject) helper);
            }
    
            lastTouchTime = uTime;        
        }
    }


    /**
     * Pop the current level off the stack.
     */
    private void popLevel()
    {
        // Commands must be removed before the arrays are cleared, because removeLevelCommands
        // reads this level's commands and screen.
        this.removeLevelCommands();
        
        levelPriority[ this.stackDepth ] = 0;

        this.levelItems[ this.stackDepth] = null;
        
        this.levelCommands[ this.stackDepth] = null;
        this.levelObjects[this.stackDepth] = null;
        this.levelTags[this.stackDepth] = null;
        
        this.levelListeners[this.stackDepth] = null;

        this.screens[this.stackDepth] = null;


        this.stackDepth--;        
    }
    
    /**
     * Push a level containing the specified screen.
     * 
     * @param screen
     *   The screen to display 
     * @param commands
     *   The commands to use 
     */
    private void pushLevel( Displayable screen, CommandListener listener, 
            Object tag, int priority, Command[] commands, 
            Object[] objects)
    {
        // Without explicit commands the level gets Back and Exit, so Back pops it through
        // commandAction.
        if (commands == null)
        {
            // Display (and call our command listener) with these
            commands = BACK_EXIT_COMMANDS;
        }
        
        // Pop any levels whose priority does not exceed the new one
        while (this.stackDepth > 0 && this.levelPriority[ this.stackDepth] 
                <= priority)
        {
            popLevel();
        }

        // Takes the covered level's commands off its screen before the new level goes on top.
        removeLevelCommands();
        
        ++this.stackDepth;

        levelTags[ stackDepth ] = tag;        
        levelPriority[ this.stackDepth] = priority;
        levelCommands[ this.stackDepth] = commands;                
        levelObjects[ this.stackDepth] = objects;                
        levelListeners[ this.stackDepth ] = listener;
        screens[ this.stackDepth ] = screen;

        return;
    }
    
    /**
     * Display the screen.
     */
    private void showCurrent()
    {
        // Precondition: fallbackListener is set and puts a non-null screen at level 0. Otherwise
        // the lookup below yields null.
        if (stackDepth == 0 && screens[ stackDepth ] == null)
        {
            // Ask for the base level to be filled in
            fallbackListener.commandAction(ACTIVATE_BASE_COMMAND, null);
        }

        Displayable screen = this.screens[ this.stackDepth ];
        
        // Register ourselves as to receive notification of all actions
        // that occur on this screen
        screen.setCommandListener(this);

        this.addLevelCommands();
        
        // Don't re-set a screen that is already current
        if (currentScreen != screen)
        {
            display.setCurrent(screen);
            currentScreen = screen;
        }

        Item item = levelItems[ stackDepth];
        if (item != null)
        {
            activateItem( item);
        }
        
        if (screen instanceof Canvas)
        {
            ( (Canvas) screen).repaint();
        }        
        
        return;
    }
    
    /**
     * Remove the level commands associated with the current stack
     * level.
     */
    private void removeLevelCommands()
    {
        Command[] commands = this.levelCommands[ this.stackDepth ];
        Displayable screen = this.screens[ this.stackDepth ];
        
        if (commands == null)
        {
            return;
        }
        
        // Exit is put back when the level is left, which undoes a removal made by
        // addLevelCommands. With explicit exit, Exit is never removed in the loop.
        if (!implicitExit)
        {
            screen.addCommand( EXIT_COMMAND );
        }
        
        
        for ( int i = 0; i < commands.length; ++i)
        {            
            Command command = commands[i];
            
            if (command == null)
            {
                continue;
            }

            // Exit stays on the screen unless exit is implicit
            if ( command == EXIT_COMMAND && !implicitExit)
            {
                continue;
            }
            
            screen.removeCommand( command );
        }
    }
    
    /**
     * Add the level commands associated with the current stack
     * level.
     */
    private void addLevelCommands()
    {

        Command[] commands = null;
        
        
         if ((commands = levelCommands[ this.stackDepth ]) == null)
        {
            return;
        }
        Displayable screen = this.screens[ this.stackDepth ];
        
        boolean foundExit = false;
        boolean foundAbort = false;
        
        if (!implicitExit)
        {
            screen.addCommand( EXIT_COMMAND );
        }
        
        for ( int i = 0; i < commands.length; ++i)
        {            
            Command command = commands[i];
            
            if (command == null)
            {
                continue;
            }

            if (containsCommand( ABORT_BACK_COMMANDS, command))
            {
                foundAbort = true;
            }
            
            if ( command == EXIT_COMMAND)
            {
                foundExit = true;
            }

            // Add the command
            screen.addCommand( command );
        }

        // {CANCEL_COMMAND} alone drops Exit. ABORT_EXIT_COMMANDS keeps it, because it lists
        // EXIT_COMMAND explicitly.
        if (implicitExit || (foundAbort && !foundExit ) )
        {
            screen.removeCommand(EXIT_COMMAND);
        }
    }
    
    /**
     * Return whether the command is a member of the test set.
     * 
     * @param testSet
     * @param command
     * 
     * @return true if the command is in the test set
     */
    private final static boolean containsCommand(
            Command[] testSet, Command command)
    {
        for ( int i = 0; i < testSet.length; ++i)
        {
            // Identity, not label: PROCEED_COMMAND is also "Ok" but is not OK_COMMAND, so it goes
            // to the level listener instead of popping.
            if (testSet[i] == command)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Callback by the system through the CommandListener interface
     * when a command action occurs on this screen.
     * 
     * We ensure that exit is used to exit to the top level
     * stack only.
     */
    public final synchronized void commandAction(
            Command command, Displayable screen)
    {
        // Every command resets the timer used by pingHelper.
        lastTouchTime = (int) (System.currentTimeMillis() / 1000);
        Object data = getCommandData( command);
        
        // If we have been asked to handle any Back commands and there is
        // no command specific data, then we simply pop the stack
        if (screen == screens[ stackDepth ] && data == null)
        {
            if (containsCommand( BACK_CANCEL_OK_COMMANDS, command) )
            {
                goBack();
                
                return;
            }
        }
                
        // Otherwise ensure that the screen has a command listener and
        // pass the command back to it.
        if ( levelListeners[ stackDepth ] != null && screen == screens[ stackDepth ])
        {
            levelListeners[ stackDepth ].commandAction( command, screen );
        }
        else // handle the exit command
        {
            handleExitCommand( command);
        }
    }
    
    /**
     * Pass an Exit command on to the command listener of the base level.
     * 
     * @param command
     *   The command being processed
     */
    public final synchronized void handleExitCommand( Command command)
    {
        if ( command.getCommandType() != Command.EXIT)
        {
            return;
        }
                
        // The base listener must be set. It receives the command with a null screen.
        levelListeners[0].commandAction(command, null);
        
        return;
    }
    
    /** 
     * Activate the item through the MIDP 2.0 helper.
     *      
     * @param item The item.
     */
    private void activateItem( Item item)
    {       
        PooledObject helper = null;
    
        try
        {
            helper = ObjectPool.acquire( root, "/Misc/Midp20Helper");
            ((Callback) helper).setCurrentItem(item);
        }
        catch( Throwable t)
        {
            // Ignore
        }
        
        if ( helper != null)
            ObjectPool.returnObject( helper);
    }
    
}
