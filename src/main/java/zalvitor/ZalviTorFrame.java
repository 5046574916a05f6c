/*
 * A Swing frame whose menu bar runs database maintenance and license administration: connection
 * check, key generation, schema update, subtest recomputation, initialisation, backup, restore,
 * license file import and license status. Most actions open a session from the "ambos.ini"
 * settings, do their work and close it again; restore and backup get their sessions elsewhere.
 * Backup, restore and subtest recomputation run on a background thread while a wait box is shown,
 * and that box is stopped at the end of the thread. Apart from the menu components, the one field
 * shared between actions is fileNamePdf, which key generation sets and exit checks.
 */
package zalvitor;

import TherOS_Utils.TherOS_BrowserLaunch;
import TherOS_Utils.TherOS_Crypt;
import TherOS_Utils.TherOS_Format;
import TherOS_Utils.TherOS_WaitMessageBoxProgBarFrame;

import ambos_entity.AmbOS_DataSource;
import ambos_entity.AmbOS_Global_Setting;
import ambos_entity.AmbOS_Session;
import ambos_entity.AmbOS_Test;
import ambos_entity.AmbOS_Testsession;
import ambos_entity.AmbOS_Utils;

import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import encryption.CipherKey;
import encryption.KeyMaster;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

 /**
  * The frame's whole interface is its menu bar; jbInit adds no components to the content pane.
  */
 public  class ZalviTorFrame extends JFrame {
        private JMenuBar menuBar = new JMenuBar();
	    private JMenu menuFile = new JMenu();
		private JMenuItem menuFileExit = new JMenuItem();
		private JMenu jMenuDatenbank = new JMenu();
        private JMenuItem jMenuItemConnTest = new JMenuItem();
	    private JMenuItem jMenuItemNeuenSchluessel = new JMenuItem();
	    /**
	     * Starts empty and is set only by the key-generation action to the path of the printed key
	     * PDF; the exit action reads it.
	     */
	    private String fileNamePdf="";
	    private JMenu jMenuLizenz = new JMenu();
	    private JMenuItem jMenuItemLizenzDatei = new JMenuItem();
	    private JMenuItem jMenuItemDatenbankStruktur = new JMenuItem();
	    private JMenuItem jMenuItemAktuellerZustand = new JMenuItem();
	    private JMenuItem jMenuItemSubtestwerteBerechnen = new JMenuItem();
	    private JMenuItem jMenuItemDatenbankSichern = new JMenuItem();
	    private JMenuItem jMenuItemDatenbankWiederherstellen = new JMenuItem();
	    private JMenuItem jMenuItemDatenbankIni = new JMenuItem();

		/**
		 * If jbInit throws, the stack trace is printed and the frame is still constructed,
		 * possibly with only part of its menu built.
		 */
		public  ZalviTorFrame() {
			try {
				jbInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Configures every menu item and wires its listener first, then adds the items to their
		 * menus and the menus to the bar. The order of the add calls, not the order of
		 * configuration, sets what the user sees.
		 */
		private void jbInit() throws Exception {
			//associate the menubar with the frame
			
		             this.setJMenuBar(menuBar);
			//add menus of menubar
			
					getContentPane().setLayout(null);
				//set the size of the frame
					this.setSize(new Dimension(537, 417));
					this.setTitle("Ambos Services");
					// The icon is looked up on the classpath, so the image must be packaged under
					// that resource path.
					Image logoImage= Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TherOS_icons/Ambos-logo.png"));
					this.setIconImage(logoImage);

					menuBar.setFont(new Font("Dialog", Font.BOLD, 14));
					//add menubar File menu
					menuFile.setText("File");
					menuFile.setFont(new Font("Dialog", Font.BOLD, 16));
					//add menubar File Exit menu item
					menuFileExit.setText("Exit");
					menuFileExit.setFont(new Font("Dialog", Font.BOLD, 12));
					menuFileExit.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							fileExit_ActionPerformed(ae);
						}
					});
					//add menubar Datenbank menu
					jMenuDatenbank.setText("Datenbank");
					jMenuDatenbank.setFont(new Font("Dialog", Font.BOLD, 16));
					//add menubar Datenbank menu item
					jMenuItemConnTest.setText("Connection Test");
					jMenuItemConnTest.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemConnTest.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
				    jMenuItemConnTest_actionPerformed(e);
					}
					});
					//add menubar Datenbank menu item
					jMenuItemNeuenSchluessel.setText("Neuen Schlüssel erzeugen");
					jMenuItemNeuenSchluessel.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemNeuenSchluessel.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
				    jMenuItemNeuenSchluessel_actionPerformed(e);
					}
					});
					
					//add menubar Datenbank init menu item
					jMenuItemDatenbankIni.setText("Datenbank initialisieren");
					jMenuItemDatenbankIni.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemDatenbankIni.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
				    jMenuItemDatenbankIni_actionPerformed(e);
					}
					});
					
					//add menubar Datenbank Backup menu item
					jMenuItemDatenbankSichern.setText("Datenbank sichern");
					jMenuItemDatenbankSichern.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemDatenbankSichern.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
				    jMenuItemDatenbankSichern_actionPerformed(e);
					}
					});
					
					//add menubar Datenbank Restore menu item
					jMenuItemDatenbankWiederherstellen.setText("Datenbank wiederherstellen");
					jMenuItemDatenbankWiederherstellen.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemDatenbankWiederherstellen.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
				    jMenuItemDatenbankWiederherstellen_actionPerformed(e);
					}
					});
					
					//add menubar Lizenz menues
					jMenuLizenz.setText("Lizenzen");
					jMenuLizenz.setFont(new Font("Dialog", Font.BOLD, 16));
					//add menubar Lizenz menu item
					jMenuItemLizenzDatei.setText("Lizenz-Datei einlesen ");
					jMenuItemLizenzDatei.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemLizenzDatei.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
				    jMenuItemLizenzDatei_actionPerformed(e);
					}
					});
					//add menubar Datenbank  menu item
					jMenuItemDatenbankStruktur.setText("Datenbank Struktur anpassen");
					jMenuItemDatenbankStruktur.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemDatenbankStruktur.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
				    jMenuItemDatenbankStruktur_actionPerformed(e);
					}
					});
					//add menubar Lizenz menu item
					jMenuItemAktuellerZustand.setText("Aktuelle Zustand");
					jMenuItemAktuellerZustand.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemAktuellerZustand.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {
				    jMenuItemAktuellerZustand_actionPerformed(e);
					}
					});
					jMenuItemSubtestwerteBerechnen.setText("Subtestwerte neu berechnen");
					jMenuItemSubtestwerteBerechnen.setBounds(new Rectangle(25, 345, 300, 30));
					jMenuItemSubtestwerteBerechnen.setFont(new Font("Dialog", Font.BOLD, 14));
					jMenuItemSubtestwerteBerechnen.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(ActionEvent e) {
							jMenuItemSubtestwerteBerechnen_actionPerformed(e);
						}
					});
					
					// The bar shows File, Datenbank and Lizenzen, left to right. In the Datenbank
					// menu, structure update and subtest recomputation come before initialisation,
					// backup and restore.
					menuFile.add(menuFileExit);
					menuBar.add(menuFile);
					//add item from jMenuDatenbank
					jMenuDatenbank.add(jMenuItemConnTest);
					jMenuDatenbank.add(jMenuItemNeuenSchluessel);
					jMenuDatenbank.add(jMenuItemDatenbankStruktur);
					jMenuDatenbank.add(jMenuItemSubtestwerteBerechnen);
					jMenuDatenbank.add(jMenuItemDatenbankIni);
					jMenuDatenbank.add(jMenuItemDatenbankSichern);
					jMenuDatenbank.add(jMenuItemDatenbankWiederherstellen);
					menuBar.add(jMenuDatenbank);
					//menu item from jMenuLizenz
					jMenuLizenz.add(jMenuItemLizenzDatei);
					jMenuLizenz.add(jMenuItemAktuellerZustand);
					menuBar.add(jMenuLizenz);
				}
	
	/**
	 * Initialisierung der Datenbank
	 * @param e
	 */
	private void jMenuItemDatenbankIni_actionPerformed(ActionEvent e){
		// Runs on the event thread with no wait box, so the window does not respond until
		// insertDatenInDatenbank returns.
		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
		AmbOS_Utils.insertDatenInDatenbank(session);
		session.closeConn(this.getClass().getName());
	}
	
	private void jMenuItemDatenbankWiederherstellen_actionPerformed(ActionEvent e){
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new java.io.File("."));
		chooser.setDialogTitle("");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);

		// The chooser accepts directories only, and the all-files filter is turned off, so the
		// user can approve only a directory.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
		  System.out.println("getCurrentDirectory(): " +  chooser.getCurrentDirectory());
		  System.out.println("getSelectedFile() : " +  chooser.getSelectedFile());
		  // The backup is the selected directory itself; with DIRECTORIES_ONLY the chooser's current
		  // directory is its parent.
		  final String fileName=chooser.getSelectedFile().getPath();
		  System.out.println(fileName);
		  // Opens a session on the chosen path, prints its connection and closes it at once,
		  // before the restore thread starts.
		  final AmbOS_Session sessionFrom=new AmbOS_Session(fileName);
		  System.out.println(sessionFrom.getDbConnection());
		  sessionFrom.closeConn(this.getClass().getName());
		
		  final TherOS_WaitMessageBoxProgBarFrame waitMessageBox = new TherOS_WaitMessageBoxProgBarFrame("Bitte warten...");
			// Calls the same export routine as backup, but with from=false and the chosen path;
			// backup passes true and a fixed name. The wait box is stopped only after
			// datenbankExport returns.
			Thread datenEinlesen = new Thread() {
				public void run() {
				boolean from=false;
					AmbOS_Utils.datenbankExport(from,fileName);
				waitMessageBox.stop();	
				}
			};
			datenEinlesen.start();
		  }
		  else {
		    // Cancelling only logs to the console; nothing is restored.
		    System.out.println("No Selection ");
		  }
	}
	/**
	 * Backup der Datenbank
	 * @param e
	 */
	private void jMenuItemDatenbankSichern_actionPerformed(ActionEvent e){
		// The backup target is always the fixed name "AmbOS.backup", and the user is not asked for
		// a location. The call returns at once while the thread runs.
		final TherOS_WaitMessageBoxProgBarFrame waitMessageBox = new TherOS_WaitMessageBoxProgBarFrame("Bitte warten...");
		Thread datenSichern = new Thread() {
			public void run() {
			boolean from=true;
				AmbOS_Utils.datenbankExport(from,"AmbOS.backup");
			waitMessageBox.stop();	
			}
		};
		datenSichern.start();
	}
	/*
	*  File | Exit action performed
	*/ 
	void fileExit_ActionPerformed(ActionEvent e) {
		   // Exit is refused while the key PDF is still open, so the user must close the viewer
		   // first.
		   boolean fileIsOpen=AmbOS_Utils.istFileOpen(fileNamePdf);
	       if(fileIsOpen){
	    	   JOptionPane.showMessageDialog(this, "Bitte schliessen Sie erst die PDF-Datei "+fileNamePdf);
	    	   return;
	       }
		 		File file = new File ( fileNamePdf ); 
				// deleteOnExit removes the PDF when the JVM shuts down normally, and the
				// System.exit below is such a shutdown.
				file . deleteOnExit ();
		System.exit(0); 
	}
	
	/**
	 * menu item Test Verbindung
	 * 
	 * @param e
	 */
	private void jMenuItemConnTest_actionPerformed(ActionEvent e){
		AmbOS_Session  session =AmbOS_Utils.createSession("ambos.ini");
		Connection conn = session.getDbConnection();
		// A null connection counts as failure; the session is closed only on the success path.
		if(conn != null){
			JOptionPane.showMessageDialog(this, "Datenbankverbindung hat geklapt!", "Datenbank", JOptionPane.INFORMATION_MESSAGE);
			session.closeConn(this.getClass().getName());
		}else{
			JOptionPane.showMessageDialog(this, "Datenbankverbindung hat fehlgeslagen\n!Bitte prüfen Sie Datenbank-Server\n" +
					"event. müssen Sie Ambos neu installieren!", "Datenbank", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * menu item erzeugt neuen Schlüssel und schreibt diese in eine Datei.
	 * @param e
	 */
	private void jMenuItemNeuenSchluessel_actionPerformed(ActionEvent e){
		AmbOS_Session  session =AmbOS_Utils.createSession("ambos.ini");
		session.closeConn(this.getClass().getName());
		// The keyring file lives in the program home directory, and its name matches the value
		// stored in the settings row below.
		String fileName=AmbOS_Session.programm_home_dir+"keyring.txt";
		//check if Key-Name ist in Datenbank 
		String sqlCmd="UPPER(ATTRIBUTE)='ENCRYPTION-KEY-NAME'";
		AmbOS_DataSource ds=new AmbOS_DataSource(session, "ZPT_GLOBAL_SETTINGS", "*",sqlCmd, "ORDER BY ID");
		Vector v=ds.getObjectArray();
		// With no matching row, a new one is inserted with its ID taken from the settings
		// sequence. Otherwise the first row in ID order is updated to point at keyring.txt.
		if(v.size() == 0){
			AmbOS_Global_Setting gs=new AmbOS_Global_Setting();
			//holen ID
			Long id=ds.getSequenceNextValue("ZPT_GLOBAL_SETT_SEQ",session);
			gs.setId(id.intValue());
			gs.setAttribute("ENCRYPTION-KEY-NAME");
			gs.setValue("keyring.txt");
			ds.executeCommand(gs.getInsertCmd(),session);
		}else{
			AmbOS_Global_Setting gs=(AmbOS_Global_Setting)v.elementAt(0);
			gs.setValue("keyring.txt");
			ds.executeCommand(gs.getUpdateCmd(), session);
		}
		
		try{
		//Bitte voilige behutsam sein!
		Vector keyLineVec = new Vector();
		File file = new File(fileName);
		// Any existing keyring lines are read into memory first, so they can be written back after
		// the new keys are saved to the same path.
		if (file.exists()){
		FileInputStream fis = new FileInputStream(fileName);
		BufferedInputStream bis = new BufferedInputStream(fis);
		BufferedReader bfr = new BufferedReader(new InputStreamReader(bis));
		String record = "";
		while ( (record = bfr.readLine()) != null) {
			keyLineVec.add(record);
		}
		bfr.close();
		}
		//Bitte voilige behutsam sein!
		KeyMaster keyMaster = KeyMaster.getSingletonInstance(); 
		// Create a random AES Key
		CipherKey k = CipherKey.generateKey(); 
		// Two new keys are made, one from the default generateKey call and one Blowfish key of 128
		// bits.
		CipherKey b = CipherKey.generateKey("Blowfish", 128);
		String keyString =k.export();
		// We can also recreate this key object from the exported string:
		CipherKey d= CipherKey.fromString( keyString );
		// Add our keys to the KeyMaster keyring
		keyMaster.addKey(d); 
		keyMaster.addKey(b); 

		// After saving, the old lines are appended in their original order, each ending with "\n",
		// so the new keys come first in the file.
		keyMaster.saveToFile(fileName);
		
		// append the previously existing key lines
		if(keyLineVec.size() > 0){
		FileWriter fw = new FileWriter(fileName,true);
		for(int i= 0; i <  keyLineVec.size();i++){
			String lineSt=(String)keyLineVec.elementAt(i);
			fw.write(lineSt + "\n");
		}
		fw.close();
		}
		//PDF ERSTELLEN
		FileInputStream fis = new FileInputStream(fileName);
		BufferedInputStream bis = new BufferedInputStream(fis);
		BufferedReader bfr = new BufferedReader(new InputStreamReader(bis));
		String record = "";
		String keys="";
		while ( (record = bfr.readLine()) != null) {
			keys=keys+record+"\n";
		}
		bis.close();
		fis.close();
		// Setting the field here is what lets the exit action later check and delete this PDF.
		fileNamePdf=AmbOS_Session.programm_home_dir+"keyPrint.pdf";
		// An A4 page with 50-point margins on each side; the key text goes in as one Helvetica 12
		// phrase.
		Document document = new Document(PageSize.A4, 50, 50, 50, 50);
		PdfWriter.getInstance(document, new FileOutputStream(fileNamePdf));
		document.addAuthor("Ambos");
		document.addSubject("Key");
		document.open();
		Phrase p=new Phrase(keys, FontFactory.getFont("Helvetica", 12, com.lowagie.text.Font.NORMAL));
		document.add(p);
		document.close();
		//aufrufen
		TherOS_BrowserLaunch.open(fileNamePdf);
		}catch(Exception exp){
			exp.printStackTrace();
			JOptionPane.showMessageDialog(this, "Fehler beim Erzeugen oder Anzeigen der Schlüssel\n"+exp.getMessage(), "Neuen Schlüssel erzeugen", JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	/**
	 * Einlesen der Lizenz-Datei
	 * @param e
	 */
	private void jMenuItemLizenzDatei_actionPerformed(ActionEvent e){
		try{
	        AmbOS_Session  session =AmbOS_Utils.createSession("ambos.ini");
	        session.getINSTITUT_NAME();
			// The chooser opens in the license directory. The user may pick any file, and a file
			// that does not exist is skipped.
			JFileChooser jfc = new JFileChooser(AmbOS_Session.LIZENZ_DIR);
			jfc. setDialogTitle("Lizenz-Datei");
			
			int returnValue = jfc.showOpenDialog(this);
			// Prüfen ob Datei schon vorhanden
			if (returnValue ==  JFileChooser.APPROVE_OPTION) {
				File lizenzFile = jfc.getSelectedFile(); 
				if(lizenzFile.exists()){
					// The file is read into the session first, then updateLizenzDaten runs; the
					// remaining days and sessions shown below come from the session after both
					// calls.
					AmbOS_Utils.lizenzDateiLesen(session,lizenzFile);
					session.updateLizenzDaten();
					Long remDays=new Long(session.getRemDays());
					Calendar calendar = Calendar.getInstance();
					// The expiry date is today plus the remaining days. For example, the 20th of a
					// 31-day month plus 15 days gives the 4th of the next month, because Calendar
					// rolls the month over.
					calendar.add(Calendar.DAY_OF_YEAR, remDays.intValue());
					String gueltigBis=TherOS_Format.dateTostringToDDMMYYYYToShow(calendar.getTime());
					long remSess=session.getRemSessions();
					// A negative remaining session count is shown as 0.
					if(remSess < 0){
						remSess=0;
					}
					JOptionPane.showMessageDialog(this, "Die Lizenz Datei wurde erfolgreich eingelesen!\n" +
							"Ihr Lizenz ist bis: "+gueltigBis+" gültig\n" +
							"Sie können noch "+remSess+" Sitzungen absolvieren!", "Lizenz-Datei-Einlesen",JOptionPane.INFORMATION_MESSAGE);
					//lizenz-Datei umbennen
					lizenzFile = jfc.getSelectedFile(); 
					String fName=lizenzFile.getAbsolutePath();
					// The imported file is renamed in place, with ".gelesen_am_" and a timestamp
					// appended to its full path.
					File newFile=new File(fName+".gelesen_am_"+TherOS_Format.dateToDateAndTimeStringToFileStamp(new Date()));
					lizenzFile.renameTo(newFile);
				}
				session.closeConn(this.getClass().getName());
			}
		}catch(Exception exc){
			// Every failure shows the same fixed text; the exception's message is not shown.
			JOptionPane.showMessageDialog(this, "Fehler beim einlesen der Lizenz-Datei\n", "Lizenz-Datei-Einlesen",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Aktausieren DB Struktur
	 * @param e
	 */
	private void jMenuItemDatenbankStruktur_actionPerformed(ActionEvent e){
		Hashtable dbInfo=AmbOS_Utils.getAmbosHashtable("ambos.ini");
		AmbOS_Session  session =new AmbOS_Session(dbInfo,false);
		// A session whose user is already a superuser skips the password prompt and goes straight
		// to the structure update.
		if(!session.istSuperUser()){
	         JLabel jPassword = new JLabel("Bitte Superpasswort eingeben!");
	         JTextField password = new JPasswordField();
	         Object[] ob = {jPassword, password };
				int result = JOptionPane.showConfirmDialog(this, ob, "Please input password for JOptionPane showConfirmDialog",JOptionPane.OK_CANCEL_OPTION);
			    // Cancel or closing the dialog leaves without changing anything. The session
			    // opened above is not closed on this path.
			    if(result!=JOptionPane.OK_OPTION){
			    	return;
			    }
			    	String location="";
			    	String user="";
			    	String dbNameIn="";
			    	String SSLVERBINDUNG="";
			    	String passwordDB="";
	            	// Each connection value is trimmed and copied from the ini table, and a
	            	// missing key becomes an empty string.
	            	if(dbInfo.get("dblocation")!= null){
	            	    location=((String)dbInfo.get("dblocation")).trim();
	            	}
	            	if(dbInfo.get("dbuser")!= null){
	            	   user=((String)dbInfo.get("dbuser")).trim();
	            	}
	            	if(dbInfo.get("dbpassword")!= null){
	            		passwordDB=((String)dbInfo.get("dbpassword")).trim();
	            	}
	            	if(dbInfo.get("dbname")!= null){
		            	dbNameIn=((String)dbInfo.get("dbname")).trim();
	            	}
	            	if(dbInfo.get("sslverbindung")!= null){
		            	SSLVERBINDUNG=((String)dbInfo.get("sslverbindung")).trim();
	            	}
			    	String superPassword=password.getText();
			    	Hashtable dbInfoSuper=new Hashtable();
					dbInfoSuper.put("dblocation",location);
					// The second session uses the same location, database name and SSL setting,
					// but always the user name "postgres" and the entered password passed through
					// encryptOld.
					dbInfoSuper.put("dbuser","postgres");
					TherOS_Crypt therOS_Crypt =new TherOS_Crypt();
					String passwordDekod=therOS_Crypt.encryptOld(superPassword);
					dbInfoSuper.put("dbpassword",passwordDekod);
					dbInfoSuper.put("sslverbindung",SSLVERBINDUNG);
					dbInfoSuper.put("dbname",dbNameIn);
					AmbOS_Session  sessionSuperUser =new AmbOS_Session(dbInfoSuper,false);
					// Grants the SUPERUSER attribute to the configured database user via
					// PostgreSQL's ALTER ROLE, then closes the helper session.
					sessionSuperUser.ds.executeCommand(" ALTER Role "+session.DBUSERNAME+"   SUPERUSER",sessionSuperUser);
					sessionSuperUser.closeConn("");
		}
		    //Struktur anpassen
			AmbOS_Utils.updatedatenbank(session,true);
			session.closeConn("");
	}
	/**
	 * Informace über den aktuelle Zustand
	 * 
	 * @param e
	 */
	private void jMenuItemAktuellerZustand_actionPerformed(ActionEvent e){
		AmbOS_Session  session =AmbOS_Utils.createSession("ambos.ini");
		// checkLicences runs before the remaining days and sessions are read. The date is today
		// plus the remaining days, as in the license import.
		session.checkLicences();
		Long remDays=new Long(session.getRemDays());
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, remDays.intValue());
		JOptionPane.showMessageDialog(this, "Aktueller Zustand Ihrer Lizenzen:\n" +
				"Am "+TherOS_Format.dateTostringToDDMMYYYYToShow(calendar.getTime())+" läuft Ihre Nutzer-Lizenz ab!\n" +
				"Sie können noch "+session.getRemSessions()+" Sitzungen absolvieren!", "Aktueller Zustand", JOptionPane.INFORMATION_MESSAGE);
		
	}
	/**
	 * Aktualisieren die Subtestwerten
	 * @param e
	 */
	private void jMenuItemSubtestwerteBerechnen_actionPerformed(ActionEvent e){
		//Start
		final AmbOS_Session session =AmbOS_Utils.createSession("ambos.ini");
		AmbOS_Test selectedTest=null;
		// Collects the test names in TESTNAME order so they can be offered in a selection dialog.
		// An empty list gives no default choice.
		Vector dokNameVec=new Vector();
		AmbOS_DataSource ds =new AmbOS_DataSource(session,"TEST","*", "", "ORDER BY TESTNAME");
		Vector objektVector=ds.getObjectArray();
		for(int i=0;i<objektVector.size();i++){
			AmbOS_Test test=(AmbOS_Test)objektVector.elementAt(i);
			dokNameVec.add(test.getTestname());
		}
		Object[] possibleValues1 = dokNameVec.toArray();
        String   selectedValue1 = (String)
        JOptionPane.showInputDialog(this,
                     "Auswählen",
                     "Fragebogen",
                     JOptionPane.INFORMATION_MESSAGE,
                     null,
                     possibleValues1,
                     possibleValues1.length > 0 ? possibleValues1[0] : null);
		if(selectedValue1 !=null){
			// The first test whose name equals the choice is used, so among duplicate names the
			// first in TESTNAME order wins.
			for(int i=0; i < objektVector.size();i++ ){
				AmbOS_Test test=(AmbOS_Test)objektVector.elementAt(i);
				if(selectedValue1.equals(test.getTestname())){
					selectedTest=test;
					break;
				}
			}
		}else{
			session.closeConn(this.getClass().getName());
			return;
		}
		if(selectedTest !=null){
			//Informieren der User ?
			Vector subTestVec =selectedTest.getSubtests(session);
			// Loads every test session that belongs to the chosen test, in ID order.
			String sqlWhere="TESTID="+selectedTest.getID().intValue();
			  AmbOS_DataSource  ds1 = new  AmbOS_DataSource(session, "TESTSESSION","*",sqlWhere ,"order by ID");
			  final Vector testSessionVec=ds1.getObjectArray();
			  // rough duration estimate: about 60 rows per minute
			  int zeilenAnzahl=testSessionVec.size() * subTestVec.size();
			  // Both divisions are integer divisions. For example, 40 sessions × 12 subtests = 480
			  // rows gives 8 minutes, 300 × 50 = 15000 rows gives 250 minutes, shown as 4 hours,
			  // and fewer than 60 rows shows 0 minutes.
			  int zeit=zeilenAnzahl/60;
			  String zeitEinheit="Minute(n)";
			  if(zeit > 59){
				  zeit=zeit/60;
				  zeitEinheit="Stunde(n)";
			  }
			  int retVal = JOptionPane.showConfirmDialog(this, "Es sind "+zeilenAnzahl+" Zeilen zu aktualisieren\n" +
					  "Es kann ca. "+zeit+" "+zeitEinheit+" dauern.\n" +
					  "Möchten Sie dieses Prozess starten?", "Subtestwerte", JOptionPane.YES_NO_OPTION);
			  // Only Yes starts the job; No and closing the box end it.
			  if(retVal != JOptionPane.YES_OPTION){
				  session.closeConn(this.getClass().getName());
				  return;
			  }
			  final TherOS_WaitMessageBoxProgBarFrame waitMessageBox = new TherOS_WaitMessageBoxProgBarFrame("Bitte warten...Subtestwerte werden neue berechnet....");
				// The session is final so that the thread can use it after this method returns.
				// The thread first calls updateSitzungen_zaehlen, then recomputes each test
				// session in order, and only then closes the session and stops the wait box.
				Thread subtestwerteBerechnen = new Thread() {
					public void run() {
						session.updateSitzungen_zaehlen();
						for(int i=0; i<testSessionVec.size(); i++){
							AmbOS_Testsession testSession =(AmbOS_Testsession)testSessionVec.elementAt(i);
							testSession.speicherSubtestStdWerte(session);
						}	
						session.closeConn("");
					waitMessageBox.stop();	
					}
				};
				subtestwerteBerechnen.start();
			  
		}
	}
}
//ENDE
