package com.selnenix.utils.common;

import com.selnenix.utils.common.crypto.SeedCipher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;

/**
 * 
 * <pre>
 *  라이선스 작업과 관련한 설치 관리자  
 * </pre>
 */
public class InstallUpdateManager extends UpdateEngine {

	// Install 파일 경로
	private String installPath = "";
	private String serverName = "";

	private ServletContext context = null;
	
	/**
	 * @param installPath
	 */
	public InstallUpdateManager(String installPath) {
		this.installPath = installPath;
	}
	
	/**
	 * @param context
	 * @param installPath
	 */
	public InstallUpdateManager(ServletContext context, String installPath) {
		this.context = context;
		this.installPath = installPath;
	}
	
	/**
	 * <pre>
	 * 서버명
	 * </pre>
	 * @param serverName
	 */
	public void setServer(String serverName) {
		this.serverName = serverName;
	}
	
	/**
	 * <pre>
	 * Install File에 기록할 버전명
	 * </pre>
	 * @param version
	 */
	public void setVersion(String version) {
		// makeHeader puts these bytes right after the 8-byte identifier and before the size field,
		// which leaves room for 4 bytes, as in the default "JS01".
		HEADER_VERSION = version.trim().getBytes();
	}

	
	/**
	 * <pre>
	 * InstallUpdateManager의 초기화 함수 
	 * </pre>
	 * @throws Exception
	 */
	
	public void init(String serverName, String version) throws Exception{
		this.serverName = serverName;
		HEADER_VERSION = version.trim().getBytes();
		// Server name and version are stored first because the no-argument init reads both of
		// them.
		init();
		
	}
	
	/**
	 * <pre>
	 * InstallUpdateManager의 초기화 함수 
	 * </pre>
	 * @throws Exception
	 */
	public void init() throws Exception {
		// The header records the length of the plain install file, not the length of the encrypted
		// body.
		byte[] install = getInstallFile(installPath);
		
		// A null or empty server name stops initialisation with an exception, so HEADER and BODY
		// keep their earlier values.
		if(serverName != null && !serverName.equals("")){
			byte[] k = getByteKey(this.serverName);
			BODY = getEncryptInstall(install, k);
			HEADER = makeHeader(install.length);
		}else{
			throw new Exception("Can not InstallUpdateManager initialized. ServiceName does not exist.");	
		}
	}

	/**
	 * <pre>
	 * Install파일의 HEADER 값 가져오기 
	 * </pre>
	 * @return
	 */
	public byte[] getHeader(){
		return HEADER;
	}
		
	/**
	 * <pre>
	 * Install파일의 BODY 값 가져오기
	 * </pre>
	 * @return
	 */
	public byte[] getBody(){
		return BODY;
	}
		
	/**
	 * <pre>
	 * install file을 읽어 byte[]에 저장하여 리턴.
	 * </pre>
	 * @param fname
	 * @return
	 * @throws IOException
	 */
	public byte[] getInstallFile(String fname) throws IOException {
		
		try {
			InputStream is = null;
			// With a servlet context the path is resolved as a web application resource; without
			// one it is opened as a file path.
			if (context != null) {
				URL url = context.getResource(fname);
				URLConnection conn = url.openConnection();
		        // Caching is turned off so that a replaced install file is read again rather than
		        // served from a cached copy.
		        conn.setUseCaches(false);
		        is = conn.getInputStream();
			} else {
				is = new FileInputStream(fname);
			}

			byte[] b = new byte[0];
			byte[] buffer = new byte[1024];
			byte[] tmp = null;
			int bytesRead = 0;
			// Each chunk grows the result by copying it into a new array. For example, a 2500-byte
			// file is read as chunks of 1024, 1024 and 452 bytes.
			while ((bytesRead = is.read(buffer)) != -1) {
				tmp = new byte[b.length + bytesRead];
				if (b.length != 0)
					System.arraycopy(b, 0, tmp, 0, b.length);

				System.arraycopy(buffer, 0, tmp, b.length, bytesRead);
				b = tmp;
			}
			return b;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * <pre>
	 * install file을 읽어 사이즈를 결정한다.
	 * install파일의 사이즈를 Header에 입력하기 위해 만든 함수.
	 * </pre>
	 * @param fname
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSIZE(String fname) throws Exception {

		byte[] file = getInstallFile(fname);
		int len = file.length;
		System.out.println("file Size ["+len+"]");

		// The length is stored big-endian, most significant byte first. For example, a length of
		// 300 gives 00 00 01 2C.
		HEADER_SIZE[3] = (byte) (len & 0x000000FF); // 최소자리수
		HEADER_SIZE[2] = (byte) ((len & 0x0000FF00) >> 8);
		HEADER_SIZE[1] = (byte) ((len & 0x00FF0000) >> 16);
		HEADER_SIZE[0] = (byte) ((len & 0xFF000000) >> 24); // 최대자리수

		return HEADER_SIZE;
	}

	/**
	 * <pre>
	 * 입력받은 Install파일을 지정한 Key로 암호화 하여 리턴.
	 * </pre>
	 * @param code
	 * @param key
	 * @return
	 */
	private byte[] getEncryptInstall(byte[] code, byte[] key){
		SeedCipher seed = new SeedCipher();
		return seed.encrypt(code, key);
	}

}
