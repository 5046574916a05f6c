package TherOS_Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

 /**
  * encryptOld gives the lower-case hex MD5 of a text; the postgres password is that of the super password.
  */
public class TherOS_Crypt {
	public String encryptOld(String text){
		try{
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
}
