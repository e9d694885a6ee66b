package com.hs.frmwk.transform;

/**
 * Gives the configured transformers by name.
 */
public interface TransformerProvider {

	/**
	 * @return the default transformer
	 */
	public Transformer getDefaultTransformer();

	/**
	 * @param name the transformer's name
	 * @return the transformer, or null when none has that name
	 */
	public Transformer getTransformer(String name);
}
