package TherOS_Utils;

import java.awt.Desktop;
import java.io.File;

 /**
  * Opens a file in the program that the system has for it.
  */
public class TherOS_BrowserLaunch {
	public static void open(String path) throws Exception {
		Desktop.getDesktop().open(new File(path));
	}
}
