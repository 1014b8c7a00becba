/*
 * Wraps AES in CBC mode without padding through javax.crypto. Both methods return an empty array
 * instead of throwing on any failure, such as a key that is not 16, 24 or 32 bytes, an IV that is
 * not 16 bytes, or input whose length is not a multiple of 16.
 */
package lib.smart.frame.game;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt
{
	public static byte[] AES256_CBC_NoPadding_Encrypt(
			byte[] bin, byte[] key, byte[] iv )
	{
		byte[] enc_bin;

		try
		{
			SecretKeySpec sec_key_spec =
					new SecretKeySpec( key, "AES" );
			IvParameterSpec iv_param_spec =
					new IvParameterSpec( iv );
			Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
			cipher.init( Cipher.ENCRYPT_MODE, sec_key_spec, iv_param_spec );

			// With NoPadding the caller must pad: 32 bytes in gives 32 bytes out, while 33 bytes
			// fail and return an empty array.
			enc_bin = cipher.doFinal( bin );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// An empty array is the only failure signal, so callers cannot tell it apart from the
			// result of empty input.
			enc_bin = new byte[] {};
		}

		return( enc_bin );
	}

	public static byte[] AES256_CBC_NoPadding_Decrypt(
			byte[] bin, byte[] key, byte[] iv )
	{
		byte[] plain_bin;

		try
		{
			SecretKeySpec sec_key_spec =
					new SecretKeySpec( key, "AES" );
			IvParameterSpec iv_param_spec =
					new IvParameterSpec( iv );
			Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
			cipher.init( Cipher.DECRYPT_MODE, sec_key_spec, iv_param_spec );

			plain_bin = cipher.doFinal( bin );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			plain_bin = new byte[] {};
		}

		return( plain_bin );
	}
}
