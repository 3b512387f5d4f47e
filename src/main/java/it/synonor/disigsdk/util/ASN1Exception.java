/*
 * Checked base exception for ASN.1 parsing errors, carrying only a message.
 */
package it.synonor.disigsdk.util;

public class ASN1Exception extends Exception {

	public ASN1Exception(String message) {
		super(message);
	}

}
