package zalvitor;

import javax.swing.JFrame;

 /**
  * Start: opens the maintenance frame in the middle of the screen.
  */
public class ZalviTor {
	public static void main(String[] args) {
		ZalviTorFrame frame = new ZalviTorFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
