/*
 * Shutdown thread that, when run, calls forceShutdown on the SimpleSpringContainer given to its
 * constructor.
 */
package com.hs.frmwk.container.simple;

/**
 * Spring容器的关闭线程。
 */
final class SpringContainerShutdownHook extends Thread {

  private SimpleSpringContainer container;

  /**
   * 构造函数。
   */
  protected SpringContainerShutdownHook(SimpleSpringContainer container) {
    this.container = container;
  }

  /**
   * @see java.lang.Runnable#run()
   */
  public void run() {
    container.forceShutdown();
  }
}
