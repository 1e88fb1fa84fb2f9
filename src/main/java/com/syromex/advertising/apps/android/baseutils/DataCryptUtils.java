package com.syromex.advertising.apps.android.baseutils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataCryptUtils {
	/**
	 * Encrypts the given data with the given key, using AES encryption
	 * @param clearText the data to encrypt
	 * @param secretKey the Base64 encoded secretKey with which should be encrypted
	 * @return the encrypted data, Base64 encoded
	 * @throws Exception
	 */
	public static String encrypt(String clearText, String secretKey) throws Exception{
		
		// The decoded key must be 16, 24 or 32 bytes long, or init throws. The result uses
		// Base64.DEFAULT, which adds line breaks.
		byte[] decodedString = Base64.decode(secretKey, Base64.DEFAULT);
		SecretKeySpec secKey = new SecretKeySpec(decodedString, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secKey);
		byte[] cryptByteArray = cipher.doFinal(clearText.getBytes("UTF8"));
		String result = Base64.encodeToString(cryptByteArray, Base64.DEFAULT);
		
		return result;
	}
	
}
