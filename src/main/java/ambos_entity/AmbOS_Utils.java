package ambos_entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;

 /**
  * Settings, sessions, schema, backup and licence file of the program.
  */
public class AmbOS_Utils {
	// the vendor's public Ed25519 key (X.509); licence files are signed with its private half
	private static final String LIZENZ_SCHLUESSEL="MCowBQYDK2VwAyEAySpDjTCfFAeAMLxhCD4ukmSuDfN1GWuw2w3si9DotYM=";

	/**
	 * The settings of programm_home_dir + ini; empty when the file can't be read.
	 */
	public static Hashtable getAmbosHashtable(String ini){
		Properties props=new Properties();
		try{
			FileInputStream fis=new FileInputStream(AmbOS_Session.programm_home_dir+ini);
			props.load(fis);
			fis.close();
		}catch(Exception e){e.printStackTrace();}
		return props;
	}

	public static AmbOS_Session createSession(String ini){
		return new AmbOS_Session(getAmbosHashtable(ini), true);
	}

	/**
	 * True when the file exists and can't be renamed onto itself, as while another program holds it.
	 */
	public static boolean istFileOpen(String fileName){
		File file=new File(fileName);
		return file.exists() && !file.renameTo(file);
	}

	public static void updatedatenbank(AmbOS_Session session, boolean ausgabe){
		sqlDateiAusfuehren("ambos.sql", session, ausgabe);
	}

	public static void insertDatenInDatenbank(AmbOS_Session session){
		sqlDateiAusfuehren("ambos_daten.sql", session, false);
	}

	private static void sqlDateiAusfuehren(String resource, AmbOS_Session session, boolean ausgabe){
		try{
			InputStream in=AmbOS_Utils.class.getResourceAsStream(resource);
			String[] sqlCmds=new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";");
			in.close();
			for(int i=0; i < sqlCmds.length; i++){
				String sqlCmd=sqlCmds[i].trim();
				if(sqlCmd.length() > 0){
					if(ausgabe){
						System.out.println(sqlCmd);
					}
					session.ds.executeCommand(sqlCmd, session);
				}
			}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * from: pg_dump of the database of ambos.ini into the directory name, replacing an old one;
	 * else pg_restore of that directory. A relative name lies in programm_home_dir.
	 */
	public static void datenbankExport(boolean from, String name){
		try{
			Hashtable dbInfo=getAmbosHashtable("ambos.ini");
			File dir=new File(name);
			if(!dir.isAbsolute()){
				dir=new File(AmbOS_Session.programm_home_dir+name);
			}
			String uri="postgresql://"+dbInfo.get("dbuser")+"@"+dbInfo.get("dblocation")+"/"+dbInfo.get("dbname");
			ProcessBuilder pb;
			if(from){
				if(dir.exists()){
					Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
				pb=new ProcessBuilder("pg_dump", "-Fd", "-f", dir.getPath(), "-d", uri);
			}else{
				pb=new ProcessBuilder("pg_restore", "--clean", "--if-exists", "-d", uri, dir.getPath());
			}
			pb.environment().put("PGPASSWORD", (String)dbInfo.get("dbpassword"));
			pb.inheritIO();
			System.out.println(pb.command()+" -> "+pb.start().waitFor());
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Reads a licence file (INSTITUT, GUELTIG_BIS, SITZUNGEN, SIGNATUR) and hands date and session
	 * count to the session; throws when the vendor's signature or the institute doesn't match.
	 */
	public static void lizenzDateiLesen(AmbOS_Session session, File lizenzFile) throws Exception {
		Properties props=new Properties();
		FileInputStream fis=new FileInputStream(lizenzFile);
		props.load(new InputStreamReader(fis, StandardCharsets.UTF_8));
		fis.close();
		String institut=props.getProperty("INSTITUT");
		String gueltigBis=props.getProperty("GUELTIG_BIS");
		String sitzungen=props.getProperty("SITZUNGEN");
		Signature signature=Signature.getInstance("Ed25519");
		signature.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(LIZENZ_SCHLUESSEL))));
		signature.update((institut+";"+gueltigBis+";"+sitzungen).getBytes(StandardCharsets.UTF_8));
		if(!signature.verify(Base64.getDecoder().decode(props.getProperty("SIGNATUR")))){
			throw new Exception("Signatur der Lizenz-Datei ist ungültig");
		}
		if(!institut.equals(session.getINSTITUT_NAME())){
			throw new Exception("Lizenz-Datei gilt für ein anderes Institut");
		}
		session.lizenzGueltigBis=gueltigBis;
		session.lizenzSitzungen=sitzungen;
	}
}
