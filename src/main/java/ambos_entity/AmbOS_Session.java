/*
 * Holds the connection settings taken from an ini table and opens one PostgreSQL connection
 * lazily, keeping it until closeConn. It reads and writes ZPT_GLOBAL_SETTINGS values by ATTRIBUTE.
 * checkLicences derives the licence state from three settings and must run before getRemDays and
 * getRemSessions give current values. updateLizenzDaten needs both package fields set first, then
 * stores them and recomputes that state. Each database method prints its errors and returns a
 * default instead of throwing.
 */
package ambos_entity;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Hashtable;
import java.util.Properties;

 /**
  * Connection settings of one ambos.ini, the database connection and the licence state.
  */
public class AmbOS_Session {
	/**
	 * Ends with the separator, so file names are appended to it directly.
	 */
	public static String programm_home_dir=System.getProperty("user.dir")+File.separator;
	public static String LIZENZ_DIR=programm_home_dir+"lizenz";
	public String DBUSERNAME;
	public AmbOS_DataSource ds=new AmbOS_DataSource();
	private String dblocation;
	private String dbpassword;
	private String dbname;
	private String sslverbindung;
	private Connection conn;
	private long remDays;
	private long remSessions;
	// set by AmbOS_Utils.lizenzDateiLesen, written by updateLizenzDaten
	String lizenzGueltigBis;
	String lizenzSitzungen;

	/**
	 * With verbinden true the connection is opened at once. Keys missing from dbInfo leave their
	 * fields null.
	 */
	public AmbOS_Session(Hashtable dbInfo, boolean verbinden){
		dblocation=(String)dbInfo.get("dblocation");
		DBUSERNAME=(String)dbInfo.get("dbuser");
		dbpassword=(String)dbInfo.get("dbpassword");
		dbname=(String)dbInfo.get("dbname");
		sslverbindung=(String)dbInfo.get("sslverbindung");
		if(verbinden){
			getDbConnection();
		}
	}

	public AmbOS_Session(String ini){
		this(AmbOS_Utils.getAmbosHashtable(ini), false);
	}

	public Connection createConnection(){
		try{
			Properties props=new Properties();
			props.setProperty("user", DBUSERNAME);
			props.setProperty("password", dbpassword);
			// Any sslverbindung other than true (in any case), including none, sets sslmode
			// disable.
			props.setProperty("sslmode", "true".equalsIgnoreCase(sslverbindung) ? "require" : "disable");
			return DriverManager.getConnection("jdbc:postgresql://"+dblocation+"/"+dbname, props);
		}catch(Exception e){e.printStackTrace();}
		return null;
	}

	public Connection getDbConnection(){
		// Reuses the one connection. If createConnection fails, conn stays null and the next call
		// tries again.
		if(conn == null){
			conn=createConnection();
		}
		return conn;
	}

	public void closeConn(String caller){
		try{
			if(conn != null){
				conn.close();
			}
		}catch(Exception e){e.printStackTrace();}
		// Cleared even when close fails, so the next getDbConnection opens a new connection.
		conn=null;
	}

	public boolean istSuperUser(){
		try{
			Statement stmt=getDbConnection().createStatement();
			ResultSet rs=stmt.executeQuery("SELECT rolsuper FROM pg_roles WHERE rolname=current_user");
			// No row for the current role counts as not superuser.
			boolean superUser=rs.next() && rs.getBoolean(1);
			stmt.close();
			return superUser;
		}catch(Exception e){e.printStackTrace();}
		return false;
	}

	public String getINSTITUT_NAME(){
		return getSetting("INSTITUT-NAME");
	}

	/**
	 * Remaining days up to LIZENZ-GUELTIG-BIS (0 when none is set) and remaining sessions.
	 */
	public void checkLicences(){
		try{
			String gueltigBis=getSetting("LIZENZ-GUELTIG-BIS").trim();
			remDays=0;
			if(gueltigBis.length() > 0){
				// A date ten days ahead gives 10, a past date a negative count. A missing setting
				// makes trim throw, and the remaining values keep their earlier state.
				remDays=ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(gueltigBis, DateTimeFormatter.ofPattern("dd.MM.yyyy")));
			}
			// LIZENZ-SITZUNGEN 5 and SITZUNGEN-GEZAEHLT 2 give remSessions 3.
			remSessions=Long.parseLong(getSetting("LIZENZ-SITZUNGEN").trim())-Long.parseLong(getSetting("SITZUNGEN-GEZAEHLT").trim());
		}catch(Exception e){e.printStackTrace();}
	}

	public long getRemDays(){
		return remDays;
	}

	public long getRemSessions(){
		return remSessions;
	}

	public void updateLizenzDaten(){
		setSetting("LIZENZ-GUELTIG-BIS", lizenzGueltigBis);
		setSetting("LIZENZ-SITZUNGEN", lizenzSitzungen);
		checkLicences();
	}

	public void updateSitzungen_zaehlen(){
		try{
			Statement stmt=getDbConnection().createStatement();
			// Counts every TESTSESSION row, whatever its test.
			ResultSet rs=stmt.executeQuery("SELECT COUNT(*) FROM TESTSESSION");
			rs.next();
			setSetting("SITZUNGEN-GEZAEHLT", String.valueOf(rs.getLong(1)));
			stmt.close();
		}catch(Exception e){e.printStackTrace();}
	}

	private String getSetting(String attribute){
		try{
			// If an attribute has several rows, the lowest ID wins. No row gives null.
			PreparedStatement pstmt=getDbConnection().prepareStatement("SELECT VALUE FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=? ORDER BY ID");
			pstmt.setString(1, attribute);
			ResultSet rs=pstmt.executeQuery();
			String value=rs.next() ? rs.getString(1) : null;
			pstmt.close();
			return value;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}

	private void setSetting(String attribute, String value){
		try{
			// Only updates existing rows, so an attribute without a row is not created.
			PreparedStatement pstmt=getDbConnection().prepareStatement("UPDATE ZPT_GLOBAL_SETTINGS SET VALUE=? WHERE ATTRIBUTE=?");
			pstmt.setString(1, value);
			pstmt.setString(2, attribute);
			pstmt.executeUpdate();
			pstmt.close();
		}catch(Exception e){e.printStackTrace();}
	}
}
