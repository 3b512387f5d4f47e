package it.synonor.disigsdk;

/**
 * What a caller asks of one signature. The CIE provider uses the same signer for every request,
 * so callers pass null.
 */
public class SignRequest {
}
