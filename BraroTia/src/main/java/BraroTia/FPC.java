/*
 * Runs the benchmark MIDlet. startApp attaches commands and this listener to each static form
 * once, then shows the splash canvas. commandAction sends each menu command to the helper class
 * that runs a test or builds a screen. The forms, the Display and the instance are static, so the
 * helper classes reach them through FPC, and only after startApp has run. Saved results are read
 * and zeroed through named Preferences integer keys. After each command that does not return
 * early, the stored vibration setting is reloaded and the phone vibrates when it is on.
 */
package BraroTia;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class FPC extends MIDlet implements CommandListener {
	
	
	/**
	 * commandAction always calls the matching Preferences load method just before it reads one of
	 * these flags.
	 */
	static boolean sound = false;
	static boolean vibration = false;
	
	/**
	 * Set in startApp. showForm, showError and the helper classes all call setCurrent through this
	 * field, so none of them may run before startApp.
	 */
	static Display display;
	/**
	 * Set in startApp and cleared by quitApp. openMemoryTest uses it to get the Display, and
	 * showSuspendAlert uses it as the command listener.
	 */
	public static FPC instance;
	
	// main commands
	private final Command startCommand = new Command("START", Command.SCREEN, 1);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 2);
	private final Command netMeterCommand = new Command("NetMeter", Command.SCREEN, 3);
	private final Command systemInfoCommand = new Command("System info", Command.SCREEN, 4);
	private final Command savedResultsCommand = new Command("Saved results", Command.SCREEN, 5);
	private final Command infoCommand = new Command("Info", Command.SCREEN, 6);
	private final Command optionsCommand = new Command("Options", Command.SCREEN, 7);
	private final Command updateCommand = new Command("Update", Command.SCREEN, 8);
	private final Command helpCommand = new Command("Help", Command.SCREEN, 9);
	/**
	 * These two commands are added only to systemInfoForm. They open the display canvas and the
	 * M3G details.
	 */
	private final Command   dispInfoCommand = new Command("DispInfo", Command.SCREEN, 12);	
	private final Command   info3DCommand           = new Command("3D Info", Command.SCREEN, 13);
	
	//Options commands
	private final Command optionsBackCommand = new Command("Back", Command.SCREEN, 1);
	// benchmark commands
	static final Command backCommand = new Command("Back", Command.SCREEN, 1);
	private final Command rmsSpeedometerCommand = new Command("RMS speedometer",
			Command.SCREEN, 2);
	private final Command maxMemoryCommand = new Command("Max memory alloc",
			Command.SCREEN, 3);
	/**
	 * commandAction turns each digit command into a testBlockSize, for example 16k into 16000 and
	 * 512k into 512000.
	 */
	private final Command digits16kCommand = new Command("16k digit",
			Command.SCREEN, 4);
	private final Command digits32kCommand = new Command("32k digit",
			Command.SCREEN, 5);
	private final Command digits64kCommand = new Command("64k digit",
			Command.SCREEN, 6);
	private final Command digits128kCommand = new Command("128k digit",
			Command.SCREEN, 7);
	private final Command digits256kCommand = new Command("256k digit",
		Command.SCREEN, 8);
	private final Command digits512kCommand = new Command("512k digit",
		Command.SCREEN, 9);
	private final Command digits1MCommand = new Command("1M digit",
		Command.SCREEN, 10);
	/**
	 * Follows the same path as the digit commands: commandAction sets testBlockSize to 2048000 and
	 * calls PiBench.startPiBench.
	 */
	private final Command multiThreadCommand = new Command("2M multi thread",
		Command.SCREEN, 11);
	private final Command threeDimensionCommand = new Command("3Dimension", Command.SCREEN, 12);
	// update commands
	private final Command downloadCommand = new Command("Download",
			Command.SCREEN, 1);
	/**
	 * This is a SCREEN command rather than EXIT, but commandAction handles it like exitCommand:
	 * destroyApp(false), notifyDestroyed, then an early return.
	 */
	private final Command exitUpdateCommand = new Command("Exit",
			Command.SCREEN, 2);
	//send command
		private final Command sendCommand = new Command("Send", Command.SCREEN, 1);
	//upload command
	
	static final Command uploadCommand = new Command("Upload", Command.SCREEN, 1);
	//reset command
	static final Command resetCommand = new Command("Reset", Command.SCREEN, 2);
	//netmeter command
	static final Command startNetMeterCommand = new Command("Start", Command.SCREEN, 1);
	// options choices
	private final ChoiceGroup vibrationChoice = new ChoiceGroup("Vibration", Choice.POPUP, new String[]{"On", "Off"}, null);
	/**
	 * In both popups index 0 is On and index 1 is Off. The load and save code in commandAction
	 * depends on this order.
	 */
	private final ChoiceGroup soundChoice = new ChoiceGroup("Sound", Choice.POPUP, new String[]{"On", "Off"}, null);
	// common
	private static String averageFpsString;
	/**
	 * Filled by loadImages. It stays null until a load succeeds, and a later failed load keeps the
	 * previous image.
	 */
	public static Image imageTexture;
	
	// forms
	private Form errorForm = new Form("ERROR :(");
	private Form errorImageForm = new Form("ERROR :(");

	/**
	 * These forms are static so helper classes such as Info and Aiuto can fill and show them.
	 * Their commands are attached once, in startApp.
	 */
	static Form infoForm = new Form("Info");
	static Form systemInfoForm = new Form("System Info");
	static Form helpForm = new Form("Help");
	static Form updateForm = new Form("Update");
	// forms benchmark
	static Form   benchForm      		= new Form("FPC Bench");
	
	/**
	 * An instance field, not static. backCommand and optionsBackCommand both return to it through
	 * this object.
	 */
	Form mainForm   = new Form("FPC Bench");
	
	static Form   completedForm 		= new Form("COMPLETED");
	static Form   cpuLoadForm           = new Form("100% CPU load");
	static Form rmsSpeedForm            	= new Form("RMS SPEED TEST");
	static Form netMeterForm            	= new Form("NetMeter");
		
	private Form optionsForm		= new Form("Options");
	
	static Form uploadForm			= new Form("Upload");
	
	// common
	public static Spacer spacer1;
	
	//common
	static int cpuSeconds16k = 0, cpuSeconds32k = 0, cpuSeconds64k = 0, cpuSeconds128k = 0,cpuSeconds256k = 0, cpuSeconds512k = 0, cpuSeconds1m = 0, cpuSeconds2m = 0;
	/**
	 * Digit count for the next PiBench run. commandAction sets it just before it calls
	 * PiBench.startPiBench.
	 */
	static int testBlockSize;
	static long maxMemoryAlloc = 0;
	/**
	 * openMemoryTest sets it to 3 and the 3D command sets it to 0, each before its canvas is
	 * created.
	 */
	public static  int testNumero = 0;
	/**
	 * Guards the one-time setup in startApp. The platform calls startApp again on resume, and
	 * without this flag the logo and upload fields would be appended to their forms again.
	 */
	private boolean started = false;
	
	/**
	 * Both canvases are built when the MIDlet is constructed, and startApp switches them to
	 * full-screen mode.
	 */
	private Canvas dispInfoCanvas = new DisplayInfoCanvas(this);
	private Canvas splashCanvas = new SplashCanvas(this);
	
	//versione programma
	public static String version = "3.1";
	/**
	 * Empty until startApp stores the current year here. Info reads it when it builds its credits
	 * text.
	 */
	public static String year = "";
	
	private static Calendar calendar;
	
	private Ticker ticker;
	
	//start
	protected void startApp() {

		// The display is fetched first because every later setCurrent in this class and in the
		// helpers goes through the static field.
		display = Display.getDisplay(this);
		
		dispInfoCanvas.setFullScreenMode(true);
		splashCanvas.setFullScreenMode(true);
		
		instance = this;		
		
		// start the device control thread when the Nokia DeviceControl API is present
		boolean s60Keylock = false;
		// Looks up the DeviceControl class by name. The thread starts only when that class loads,
		// so devices without the API go on without it.
		try {
			Class.forName("com.nokia.mid.ui.DeviceControl");
			s60Keylock = true;
		} catch (ClassNotFoundException ex) {
		}
		if (s60Keylock == true) {
			DeviceControlThread deviceControlThread = new DeviceControlThread(this);
			deviceControlThread.start();
		}
		
		// get Actual Year
		calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// The year comes from the device clock and is stored as its decimal string.
		year = String.valueOf(calendar.get(Calendar.YEAR));
		
		
		
		// The steps above run on every call, including a resume after pauseApp. Everything below
		// runs only once.
		if (started) return;
		
				
		// logo
        try {
      		// The logo is optional. If the resource is missing, the IOException is ignored and
      		// mainForm simply has no image.
      		Image logoImage = Image.createImage("/icons/logofpc.png");
      		ImageItem logoImageItem = new ImageItem("",logoImage, ImageItem.LAYOUT_CENTER,""); 
      		mainForm.append(logoImageItem);
      		
	    }
		catch (IOException a){}
		// end logo
        
        //benchmark upload form
        uploadForm.append(InviaRisultati.uploadText);
        uploadForm.append(InviaRisultati.nicknameField);
        uploadForm.append(InviaRisultati.phoneModelField);
        
		// The upload fields are appended here once. Send then reaches InviaRisultati.sendInfo
		// through commandAction.
		uploadForm.addCommand(sendCommand);
		uploadForm.addCommand(backCommand);
		uploadForm.setCommandListener(this);
        // end upload
        
		
		errorImageForm.addCommand(backCommand);
		errorImageForm.setCommandListener(this);
		
		// information form
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);
		
		// help form
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);

		//system info forms
		systemInfoForm.addCommand(backCommand);
		systemInfoForm.addCommand(dispInfoCommand);
		systemInfoForm.addCommand(info3DCommand);
		systemInfoForm.setCommandListener(this);
		
		// options form
		optionsForm.addCommand(optionsBackCommand);
		// optionsForm has its own Back command so commandAction can save the popup choices before
		// it returns to mainForm. The shared backCommand would skip that step.
		optionsForm.setCommandListener(this);
		
		// update form
		updateForm.addCommand(downloadCommand);
		updateForm.addCommand(exitUpdateCommand);
		updateForm.setCommandListener(this);
		
		
		// benchmark menu
		benchForm.addCommand(backCommand);
		// Every benchmark command is told apart in commandAction by object identity, so the label
		// text does not matter.
		benchForm.addCommand(rmsSpeedometerCommand);
		benchForm.addCommand(maxMemoryCommand);
		benchForm.addCommand(digits16kCommand);
		benchForm.addCommand(digits32kCommand);
		benchForm.addCommand(digits64kCommand);
		benchForm.addCommand(digits128kCommand);
		benchForm.addCommand(digits256kCommand);
		benchForm.addCommand(digits512kCommand);
		benchForm.addCommand(digits1MCommand);
		benchForm.addCommand(multiThreadCommand);
		benchForm.addCommand(threeDimensionCommand);
		benchForm.setCommandListener(this);	
		
		//completed form
		completedForm.addCommand(uploadCommand);
		completedForm.addCommand(backCommand);
		completedForm.setCommandListener(this);
		
        //rmsSpeedForm
		rmsSpeedForm.addCommand(backCommand);
    	rmsSpeedForm.setCommandListener(this);
		
		//netmeter command
    	netMeterForm.addCommand(backCommand);
    	// The NetMeter gauge is a single static item and is appended here only once, because an
    	// Item can belong to only one form.
    	netMeterForm.append(NetMeter.gauge);
    	netMeterForm.addCommand(uploadCommand);
    	netMeterForm.addCommand(startNetMeterCommand);
    	netMeterForm.setCommandListener(this);

		
		// main menu
		mainForm.addCommand(exitCommand);
		mainForm.addCommand(infoCommand);
		mainForm.addCommand(netMeterCommand);
		mainForm.addCommand(systemInfoCommand);
		mainForm.addCommand(savedResultsCommand);
		mainForm.addCommand(helpCommand);
		mainForm.addCommand(updateCommand);
		mainForm.addCommand(startCommand);
		mainForm.addCommand(optionsCommand);
		mainForm.setCommandListener(this);
		
		if (ticker == null) ticker = new Ticker("< http://www.benchvendor.example >");
		
		mainForm.setTicker(ticker);
		
		
		// The first screen shown is the splash canvas, not mainForm.
		Display.getDisplay(this).setCurrent(splashCanvas);
		
		errorForm.addCommand(new Command("Back", Command.BACK, 1));
		
		// Set last, after every form has been set up.
		started = true;
	}
		

	/**
	 * Destroys the application
	 * @param unconditional
	 */
	protected void destroyApp(boolean unconditional) {}
	/**
	 * Pauses the application
	 */
	protected void pauseApp() {}

	/**
	 * Creates one shared 1000x5 spacer on the first call and returns that same object afterwards.
	 * Because it is one Item, it can sit on only one form at a time.
	 */
	public static Spacer get_spacer1() {
		if (spacer1 == null) {
			spacer1 = new Spacer(1000, 5);
		}
		return spacer1;
	}
	
	/**
	 * Loads the texture into imageTexture. Any exception, such as a missing resource, returns
	 * false. commandAction then ends the 3D test without a message.
	 */
	public static boolean loadImages(String path){
		try { imageTexture = Image.createImage(path); return true;
		} catch(Exception e) { return false; }
	}
		
	/**
	 * Returns null before startApp and after quitApp.
	 */
	public static FPC getInstance() {
		return instance;
	}
	
	//memory test start
	static void openMemoryTest() {		
		// Runs garbage collection so the memory test starts with as much free heap as the VM will
		// release. testNumero is set before the canvas is built.
		System.gc();
		testNumero = 3;
		MemoryTestCanvas c = new MemoryTestCanvas();
		Display.getDisplay(instance).setCurrent(c);
	}
	
	/**
	 * The value is shared between the instance setter and static readers, and stays null until
	 * setAverageFpsString is called.
	 */
	public static String getAverageFpsString()
	{
		return averageFpsString;
	}
	 public void setAverageFpsString(String averageFpsString)
	{
		 FPC.averageFpsString = averageFpsString;
		
	}
	    
    public Image getImageTexture()
	{
		return imageTexture;
	}    
    
    /**
     * Needs instance to be set, and clears it at the end. A second call would therefore fail with
     * a NullPointerException.
     */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
	
    /**
     * Checks for the M3G optional package by loading Graphics3D by name. Any Exception is treated
     * as meaning the package is absent.
     */
    private  static boolean hasM3G()
	{
		try
		{
			Class.forName("javax.microedition.m3g.Graphics3D");
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * The alert stays up for up to 5000 ms. Because no next screen is given, the display returns
	 * to the screen that was current before.
	 */
	static void showError(String message) {
		Alert alert = new Alert("Error");
		alert.setTimeout(5000);
		alert.setString(message);
		display.setCurrent(alert);
	}
	/**
	 * Builds a new form on each call. showForm puts the logo first and shows the form, then the
	 * message goes below the logo. Back leads to mainForm through commandAction.
	 */
	static void showSuspendAlert() {
		Form suspendForm = new Form("Suspend detected");
		// clear up form
		int formSize = suspendForm.size();
		for (int x = 0; x < formSize; x++) {
			suspendForm.delete(0);
		}
		suspendForm.addCommand(FPC.backCommand);
		suspendForm.setCommandListener(FPC.instance);
		showForm(suspendForm);
		StringItem message = new javax.microedition.lcdui.StringItem("\n",
				"FPC Bench has been suspended. All tests have been stopped to grant result accuracy." +
                " Please restart the test.");
		message.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
		message.setLayout(Item.LAYOUT_LEFT);
		suspendForm.append(message);
		FPC.display.setCurrent(suspendForm);
	}
	

	/**
	 * Appends a new logo ImageItem at the end of the form and makes the form current. Callers
	 * clear the form first so the logo comes first, then append their text. If the image fails to
	 * load, the form is left unchanged and is not shown here.
	 */
	static void showForm(Form form) {
		Image logoFPC;
		try {						
			logoFPC = Image.createImage("/icons/logofpc.png");;
			ImageItem logo = new ImageItem(null, logoFPC, ImageItem.LAYOUT_CENTER, null);
			form.append(logo);
			display.setCurrent(form);
		} catch (IOException e) {}
	}	
	/**
	 * Checks c against each command by object identity in a chain of plain ifs rather than
	 * else-ifs. Every branch that does not return continues to the shared vibration step at the
	 * end. The Displayable d is never read, so a shared command such as backCommand behaves the
	 * same on every form.
	 */
	public void commandAction(Command c, Displayable d) {
		
		//memory command
		if (c == maxMemoryCommand) {			
			openMemoryTest();
		}
		//upload command
			if (c == uploadCommand) {
			// ... SHOW UPLOAD FORM 
				InviaRisultati.displayUpload();
		}
		
		// Shows a confirmation that uses the Back command and listener from Preferences, then
		// writes zero to the saved keys. The saved-results view prints a value of zero or less as
		// not tested. That covers every key the view reads except the memory figure, which comes
		// from SystemInfo. Both key lists must stay in step.
		if (c == resetCommand) {
			// show reset info
				Form saved = new Form("Saved results");
				saved.addCommand(Preferences.backCommand);				
				saved.setCommandListener(Preferences.instance);
			    showForm(saved);	
				javax.microedition.lcdui.StringItem resetMessage = new javax.microedition.lcdui.StringItem("\n",
						"Saved results has been deleted.");
				resetMessage.setFont(Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL));
				resetMessage.setLayout(Item.LAYOUT_LEFT);
				saved.append(resetMessage);
				Preferences.display.setCurrent(saved);							
				//if there is at leat a test in phone
				Preferences.putInt("almenoUnTest", 0);
				//reset values in phone
				Preferences.putInt("avgFpsTest1", 0);
				Preferences.putInt("avgFpsTest2", 0);
				Preferences.putInt("avgFpsTest3", 0);
				Preferences.putInt("avgFpsTest4", 0);
				Preferences.putInt("avgFpsTest5", 0);
				Preferences.putInt("avgFpsTest6", 0);
				Preferences.putInt("avgFpsTest7", 0);
				Preferences.putInt("avgFpsTest8", 0);
				Preferences.putInt("totalScore", 0);				
				//cpu benchmark
				Preferences.putInt("dareupload16", 0);
				Preferences.putInt("dareupload32", 0);
				Preferences.putInt("dareupload64", 0);
				Preferences.putInt("dareupload128", 0);
				Preferences.putInt("dareupload256", 0);
				Preferences.putInt("dareupload512", 0);
				Preferences.putInt("dareupload1m", 0);
				Preferences.putInt("dareupload2m", 0);
				//rms test
				Preferences.putInt("dareRMS", 0);
				Preferences.putInt("dareRmsRead", 0);
				Preferences.putInt("sizeRMS", 0);
				//netmeter test
				Preferences.putInt("download_test", 0);
				Preferences.putInt("upload_test", 0);
			}
	
		//upload command finish
	    //send command
		if (c == sendCommand) {
			InviaRisultati.sendInfo();
		}
		//send command finish
		//Options
		if(c==optionsCommand){
			// The form is emptied before the popups are appended again. A ChoiceGroup that already
			// belongs to a form cannot be appended a second time.
			int formSize = optionsForm.size();
            for (int x = 0; x < formSize; x++) {
                optionsForm.delete(0);
            }						
            	
            optionsForm.append(vibrationChoice);
            optionsForm.append(soundChoice);
    		StringItem optionsMessage = new javax.microedition.lcdui.StringItem("\n",
    				"This menu let you turn on vibration and sound.\n" +
    				"Turning on sound will make FPC Bench warn you for the completion of each test with an audio tone,\n" +
    				"turning on audio is strongly discouraged if you want to start different tests in a unique session" +
    				"because results could be negatively affected.\n" +
    				"Turning on vibration has an effect on each choice made into the menu and it will be followed by a small treble of the phone.");
    		optionsMessage.setFont(Font.getFont(Font.FACE_SYSTEM,
    				Font.STYLE_PLAIN, Font.SIZE_SMALL));
    		optionsMessage.setLayout(Item.LAYOUT_LEFT);
    		optionsForm.append(optionsMessage);		
    		Preferences.loadVibration();
    		// Each time the form opens, the popups are set from stored settings. vibration true
    		// selects index 0 (On) and false selects index 1 (Off). Sound works the same way.
    		if(vibration==true)vibrationChoice.setSelectedIndex(0,true);
    		else{
    			vibrationChoice.setSelectedIndex(1,true);
    		}
    		Preferences.loadSound();
    		if(sound==true)soundChoice.setSelectedIndex(0,true);
    		else{
    			soundChoice.setSelectedIndex(1,true);
    		}    		
            display.setCurrent(optionsForm);   			
		}		
		// Stores both choices, then reloads each one so the static flags match what was saved. A
		// POPUP group always has a selected entry, so one sound case always runs and returns to
		// mainForm.
		if(c==optionsBackCommand){			
            switch (vibrationChoice.getSelectedIndex()) {
            	case 0: //On
            		Preferences.setVibration(true);
            		Preferences.loadVibration();
            		break;
            	case 1: //Off
            		Preferences.setVibration(false);
            		Preferences.loadVibration();
            		break;
            }
            switch (soundChoice.getSelectedIndex()) {
        	case 0: //On
        		Preferences.setSound(true);
        		Preferences.loadSound();
        		display.setCurrent(mainForm);
        		break;
        	case 1: //Off
        		Preferences.setSound(false);
        		Preferences.loadSound();
        		display.setCurrent(mainForm);
        		break;
        }
		} 		
		
		//CPUBENCHMARK
		if (c == startCommand) {
			PiBench.presentaPiBench();
		}
		// This runs for every form that carries backCommand, so the NetMeter flag is set even when
		// no NetMeter screen was open.
		if (c == backCommand) {
			// stop any running NetMeter connection
			NetMeter.kill_connection = true;
			FPC.display.setCurrent(mainForm);
		}
		// Uses the non-short-circuit |, so every comparison runs, with the same result as ||. 1M
		// maps to 1024000, not 1000000, and 2M to 2048000. testBlockSize is set before
		// PiBench.startPiBench is called.
		if ((c == digits16kCommand) | (c == digits32kCommand) | (c == digits64kCommand) | (c == digits128kCommand) | (c == digits256kCommand) | (c == digits512kCommand) | (c == digits1MCommand) | (c == multiThreadCommand)) {
			if (c == digits16kCommand) testBlockSize = 16000; 
			if (c == digits32kCommand) testBlockSize = 32000;
			if (c == digits64kCommand) testBlockSize = 64000;
			if (c == digits128kCommand) testBlockSize = 128000;
			if (c == digits256kCommand) testBlockSize = 256000;
			if (c == digits512kCommand) testBlockSize = 512000;
			if (c == digits1MCommand) testBlockSize = 1024000;
			if (c == multiThreadCommand) testBlockSize = 2048000;
			PiBench.startPiBench();
		}
		
		//graphics 3d dimension test
		if (c == threeDimensionCommand) {
			// If the texture fails to load, commandAction returns at once. Then neither the 3D
			// test, an error message nor the final vibration happens.
			if (!(loadImages("/icons/texture1.png"))) return;
	    	// M3G support is checked only after the texture has loaded. Garbage collection and
	    	// Graphics3DInit.init both run before the canvas is created.
	    	if (hasM3G())
			{
	    		System.gc();
	    		Graphics3DInit.init();
	    		testNumero = 0;
	    		Graphics3DCanvas c3 = new Graphics3DCanvas();
	    		Display.getDisplay(instance).setCurrent(c3);
			}
			else
			{
				showError("This device does not support Mobile 3D Graphics API.");
			}
		}
		
		//rms command
		if (c == rmsSpeedometerCommand) {
			RmsSpeedometer.testRmsOnScreen();
		}
		
		// update
		if (c == downloadCommand) {
			Update.downloadJar();
		}
		// Returns right away, so nothing else in this method runs after the MIDlet has been
		// destroyed.
		if (c == exitUpdateCommand) {
			destroyApp(false);
			notifyDestroyed();
			return;
		}	    
		if (c == helpCommand) {
			Aiuto.showAiuto();
		}
		// show saved results
		if (c == savedResultsCommand) {
						
			Form saved = new Form("Saved results");
			saved.addCommand(Preferences.backCommand);
			saved.addCommand(Preferences.uploadCommand);
			saved.addCommand(Preferences.resetCommand);
			saved.setCommandListener(Preferences.instance);
		    // The form is made current before it has any content, so the items appended below show
		    // up on a screen that is already visible. showForm then adds the logo first and sets
		    // the form current again.
		    Preferences.display.setCurrent(saved);
			//----------------------------------------------------------------
		    showForm(saved);					
			
		    String threeDResults = "";
			// read 3D results
		    int avgFpsValueTest1 = Preferences.getInt("avgFpsTest1");
			int avgFpsValueTest2 = Preferences.getInt("avgFpsTest2");
			int avgFpsValueTest3 = Preferences.getInt("avgFpsTest3");
			int avgFpsValueTest4 = Preferences.getInt("avgFpsTest4");
			int avgFpsValueTest5 = Preferences.getInt("avgFpsTest5");
			int avgFpsValueTest6 = Preferences.getInt("avgFpsTest6");
			int avgFpsValueTest7 = Preferences.getInt("avgFpsTest7");
			int avgFpsValueTest8 = Preferences.getInt("avgFpsTest8");
			int totalScore = Preferences.getInt("totalScore");
			// totalScore alone decides all eight render lines. A positive score prints every
			// stored fps value, and otherwise all eight read not tested, whatever the single
			// render values are.
			if (totalScore > 0) {
				threeDResults = "3Dimension Benchmark\n" + "Render 1: "+avgFpsValueTest1+" fps\n" + "Render 2: "+avgFpsValueTest2+" fps\n" +
				"Render 3: "+avgFpsValueTest3+" fps\n" + "Render 4: "+avgFpsValueTest4+" fps\n" + "Render 5: "+avgFpsValueTest5+" fps\n" +
				"Render 6: "+avgFpsValueTest6+" fps\n" + "Render 7: "+avgFpsValueTest7+" fps\n" + "Render 8: "+avgFpsValueTest8+" fps\n" +
				"Total Score: "+totalScore+"\n";
			} else {
				threeDResults = "3Dimension Benchmark\n" + "Render 1: not tested\nRender 2: not tested\nRender 3: not tested\nRender 4: " +
				"not tested\nRender 5: not tested\nRender 6: not tested\nRender 7: not tested\nRender 8: not tested\n" +
				"Total Score: not tested\n";
			}					
			javax.microedition.lcdui.StringItem threedItem = new javax.microedition.lcdui.StringItem("", threeDResults);
			threedItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
			threedItem.setLayout(Item.LAYOUT_LEFT);
			saved.append(threedItem);
			//----------------------------------------------------------------
			
			//read savedings cpu benchamark saved
			
			int saved16k = Preferences.getInt("dareupload16");
		    int saved32k = Preferences.getInt("dareupload32");
		    int saved64k = Preferences.getInt("dareupload64");
		    int saved128k = Preferences.getInt("dareupload128");
		    int saved256k = Preferences.getInt("dareupload256");
		    int saved512k = Preferences.getInt("dareupload512");
		    int saved1m = Preferences.getInt("dareupload1m");
		    int saved2m = Preferences.getInt("dareupload2m");
	
			String cpuTitle = "CPU/Memory Benchmark\n";
			String cpuload = cpuTitle;
			// Each CPU time is printed in seconds when it is positive. The first line replaces the
			// string that holds only the title, and the later lines are appended. For example,
			// 16k=12 and 32k=0 give "CPU/Memory Benchmark\n16k: 12 sec\n32k: not tested\n" and so
			// on.
			if(saved16k>0){
				cpuload = cpuTitle + "16k: "+saved16k+" sec\n";
			}
			else{
				cpuload = cpuTitle + "16k: not tested\n";
			}
			if(saved32k>0){
				cpuload += "32k: "+saved32k+" sec\n";
			}
			else{
				cpuload += "32k: not tested\n";
			}
			if(saved64k>0){
				cpuload += "64k: "+saved64k+" sec\n";
			}
			else {
				cpuload += "64k: not tested\n";
			}
			if(saved128k>0){
				cpuload += "128k: "+saved128k+" sec\n";
			}
			else {
				cpuload += "128k: not tested\n";
			}
			if(saved256k>0){
				cpuload += "256k: "+saved256k+" sec\n";
			}
			else {
				cpuload += "256k: not tested\n";
			}
			if(saved512k>0){
				cpuload += "512k: "+saved512k+" sec\n";
			}
			else {
				cpuload += "512k: not tested\n";
			}
			if(saved1m>0){
				cpuload += "1M: "+saved1m+" sec\n";
			}
			else{
				cpuload += "1M: not tested\n";
			}
			if(saved2m>0){
				cpuload += "2M: "+saved2m+" sec\n";
			}
			else {
				cpuload += "2M: not tested\n";
			}
			javax.microedition.lcdui.StringItem cpuItem = new javax.microedition.lcdui.StringItem("\n\n", cpuload);
			cpuItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
			cpuItem.setLayout(Item.LAYOUT_LEFT);
			saved.append(cpuItem);		
			//end read cpu benchmark info
			//rms saved
			
			int dareRmsWrite = Preferences.getInt("dareRMS");
			int dareRmsRead = Preferences.getInt("dareRmsRead");
			int sizeRmsWrite = Preferences.getInt("sizeRMS");
			
			String rmsInfo_ = "RMS Speedometer\n";
			// sizeRMS alone decides whether the read and write speeds appear. With a positive size
			// both are printed, even if one of them is zero.
			if(sizeRmsWrite>0){
				rmsInfo_ += "RMS size: "+sizeRmsWrite+" Kb\n" +
				"RMS read speed: "+dareRmsRead+"Kb/sec\n" +
				"RMS write speed: "+dareRmsWrite+"Kb/sec\n";
			}
			else {
				rmsInfo_ += "RMS size: not tested\nRMS read speed: not tested\nRMS write speed: not tested\n";
			}
			// The memory figure is loaded through SystemInfo into Preferences.maxMemoryAlloc, not
			// into this class's maxMemoryAlloc.
			Preferences.maxMemoryAlloc = SystemInfo.loadStoredMemory();
			if(Preferences.maxMemoryAlloc>0){
				rmsInfo_ += "Max Memory Alloc: "+Preferences.maxMemoryAlloc+" bytes\n";
			}
			else {
				rmsInfo_ += "Max Memory Alloc: not tested\n";
			}
			javax.microedition.lcdui.StringItem rmsItem = new javax.microedition.lcdui.StringItem("\n\n", rmsInfo_);
			rmsItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
			rmsItem.setLayout(Item.LAYOUT_LEFT);
			saved.append(rmsItem);
			//end rms saved
			
			//netmeter saved
			int download = Preferences.getInt("download_test");
			int upload = Preferences.getInt("upload_test");
			
			String netMeterInfo_ = "NetMeter\n";
			// Download and upload are checked separately, and each is shown in Kb/sec only when it
			// is above zero.
			if(download>0){
				netMeterInfo_ += "Download speed: "+download+"Kb/sec\n";
			}
			else {
				netMeterInfo_ += "Download speed: not tested\n";
			}
			if(upload>0){
				netMeterInfo_ += "Upload speed: "+upload+"Kb/sec\n";
			}
			else {
				netMeterInfo_ += "Upload speed: not tested\n";
			}		
			
			javax.microedition.lcdui.StringItem netmeterItem = new javax.microedition.lcdui.StringItem("\n\n", netMeterInfo_);
			netmeterItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
			netmeterItem.setLayout(Item.LAYOUT_LEFT);
			saved.append(netmeterItem);
			
			//end netmeter saved
			
		}
				
		if (c == updateCommand) {
			Update.goUpdate();
		}
		//show SystemInfo
		if (c == systemInfoCommand) {
			SystemInfo.displayInfoOnScreen();
		}
		//show SystemInfo3D
		if (c == info3DCommand) {
			SystemInfo.displayInfoOnScreenM3G();
		}
		//show DispInfo
		if (c == dispInfoCommand) {
			// This canvas was set to full-screen mode in startApp.
			FPC.display.setCurrent(dispInfoCanvas);
		}
		//exit
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
			return;
		} 
		//info
		if (c == infoCommand) {
			Info.showInfo();
		}
		//-----------NETMETER-----------------------------------------
		if (c == startNetMeterCommand) {					
			NetMeter.NetMeterStart();				
		}
		if (c == netMeterCommand) {			
			NetMeter.NetMeterPresenta();
		}
		//-----------NETMETER-----------------------------------------
		Image logo = null;
		try {							
			logo = Image.createImage("/icons/logofpc.png");
			errorImageForm.append(logo);
		} catch (Exception e) {}
		
		
		// The vibration setting is read again from storage here. When it is on, the phone vibrates
		// for 850 ms as feedback for the command.
		Preferences.loadVibration();
	    if(vibration==true){
	    	Display.getDisplay(this).vibrate(850);
	    }	  
	}
}
