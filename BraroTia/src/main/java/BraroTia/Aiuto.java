/*
 * Shows the help screen: showAiuto empties the shared helpForm, lets showForm add the logo and
 * show the form, then appends the single static help item below the logo.
 */
package BraroTia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class Aiuto extends FPC{

	private static String aiuto = "FPC Bench is a complete test tool to test performance and features:\n- CPU/Memory benchmark\n- Real time 3D graphics benchmark\n- Real time 3D graphics features test\n- NetMeter benchmark\n- Internal/external storage speed\n- Check for latest APIs\n- KVM properties discovery";
	private static StringItem helpItem = new javax.microedition.lcdui.StringItem("\n", aiuto);

	public static void showAiuto(){
		
		// Clearing the form also frees helpItem from it. An Item can belong to only one form, so
		// it must be freed before it is appended again.
		int formSize = helpForm.size();
		for (int x = 0; x < formSize; x++) {
           helpForm.delete(0);
        }
		showForm(helpForm);
        helpItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL));
        helpItem.setLayout(Item.LAYOUT_LEFT);
        helpForm.append(helpItem);
        FPC.display.setCurrent(helpForm);
	}
	
}
