/*
 * Shows the credits screen: showInfo empties the shared infoForm, appends a logo image and the
 * static credits item, and makes the form current.
 */
package BraroTia;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class Info extends FPC {
	    
	/**
	 * Built when the Info class is first initialized, so it holds FPC.year and FPC.version as they
	 * are at that moment. The year is empty if that happens before startApp.
	 */
	private static String  credits =
	    "**************\n"+
	    "Copyright "+FPC.year+"\n"+
	    "Jane Doe\n"+
	    "John Doe\n"+
	    "~~~~~~~~~\n"+
	    "FPC Bench ver. "+FPC.version+" Dimension\n"+
	    "http://www.benchvendor.example\n"+
	    "contact@benchvendor.example  \n"+
	    "+10000000000 \n"+
	    "**************";
	private static StringItem creditsItem = new javax.microedition.lcdui.StringItem("\n", credits);
	
	public static void showInfo(){
		//grafic
		Image logo = null;
		// Clearing the form also frees the single creditsItem. It can belong to only one form, so
		// it must be freed before it is appended again.
		int formSize = infoForm.size();
		for (int x = 0; x < formSize; x++) {
	           infoForm.delete(0);
	    }
		// If the logo is missing, the IOException also skips the credits and setCurrent, so
		// infoForm stays empty and is not shown.
		try {							
			logo = Image.createImage("/icons/logodpsoftware.png");
			ImageItem logoItem = new ImageItem(null, logo, ImageItem.LAYOUT_CENTER, null);
		    infoForm.append(logoItem);
		    creditsItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
	        		Font.SIZE_SMALL));
		    creditsItem.setLayout(Item.LAYOUT_LEFT);
		    infoForm.append(creditsItem);
		    display.setCurrent(infoForm);		
		} catch (IOException e) {}
		//finish graphics
		
	}

}
