package TherOS_Utils;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

 /**
  * Small frame with a text and a running progress bar, shown at once; stop() closes it.
  */
public class TherOS_WaitMessageBoxProgBarFrame extends JFrame {
	public TherOS_WaitMessageBoxProgBarFrame(String text){
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JLabel label = new JLabel(text);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.SOUTH);
		setTitle("Ambos");
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void stop(){
		dispose();
	}
}
