/*
 * Turns a string key into a number from 0 to 2^32-1, using the hash picked by the enum constant.
 * The MD5-based variant reuses one digest per thread. The CRC32 and MD5 variants reject null or
 * empty keys through the shared byte conversion.
 */
package com.jalvalor.zcf.manager.hash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Hash算法类
 *
 */

public enum HashAlgorithm {
	/**
	 * Hash算法类型
	 */
	NATIVE_HASH, // String.hashCode based hash algorithm
	CRC32_HASH, // CRC_32 hash algorithm
	KETAMA_HASH,  
	MOD;		//模Hash算法

	public static  String CHARSET = "utf-8";

	// Per-thread MD5 digest instance
	private static ThreadLocal<MessageDigest> md5Local = new ThreadLocal<MessageDigest>();

	public long hash(String k) {
		long rv = 0;
		switch (this) {
		case NATIVE_HASH:
			rv = k.hashCode();
			break;
		case CRC32_HASH:
			CRC32 crc32 = new CRC32();
			crc32.update(getBytes(k));
			// Keeps bits 16 to 30 of the CRC, so the result lies in 0 to 32767.
			rv = (crc32.getValue() >> 16) & 0x7fffL;
			break;
		case KETAMA_HASH:
			byte[] bKey = computeMd5(k);
			// Packs the first four digest bytes little-endian into an unsigned 32-bit value: bytes
			// 01 02 03 04 give 0x04030201.
			rv = ((long) (bKey[3] & 0xFF) << 24) | ((long) (bKey[2] & 0xFF) << 16) | ((long) (bKey[1] & 0xFF) << 8)
					| (bKey[0] & 0xFF);
			break;
		default:
			assert false;
		}

		// Makes a negative hashCode unsigned, e.g. -1 becomes 4294967295.
		return rv & 0xffffffffL; // Truncate to 32-bits
	}

	/**
	 * Compute the MD5 values for the given key.
	 */
	public static byte[] computeMd5(String k) {
		MessageDigest md5 = md5Local.get();
		if (md5 == null) {
			try {
				md5 = MessageDigest.getInstance("MD5");
				md5Local.set(md5);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("MD5 not supported", e);
			}
		}
		// Clears any leftover input from this thread's reused digest before hashing the new key.
		md5.reset();
		md5.update(getBytes(k));
		return md5.digest();
	}

	private static final byte[] getBytes(String string) {
		if (string == null || string.length() == 0)
			throw new IllegalArgumentException("Key must not be blank");
		try {
			return (string.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
