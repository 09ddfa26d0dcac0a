/*
 * Digests text with MD5 over its bytes in the platform's default charset; if the runtime has no
 * MD5, the result is an empty string.
 */
package com.seltebex.texaspoker.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NameHasher
{
	// MD5 of the text as 32 hex digits
	public static String hash(String text)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return AesCodec.bytesToHex(md5.digest(text.getBytes()));
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}
}
