package it.synonor.cieidsdk.nfc

import org.spongycastle.asn1.ASN1Primitive
import org.spongycastle.asn1.ASN1String
import it.synonor.disigsdk.util.HexUtil

object AppUtil {
    /**
     * A DN attribute value written as hex DER (as X500Principal prints values it has no name
     * for, without the leading "#"), e.g. "0C044E6F6D65", gives its text, "Nome".
     */
    @JvmStatic
    fun decodeDnValue(hex: String): String {
        val value = ASN1Primitive.fromByteArray(HexUtil.fromHex(hex))
        return if (value is ASN1String) value.string else String(value.encoded)
    }
}
