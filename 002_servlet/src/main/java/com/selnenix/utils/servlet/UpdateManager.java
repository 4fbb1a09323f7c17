package com.selnenix.utils.servlet;

import com.selnenix.utils.common.UpdateEngine;
import com.selnenix.utils.common.crypto.SeedCipher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Sends the install file named in update-config.xml, encrypted, behind a header built from the
 * plain file length.
 */
public class UpdateManager extends HttpServlet {

	private final String I_UPDATE_CONFIG = "/innoxync_conf/update-config.xml";
	private final String G_UPDATE_CONFIG = "/gauce_conf/update-config.xml";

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

		UpdateEngine updateEngin = new UpdateEngine();
		// On a failed check, nothing is written to the response.
		if (!updateEngin.checkServer()) {	
			return;
		}

		// A null path means the config could not be read or parsed; this is answered with 500.
		String installPath = loadConfig(updateEngin);
		if (installPath == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
				
		
		String domainName = request.getServerName();
		byte[] publicKey = updateEngin.getByteKey(domainName);
		byte[] installFile = getInstallFile(installPath);
		
		SeedCipher seed = new SeedCipher(new String(publicKey));
		
		//암호화, BODY 설정
		updateEngin.BODY = seed.encrypt(installFile, publicKey);
		
		//해더 생성
		updateEngin.HEADER = updateEngin.makeHeader(installFile.length);
		
		response.setContentLength(updateEngin.HEADER.length + updateEngin.BODY.length);
		ServletOutputStream sos = response.getOutputStream();
		sos.write(updateEngin.HEADER);
		sos.write(updateEngin.BODY);
		
		sos.close();
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to
	 * post.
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
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	

	private String loadConfig(UpdateEngine updateEngin){
		// A non-empty INNOXYNC_HOME takes precedence over GAUCE_HOME. Any IOException or
		// SAXException from reading the chosen file makes this method return null.
		String home = System.getProperty("INNOXYNC_HOME");

		if (home != null && !home.equals("")) {
			home += I_UPDATE_CONFIG;
		} else {
			home = System.getProperty("GAUCE_HOME") + G_UPDATE_CONFIG;
		}
		
		DOMParser parser = new DOMParser();
		Document dom = null;
		
		try {
			// 외부 엔티티 해석 차단
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource src = new InputSource(new FileInputStream(home));
			parser.parse(src);
			dom = parser.getDocument();
			Element root = dom.getDocumentElement();
			
			// 설정 파일의 버전을 해더 버전으로 설정
			String version = root.getAttribute("version");
			// DOM returns "" for a missing attribute, so HEADER_VERSION changes only when the
			// config sets version; its bytes use the platform default charset.
			if (version != null && !version.equals("")) {
				updateEngin.HEADER_VERSION = version.getBytes();
			} 
			
			NodeList nodeList = root.getElementsByTagName("install");
			// Only the first install element is used.
			Element installElem = (Element) nodeList.item(0);		
			return installElem.getAttribute("path");
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		return null;			
	}


	private byte[] getInstallFile(String installPath) throws IOException {
		
		try (InputStream is = new FileInputStream(installPath)) {

			// The array grows by copying on each read. Reads of 1024, 1024 and 952 bytes give
			// lengths 1024, 2048 and 3000. An empty file returns a zero-length array.
			byte[] b = new byte[0];
			byte[] buffer = new byte[1024];

			int bytesRead = 0;
			while((bytesRead = is.read(buffer)) != -1) {
				
				byte[] tmp = new byte[b.length + bytesRead];
				
				if(b.length != 0)
					System.arraycopy(b, 0, tmp, 0, b.length);
				
				System.arraycopy(buffer, 0, tmp, b.length, bytesRead);
				b = tmp;
			}
			
			return b;
		}
	}

}
