/*
 * Holds one bank entry in public fields, which BankInfoParser fills from XML attributes.
 */
package com.melvitix.core.model;

/**
 * 银行信息实体类.
 *
 */
public final class BankInformation {

	public String bankId;

	public String icon;

	public String name;

	public String bankUrl;

	public String bankIp;

	/**
	 * BankInfoParser never sets this, so parsed entries keep 0.
	 */
	public int bankIndex;

	public String bandNameFirstChar;

}
