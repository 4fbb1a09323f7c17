package com.selnenix.utils;

/**
 * 
 * <pre>
 * 프레임 워크  Version 정보
 * </pre>
 */
public class UtilsVersion {
	/**
	 * <pre>
	 * sift_utils Version 정보
	 * </pre>
	 */
	public final static String UTILS_VERSION = "1.0.0.4";
	
	
}
