/*
 * Encrypts a string to uppercase hex and decrypts such hex back to a string, using AES with a key
 * made from the ASCII bytes of a fixed string. decrypt accepts only what encrypt produces, because
 * both sides build the key and cipher the same way.
 */
package com.seltebex.texaspoker.data;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCodec
{	
	public static String encrypt(String input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		byte[] key = getSecretKey();		
		// getBytes() and new String() in decrypt both use the platform default charset, so a round
		// trip keeps its text only when that charset is the same on both sides.
		byte[] encryptedBytes = encryptBytes(key, input.getBytes());
		String hex = bytesToHex(encryptedBytes);
		
		return hex;
	}

	private static byte[] encryptBytes(byte[] key, byte[] cleartext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// "AES" without a mode or padding takes the provider's defaults; encrypt and decrypt use
		// the same string so they match.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(cleartext);
		return encrypted;
	}
	
	public static String decrypt(String input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		byte[] key = getSecretKey();
		byte[] inputBytes = hexToBytes(input);
		byte[] ret = decryptBytes(key, inputBytes);
		
		return new String(ret);
	}
	
	private static byte[] decryptBytes(byte[] key, byte[] cipherText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// doFinal throws BadPaddingException or IllegalBlockSizeException when the input was not
		// made with the same key and transformation.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(cipherText);
		return decrypted;
	}
	
	public static byte[] hexToBytes(String input) 
	{
		// An odd trailing character is dropped: "0A1" gives one byte, 0x0A. Non-hex pairs make
		// parseInt throw NumberFormatException.
		int len = input.length() / 2;
		byte[] result = new byte[len];

		for (int i = 0; i < len; i++) 
		{
			int j = i * 2;
			// Values above 127 wrap when cast: "FF" parses to 255 and is stored as -1.
			result[i] = (byte)Integer.parseInt(input.substring(j, j + 2), 16);
		}
	    
		return result;
	}
	
	public static String bytesToHex(byte[] data) 
	{
		if (data==null) 
		{
			return "";
		} 
		else 
		{
			int len = data.length;
			StringBuffer buf = new StringBuffer(2*len);
			for (int i=0; i<len; i++) 
			{
				appendHex(buf, data[i]);
			}

			return buf.toString();
		}
	}
	
	private static void appendHex(StringBuffer sb, byte b) 
	{
		String cs = "0123456789ABCDEF";
		// For b = -1 (0xFF), b>>4 sign-extends to -1, and the 0x0f mask turns it into 15, so the
		// output is "FF". The mask keeps the index within 0 to 15.
		sb.append(cs.charAt((b>>4)&0x0f)).append(cs.charAt(b&0x0f));
	}
	
	private static byte[] getSecretKey()
	{
		String rootText = "YOUR_32_BYTE_AES_SECRET_KEY_HERE";
		byte[] result = null;
		try
		{
			// AES accepts only 16, 24 or 32 byte keys, so the string's ASCII length must be one of
			// these or cipher.init throws InvalidKeyException.
			result = rootText.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
