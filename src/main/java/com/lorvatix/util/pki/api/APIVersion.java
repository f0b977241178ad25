/*
 * Reports versions as a fixed kit label, then the value from Version.getVersion().
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.Version;

/**
 * 版本信息类
 *
 */
public class APIVersion {

	/**
	 * 获取版本信息
	 */
	public static String getVersion(){
		//获取版本号
		String version = Version.getVersion();
		
		// The CRLF join puts the kit label on the first line.
		return "CertKit-2.0.0.16" + "\r\n" + version;
	}
}
