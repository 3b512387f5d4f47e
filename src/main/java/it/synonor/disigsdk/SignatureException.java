/*
 * A checked exception that carries a numeric error code, readable through getErrorCode and
 * appended to the message as "Error n. <code>".
 */
package it.synonor.disigsdk;

public class SignatureException extends Exception {

    private long errorCode;

    public SignatureException(long errorCode, String message) {
        super(message + " Error n. " + errorCode);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public SignatureException(long errorCode) {
        super("Error n. " + errorCode);
        this.errorCode = errorCode;
    }
}
