package com.seltebex.texaspoker.data;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

// Supplies SecureRandom "SHA1PRNG" for AesDecryptor: seeded before use, it gives the same bytes
// for the same seed on any Android, so the older format's key comes out the same every time.
public class CryptoProvider extends Provider
{
	public CryptoProvider()
	{
		super("Crypto", 1.0, "SHA1PRNG for the older AES format");
		put("SecureRandom.SHA1PRNG", Sha1Random.class.getName());
	}

	public static class Sha1Random extends SecureRandomSpi
	{
		private byte[] state;
		private long counter;

		@Override
		protected void engineSetSeed(byte[] seed)
		{
			MessageDigest sha1 = sha1();
			if (state != null)
				sha1.update(state);
			state = sha1.digest(seed);
		}

		// Each 20-byte block is SHA-1(state, counter).
		@Override
		protected void engineNextBytes(byte[] bytes)
		{
			if (state == null)
				engineSetSeed(engineGenerateSeed(20));

			for (int i = 0; i < bytes.length; i += 20)
			{
				MessageDigest sha1 = sha1();
				sha1.update(state);
				byte[] block = sha1.digest(Long.toString(counter++).getBytes());
				System.arraycopy(block, 0, bytes, i, Math.min(20, bytes.length - i));
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes)
		{
			return new SecureRandom().generateSeed(numBytes);
		}

		private static MessageDigest sha1()
		{
			try
			{
				return MessageDigest.getInstance("SHA-1");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
