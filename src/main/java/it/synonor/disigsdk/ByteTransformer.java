/*
 * Byte-array transformation hook that signature creation hands to the signed-data builder.
 */
package it.synonor.disigsdk;

public class ByteTransformer {
    public byte[] transform(byte[] src) {
        throw null;
    }
}
