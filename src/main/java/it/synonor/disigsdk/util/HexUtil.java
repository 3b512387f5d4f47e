/*
 * Converts between bytes, hex strings and ints; toHex gives upper case, intToHex lower case, and
 * fromHex takes either case and skips spaces.
 */
package it.synonor.disigsdk.util;

public final class HexUtil {

	// hex index
	private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static final String toHex(byte[] in) {
		return toHexRange(in, 0, in.length);
	}

	/**
	 * The lower-case table output is upper-cased, so byte 0x3c gives "3C"; in must hold offset+len
	 * bytes.
	 */
	public static final String toHexRange(byte[] in, int offset, int len) {
		StringBuffer buf = new StringBuffer(len * 2);
		for (int i = offset; i < offset + len; i++) {
			buf.append(HEX_DIGITS[(in[i] >>> 4) & 0x0F]);
			buf.append(HEX_DIGITS[in[i] & 0x0F]);
		}
		return buf.toString().toUpperCase();
	}

	/**
	 * Big-endian value of the first four bytes, each made unsigned: {00,00,01,02} gives 258; fewer
	 * than four bytes throws.
	 */
	public static int bytesToInt(byte[] bytes) {
		int result = 0;

		for (int i = 0; i < 4; i++) {
			result = (result << 8) | (bytes[i] >= 0 ? bytes[i] : bytes[i] + 256);
		}

		return result;
	}

	public static byte hexCharToByte(char in) {
		byte result;

		if (in >= '0' && in <= '9') {
			result = (byte) (in - '0');
		} else if (in >= 'A' && in <= 'F') {
			result = (byte) (in - 'A' + 10);
		} else if (in >= 'a' && in <= 'f') {
			result = (byte) (in - 'a' + 10);
		} else {
			throw new IllegalArgumentException("Invalid hex digit " + in);
		}

		return result;
	}

	/**
	 * An odd digit count puts the first digit alone in the first byte, so "A BC" gives {0x0A,
	 * 0xBC}.
	 */
	public static byte[] fromHex(String in) {
		String hexString = "";

		// Eliminate all spaces
		for (int i = 0; i < in.length(); i++) {
			if (in.charAt(i) == ' ') {
				continue;
			} else {
				hexString += in.charAt(i);
			}
		}

		byte[] result = new byte[(hexString.length() + 1) / 2];
		int hexStringOffset = 0;
		int resultOffset = 0;

		if ((hexString.length() % 2) == 1) {
			result[resultOffset++] = (byte) hexCharToByte(hexString
					.charAt(hexStringOffset++));
		}

		while (resultOffset < result.length) {
			byte b1 = hexCharToByte(hexString.charAt(hexStringOffset++));
			byte b2 = hexCharToByte(hexString.charAt(hexStringOffset++));
			result[resultOffset++] = (byte) ((b1 << 4) | b2);
		}

		return result;
	}

	/**
	 * Only the first four bytes count, so at least eight digits are needed: "0102" throws,
	 * "000001020A" gives 258.
	 */
	public static int hexToInt(String hex) {
		return bytesToInt(fromHex(hex));

	}

	public static final String intToHex(int integer) {
		StringBuffer buf = new StringBuffer(8);
		for (int i = 0; i < 8; i++) {
			// Int shifts use only the low five bits of the count, so 60 down to 32 act as 28 down
			// to 0 and digits come out most significant first: 255 gives "000000ff".
			buf.append(HEX_DIGITS[(integer >>> (60 - i * 4)) & 0x0F]);
		}
		return buf.toString();
	}

}
