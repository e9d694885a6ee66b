/*
 * Thread registered by SimpleContainer.start as a JVM shutdown hook; when run it stops the
 * container's started blocks through forceShutdown.
 */
package com.hs.frmwk.container.simple;

/**
 * 
 * ShutdownHook
 * 
 * SimpleContainer的关闭线程。
 * 
 */
final class ShutdownHook extends Thread {
  private SimpleContainer container;

  /**
   * 构造函数。
   * 
   * @param container
   */
  protected ShutdownHook(SimpleContainer container) {
    this.container = container;
  }

  /**
   * @see java.lang.Runnable#run()
   */
  public void run() {
    container.forceShutdown();
  }
}
