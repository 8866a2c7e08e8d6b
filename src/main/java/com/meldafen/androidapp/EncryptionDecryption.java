package com.meldafen.androidapp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a password into the text that is sent to the server, so the password never leaves the
 * phone in plain text. The same password always gives the same text.
 */
class EncryptionDecryption {

	/**
	 * @param text The password
	 * @return The SHA-256 digest of the password's UTF-8 bytes, in lower-case hex
	 */
	static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
