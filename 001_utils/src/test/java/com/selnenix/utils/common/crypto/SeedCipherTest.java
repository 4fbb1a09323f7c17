/*
 * Checks SeedCipher.encrypt against known vectors and its zero padding of a short last block.
 */
package com.selnenix.utils.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class SeedCipherTest {

	/**
	 * The leading "1" keeps leading zero bytes that toByteArray would drop, and that byte is then
	 * cut off. For example, "00ff" gives {0x00, (byte) 0xff}.
	 */
	public static byte[] hex(String s) {
		byte[] b = new BigInteger("1" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void encryptsRfc4269Vectors() {
		byte[] counting = hex("000102030405060708090a0b0c0d0e0f");
		assertArrayEquals(hex("c11f22f20140505084483597e4370f43"), new SeedCipher().encrypt(new byte[16], counting));
		// The constructor's string plays no part; only encrypt's key argument decides the output.
		assertArrayEquals(hex("5ebac6e0054e166819aff1cc6d346cdb"), new SeedCipher("key").encrypt(counting, new byte[16]));
	}

	@Test
	public void padsLastBlockWithZeros() {
		byte[] key = hex("000102030405060708090a0b0c0d0e0f");
		byte[] data = new byte[17];
		// The 17 bytes are one full zero block plus a block holding 7 and fifteen zero pad bytes,
		// which lastBlock reproduces.
		data[16] = 7;
		byte[] lastBlock = new byte[16];
		lastBlock[0] = 7;

		byte[] out = new SeedCipher().encrypt(data, key);

		assertEquals(32, out.length);
		assertArrayEquals(hex("c11f22f20140505084483597e4370f43"), Arrays.copyOfRange(out, 0, 16));
		assertArrayEquals(new SeedCipher().encrypt(lastBlock, key), Arrays.copyOfRange(out, 16, 32));
	}
}
