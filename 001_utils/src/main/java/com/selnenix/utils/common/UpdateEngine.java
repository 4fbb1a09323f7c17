package com.selnenix.utils.common;

/**
 * 
 * <pre>
 * 입력받은 서버명(String)을 기반으로 Install파일을 암호화하기 위한 키를 만들어 Byte[]값으로 리턴한다.
 * </pre>
 */
public class UpdateEngine {
	private final int KEY_MAX_SIZE = 128;
	private final int KEY_BLOCK_SIZE = 16; 
	
	public byte[] HEADER = new byte[KEY_BLOCK_SIZE]; 
	public byte[] BODY = "".getBytes();
	private final byte[] HEADER_SIFT = "sift.sec".getBytes();
	public byte[] HEADER_VERSION = "JS01".getBytes();
	protected byte[] HEADER_SIZE = new byte[4];

	/**
	 * <pre>
	 * 기본 Key
	 * </pre>
	 * @return
	 */
	public byte[] getByteKey(){
		return new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	}
	
	/**
	 * <pre>
	 * 식별자, 버전, 크기로 Install파일의 HEADER를 만든다.
	 * </pre>
	 * @return
	 */
    public byte[] makeHeader(int size){
    	// The 16-byte header holds the identifier "sift.sec" in bytes 0-7, the version in bytes
    	// 8-11 and the big-endian size in bytes 12-15.
    	byte[] b = new byte[KEY_BLOCK_SIZE];

		for(int i=0;i<HEADER_SIFT.length;i++){
			b[i] = HEADER_SIFT[i];
		}
		
		for(int i=0;i<HEADER_VERSION.length;i++){
			b[HEADER_SIFT.length + i] = HEADER_VERSION[i];
		}
		
		HEADER_SIZE[3] = (byte)(size & 0x000000FF);
		HEADER_SIZE[2] = (byte)((size & 0x0000FF00)>>8);
		HEADER_SIZE[1] = (byte)((size & 0x00FF0000)>>16);
		HEADER_SIZE[0] = (byte)((size & 0xFF000000)>>24);
		
		for(int i=0;i<HEADER_SIZE.length;i++){
			b[HEADER_SIFT.length + HEADER_SIZE.length + i] = HEADER_SIZE[i];
		}
		
		return b;
    }
    
    /**
     * <pre>
     * 입력받은 서버명(String)을 기반으로 Install파일을 암호화하기 위한 키를 만들어 Byte[]값으로 리턴한다.
     * </pre>
     * @param service
     * @return
     */
    public byte[] getByteKey(String service){
    	byte[] k = new byte[KEY_BLOCK_SIZE];
		byte[] serviceBytes = service.getBytes();
		int max_char_size = serviceBytes.length;
		
		// A name of at most 16 bytes is repeated to fill the key, so "ab" gives abab... across all
		// 16 bytes. A name of zero length fails on serviceBytes[0].
		if(serviceBytes.length <= KEY_BLOCK_SIZE){
			for( int i=0, j=0;i<KEY_BLOCK_SIZE;i++){
				k[i] = serviceBytes[j];
				j++;
				j = j < serviceBytes.length ? j : 0;
			}
			
		}else if(serviceBytes.length > KEY_BLOCK_SIZE){
			// A longer name is folded into 16 bytes by XOR, and only its first 128 bytes count.
			// For example, bytes 16-19 of a 20-byte name are XORed onto bytes 0-3.
			if(max_char_size > KEY_MAX_SIZE){
				max_char_size = KEY_MAX_SIZE;	
			}
			
			for(int i =0; i<max_char_size; i++){
				k[i % KEY_BLOCK_SIZE] = (byte)(k[i % KEY_BLOCK_SIZE] ^ serviceBytes[i]);
			}
		} 
		
		return getXORValue(k);
    }
    
    /**
     * <pre>
     * 입력받은 Byte[]와 Default Key(getByteKey())를 XOR하여 입력받은 값(byte[])을 암호화 함.
     * </pre>
     * @param k
     * @return
     */
    public byte[] getXORValue(byte[] k) {
		byte[] defaultKey = getByteKey();
		byte[] result = new byte[KEY_BLOCK_SIZE];
		
		for(int i=0;i<KEY_BLOCK_SIZE;i++){
			result[i] = (byte)(k[i] ^ defaultKey[i]);
		}
		
	   return result;
	}
    
    
     
    /**
     * <pre>
     *  라이센스 체크 
     * </pre>
     * @return
     */
    public boolean checkServer(){
    	
		// INNOXYNC_LICENSE_CHECKED takes precedence, and GAUCE_LICENSE_CHECKED is consulted only
		// when the first property is unset.
		String isLicense = System.getProperty("INNOXYNC_LICENSE_CHECKED");
		if(isLicense == null){
			isLicense = System.getProperty("GAUCE_LICENSE_CHECKED");
		}
		
		// Only the exact lowercase string "true" passes the check; any other value or a missing
		// property returns false.
		if (isLicense != null && isLicense.equals("true")) {
			return true;
		}
		
		return false;
    }
    
   
    
}
