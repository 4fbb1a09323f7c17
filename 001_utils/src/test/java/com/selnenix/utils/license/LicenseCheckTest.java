/*
 * Tests LicenseCheck against a license home built for each test in a temporary folder and passed
 * in through the INNOXYNC_HOME system property. Each test writes one license element's attributes
 * and some registry lines, then constructs LicenseCheck. It then checks the messages in
 * getErrorList and the keys of getLicenseInfo or getRegistryInfo.
 */
package com.selnenix.utils.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseCheckTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearHome() {
		// System properties outlive a test, so clearing this one keeps a test's home from reaching
		// the next. missingHomeIsReported needs it unset.
		System.clearProperty("INNOXYNC_HOME");
	}

	/** INNOXYNC_HOME에 라이선스(license 요소의 속성)와 .registry를 만든다. */
	private File home(String licenseAttrs, String registry) throws Exception {
		File home = tmp.newFolder();
		File dir = new File(home, "license");
		dir.mkdir();
		// The public key file only has to exist; it is left empty.
		new File(dir, "innoxync.crt").createNewFile();
		Files.write(new File(dir, "license.innoxync").toPath(),
				("<licenses><license " + licenseAttrs + "/></licenses>").getBytes("UTF-8"));
		// The registry is stored as MIME Base64 of the lines' ISO-8859-1 bytes, and an empty
		// string yields an empty file.
		Files.write(new File(home, ".registry").toPath(), Base64.getMimeEncoder().encode(registry.getBytes("ISO-8859-1")));
		System.setProperty("INNOXYNC_HOME", home.getPath());
		return home;
	}

	private static boolean contains(List errors, String text) {
		for (Object e : errors) {
			// String.valueOf lets entries of any type, null included, be matched by substring.
			if (String.valueOf(e).contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void expiredTrialFromIssueDate() throws Exception {
		// An issue time of 1000000000000 ms with a 30-day term lies far in the past, so the trial
		// counts as expired.
		home("usage=\"Trial\" expiration=\"30\" issue=\"1000000000000\" cpus=\"non-check\" ip=\"0.0.0.0\" encrypt=\"true\"",
				"innoxync.install.date=1000000000000\n");

		LicenseCheck check = new LicenseCheck();

		assertEquals(new Date(1000000000000L).toString(), check.getLicenseInfo().get("LicenseIssuedDate"));
		assertEquals("라이선스 기간이 만료되었습니다.", check.getLicenseInfo().get("License-Date_Check_Error"));
		// The expected text has two spaces before the bracket and must match exactly up to the
		// date.
		assertTrue(contains(check.getErrorList(), "라이선스 발급일  [" + new Date(1000000000000L)));
	}

	@Test
	public void trialWithTextIssueCountsFromInstallDate() throws Exception {
		// A non-numeric issue value is kept as raw text, and the error then cites the server
		// install date from the registry instead.
		home("usage=\"Trial\" expiration=\"30\" issue=\"install\" cpus=\"non-check\" ip=\"0.0.0.0\"",
				"innoxync.install.date=1200000000000\nixserver.install.date=1200000000000\n");

		LicenseCheck check = new LicenseCheck();

		assertEquals("1200000000000", check.getRegistryInfo().getProperty("innoxync.install.date"));
		assertEquals("install", check.getLicenseInfo().get("LicenseIssuedDate"));
		assertTrue(contains(check.getErrorList(), "서버 설치일 [" + new Date(1200000000000L)));
	}

	@Test
	public void everyServerAddressIsNumberedOnce() throws Exception {
		home("usage=\"Legitimate\" expiration=\"30\" issue=\"1000000000000\" cpus=\"non-check\" ip=\"0.0.0.0\"", "");
		int addresses = 0;
		// Summing the addresses of every interface gives the number of ServerIP_ keys the license
		// info must hold.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			addresses += Collections.list(ni.getInetAddresses()).size();
		}

		LicenseCheck check = new LicenseCheck();

		int serverIPs = 0;
		for (Object key : check.getLicenseInfo().keySet()) {
			if (((String) key).startsWith("ServerIP_")) {
				serverIPs++;
			}
		}
		assertEquals(addresses, serverIPs);
		assertTrue(check.getLicenseInfo().containsKey("License-IP_Check_Error"));
	}

	@Test
	public void missingPublicKeyIsReported() throws Exception {
		File home = home("usage=\"Trial\" expiration=\"30\" issue=\"1000000000000\" cpus=\"non-check\" ip=\"0.0.0.0\"", "");
		new File(home, "license/innoxync.crt").delete();

		LicenseCheck check = new LicenseCheck();

		assertTrue(contains(check.getErrorList(), "서버 공개키 파일이 존재하지 않습니다."));
		// Without the key file no license data is read, so the info map stays empty.
		assertTrue(check.getLicenseInfo().isEmpty());
	}

	@Test
	public void missingHomeIsReported() {
		// No home property is set here, which relies on clearHome having run after earlier tests.
		LicenseCheck check = new LicenseCheck();

		assertTrue(contains(check.getErrorList(), "IXSERVER_HOME / GAUCE_HOME / INNOXYNC_HOME이 설정되지 않았습니다."));
		assertTrue(!check.isLicenseChecker());
	}
}
