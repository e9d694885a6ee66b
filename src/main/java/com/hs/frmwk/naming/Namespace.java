package com.hs.frmwk.naming;

import javax.naming.NameParser;

/**
 * The naming conventions shared by all contexts of one tree. A namespace
 * parses the names given to its contexts.
 */
public interface Namespace extends NameParser {
}
