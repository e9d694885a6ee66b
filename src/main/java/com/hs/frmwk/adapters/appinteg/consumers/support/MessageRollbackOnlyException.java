/*
 * Unchecked JmsException that the listener container in this package recognises, directly or as an
 * immediate cause, and logs at debug instead of error.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import org.springframework.jms.JmsException;

public class MessageRollbackOnlyException extends JmsException {

 public MessageRollbackOnlyException(String msg) {
  super(msg);
 }

 public MessageRollbackOnlyException(String msg, Throwable cause) {
  super(msg, cause);
 }

 public MessageRollbackOnlyException(Throwable cause) {
  super(cause);
 }

}
