/*
 * Exercises the maintenance frame end to end. A shared temp home with a copy of ambos.ini is set
 * once, and before each test the schema and base data are applied again through the program's own
 * code. A separate JDBC connection seeds rows and reads the results. klicke finds a menu item by
 * its trimmed text, starts a helper thread that passes each expected answer to beantworte, clicks
 * on the event thread, then polls until wait frames close. The dialog texts the helper sees are
 * gathered in meldungen, which each test checks afterwards.
 */
package zalvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TherOS_Utils.TherOS_WaitMessageBoxProgBarFrame;
import ambos_entity.AmbOS_Session;
import ambos_entity.AmbOS_Utils;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

 /**
  * Drives the real frame through its menu items against the database of ambos.ini (set up by
  * .ci/run); a helper thread answers the dialogs, and background jobs are awaited until their
  * wait frame is gone.
  */
@Timeout(120)
class ZalviTorFrameTest {
	@TempDir
	static Path home;
	static ZalviTorFrame frame;
	static Connection db;
	/**
	 * A new test instance per test gives each test an empty list. It is synchronized because the
	 * helper thread adds while the test thread reads.
	 */
	final List<String> meldungen = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void start() throws Exception {
		// Copied before programm_home_dir is changed, because the program reads ambos.ini relative
		// to that directory. Path.of here resolves against the working directory.
		Files.copy(Path.of("ambos.ini"), home.resolve("ambos.ini"));
		AmbOS_Session.programm_home_dir = home + File.separator;
		db = DriverManager.getConnection("jdbc:postgresql://localhost/ambos", "ambos", "ambos");
		// Built once, and its menu bar is searched by every klicke.
		frame = new ZalviTorFrame();
	}

	@BeforeEach
	void schema() {
		// Several tests drop tables or delete rows, so this rebuild keeps them independent of
		// their order. Closing the session leaves it holding no connection between tests.
		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
		AmbOS_Utils.updatedatenbank(session, false);
		AmbOS_Utils.insertDatenInDatenbank(session);
		session.closeConn("");
	}

	@Test
	void connectionTest_meldetErfolgUndFehler() throws Exception {
		Path ini = home.resolve("ambos.ini");
		String richtig = Files.readString(ini);
		klicke("Connection Test", JOptionPane.OK_OPTION);
		// Only the password line changes, and the replace expects dbpassword=ambos in the file.
		// The finally restores the file so later tests can connect.
		Files.writeString(ini, richtig.replace("dbpassword=ambos", "dbpassword=falsch"));
		try {
			klicke("Connection Test", JOptionPane.OK_OPTION);
		} finally {
			Files.writeString(ini, richtig);
		}
		assertEquals("Datenbankverbindung hat geklapt!", meldungen.get(0));
		assertTrue(meldungen.get(1).startsWith("Datenbankverbindung hat fehlgeslagen"));
	}

	@Test
	void strukturAnpassen_abbrechenOderSuperpasswort() throws Exception {
		// the postgres password is the MD5 hex of "geheim" (.ci/run)
		try (Connection postgres = DriverManager.getConnection("jdbc:postgresql://localhost/ambos", "postgres", "e8636ea013e682faf61f56ce1cb1ab5c")) {
			// Removes superuser so the structure update needs the super password. The dropped
			// table then shows whether that update ran.
			postgres.createStatement().execute("ALTER ROLE ambos NOSUPERUSER");
		}
		sql("DROP TABLE SUBTESTWERT");
		// Cancel must leave the role and the missing table as they are. The password geheim must
		// make ambos superuser again and recreate SUBTESTWERT.
		klicke("Datenbank Struktur anpassen", JOptionPane.CANCEL_OPTION);
		assertEquals("f", wert("SELECT rolsuper FROM pg_roles WHERE rolname=?", "ambos"));
		assertNull(wert("SELECT to_regclass(?)", "subtestwert"));
		klicke("Datenbank Struktur anpassen", "geheim");
		assertEquals("t", wert("SELECT rolsuper FROM pg_roles WHERE rolname=?", "ambos"));
		assertEquals("subtestwert", wert("SELECT to_regclass(?)", "subtestwert"));
	}

	@Test
	void datenbankInitialisieren_legtEinstellungenEinmalAn() throws Exception {
		sql("DELETE FROM ZPT_GLOBAL_SETTINGS");
		klicke("Datenbank initialisieren");
		// Run twice so that a duplicate setting would show in the joined string. Each attribute
		// must appear once, empty or zero.
		klicke("Datenbank initialisieren");
		assertEquals("INSTITUT-NAME=,LIZENZ-GUELTIG-BIS=,LIZENZ-SITZUNGEN=0,SITZUNGEN-GEZAEHLT=0", einstellungen());
	}

	@Test
	void sichernUndWiederherstellen_bringtGeloeschteZeileZurueck() throws Exception {
		Path backup = home.resolve("AmbOS.backup");
		// The stray file checks that saving replaces the old backup directory rather than adding
		// to it.
		Files.createDirectories(backup);
		Files.writeString(backup.resolve("alt"), "ältere Sicherung");
		einstellung("INSTITUT-NAME", "Gesichertes Institut");
		klicke("Datenbank sichern");
		assertTrue(Files.exists(backup.resolve("toc.dat")));
		assertFalse(Files.exists(backup.resolve("alt")));
		sql("DELETE FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=?", "INSTITUT-NAME");
		// The restore dialog is a file chooser and is answered with the directory.
		klicke("Datenbank wiederherstellen", backup.toFile());
		assertEquals("Gesichertes Institut", wert("SELECT VALUE FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=?", "INSTITUT-NAME"));
	}

	@Test
	void neuerSchluessel_ersterUndZweiterLauf() throws Exception {
		sql("DELETE FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=?", "ENCRYPTION-KEY-NAME");
		Path keyring = home.resolve("keyring.txt");
		Files.deleteIfExists(keyring);
		// Xvfb has no PDF viewer, so each run ends with the message that keyPrint.pdf can't be shown
		String zeile = "SELECT ID || '=' || VALUE FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=?";
		klicke("Neuen Schlüssel erzeugen", JOptionPane.OK_OPTION);
		String setting = wert(zeile, "ENCRYPTION-KEY-NAME");
		// The setting's ID must be the value the sequence handed out last.
		assertEquals(wert("SELECT last_value FROM ZPT_GLOBAL_SETT_SEQ") + "=keyring.txt", setting);
		List<String> ersteKeys = Files.readAllLines(keyring);
		// Two lines a run: an AES key, then a Blowfish key.
		assertEquals(2, ersteKeys.size());
		klicke("Neuen Schlüssel erzeugen", JOptionPane.OK_OPTION);
		assertEquals("1", wert("SELECT COUNT(*) FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=?", "ENCRYPTION-KEY-NAME"));
		assertEquals(setting, wert(zeile, "ENCRYPTION-KEY-NAME"));
		List<String> keys = Files.readAllLines(keyring);
		assertEquals(4, keys.size());
		// After the second run the file must hold the new pair on top and the first pair unchanged
		// below it.
		assertEquals(ersteKeys, keys.subList(2, 4));
		assertNotEquals(ersteKeys, keys.subList(0, 2));
		String pdf = new PdfTextExtractor(new PdfReader(home.resolve("keyPrint.pdf").toString())).getTextFromPage(1);
		for (int i = 0; i < keys.size(); i++) {
			// 22 Base64 characters plus == make 16 bytes, a 128-bit key for both algorithms. Each
			// key must also appear on the PDF's first page.
			assertTrue(keys.get(i).matches((i % 2 == 0 ? "AES" : "Blowfish") + ":[A-Za-z0-9+/]{22}=="), keys.get(i));
			assertTrue(pdf.contains(keys.get(i)), pdf);
		}
	}

	@Test
	void aktuelleZustand_zeigtAblaufUndRestSitzungen() throws Exception {
		// Ten days ahead keeps the date in the future. 5 licensed minus 2 counted must show 3
		// sessions.
		String datum = LocalDate.now().plusDays(10).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		einstellung("LIZENZ-GUELTIG-BIS", datum);
		einstellung("LIZENZ-SITZUNGEN", "5");
		einstellung("SITZUNGEN-GEZAEHLT", "2");
		klicke("Aktuelle Zustand", JOptionPane.OK_OPTION);
		assertTrue(meldungen.get(0).endsWith("Am " + datum + " läuft Ihre Nutzer-Lizenz ab!\nSie können noch 3 Sitzungen absolvieren!"), meldungen.get(0));
	}

	@Test
	void lizenzDatei_mitGefaelschterSignaturWirdAbgelehnt() throws Exception {
		einstellung("INSTITUT-NAME", "Testinstitut");
		String vorher = einstellungen();
		Path datei = home.resolve("lizenz.txt");
		// Expects this made-up signature to be refused: one error message, the settings as before,
		// and the file kept.
		Files.writeString(datei, "INSTITUT=Testinstitut\nGUELTIG_BIS=31.12.2099\nSITZUNGEN=1000\nSIGNATUR="
				+ Base64.getEncoder().encodeToString(new byte[64]) + "\n");
		klicke("Lizenz-Datei einlesen", datei.toFile(), JOptionPane.OK_OPTION);
		assertEquals(List.of("Fehler beim einlesen der Lizenz-Datei\n"), meldungen);
		assertEquals(vorher, einstellungen());
		assertTrue(Files.exists(datei));
	}

	@Test
	void subtestwerte_werdenBerechnet() throws Exception {
		subtestDaten();
		// Picks Alpha and confirms. Session 21, subtest 11 sums 3+4=7, giving STDWERT
		// 100+10*(7-5)/2=110. Session 22 gives 1 and 80, and session 23 has no answers, giving 0
		// and 75. Subtest 12 has deviation 0, so its STDWERT stays null, shown as -.
		klicke("Subtestwerte neu berechnen", "Alpha", JOptionPane.YES_OPTION);
		assertEquals("[Alpha, Beta]", meldungen.get(0));
		// Three Alpha sessions times two subtests give six rows, and Beta's session 24 adds none.
		assertTrue(meldungen.get(1).startsWith("Es sind 6 Zeilen zu aktualisieren\n"));
		assertEquals("21/11=7/110,21/12=6/-,22/11=1/80,22/12=0/-,23/11=0/75,23/12=0/-", subtestwerte());
		// Counts all four TESTSESSION rows, including Beta's.
		assertEquals("4", wert("SELECT VALUE FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=?", "SITZUNGEN-GEZAEHLT"));
	}

	@Test
	void subtestwerte_neinOderSchliessenAendertNichts() throws Exception {
		subtestDaten();
		sql("INSERT INTO SUBTESTWERT VALUES (?, ?, ?, ?)", 21, 11, 99, 99);
		// Closing the confirmation and answering no must both leave the planted row and the
		// counter untouched.
		klicke("Subtestwerte neu berechnen", "Alpha", JOptionPane.CLOSED_OPTION);
		klicke("Subtestwerte neu berechnen", "Alpha", JOptionPane.NO_OPTION);
		assertEquals("21/11=99/99", subtestwerte());
		assertEquals("0", wert("SELECT VALUE FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=?", "SITZUNGEN-GEZAEHLT"));
	}

	/**
	 * Tests Beta (1) and Alpha (2); Alpha has subtest 11 (MITTELWERT 5, STANDARDABWEICHUNG 2) and
	 * 12 (STANDARDABWEICHUNG 0) and sessions 21 to 23, Beta session 24.
	 */
	void subtestDaten() throws Exception {
		for (String tabelle : new String[] { "SUBTESTWERT", "ANTWORT", "FRAGE", "TESTSESSION", "SUBTEST", "TEST" }) {
			sql("DELETE FROM " + tabelle);
		}
		sql("INSERT INTO TEST VALUES (?, ?), (?, ?)", 1, "Beta", 2, "Alpha");
		sql("INSERT INTO SUBTEST VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", 11, 2, "S1", 5, 2, 12, 2, "S2", 5, 0);
		sql("INSERT INTO FRAGE VALUES (?, ?), (?, ?), (?, ?)", 101, 11, 102, 11, 103, 12);
		sql("INSERT INTO TESTSESSION VALUES (?, ?), (?, ?), (?, ?), (?, ?)", 21, 2, 22, 2, 23, 2, 24, 1);
		// Session 21 answers 3 and 4 on subtest 11 and 6 on subtest 12. Session 22 answers 1 on
		// subtest 11, and session 23 answers nothing.
		sql("INSERT INTO ANTWORT VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?), (?, ?, ?)", 21, 101, 3, 21, 102, 4, 21, 103, 6, 22, 101, 1);
		einstellung("SITZUNGEN-GEZAEHLT", "0");
	}

	String subtestwerte() throws Exception {
		// The float8 casts give short forms such as 7 and 110, and a null STDWERT becomes -.
		return wert("SELECT string_agg(TESTSESSIONID || '/' || SUBTESTID || '=' || ROHWERT::float8 || '/' || COALESCE(STDWERT::float8::text, '-'), ','"
				+ " ORDER BY TESTSESSIONID, SUBTESTID) FROM SUBTESTWERT");
	}

	String einstellungen() throws Exception {
		return wert("SELECT string_agg(ATTRIBUTE || '=' || VALUE, ',' ORDER BY ATTRIBUTE) FROM ZPT_GLOBAL_SETTINGS");
	}

	void einstellung(String attribute, String value) throws Exception {
		sql("UPDATE ZPT_GLOBAL_SETTINGS SET VALUE=? WHERE ATTRIBUTE=?", value, attribute);
	}

	/**
	 * Binds the values by position with setObject, leaving the SQL type to the driver.
	 */
	static PreparedStatement befehl(String sqlCmd, Object... werte) throws Exception {
		PreparedStatement pstmt = db.prepareStatement(sqlCmd);
		for (int i = 0; i < werte.length; i++) {
			pstmt.setObject(i + 1, werte[i]);
		}
		return pstmt;
	}

	static void sql(String sqlCmd, Object... werte) throws Exception {
		try (PreparedStatement pstmt = befehl(sqlCmd, werte)) {
			pstmt.execute();
		}
	}

	static String wert(String sqlCmd, Object... werte) throws Exception {
		try (PreparedStatement pstmt = befehl(sqlCmd, werte)) {
			ResultSet rs = pstmt.executeQuery();
			// Gives the first column of the first row as text, or null when there is no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Clicks the menu item of that text, answers its dialogs in turn and waits for its background job.
	 */
	void klicke(String text, Object... antworten) throws Exception {
		JMenuItem item = null;
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			for (Component c : frame.getJMenuBar().getMenu(m).getMenuComponents()) {
				// Every menu component is cast, so menus must hold only JMenuItems. With several
				// matches the last wins, and no match leaves item null, so the click throws.
				if (text.equals(((JMenuItem) c).getText().trim())) {
					item = (JMenuItem) c;
				}
			}
		}
		// Started before the click, because invokeAndWait blocks while a modal dialog is open.
		// Answers are used in order, one per dialog.
		Thread helfer = new Thread(() -> Arrays.stream(antworten).forEach(this::beantworte));
		helfer.start();
		SwingUtilities.invokeAndWait(item::doClick);
		// Allows two seconds after the click returns. A helper still waiting means an expected
		// dialog never opened.
		helfer.join(2000);
		assertFalse(helfer.isAlive(), "ein Dialog blieb aus");
		// Up to 600 polls of 100 ms (60 seconds), until no wait frame is still displayable.
		for (int i = 0; i < 600 && Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof TherOS_WaitMessageBoxProgBarFrame && f.isDisplayable()); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Answers the next dialog: a JFileChooser selects the File; a JOptionPane notes its message
	 * (an input dialog its choices) and takes the String as input or password, else the option.
	 */
	void beantworte(Object antwort) {
		try {
			while (true) {
				for (Window w : Window.getWindows()) {
					// The first showing dialog is answered, then the helper waits for it to close
					// so the same dialog is not answered twice.
					if (w instanceof JDialog && w.isShowing()) {
						JFileChooser chooser = finde(w, JFileChooser.class);
						JOptionPane pane = finde(w, JOptionPane.class);
						SwingUtilities.invokeAndWait(() -> {
							if (chooser != null) {
								chooser.setSelectedFile((File) antwort);
								chooser.approveSelection();
								return;
							}
							// For an input dialog the choice list is recorded instead of the
							// message, such as [Alpha, Beta].
							meldungen.add(pane.getWantsInput() ? Arrays.toString(pane.getSelectionValues()) : String.valueOf(pane.getMessage()));
							if (antwort instanceof String && pane.getWantsInput()) {
								pane.setInputValue(antwort);
							} else if (antwort instanceof String) {
								// A String for a plain pane is typed into its first text field, as
								// for the password.
								finde(pane, JTextField.class).setText((String) antwort);
							}
							// A String answer confirms with OK. Any other answer is itself the
							// chosen option, such as CANCEL_OPTION.
							pane.setValue(antwort instanceof String ? JOptionPane.OK_OPTION : antwort);
						});
						while (w.isShowing()) {
							Thread.sleep(20);
						}
						return;
					}
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			// Wrapped because forEach's consumer cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Searches depth first and returns the first match, looking through each child's subtree
	 * before its later siblings. Gives null when nothing matches.
	 */
	static <T> T finde(Container container, Class<T> typ) {
		for (Component c : container.getComponents()) {
			if (typ.isInstance(c)) {
				return typ.cast(c);
			}
			T gefunden = c instanceof Container ? finde((Container) c, typ) : null;
			if (gefunden != null) {
				return gefunden;
			}
		}
		return null;
	}
}
