/*
 * Thrown by ASN1Element parsing when input ends before an element completes.
 */
package it.synonor.disigsdk.util;

public class ASN1EOFException extends ASN1ObjectNotFoundException {

	public ASN1EOFException() {
		super("EOF reached");
	}
}
