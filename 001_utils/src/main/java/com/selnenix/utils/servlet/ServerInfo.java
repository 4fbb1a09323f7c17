package com.selnenix.utils.servlet;

import com.selnenix.utils.license.LicenseCheck;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ServerInfo extends HttpServlet {
	private LicenseCheck check;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		Document doc = new Document();
		Element serverInfoElement = new Element("ServerInfo");
		doc.addContent(serverInfoElement);
		check = new LicenseCheck();
		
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
        String strHome = System.getProperty("GAUCE_HOME");
        addConnent(ixyncInfoElement, serverV+"_HOME", strHome);
        String contextHome = request.getRealPath("/WEB-INF");
        addConnent(ixyncInfoElement, "CONTEXT_HOME", contextHome);
        String strLicenseChecked = System.getProperty("GAUCE_LICENSE_CHECKED");
        if (strLicenseChecked==null)
        	strLicenseChecked = System.getProperty("INNOXYNC_LICENSE_CHECKED");
        	if (strLicenseChecked==null) strLicenseChecked = System.getProperty("IXSERVER_LICENSE_CHECKED");
        addConnent(ixyncInfoElement, "LICENSE_CHECKED", strLicenseChecked);
        
        File objGauceHome = null;
        objGauceHome = new File(contextHome);
    	File objLibDir = new File(objGauceHome, "lib");
    	File arLib[] = objLibDir.listFiles();
    	// listFiles() returns null when the lib directory does not exist
    	if (arLib != null) {
    		for (int i = 0, len = arLib.length; i < len; i++) {
    			addConnent(ixyncInfoElement, serverV+"_LIB", arLib[i].getName());
    		}
    	}
       
    	/************************* Servlet Loading Info****************************/
        Element servletElement = new Element("Loading_Servlet_Info");
        serverInfoElement.addContent(servletElement);
        addConnent(servletElement, "Protocol", request.getProtocol());
        addConnent(servletElement, "ServerName", request.getServerName());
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
        
        String charset = getServletConfig().getInitParameter("charset");
		if(charset == null) charset = "euc-kr";
        response.setHeader("Content-Type", "text/xml;charset=" + charset);
        
        PrintWriter out = response.getWriter();
        XMLOutputter outputter = new XMLOutputter();
        Format format = outputter.getFormat();
		format.setEncoding(charset);
        outputter.setFormat(format);
		out.print(outputter.outputString(doc));
        out.close();
	}

	private void addConnent(Element ele, String key, String content){
		Element element = new Element(key);
        element.addContent(content);
        ele.addContent(element);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException {
		doGet(req, resp);
	}
	
	public void init() throws ServletException {
	}
	
	public void destroy() {
		
	}
	
	private void loadLicenseInfo(Element root) {
		Map licenseProp = check.getLicenseInfo();
		
		Set keySet = licenseProp.keySet();
		Iterator keys = keySet.iterator();
		String key, value;
		while(keys.hasNext()) {
			key = (String)keys.next();
			value = (String)licenseProp.get(key);
			addConnent(root, key, value);
		}
	}

	private void loadRigistryInfo(Element root) {
		Properties registryProp = check.getRegistryInfo();
		
		Set keySet = registryProp.keySet();
		Iterator keys = keySet.iterator();
		String key, value;
		while(keys.hasNext()) {
			key = (String)keys.next();
			value = (String)registryProp.get(key);
			addConnent(root, key, value);
		}
	}

	private void loadErrorList(Element root) {
		List errorList = check.getErrorList();
		root.setAttribute("size", String.valueOf(errorList.size()));
		String key, value;
		for(int i = 0; i< errorList.size(); i++) {
			key = "License_Error";
			value = (String)errorList.get(i);
			addConnent(root, key, value);
		}
	}
	
	private void printError(LicenseCheck check) {
		List errs = check.getErrorList();
		for(int i = 0; i < errs.size(); i++) {
			System.out.println("[error] " + errs.get(i));
		}
	}
}
