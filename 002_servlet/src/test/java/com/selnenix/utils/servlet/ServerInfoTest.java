/*
 * Tests the ServerInfo servlet's XML report against a license home holding an expired Trial
 * license. setUp builds that home and sets INNOXYNC_HOME and INNOXYNC_VERSION. get() runs init and
 * doGet on a fresh servlet with the shared context and request mocks and returns the text written
 * to the response. The param request parameter is null for the whole report, or RegistryInfo,
 * ContextInfo or IXServerInfo for one section.
 */
package com.selnenix.utils.servlet;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	/**
	 * These mocks are shared by every get() call in a test, so stubs set before a call reach each
	 * new servlet.
	 */
	private ServletContext context = mock(ServletContext.class);
	private HttpServletRequest request = mock(HttpServletRequest.class);

	/** 기간이 만료된 Trial 라이선스를 가진 INNOXYNC_HOME */
	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		File dir = new File(home, "license");
		dir.mkdir();
		new File(dir, "innoxync.crt").createNewFile();
		Files.write(new File(dir, "license.innoxync").toPath(),
				"<licenses><license usage=\"Trial\" expiration=\"30\" issue=\"1500000000000\" cpus=\"non-check\" ip=\"0.0.0.0\"/></licenses>".getBytes());
		Files.write(new File(home, ".registry").toPath(),
				Base64.getMimeEncoder().encode("innoxync.install.date=1500000000000\nixserver.install.date=1500000000000\n".getBytes()));
		System.setProperty("INNOXYNC_HOME", home.getPath());
		System.setProperty("INNOXYNC_VERSION", "1.0");
	}

	@After
	public void tearDown() {
		System.clearProperty("INNOXYNC_HOME");
		System.clearProperty("INNOXYNC_VERSION");
	}

	private String get(String param) throws Exception {
		// A new config and response for each call keep each report's output apart, while the
		// context and request mocks carry their stubs over.
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		when(request.getParameter("param")).thenReturn(param);
		ServerInfo servlet = new ServerInfo();
		servlet.init(config);
		servlet.doGet(request, response);
		return out.toString();
	}

	@Test
	public void wholeReport() throws Exception {
		File webInf = tmp.newFolder("WEB-INF");
		new File(webInf, "lib").mkdir();
		new File(webInf, "lib/sift_utils.jar").createNewFile();
		when(request.getRealPath("/WEB-INF")).thenReturn(webInf.getPath());
		when(request.getServerName()).thenReturn("www.example.com");

		String xml = get(null);

		// size="1" means the expired term is the only license error reported.
		assertTrue(xml, xml.contains("<License_Check_Error size=\"1\"><License_Error>라이선스 기간이 만료되었습니다."));
		assertTrue(xml, xml.contains("<INNOXYNC_HOME>" + home.getPath() + "</INNOXYNC_HOME>"));
		// Only the file name of each jar under WEB-INF/lib is expected, not its path.
		assertTrue(xml, xml.contains("<INNOXYNC_LIB>sift_utils.jar</INNOXYNC_LIB>"));
		assertTrue(xml, xml.contains("<ServerName>www.example.com</ServerName>"));
		assertTrue(xml, xml.contains("<System_Property>"));

		// 압축을 풀지 않은 war 에서는 getRealPath() 가 null 이다
		when(request.getRealPath("/WEB-INF")).thenReturn(null);
		xml = get(null);
		// With no real path the CONTEXT_HOME element is empty, and the report still goes on to
		// System_Property.
		assertTrue(xml, xml.contains("<CONTEXT_HOME></CONTEXT_HOME>") && xml.contains("<System_Property>"));
	}

	@Test
	public void registryInfoFormatsInstallDate() throws Exception {
		// Both registry keys hold the same value, yet only ixserver.install.date is expected
		// formatted, in the default time zone with two spaces between date and time.
		String date = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss").format(new Date(1500000000000L));

		String xml = get("RegistryInfo");

		assertTrue(xml, xml.contains("<ixserver.install.date>" + date + "</ixserver.install.date>"));
		assertTrue(xml, xml.contains("<innoxync.install.date>1500000000000</innoxync.install.date>"));
	}

	@Test
	public void contextInfoReturnsWebXml() throws Exception {
		// Before it is stubbed, the mock's getResource returns null, which yields the not-found
		// text.
		assertTrue(get("ContextInfo").contains("<web.xml>web.xml not found!</web.xml>"));

		File webXml = tmp.newFile("web.xml");
		Files.write(webXml.toPath(), "<web-app/>".getBytes());
		when(context.getResource("/WEB-INF/web.xml")).thenReturn(webXml.toURI().toURL());

		// The file's content appears XML-escaped inside the web.xml element.
		assertTrue(get("ContextInfo").contains("<web.xml>&lt;web-app/&gt;</web.xml>"));
	}

	@Test
	public void ixServerInfoTellsPrivateKeyFound() throws Exception {
		String xml = get("IXServerInfo");
		assertTrue(xml, xml.contains("<LICENSE_CHECKED></LICENSE_CHECKED>"));
		assertTrue(xml, xml.contains("<seed_private.der>seed_private.der not found!</seed_private.der>"));

		// The key file is looked for in the home's license folder on each request, so creating it
		// changes the next report.
		new File(home, "license/seed_private.der").createNewFile();

		assertTrue(get("IXServerInfo").contains("<seed_private.der>seed_private.der found!</seed_private.der>"));
	}
}
