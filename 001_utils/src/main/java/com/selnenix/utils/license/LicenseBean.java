/*
 * Holds license details beside matching server facts, such as CPU count and IP list, as plain
 * mutable fields with one getter and one setter for each. Every value, counts and dates included,
 * is kept as a String or String array, and no setter parses or checks its input, so any comparison
 * of license values against server values is left to the caller.
 */
package com.selnenix.utils.license;

/**
 * 
 * <pre>
 * 라이센스 정보에 대한 구조 
 * </pre>
 */
public class LicenseBean {
	
	/** 라이센스 버전 정보 */
	private String licenseVersion;
	
	/** 발급받은 라이센스 상세 정보 */
	private String licenseInfo;

	/** 서버 설치시간 */
	private String serverInstallDate;
	
	/** 라이센스 발급 시간 */
	private String licenseIssueDate;
	
	/** 라이센스 검사 정보 */
	private String licenseCheck;
	
	/** 라이센스 날짜 */
	private String licenseDate;
	
	/** 라이센스 CPU 개수 */
	private String licenseCpuCount;
	
	/** 서버 CPU 개수 */
	private String serverCpuCount;
	
	/** 라이센스 CPU 검사 타입 */
	private String licenseCpuCheckType;
	
	/** 라이센스 CPU 처리 타입 */
	private String licenseCpuDoingType;
	
	/** 라이센스 IP 정보 */
	private String[] licenseIPList;
	
	/** 서버 IP 정보 */
	private String[] serverIPList;
	
	/**
	 * Returns null until setLicenseVersion has been called, as every getter here does for its
	 * field.
	 */
	public String getLicenseVersion() {
		return licenseVersion;
	}

	public void setLicenseVersion(String licenseVersion) {
		this.licenseVersion = licenseVersion;
	}

	public String getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(String licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public String getServerInstallDate() {
		return serverInstallDate;
	}

	public void setServerInstallDate(String serverInstallDate) {
		this.serverInstallDate = serverInstallDate;
	}

	public String getLicenseIssueDate() {
		return licenseIssueDate;
	}

	public void setLicenseIssueDate(String licenseIssueDate) {
		this.licenseIssueDate = licenseIssueDate;
	}

	public String getLicenseCheck() {
		return licenseCheck;
	}

	public void setLicenseCheck(String licenseCheck) {
		this.licenseCheck = licenseCheck;
	}

	public String getLicenseDate() {
		return licenseDate;
	}

	public void setLicenseDate(String licenseDate) {
		this.licenseDate = licenseDate;
	}

	/**
	 * The count comes back as text, so comparing it with getServerCpuCount needs the caller to
	 * parse both; a non-numeric value is stored without complaint.
	 */
	public String getLicenseCpuCount() {
		return licenseCpuCount;
	}

	public void setLicenseCpuCount(String licenseCpuCount) {
		this.licenseCpuCount = licenseCpuCount;
	}

	public String getServerCpuCount() {
		return serverCpuCount;
	}

	public void setServerCpuCount(String serverCpuCount) {
		this.serverCpuCount = serverCpuCount;
	}

	public String getLicenseCpuCheckType() {
		return licenseCpuCheckType;
	}

	public void setLicenseCpuCheckType(String licenseCpuCheckType) {
		this.licenseCpuCheckType = licenseCpuCheckType;
	}

	public String getLicenseCpuDoingType() {
		return licenseCpuDoingType;
	}

	public void setLicenseCpuDoingType(String licenseCpuDoingType) {
		this.licenseCpuDoingType = licenseCpuDoingType;
	}

	/**
	 * Returns the same array given to setLicenseIPList, not a copy, so writing into it changes
	 * this bean.
	 */
	public String[] getLicenseIPList() {
		return licenseIPList;
	}

	/**
	 * Keeps the caller's array by reference; null is accepted and later returned as null.
	 */
	public void setLicenseIPList(String[] licenseIPList) {
		this.licenseIPList = licenseIPList;
	}

	public String[] getServerIPList() {
		return serverIPList;
	}

	/**
	 * Stores the array by reference, as setLicenseIPList does, so later changes by the caller show
	 * through getServerIPList.
	 */
	public void setServerIPList(String[] serverIPList) {
		this.serverIPList = serverIPList;
	}

	
	
	
}
