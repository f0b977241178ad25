/*
 * Holds one mutable type label, initially null, which X509Cert fills in while reading an
 * extension.
 */
package com.lorvatix.util.pki.cert;

class DERObjectType
{
	private String Type;
    final X509Cert owner;
	
	DERObjectType(X509Cert owner) {
		this.owner = owner;
		this.Type = null;
	}
	
	public String GetType()
	{
		return Type;
	}
	
	public void SetType(String Type)
	{
		this.Type = Type;
	}
}
