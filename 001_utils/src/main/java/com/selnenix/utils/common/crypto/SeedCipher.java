package com.selnenix.utils.common.crypto;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * 
 * <pre>
 * SEED 블록 암호화 (128bit 키, 128bit 블록, RFC 4269)
 * </pre>
 */
public class SeedCipher {
	private final int BLOCK_SIZE = 16;

	public SeedCipher() {
	}

	/**
	 * <pre>
	 * 암호화 키는 encrypt()에 주어진 값을 사용한다.
	 * </pre>
	 * @param key
	 */
	public SeedCipher(String key) {
	}

	/**
	 * <pre>
	 * 입력받은 데이터를 16byte 블록 단위로 차례로 암호화 하여 리턴.
	 * </pre>
	 * @param data
	 * @param key
	 * @return
	 */
	public byte[] encrypt(byte[] data, byte[] key) {
		// The last block is filled up with zero bytes, so the result is the plain length rounded up
		// to 16; the header carries the plain length for the reader.
		byte[] in = new byte[(data.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE];
		// New arrays are zero-filled, so copying only data.length bytes leaves the padding of the
		// last block zero. Empty data gives an empty result.
		System.arraycopy(data, 0, in, 0, data.length);
		byte[] out = new byte[in.length];

		SEEDEngine engine = new SEEDEngine();
		// true selects encryption with the given key.
		engine.init(true, new KeyParameter(key));
		// Each 16-byte block is encrypted on its own with the same key, so equal plain blocks give
		// equal cipher blocks.
		for (int i = 0; i < in.length; i += BLOCK_SIZE) {
			engine.processBlock(in, i, out, i);
		}
		return out;
	}
}
