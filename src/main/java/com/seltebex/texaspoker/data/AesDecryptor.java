/*
 * Decrypts hex-encoded AES ciphertext with a key derived from a fixed password. The password seeds
 * a SHA1PRNG that drives a 256-bit AES KeyGenerator, so the same key comes out on every call. It
 * has no encrypt side; the input must come from elsewhere, made with the same key and the "AES"
 * transformation.
 */
package com.seltebex.texaspoker.data;

import android.os.Build;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor
{	
	public static String decrypt(String input) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		String password = "KEY_SEED_PLACEHOLDER";
		// getBytes() uses the default charset, so the seed bytes, and so the key, depend on it.
		byte[] passwordBytes = password.getBytes();
		
		byte[] key = deriveKey(passwordBytes);
		byte[] inputBytes = hexToBytes(input);
		byte[] ret = decryptWithKey(key, inputBytes);
		
		return new String(ret);
	}
	
	private static byte[] decryptWithKey(byte[] key, byte[] cipherText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(cipherText);
		return decrypted;
	}
	
	// 用固定种子的 SHA1PRNG 派生出确定的 256 位密钥
	private static byte[] deriveKey(byte[] password) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		byte[] key = null;		
		SecureRandom sr = null;
		KeyGenerator kgen = KeyGenerator.getInstance("AES");

		// The PRNG provider depends on the API level: a CryptoProvider instance from API 24, the
		// provider named "Crypto" from API 17, and the platform default before that. The same
		// password can yield a different key when a different provider is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
			sr = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
		     sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		else 
		     sr = SecureRandom.getInstance("SHA1PRNG");
		
		// Seeding happens before kgen.init, so the key bytes come from the seeded stream.
		sr.setSeed(password);
		// 256 bits gives a 32-byte key in skey.getEncoded().
		kgen.init(256, sr);
		
		SecretKey skey = kgen.generateKey();
		key = skey.getEncoded();
		
		return key;
	}
	
	public static byte[] hexToBytes(String input) 
	{
		// Same decoding as AesCodec.hexToBytes: odd trailing characters are dropped and non-hex
		// input throws.
		int len = input.length() / 2;
		byte[] result = new byte[len];

		for (int i = 0; i < len; i++) 
		{
			int j = i * 2;
			result[i] = (byte)Integer.parseInt(input.substring(j, j + 2), 16);
		}
	    
		return result;
	}
}
