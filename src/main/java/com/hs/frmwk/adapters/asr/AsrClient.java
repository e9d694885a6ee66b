/*
 * An empty class with no fields or methods.
 */
package com.hs.frmwk.adapters.asr;

public class AsrClient {
}
