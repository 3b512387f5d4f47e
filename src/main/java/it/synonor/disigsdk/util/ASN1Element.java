package it.synonor.disigsdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One tag-length-value element. The tag bytes are kept in header and the value in content, and the
 * length is recomputed on encoding.
 */
public class ASN1Element {

	private byte[] header;

	private byte[] content;

	/**
	 * Parses only the first element; any bytes after it are ignored.
	 */
	public ASN1Element(byte[] anSrcBytes) throws ASN1EOFException {

		ByteArrayInputStream aInput = new ByteArrayInputStream(anSrcBytes);

		try {
			parse(aInput);
		} catch (IOException ex) {
			// BAIS.read() throws no exception
			throw new RuntimeException(ex.toString());
		}
	}

	private ASN1Element() {
	}

	public final int getContentLength() {
		return content.length;
	}

	protected void parse(InputStream anInput) throws ASN1EOFException,
			IOException {

		int aLengthByte = 0;

		// read the tag of the type
		ByteArrayOutputStream aToken = new ByteArrayOutputStream();

		// write the first byte of the token
		int aByte = anInput.read();

		if (aByte != -1) {

			aToken.write(aByte);
		}
		// if not, throw exception
		else {
			throw new ASN1EOFException();
		}

		// if the LSB 5 bits of the token are all 1-bits, this is a hint that
		// more bytes follow

		if ((aByte & 0x1F) >= 0x1F) {

			do {
				aByte = anInput.read();

				if (aByte != -1) {

					aToken.write(aByte);
				}
				// if not, throw exception
				else {
					throw new ASN1EOFException();
				}
			}

			// if the MSB is 0, we have finished the tag bytes
			while ((aByte & 0x80) >= 0x80);
		}
		// end if

		this.header = aToken.toByteArray();

		// get the first length byte
		aLengthByte = anInput.read();

		// indefinite length? the content length is determined by the end
		// marker (two zero bytes in a row)
		if (aLengthByte == 0x80) {
			// Content is the nested elements up to the 00 00 pair that follows them, which is
			// dropped; each nested element is read whole and written with a definite length, so a
			// zero pair inside one does not end the content. Example: 80 41 00 42 00 00 00 gives
			// content 41 00 42 00.
			ByteArrayOutputStream aBuffer = new ByteArrayOutputStream();

			// repeat until the EOC is found
			boolean isEOC = false;

			while (!isEOC) {

				ASN1Element aNested = new ASN1Element();
				try {
					aNested.parse(anInput);
				} catch (ASN1EOFException ex) {
					// EOF before the end marker ends the content early
					break;
				}

				// the end marker reads as an element with tag 0 and no content
				if (aNested.header.length == 1 && aNested.header[0] == 0 && aNested.getContentLength() == 0) {
					isEOC = true;
				} else {
					aBuffer.write(aNested.getEncoded());
				}
			}
			// end while
			// copy the result bytes
			content = aBuffer.toByteArray();
		}
		// end if

		// determine the length
		else {
			int aLength;

			// extended length coding?
			if ((aLengthByte & 0x80) == 0x80) {
				// determine number of bytes of the extended length
				int aNumBytes = aLengthByte & 0x7F;

				// read the bytes
				byte[] aBytes = new byte[aNumBytes];
				int aBytesRead = anInput.read(aBytes);

				if (aBytesRead != aNumBytes)
					throw new ASN1EOFException();

				// finally, compute the length
				aLength = 0;
				// Big-endian length. Example: 82 01 F4 gives 0x01F4 = 500.
				for (int i = 0; i < aNumBytes; i++) {
					aLength <<= 8;
					aLength += aBytes[i] & 0xFF;
				}
			} else {
				// short length coding
				aLength = 0x000000FF & aLengthByte;
			}

			// read the content bytes
			ByteArrayOutputStream aBuffer = new ByteArrayOutputStream();
			// Reads one byte at a time, so a truncated value throws instead of giving partial
			// content.
			for (int i = 0; i < aLength; i++) {
				int result = anInput.read();

				if (result == -1) {
					throw new ASN1EOFException();
				}

				aBuffer.write(result);
			}

			// copy the bytes into the wrapped byte array
			content = aBuffer.toByteArray();
		}
	}

	public final byte[] getContent() {
		return content;
	}

	/**
	 * Always writes a definite length, even for an element parsed as indefinite, so the output can
	 * differ from the input.
	 */
	public byte[] getEncoded() {
		byte[] e;
		int length = getContentLength();
		if (length < 128) {
			try {
				ByteArrayOutputStream aEnc = new ByteArrayOutputStream();
				aEnc.write(this.header);
				aEnc.write((byte) length);
				aEnc.write(this.getContent());
				e = aEnc.toByteArray();
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				e = null;
			}
		} else {
			// Example: length 300 needs two octets, so the result is 82 01 2C.
			int temp = length;
			int num_octets = 0;
			while (temp != 0) {
				temp /= 256;
				num_octets++;
			}
			try {
				ByteArrayOutputStream aEnc = new ByteArrayOutputStream();
				aEnc.write(this.header);
				aEnc.write((byte) (128 + num_octets));
				byte[] bytes = new byte[num_octets];
				// big-endian length octets, lowest octet taken each round
				for (int i = 0; i < num_octets; i++) {
					bytes[num_octets - i - 1] = (byte) length;
					length /= 256;
				}
				aEnc.write(bytes);
				aEnc.write(this.getContent());
				e = aEnc.toByteArray();
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				e = null;
			}
		}
		return e;
	}

	@Override
	public String toString() {
		return HexUtil.toHex(this.getEncoded());
	}

}
