package com.hs.frmwk.adapters.crypt;

/**
 * Encodes and decodes text.
 */
public interface CodeCrypt
{
	/**
	 * @param szSrc the plain text
	 * @return the encoded text
	 * @throws Exception when it cannot be encoded
	 */
	public String Encode(String szSrc) throws Exception;

	/**
	 * @param szSrc the encoded text
	 * @return the plain text
	 * @throws Exception when it cannot be decoded
	 */
	public String Decode(String szSrc) throws Exception;
}
