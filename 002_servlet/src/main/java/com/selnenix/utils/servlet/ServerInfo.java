/*
 * Serves diagnostic XML about the license state, install registry, server product properties,
 * request details, JVM properties and selected configuration files. Each GET or POST builds a JDOM
 * document with a ServerInfo root. The request parameter param picks which sections are added:
 * none means the full report, five named values each add one section, and any other value leaves
 * the root empty. Section builders read from a LicenseCheck created at the start of the request
 * and append child elements through addConnent. The finished document is written out as XML in the
 * charset given by the init parameter.
 */
package com.selnenix.utils.servlet;

import com.selnenix.utils.license.LicenseCheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ServerInfo extends HttpServlet {
	
	/**
	 * Assigned afresh at the start of every doGet. loadLicenseInfo, loadRigistryInfo and
	 * loadErrorList all read it, so it must be set before any of them runs.
	 */
	private LicenseCheck check;

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// Kept for getContextFileInfo, which resolves web-application resources through the
		// servlet context.
		ServletConfig config = this.getServletConfig();
		String param = request.getParameter("param");

		check = new LicenseCheck();

		Document doc = new Document();
		Element serverInfoElement = new Element("ServerInfo");
		doc.addContent(serverInfoElement);

		// A missing param selects the full report. For example, ?param=LicenseInfo adds only
		// License_Info, while ?param=Foo matches no branch, so the output is an empty ServerInfo
		// root.
		if (param == null) {
			// 라이센스 정보 입력
			Element licenseInfoElement = new Element("License_Info");
			serverInfoElement.addContent(licenseInfoElement);
			loadLicenseInfo(licenseInfoElement);

			// 레지스트리 정보 입력
			Element registryInfoElement = new Element("Install_Registry_Info");
			serverInfoElement.addContent(registryInfoElement);
			loadRigistryInfo(registryInfoElement);

			// 라이센스 에러 정보 입력
			Element licenseCheckErrorElement = new Element("License_Check_Error");
			serverInfoElement.addContent(licenseCheckErrorElement);
			loadErrorList(licenseCheckErrorElement);

			/************************* GAUCE Info ************************/
			String serverV = "GAUCE";
			// Three property prefixes are tried in turn, and serverV keeps the prefix whose
			// _VERSION property was reached last. So the third prefix is chosen whenever the first
			// two are unset, even if its own version is unset too. The _HOME lookup and the
			// element names below reuse that prefix.
			String strVersion = System.getProperty("GAUCE_VERSION");
			if(strVersion==null) { 
				serverV = "INNOXYNC";
				strVersion = System.getProperty("INNOXYNC_VERSION");
				if (strVersion==null) {
					serverV = "IXSERVER";
					strVersion = System.getProperty("IXSERVER_VERSION");
				}
			}
			Element ixyncInfoElement = new Element(serverV+"_Info");
			serverInfoElement.addContent(ixyncInfoElement);
			addConnent(ixyncInfoElement, serverV+"_VERSION", strVersion);
			String strHome = System.getProperty(serverV+"_HOME");
			addConnent(ixyncInfoElement, serverV+"_HOME", strHome);
			// getRealPath maps /WEB-INF to a filesystem path, which is also used below to locate
			// WEB-INF/lib.
			String contextHome = request.getRealPath("/WEB-INF");
			addConnent(ixyncInfoElement, "CONTEXT_HOME", contextHome);
			// Unlike the version lookup, this fallback does not depend on serverV. The if on the
			// following line runs whatever the first check found, but it only changes anything
			// while the value is still null.
			String strLicenseChecked = System.getProperty("GAUCE_LICENSE_CHECKED");
			if (strLicenseChecked==null)
				strLicenseChecked = System.getProperty("INNOXYNC_LICENSE_CHECKED");
				if (strLicenseChecked==null) strLicenseChecked = System.getProperty("IXSERVER_LICENSE_CHECKED");
			addConnent(ixyncInfoElement, "LICENSE_CHECKED", strLicenseChecked);

			File objGauceHome = null;
			File arLib[] = null;
			// getRealPath() returns null when the application runs from an unexpanded archive
			if (contextHome != null) {
				objGauceHome = new File(contextHome);
				File objLibDir = new File(objGauceHome, "lib");
				arLib = objLibDir.listFiles();
			}
			// listFiles() returns null when the lib directory does not exist
			if (arLib != null) {
				// Each file in WEB-INF/lib becomes its own repeated _LIB child holding just the
				// file name, and listFiles gives no guaranteed order.
				for (int i = 0, len = arLib.length; i < len; i++) {
					addConnent(ixyncInfoElement, serverV+"_LIB", arLib[i].getName());
				}
			}

			/************************* Servlet Loading Info****************************/
			Element servletElement = new Element("Loading_Servlet_Info");
			serverInfoElement.addContent(servletElement);
			addConnent(servletElement, "Protocol", request.getProtocol());
			addConnent(servletElement, "ServerName", request.getServerName());
			// getServerPort returns an int, so it is turned into text for the element content.
			addConnent(servletElement, "Port", String.valueOf(request.getServerPort()));
			addConnent(servletElement, "Method", request.getMethod());
			addConnent(servletElement, "RemoneAddr", request.getRemoteAddr());
			addConnent(servletElement, "RemoteHost", request.getRemoteHost());
			addConnent(servletElement, "RequestURI", request.getRequestURI());
			addConnent(servletElement, "User-Agent", request.getHeader("User-Agent"));
			addConnent(servletElement, "Accept", request.getHeader("Accept"));
			addConnent(servletElement, "ContextPath", request.getContextPath());
			addConnent(servletElement, "LocalAddr", request.getLocalAddr());
			addConnent(servletElement, "PathInfo", request.getPathInfo());
			addConnent(servletElement, "ServletPath", request.getServletPath());

			/************************* System Properties ****************************/
			Element systemPropertyElement = new Element("System_Property");
			serverInfoElement.addContent(systemPropertyElement);
			addConnent(systemPropertyElement, "os.name", System.getProperty("os.name"));
			addConnent(systemPropertyElement, "sun.boot.library.path", System.getProperty("sun.boot.library.path"));
			addConnent(systemPropertyElement, "java.vm.version", System.getProperty("java.vm.version"));
			addConnent(systemPropertyElement, "java.runtime.version", System.getProperty("java.runtime.version"));

		} else if ("LicenseInfo".equals(param)) {
			Element licenseInfoElement = new Element("License_Info");
			serverInfoElement.addContent(licenseInfoElement);
			loadLicenseInfo(licenseInfoElement);

		} else if ("RegistryInfo".equals(param)) {
			Element registryInfoElement = new Element("Install_Registry_Info");
			serverInfoElement.addContent(registryInfoElement);
			loadRigistryInfo(registryInfoElement);
		}
		else if ("SystemProperty".equals(param)) {
			// This branch emits the same four JVM properties as the full report, so the two places
			// must be kept in step.
			Element systemPropertyElement = new Element("System_Property");
			serverInfoElement.addContent(systemPropertyElement);

			addConnent(systemPropertyElement, "os.name", System
					.getProperty("os.name"));
			addConnent(systemPropertyElement, "sun.boot.library.path", System
					.getProperty("sun.boot.library.path"));
			addConnent(systemPropertyElement, "java.vm.version", System
					.getProperty("java.vm.version"));
			addConnent(systemPropertyElement, "java.runtime.version", System
				.getProperty("java.runtime.version"));
		} else if ("ContextInfo".equals(param)) {
			Element contextInfo = new Element("Context_Info");
			serverInfoElement.addContent(contextInfo);

			// "/WEB-INF" 절대경로를  알아낸다.
			String contextHome = request.getRealPath("/WEB-INF");
			addConnent(contextInfo, "CONTEXT_HOME", contextHome);

			// Any failure reading web.xml, including a resource that cannot be located, becomes a
			// not found entry instead of failing the request.
			try {
				getContextFileInfo("/WEB-INF/web.xml", "web.xml",
					contextInfo, config);
			} catch (Exception e) {
				addConnent(contextInfo, "web.xml", "web.xml not found!");
			}

		} else if ("IXServerInfo".equals(param)) {
			String serverV = "GAUCE";
			String strVersion = System.getProperty("GAUCE_VERSION");
			if (strVersion == null) {
				serverV = "INNOXYNC";
				strVersion = System.getProperty("INNOXYNC_VERSION");
				if (strVersion == null) {
					serverV = "IXSERVER";
					strVersion = System.getProperty("IXSERVER_VERSION");
				}
			}

			Element ixserverInfo = new Element(serverV + "_Info");
			serverInfoElement.addContent(ixserverInfo);

			addConnent(ixserverInfo, serverV + "_VERSION", strVersion);

			String strHome = System.getProperty(serverV + "_HOME");
			addConnent(ixserverInfo, serverV + "_HOME", strHome);

			String strLicenseChecked = System
					.getProperty("GAUCE_LICENSE_CHECKED");
			if (strLicenseChecked == null) {
				strLicenseChecked = System
						.getProperty("INNOXYNC_LICENSE_CHECKED");
				if (strLicenseChecked == null) {
					strLicenseChecked = System
							.getProperty("IXSERVER_LICENSE_CHECKED");
				}
			}
			addConnent(ixserverInfo, "LICENSE_CHECKED", strLicenseChecked);


			try {
				getContextFileInfo("/WEB-INF/ixserver.properties",
						"ixserver.properties", ixserverInfo, config);
			} catch (Exception e) {
				addConnent(ixserverInfo, "ixserver.properties",
						"ixserver.properties not found!");
			}

			try {
				getContextFileInfo("/WEB-INF/ixserver_conf/ixserver-default.xml",
						"ixserver-default.xml", ixserverInfo, config);
			} catch (Exception e) {
				addConnent(ixserverInfo, "ixserver-default.xml",
						"ixserver-default.xml not found!");
			}

			// The public key file is read from the home directory and embedded as text. The
			// private key below is only checked for existence, and its contents never enter the
			// response.
			getIXServerHomeFileInfo(strHome + "/license/seed_public.pem",
					"seed_public.pem", ixserverInfo);

			File f = new File(strHome + "/license/seed_private.der");
			if (f.isFile()) {
				addConnent(ixserverInfo, "seed_private.der",
						"seed_private.der found!");
			} else {
				addConnent(ixserverInfo, "seed_private.der",
						"seed_private.der not found!");
			}

			// 클래스 로딩 위치 알림 기능
			String result = findClass("com.ixync.IXyncDataSet");
			if (result != null) {
				addConnent(ixserverInfo, "ixserver.library", result);
			} else {
				addConnent(ixserverInfo, "ixserver.library", "IXServer Library not found!");
			}

			result = findClass("com.selnenix.framework.model.ModelCMD");
			if (result != null) {
				addConnent(ixserverInfo, "beaver.library", result);
			} else {
				addConnent(ixserverInfo, "beaver.library", "Beaver Framework Library not found!");
			}

		}// end of IXServerInfo

		// The charset init parameter drives both the Content-Type header and the encoding declared
		// in the XML, with euc-kr as the default. It is applied before getWriter is called, so the
		// writer is created with that charset.
		String charset = this.getServletConfig().getInitParameter("charset");
		if (charset == null) {
			charset = "euc-kr";
		}
		response.setHeader("Content-Type", "text/xml;charset=" + charset);

		PrintWriter out = response.getWriter();

		XMLOutputter outputter = new XMLOutputter();
		Format format = outputter.getFormat();
		format.setEncoding(charset);

		outputter.setFormat(format);
		out.print(outputter.outputString(doc));

		out.close();

	}

	/**
	 * Wraps each value in a child element named by key. The key must be a legal XML element name
	 * or JDOM rejects it with an exception, so names such as User-Agent and os.name work but a key
	 * containing a space would not.
	 */
	private void addConnent(Element ele, String key, String content) {
		Element element = new Element(key);
		element.addContent(content);

		ele.addContent(element);
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to
	 * post.
	 * 
	 * @param req
	 *            the request send by the client to the server
	 * @param resp
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST requests get exactly the same report as GET, including the param selection.
		doGet(req, resp);
	}

	private void loadLicenseInfo(Element root) {
		// Every license entry becomes one child element. Keys and values are cast to String, so a
		// non-String entry throws ClassCastException out of doGet.
		Map licenseProp = check.getLicenseInfo();
		Set keySet = licenseProp.keySet();
		Iterator keys = keySet.iterator();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = (String) licenseProp.get(key);
			addConnent(root, key, value);
		}
	}

	private void loadRigistryInfo(Element root) {
		Properties registryProp = check.getRegistryInfo();
		Set keySet = registryProp.keySet();
		Iterator keys = keySet.iterator();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			String value = null;
			// The install date is stored as epoch milliseconds and rendered as year/month/day, two
			// spaces, then 24-hour time in the server's default time zone. A value that is not a
			// whole number makes parseLong throw and the request fail.
			if ("ixserver.install.date".equals(key)) {
				value = (String) registryProp.get(key);
				long longValue = Long.parseLong(value);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy/MM/dd  HH:mm:ss");
				Date date = new Date(longValue);
				value = sdf.format(date);
			} else {
				value = (String) registryProp.get(key);
			}
			addConnent(root, key, value);
		}
	}

	private void loadErrorList(Element root) {

		List errorList = check.getErrorList();
		// The size attribute equals the number of License_Error children added below, so a client
		// can read the count without walking them. An empty list gives size 0 and no children.
		root.setAttribute("size", String.valueOf(errorList.size()));
		for (int i = 0; i < errorList.size(); i++) {

			String key = "License_Error";
			String value = (String) errorList.get(i);
			addConnent(root, key, value);
		}

	}

	private void printError(LicenseCheck check) {
		List errs = check.getErrorList();
		for (int i = 0; i < errs.size(); i++) {
			System.out.println("[error] " + errs.get(i));
		}
	}

	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException
	 *             if an error occure
	 */
	public void init() throws ServletException {
	}

    private void getContextFileInfo(String fileName, String contentName, Element element, ServletConfig config)
            throws Exception {
        // Resolves the path against the web application first and, if that yields null, against
        // the classpath root via Class.getResource. A URL that is still null makes openConnection
        // throw, and callers report that as not found.
        URL url = config.getServletContext().getResource(fileName);
        if (url == null) {
            url = this.getClass().getResource(fileName);
        }

        URLConnection conn = url.openConnection();
        // Caching is disabled so each request reads the resource afresh rather than through a
        // cached connection. The stream is closed in finally even if reading fails.
        conn.setUseCaches(false);
        InputStream is = conn.getInputStream();

        try {

            addConnent(element, contentName, convertStreamToStr(is));
        } finally {
            is.close();
        }
    }
    
	private void getIXServerHomeFileInfo(String fileName, String contentName,
			Element element) {

		// Any failure opening or reading the file is reported as contentName followed by not
		// found!, instead of propagating. When the file never opened, fis stays null and the
		// exception from close is absorbed by the inner catch.
		File f = new File(fileName);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			addConnent(element, contentName, convertStreamToStr(fis));
		} catch (Exception e) {
			addConnent(element, contentName, contentName + " not found!");
		} finally {
			try {
				fis.close();
			} catch (Exception e2) {
			}
		}
	}

	// 클래스가 로딩된 위치 얻어오기
	public String findClass(String className) {

		Class clazz = null;
		String classFilePath = null;

		try {
			clazz = Class.forName(className);

			URL location = null;
			// Turns the class name into its resource path, which is then looked up through the
			// loader that defined the class. For example, com.ixync.IXyncDataSet becomes
			// com/ixync/IXyncDataSet.class.
			String cl = clazz.getName().replace('.', '/') + ".class";
			ClassLoader loader = clazz.getClassLoader();

			// A null loader means the bootstrap loader, so the system resource lookup is used
			// instead.
			if (loader == null)
				location = ClassLoader.getSystemResource(cl);
			else
				location = loader.getResource(cl);

			// getFile drops the URL scheme. For a class inside a jar, the result still begins with
			// the file URL of the jar, followed by !/ and the entry path.
			classFilePath = location.getFile();
		} catch (ClassNotFoundException e) {
			// Only ClassNotFoundException is caught here, and it yields null, which doGet turns
			// into a not found message.
			return classFilePath;
		}

		return classFilePath;
	}

	/**
	 * Copies the whole stream in 4096-byte chunks until read returns -1. It then decodes the bytes
	 * with the platform default charset, not the response charset.
	 */
	private String convertStreamToStr(InputStream is) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int i;

		while ((i = is.read(buffer)) != -1) {
			bytes.write(buffer, 0, i);
		}

		return bytes.toString();
	}
}
