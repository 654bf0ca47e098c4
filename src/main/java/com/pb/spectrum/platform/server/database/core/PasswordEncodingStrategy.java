package com.pb.spectrum.platform.server.database.core;

/**
 * Two-way conversion for stored passwords. decode(encode(s)) must yield s.
 */
public interface PasswordEncodingStrategy {

	/** translate the decoded string into the encoded.
	 *
	 * @param decodedString
	 * @return encoded string
	 */
	String encode(String decodedString);

	/** translate the encoded string into the decoded.
	 *
	 * @param encodedString
	 * @return decoded string
	 */
	String decode(String encodedString);
}
