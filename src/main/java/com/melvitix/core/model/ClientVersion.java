package com.melvitix.core.model;

/**
 * 客户端版本实体类.
 *
 */
public final class ClientVersion {

	private String id;

	/**
	 * All fields hold attribute text as read; a missing attribute leaves the field null.
	 */
	private String version;

	private String forceUpgrade;

	private String url;

	private String desc;

	/**
	 * Kept as text; it must be parsed to an int before comparing it with
	 * DeviceInfo2.getAppVersionCode.
	 */
	private String versionCode;

	/**
	 * Gets the version code.
	 *
	 * @return the version code
	 */
	public String getVersionCode() {
		return versionCode;
	}

	/**
	 * Sets the version code.
	 *
	 * @param versionCode
	 *            the new version code
	 */
	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * Gets the version.
	 *
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the id.
	 *
	 * @param id
	 *            the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the force upgrade.
	 *
	 * @return the force upgrade
	 */
	public String getForceUpgrade() {
		return forceUpgrade;
	}

	/**
	 * Sets the version.
	 *
	 * @param version
	 *            the new version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Gets the url.
	 *
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the force upgrade.
	 *
	 * @param forceUpgrade
	 *            the new force upgrade
	 */
	public void setForceUpgrade(String forceUpgrade) {
		this.forceUpgrade = forceUpgrade;
	}

	/**
	 * Gets the desc.
	 *
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Sets the url.
	 *
	 * @param url
	 *            the new url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Sets the desc.
	 *
	 * @param desc
	 *            the new desc
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}
}
