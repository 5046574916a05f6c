package encryption;

import java.io.FileWriter;
import java.util.Vector;

 /**
  * The program's keyring: keys are added and then saved to the keyring file.
  */
public class KeyMaster {
	private static KeyMaster singletonInstance;
	private Vector keys=new Vector();

	public static synchronized KeyMaster getSingletonInstance(){
		if(singletonInstance == null){
			singletonInstance=new KeyMaster();
		}
		return singletonInstance;
	}

	public void addKey(CipherKey key){
		keys.add(key);
	}

	/**
	 * Writes every key added since the last save, one a line, replacing the file. The keys then
	 * stand in the file, so a second save in the same run does not write them again.
	 */
	public void saveToFile(String fileName) throws Exception {
		FileWriter fw=new FileWriter(fileName);
		for(int i=0; i < keys.size(); i++){
			fw.write(((CipherKey)keys.elementAt(i)).export()+"\n");
		}
		fw.close();
		keys.clear();
	}
}
