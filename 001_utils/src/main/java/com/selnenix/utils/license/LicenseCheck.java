/*
 * Checks a product license against the machine it runs on and collects the findings. The
 * constructor picks an install root and mode from system properties, then reads the XML license
 * and the Base64 registry file, and runs the date, CPU, IP and encryption checks in that order.
 * Every check reads the raw license attributes in licenseSrcProp and writes readable entries into
 * the ordered licenseMap. Problems go into errorList instead of being thrown, so callers read
 * getErrorList and getLicenseInfo after construction.
 */
package com.selnenix.utils.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LicenseCheck {
	
	/**
	 * True only when one of the three home properties was found; the checks still run when it is
	 * false.
	 */
	private boolean isLicenseChecker = false;

	private String INNOXYNC_MODE = "innoxync";
	private String GAUCE_MODE = "gauce";
	private String IXSERVER_MODE = "ixserver";
	
	/**
	 * Selects the file names: the public key is MODE + ".crt" and the license is "license." +
	 * MODE, both under root + "/license/".
	 */
	private String MODE = INNOXYNC_MODE;
	
	private String root = "";
	private String license_path = "/license/";
	private String license_file = "license.";
	private String public_key = ".crt";
	
	/**
	 * Raw attribute name/value pairs from the license XML, read by every check.
	 */
	private Properties licenseSrcProp = new Properties();
	/**
	 * Insertion-ordered report of license and server facts, returned as-is by getLicenseInfo.
	 */
	private Map licenseMap = new LinkedHashMap();
	
	private Properties registryProp = new Properties(); 

	/**
	 * Collects messages from every stage; an empty list after construction means no check reported
	 * a problem.
	 */
	private List errorList = new ArrayList();
	
	public LicenseCheck() {
		
		// The properties are tried in a fixed order, so INNOXYNC_HOME wins when several are set.
		// With none set, root stays empty and the file lookups below resolve to "/license/...".
		if(System.getProperty("INNOXYNC_HOME") != null) {
			this.root = System.getProperty("INNOXYNC_HOME");
			this.MODE = INNOXYNC_MODE;
			this.isLicenseChecker = true;
		} else if(System.getProperty("GAUCE_HOME") != null) {
			this.root = System.getProperty("GAUCE_HOME");
			this.MODE = GAUCE_MODE;
			this.isLicenseChecker = true;
		} else if (System.getProperty("IXSERVER_HOME") != null) {
			this.root = System.getProperty("IXSERVER_HOME");
			this.MODE = IXSERVER_MODE;
			this.isLicenseChecker = true;
		} else {
			errorList.add("IXSERVER_HOME / GAUCE_HOME / INNOXYNC_HOME이 설정되지 않았습니다.");
			this.isLicenseChecker = false;
		}

		// Loading must come first because every check reads licenseSrcProp. An exception from
		// either load is recorded here and skips all four checks.
		try {
			loadLicense();
			loadRegistry();

			check2Date();
			check2CPU();
			check2Ip();
			checkEnrypt();				
		} catch (Exception e) {
			errorList.add(e.getMessage());
		}
	}
	
	public boolean isLicenseChecker() {
		return this.isLicenseChecker;
	}
	
	public String getInstallRoot() {
		return this.root;
	}
		
	/**
	 * root 경로 set; 공개키 & 라이선스 파일 체크
	 * @param home
	 * @throws FileNotFoundException 
	 */
	public void setServerInfo(String home, String type) throws FileNotFoundException {
		
		// An unrecognised type keeps the previous MODE. This method only checks that the files
		// exist; it does not reload them. For example, root "/opt/x" with type "GAUCE" looks for
		// /opt/x/license/gauce.crt and /opt/x/license/license.gauce.
		this.root = home;
		
		if (type.equalsIgnoreCase(this.GAUCE_MODE)) {
			this.MODE = GAUCE_MODE;
		} else if (type.equalsIgnoreCase(this.INNOXYNC_MODE)) {
			this.MODE = INNOXYNC_MODE;
		} else if (type.equalsIgnoreCase(this.IXSERVER_MODE)) {
			this.MODE = IXSERVER_MODE;
		}

		System.out.println("MODE>>>> " + this.MODE);
		
		File file = new File(root + this.license_path + MODE + this.public_key);
		if(!file.exists()) {
			throw new FileNotFoundException("서버 공개키 파일이 존재하지 않습니다.[" + file.getPath() + "]");
		}
		
		file = new File(root + this.license_path + this.license_file + MODE);
		if(!file.exists()) {
			throw new FileNotFoundException("라이선스 파일을 찾을 수 없습니다. [" + root + "/" + this.license_file + MODE + "]");
		}
	}

	/**
	 * 라이선스 파일 로드
	 * @throws Exception
	 */
	public void loadLicense() throws Exception{
		
		Document doc = null;

		System.out.println(">>> " + MODE);
		
		//1. 공개키 파일 존재 여부 확인
		File file = new File(this.root + this.license_path + MODE + this.public_key);
		if(!file.exists()) {
			throw new FileNotFoundException("서버 공개키 파일이 존재하지 않습니다. [" + file.getPath() + "]");
		}
		
		//2. 라이선스 파일 존재 여부 확인
		file = new File(this.root + this.license_path + this.license_file + MODE);
		if(!file.exists()) {
			throw new FileNotFoundException("라이선스 파일을 찾을 수 없습니다. [" + file.getPath() + "]");
		}
		
		//3. 파일 로드
		InputStream fis = new FileInputStream(file);
		InputSource inputSrc = new InputSource(fis);
		
		// Namespace-aware parsing with external entities, external DTD loading and entity
		// expansion turned off.
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		dbfactory.setNamespaceAware(true);
		// 외부 엔티티 및 외부 DTD 로드 차단
		dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbfactory.setExpandEntityReferences(false);
		
		DocumentBuilder docBuilder = dbfactory.newDocumentBuilder();
		
		try {
			// A parse failure is recorded and then rethrown, so the constructor's handler records
			// the exception message as well.
			doc = docBuilder.parse(inputSrc);
		} catch (Exception e) {
			String msg = "라이선스 파일을 파싱하는 중 오류가 발생하였습니다.";
			errorList.add(msg);
			throw e;
		}
		
		// This local root shadows the install-root field for the rest of the method.
		Element root = doc.getDocumentElement();
		
		NodeList licenseList = root.getElementsByTagName("license");
		
		// Attributes of every license element anywhere in the document are merged. A name repeated
		// on a later element overwrites the earlier value.
		for(int i = 0; i < licenseList.getLength(); i++) {
			Node license = licenseList.item(i);
			NamedNodeMap attrs = license.getAttributes();
			
			for(int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				String name = attr.getNodeName();
				String value = attr.getNodeValue();
				
				licenseSrcProp.put(name, value);
			}
		}
	}

	/**
	 * 등록파일 확인
	 * @throws Exception
	 */
	private void loadRegistry() throws Exception {
		// Read from the install root directly, not from the license directory.
		File registryFile = new File(root + "/.registry");
		
		//존재하지 않을 경우 생성하지 않는다.
		if(!registryFile.exists()){
			throw new FileNotFoundException("'.registry' 파일이 존재하지 않습니다.[" + registryFile.getPath() + "]");
		}
		
		InputStream is = new FileInputStream(registryFile);
		
		// Sizes the buffer from available(), which for a local file is normally its whole length.
		byte[] buf = new byte[is.available()];
		
		is.read(buf);
		is.close();
		
		// Decoded as Latin-1 so that each byte maps to one character. The MIME decoder then
		// ignores line breaks in the Base64 text before the bytes are loaded as Properties.
		String encoded = new String(buf,"8859_1");
		byte[] ciphertext = Base64.getMimeDecoder().decode(encoded);		
		
		ByteArrayInputStream bais = new ByteArrayInputStream(ciphertext); 
		registryProp = new Properties();
		registryProp.load(bais);	
	}
	
	/**
	 * 기간 체크
	 */
	public void check2Date() {

		try {
			// A missing usage attribute makes usage.equals throw. The outer catch turns that into
			// a parse error entry.
			String usage = (String)licenseSrcProp.get("usage");
			licenseMap.put("LicenseType", usage);
			
			String licenseUseTime = this.licenseSrcProp.getProperty("expiration");
			licenseMap.put("LicenseExpirationDate", licenseUseTime);
			
			String licenseDays = "0";
			long dueDate = 0;
			
			// Only Trial licenses are time-limited; the Developer and Legitimate branches check
			// nothing.
			if(usage.equals("Trial")) {
				String issuedStr = this.licenseSrcProp.getProperty("issue");
				long expiration = Long.parseLong(licenseUseTime);
				long nowDate = new Date().getTime();
				
				// 라이선스 발행 날짜로부터 유효기간 체크
				try {
					// The issue attribute is epoch milliseconds when numeric; otherwise the catch
					// falls back to the install date.
					long issue = Long.parseLong(issuedStr);
					licenseMap.put("LicenseIssuedDate", new Date(issue).toString());
					licenseMap.put("LicenseDateCheckType", "라이선스 발급일로 부터 라이선스에 기제된 만료 시간(LicenseExpirationDate)까지 사용 가능 합니다.");
					
					// Expiration is in days and is converted to milliseconds; the long cast keeps
					// the product from overflowing int. For example, 30 days adds 2,592,000,000 ms
					// to the issue time.
					dueDate = issue + ((long)60 * 60 * 24 * 1000 * expiration);
					if(nowDate > dueDate) {
						errorList.add("라이선스 기간이 만료되었습니다. 라이선스 발급일  [" + new Date(issue).toString() + "] 라이선스 유효 기간 [" + expiration + "]");
						licenseMap.put("License-Date_Check_Error", "라이선스 기간이 만료되었습니다.");
					}
					
					licenseDays = String.valueOf(((dueDate - nowDate) / 60 / 60 / 24 / 1000));
				} catch (NumberFormatException e) {
					// 사용자 서버 설치일로 부터 유효기간 체크
					licenseMap.put("LicenseIssuedDate", issuedStr);
					licenseMap.put("LicenseDateCheckType", "서버 설치일로 부터 라이선스에 기제된 만료 시간(LicenseExpirationDate)까지 사용 가능 합니다.");
					
					// This lookup needs the registry to have loaded. A missing or non-numeric
					// install date throws here, and the outer catch records it.
					String installDate = this.registryProp.getProperty("innoxync.install.date");
					long installTime = Long.parseLong(installDate);
					
					dueDate = installTime + ((long)60 * 60 * 24 * 1000 * expiration);
					if(nowDate > dueDate) {
						errorList.add("라이선스 기간이 만료되었습니다. 서버 설치일 [" + new Date(installTime).toString() + "] 라이선스 유효기간 [" + expiration + "]");
						licenseMap.put("License-Date_Check_Error", "라이선스 기간이 만료되었습니다.");
					}
					
					licenseDays = String.valueOf(((dueDate - nowDate) / 60 / 60 / 24 / 1000));
				}
			} else if(usage.equals("Developer")) {
				// 개발용 체크
			} else if(usage.equals("Legitimate")) {
				// 정품용 체크
			}
		} catch (Exception e) {
			errorList.add("라이선스의 기간체크 항목 파싱 중 오류가 발생했습니다.");
			errorList.add(e.getMessage());
		}
	}
	
	/**
	 * cpu check.
	 */
	public void check2CPU() {
		int licenseCount = 0;
		int serverCount = Runtime.getRuntime().availableProcessors();
		this.licenseMap.put("ServerCPUCount", String.valueOf(serverCount));
		
		String cpus = (String)this.licenseSrcProp.get("cpus");
		// Any other value is read by position: first character S or U, second O or N, and the rest
		// is the licensed count. A missing cpus attribute throws before the try, so the exception
		// reaches the constructor's handler and the IP and encryption checks are skipped.
		if(cpus.equals("non-check")) {
			this.licenseMap.put("LicenseCPUCheckType", "CPU 개수 체크를 하지 않습니다.");
		} else {
			try {
				//1. 체크 타입
				String type = cpus.substring(0, 1);
				boolean isType = false;
				
				// S demands an exact match; U allows the server to have fewer CPUs than licensed.
				if(type.equals("S")) {
					isType = true;
					this.licenseMap.put("LicenseCpuCheckType", "라이선스에 등록된 CPU 개수와 실 서버의 CPU 개수가 같아야 합니다.");
				} else if(type.equals("U")) {
					this.licenseMap.put("LicenseCpuCheckType", "라이선스에 등록된 CPU 개수보다 실 서버의 CPU 개수가 같거나 작을 수 있습니다.");
				}
				
				//2. 수행 여부
				String run = cpus.substring(1, 2);
				boolean isRun = false;
				// isRun is true only for N, and it is only reported in the messages.
				if(run.equals("O")) {
					this.licenseMap.put("LicenseCpuDoingType", "라이선스 CPU 개수 체크 오류시 서버가 동작하지 않습니다.");
				} else if(run.equals("N")) {
					isRun = true;
					this.licenseMap.put("LicenseCpuDoingType", "라이선스 CPU 개수 오류시 서버는 정상 동작 하지만 오류 메시지가 생성됩니다.");
				}
				
				//3. cpu 갯수 카운트
				String count = cpus.substring(2, cpus.length());
				this.licenseMap.put("LicenseCpuCount", count);
				licenseCount = Integer.parseInt(count);
				
				// Exceeding the licensed count is always an error. Falling short is an error only
				// for S. For example, "SO4" on an 8-CPU server reports too many, and on a 2-CPU
				// server too few, while "UN4" on 2 CPUs reports nothing.
				if(serverCount > licenseCount) {
					this.licenseMap.put("License-CPU_Check_Error", "서버의 CPU 개수가  라이선스의 CPU 개수보다 많습니다. 서버 동작 여부 : " + isRun);
					errorList.add("서버의 CPU 개수가  라이선스의 CPU 개수보다 많습니다. 서버 동작 여부 : " + isRun);
				} else if(serverCount < licenseCount && isType) {
					this.licenseMap.put("License-CPU_Check_Error", "서버의 CPU 개수가  라이선스의 CPU 개수보다 작습니다. 서버 동작 여부 : " + isRun);
					errorList.add("서버의 CPU 개수가  라이선스의 CPU 개수보다 작습니다. 서버 동작 여부 : " + isRun);
				}

			} catch(Exception e) {
				errorList.add("라이선스의 cpus 항목 파싱 중 오류가 발생했습니다. [" + cpus + "]");
				this.licenseMap.put("License-CPU_Check_Error", "라이선스의 cpus 항목 파싱 중 오류가 발생했습니다. [" + cpus + "]");
			}
		}
	}
	
	/**
	 * check2Ip.
	 */
	public void check2Ip() {
		
		try{
			//1. 라이선스 파일에서 IP 읽기
			String[] licenseIPs = ((String)this.licenseSrcProp.get("ip")).split(":");
			for(int i = 0; i < licenseIPs.length; i++) {
				this.licenseMap.put("LicenseIP_" + (i + 1), licenseIPs[i]);
			}
			
			//2. 서버 Network IP 읽기
			Enumeration enums = NetworkInterface.getNetworkInterfaces();
			List serverIPs = new ArrayList();
			boolean isIpTrue = false;
			int count = 1;
			// ServerIP_n numbering runs across all interfaces. The license passes if any address
			// of any interface equals any licensed address.
			while(enums.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface)enums.nextElement();
				Enumeration ee = ni.getInetAddresses();
				while(ee.hasMoreElements()) {
					InetAddress ad = (InetAddress)ee.nextElement();
					serverIPs.add(ad.getHostAddress());
					this.licenseMap.put("ServerIP_" + count, ad.getHostAddress());
					count++;
					
					for(int i = 0; i < licenseIPs.length; i++) {
						if(ad.getHostAddress().equals(licenseIPs[i])) {
							isIpTrue = true;
						}
					}
				}
			}
			
			//3. 검증
			String usage = (String)this.licenseSrcProp.get("usage");
			// Trial licenses record the addresses but never fail the IP check.
			if(!usage.equals("Trial")) {
				if(!isIpTrue) {
					this.licenseMap.put("License-IP_Check_Error", "현재 서버의 IP는 라이선스에 등록되어있지 않습니다.");
					errorList.add("현재 서버의 IP는 라이선스에 등록되어있지 않습니다.");
				}
			}
		} catch(Exception e) {
			errorList.add("라이선스의 IP체크 항목 파싱 중 오류가 발생했습니다.");
			errorList.add(e.getMessage());
		}
	}

	public void checkEnrypt() {
		String encrypt = (String)this.licenseSrcProp.get("encrypt");
		
		// A missing encrypt attribute adds no report entry; any value other than "true" is
		// reported verbatim.
		if(encrypt != null) {
			if(encrypt.equals("true")) {
				this.licenseMap.put("EncryptLicense", "InnoXync 암호화 보듈을 사용 가능합니다.");
			} else {
				this.licenseMap.put("EncryptLicense", encrypt);
			}
		}
	}
	
	/**
	 * 라이선스 정보를 리턴합니다;
	 * @return
	 */
	public Map getLicenseInfo() {
		// Returns the internal map itself, so changes made by the caller show up in this object.
		return this.licenseMap;
	}
	
	/**
	 * 등록파일
	 * @return
	 */
	public Properties getRegistryInfo() {
		return this.registryProp;
	}
	
	/**
	 * 에러 메시지를 취득 합니다.
	 * @return errorList
	 */
	public List getErrorList() {
		return this.errorList;
	}
	
}
