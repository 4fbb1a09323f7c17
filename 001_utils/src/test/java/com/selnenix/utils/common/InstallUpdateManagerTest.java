/*
 * Tests InstallUpdateManager against files written to a temporary folder. init(server, code) must
 * build a 16-byte header and a body. The header is "sift.sec", then the code, then the big-endian
 * file length. The body is the file SEED-encrypted with a key made from the server name and padded
 * to whole 16-byte blocks. An init that fails must leave the earlier header and body arrays in
 * place.
 */
package com.selnenix.utils.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.selnenix.utils.common.crypto.SeedCipher;
import com.selnenix.utils.common.crypto.SeedCipherTest;

public class InstallUpdateManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File installFile(int size) throws Exception {
		// Byte i holds i truncated to 8 bits, so the contents repeat every 256 bytes and no two
		// neighbouring bytes are equal.
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) i;
		}
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void initMakesHeaderAndEncryptedBody() throws Exception {
		File f = installFile(2500);
		InstallUpdateManager manager = new InstallUpdateManager(f.getPath());

		manager.init("www.example.com", "JS02");

		byte[] header = manager.getHeader();
		assertEquals("sift.secJS02", new String(header, 0, 12));
		// 2500 is 0x09C4, so the length sits big-endian in header bytes 12 to 15.
		assertArrayEquals(new byte[] { 0, 0, 0x09, (byte) 0xC4 }, Arrays.copyOfRange(header, 12, 16));
		// 2500 bytes rounded up to whole 16-byte blocks gives 157 * 16 = 2512.
		assertEquals(2512, manager.getBody().length);
		byte[] key = manager.getByteKey("www.example.com");
		assertArrayEquals(new SeedCipher().encrypt(Files.readAllBytes(f.toPath()), key), manager.getBody());
	}

	@Test
	public void serverNameIsTheKey() throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), new byte[16]);
		String server = "";
		// Chars 0 to 15 make a 16-character name. The expected body is the block SeedCipherTest
		// expects for a zero block under key bytes 0x00..0x0f, so each char must become one key
		// byte.
		for (char c = 0; c < 16; c++) {
			server += c;
		}
		InstallUpdateManager manager = new InstallUpdateManager(f.getPath());

		manager.init(server, "JS01");

		assertArrayEquals(SeedCipherTest.hex("c11f22f20140505084483597e4370f43"), manager.getBody());
	}

	@Test
	public void emptyServerNameThrowsAndKeepsHeaderAndBody() throws Exception {
		InstallUpdateManager manager = new InstallUpdateManager(installFile(100).getPath());
		byte[] header = manager.getHeader();
		byte[] body = manager.getBody();
		try {
			manager.init("", "JS01");
			// fail() throws AssertionError, which catch (Exception) does not catch, so an init
			// that does not throw fails the test.
			fail();
		} catch (Exception e) {
			// assertSame checks identity, so init must not swap in new arrays before it throws.
			assertSame(header, manager.getHeader());
			assertSame(body, manager.getBody());
		}
	}

	@Test
	public void makeSizeReturnsLengthBigEndian() throws Exception {
		File f = installFile(300);

		byte[] size = new InstallUpdateManager(f.getPath()).makeSIZE(f.getPath());

		// 300 is 0x012C, written as four bytes with the high byte first.
		assertArrayEquals(new byte[] { 0, 0, 0x01, 0x2C }, size);
	}

	@Test
	public void contextReadsInstallFileAsResource() throws Exception {
		File f = installFile(40);
		ServletContext context = mock(ServletContext.class);
		when(context.getResource("/WEB-INF/install.exe")).thenReturn(f.toURI().toURL());
		InstallUpdateManager manager = new InstallUpdateManager(context, "/WEB-INF/install.exe");

		manager.init("www.example.com", "JS01");

		// 40 fits in the low byte, so header[15] alone holds the length; the body is 40 rounded up
		// to 48.
		assertEquals(40, manager.getHeader()[15]);
		assertEquals(48, manager.getBody().length);
	}
}
