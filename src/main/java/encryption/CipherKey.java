/*
 * Wraps a SecretKey made by a KeyGenerator or rebuilt from text. fromString splits the exported
 * line at its first colon to reverse export.
 */
package encryption;

import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

 /**
  * A secret key, written as one line ALGORITHM:base64 and read back from it.
  */
public class CipherKey {
	private SecretKey key;

	private CipherKey(SecretKey key){
		this.key=key;
	}

	public static CipherKey generateKey() throws Exception {
		// A 128-bit AES key encodes to 16 bytes, which is 24 Base64 characters ending in ==.
		return generateKey("AES", 128);
	}

	public static CipherKey generateKey(String algorithm, int bits) throws Exception {
		KeyGenerator keyGenerator=KeyGenerator.getInstance(algorithm);
		keyGenerator.init(bits);
		return new CipherKey(keyGenerator.generateKey());
	}

	public String export(){
		return key.getAlgorithm()+":"+Base64.getEncoder().encodeToString(key.getEncoded());
	}

	public static CipherKey fromString(String keyString){
		int pos=keyString.indexOf(':');
		// Text without a colon makes pos -1, and substring(0, -1) throws.
		return new CipherKey(new SecretKeySpec(Base64.getDecoder().decode(keyString.substring(pos+1)), keyString.substring(0, pos)));
	}
}
