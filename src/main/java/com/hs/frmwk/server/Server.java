package com.hs.frmwk.server;

/**
 * Marks the server block; it is bound in JNDI under this interface's name.
 */
public interface Server {
}
