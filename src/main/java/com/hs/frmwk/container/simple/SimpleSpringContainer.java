package com.hs.frmwk.container.simple;

import java.io.File;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 
 * SimpleSpringContainer
 * 
 * 以Spring配置文件启动组件的简单容器：每个组件是一个AvalonComponentFactoryBean。
 * 
 */
public class SimpleSpringContainer {

  private String configLocation = null;

  private FileSystemXmlApplicationContext context = null;

  /**
   * 构造函数。
   * 
   * @param configLocation Spring配置文件的路径。
   */
  public SimpleSpringContainer(String configLocation) {
    this.configLocation = configLocation;
  }

  /**
   * 启动：装入Spring配置文件，组件按文件中的顺序启动。
   */
  public void start() {
    // FileSystemXmlApplicationContext reads even "/a/b.xml" from the working folder, so the file
    // is handed over as a file: URL.
    context = new FileSystemXmlApplicationContext(new File(configLocation).toURI().toString());

    Runtime.getRuntime().addShutdownHook(new SpringContainerShutdownHook(this));
  }

  /**
   * 强制关闭：关闭Spring上下文，组件随之停止。
   */
  public void forceShutdown() {
    System.out.println("Shutting down SimpleSpringContainer...");

    if (null != context) {
      context.close();
    }
  }

  /**
   * 启动容器。
   * 
   * @param args Spring配置文件的路径。
   */
  public static void main(String[] args) {
    if (args.length < 1) {
      System.out.println("Usage: java SimpleSpringContainer spring.xml");
      System.exit(1);
    }

    new SimpleSpringContainer(args[0]).start();
  }
}
