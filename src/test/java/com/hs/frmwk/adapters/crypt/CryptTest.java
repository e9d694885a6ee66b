/*
 * Checks that Crypt returns text unchanged when no class is named in its system property. It also
 * checks that naming a class that cannot be loaded makes the constructor throw
 * ClassNotFoundException, and that a named CodeCrypt is used in both directions. Each case sets
 * the property and then builds a new Crypt.
 */
package com.hs.frmwk.adapters.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CryptTest {

	/** A CodeCrypt as a site would configure: reverses the text. */
	public static class Reverse implements CodeCrypt {
		public String Encode(String s) {
			// Reversing undoes itself, so Decode(Encode(s)) gives s back, which the round-trip
			// assertion relies on.
			return new StringBuilder(s).reverse().toString();
		}

		public String Decode(String s) {
			return new StringBuilder(s).reverse().toString();
		}
	}

	@Test
	public void passesTextThroughUntilACodeCryptIsConfigured() throws Exception {
		try {
			assertEquals("abc", new Crypt().Encode("abc"));
			assertEquals("abc", new Crypt().Decode("abc"));

			System.setProperty(Crypt.PROP_CODE_CRYPT_CLASS, "com.example.Missing");
			try {
				new Crypt();
				fail();
			} catch (ClassNotFoundException expected) {
			}

			System.setProperty(Crypt.PROP_CODE_CRYPT_CLASS, Reverse.class.getName());
			Crypt crypt = new Crypt();
			assertEquals("cba", crypt.Encode("abc"));
			assertEquals("abc", crypt.Decode(crypt.Encode("abc")));
		} finally {
			// Cleared even when an assertion fails, so later tests in the same JVM get the
			// pass-through Crypt.
			System.clearProperty(Crypt.PROP_CODE_CRYPT_CLASS);
		}
	}
}
