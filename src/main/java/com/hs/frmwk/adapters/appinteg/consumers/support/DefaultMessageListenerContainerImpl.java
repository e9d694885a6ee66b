/*
 * Overrides Spring's DefaultMessageListenerContainer failure handling so a
 * MessageRollbackOnlyException, thrown directly or as the immediate cause, is logged only at debug
 * level. All other failures keep the error-or-debug split based on whether the container is still
 * active.
 */
package com.hs.frmwk.adapters.appinteg.consumers.support;

import javax.jms.JMSException;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class DefaultMessageListenerContainerImpl extends
  DefaultMessageListenerContainer {

 protected void handleListenerException(Throwable ex) {
  if (ex instanceof JMSException) {
   invokeExceptionListener((JMSException) ex);
  }
  Throwable cause = ex.getCause(); 
  // Only the direct cause is checked, so a rollback-only exception nested two levels deep still
  // reaches the error branch.
  if (ex instanceof MessageRollbackOnlyException) {
   logger.debug("" + ex.getMessage());
  } else if (null != cause && cause instanceof MessageRollbackOnlyException) {
   logger.debug("" + ex.getMessage());
  } else if (isActive()) {
   // Regular case: failed while active.
   logger.error("Execution of JMS message listener failed: " + ex);
  } else {
   // Listener thread failed after container shutdown.
   logger.debug("Listener exception after container shutdown: " + ex);
  }
 } 
 
}
