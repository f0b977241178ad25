package com.melvitix.core.model;

/**
 * 地图网点信息实体类: one branch, ATM, self-service point or merchant of the map XML.
 *
 */
public final class BankInfo {

	public String id;

	public String address1;

	public String address2;

	public String description;

	/**
	 * Latitude and longitude in decimal degrees, as text.
	 */
	public String lat;

	public String lon;

	/**
	 * "label|value||label|value" lines shown on the detail page.
	 */
	public String misc;

	public String phone;

	/**
	 * Marker colour: MKPinAnnotationColorRed, Green, Purple or GreenBlue.
	 */
	public String pin;

	public String title;

	/**
	 * Category: all, atm, branch, selfservice or merchant.
	 */
	public String type;

	public String fax;

	public String email;

	public String website;

}
