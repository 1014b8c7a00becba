/*
 * Returns a random version-4 UUID string, 36 characters with hyphens or 32 without.
 */
package lib.smart.frame.game;

import java.util.UUID;

public class UniqueID {

	public static String getUUIDVersion4( boolean is_remove_sep ){
		String uuid_str = UUID.randomUUID().toString();
		if(is_remove_sep){
			uuid_str = uuid_str.replaceAll("-", "");	// ハイフン除去
		}
		return uuid_str;
	}
}
