/*
 * ASN.1 exception for an expected object that is absent; end-of-input subclasses it.
 */
package it.synonor.disigsdk.util;

public class ASN1ObjectNotFoundException extends ASN1Exception {

	public ASN1ObjectNotFoundException(String anExpected) {
		super(anExpected);
	}

}
