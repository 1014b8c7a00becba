package lib.smart.frame.game;

import java.security.MessageDigest;

public class Hash {

    /**
     * @brief  SHA-256 Hash : Binary Data
     * @param  byte : 入力データ
     * @return byte : ハッシュ化されたデータ
     */
    public static byte[] sha256Binary(byte[] bin)
    {
		byte[] hash_bin = new byte[0];
    	try {
			MessageDigest msg_digest = MessageDigest.getInstance("SHA-256");
			msg_digest.update(bin);
			hash_bin = msg_digest.digest();
		} catch (Exception e) {
		    e.printStackTrace();
		}
    	return hash_bin;
    }
}
