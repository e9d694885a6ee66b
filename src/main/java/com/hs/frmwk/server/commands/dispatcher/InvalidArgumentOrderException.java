package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.xml.dom.Element;

/**
 * Thrown when an operation lists a parameter that is not a file after a file parameter.
 */
public class InvalidArgumentOrderException extends Exception {

	/**
	 * @param params the parameters of the operation, in their order
	 */
	public InvalidArgumentOrderException(Element[] params) {
		super(describe(params));
	}

	private static String describe(Element[] params) {
		StringBuffer sb = new StringBuffer("File parameters must come last:");
		for (int i = 0; i < params.length; i++) {
			sb.append(' ').append(params[i].getAttribute("name")).append('(')
					.append(params[i].getAttribute("type")).append(')');
		}
		return sb.toString();
	}
}
