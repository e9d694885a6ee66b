package com.hs.frmwk.container.simple;

import com.hs.frmwk.server.config.ConfigurationImpl;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * 
 * SimpleContainer
 * 
 * 简单组件容器。
 * 
 */
public class SimpleContainer
  implements ServiceManager {

  private Element assemblyRoot = null;

  private Element configRoot = null;

  /**
   * Blocks in start order, used by forceShutdown.
   */
  private Vector blockVector = null;

  private Hashtable blockMap = null;

  /**
   * Maps a dependency role to the service name that supplies it; shared by all blocks, so a role
   * declared twice keeps the last mapping.
   */
  private Hashtable depMap = null;

  /**
   * 构造函数。
   * 
   * @param assemblyRoot
   * @param configRoot
   */
  public SimpleContainer(Element assemblyRoot, Element configRoot) {
    this.assemblyRoot = assemblyRoot;
    this.configRoot = configRoot;
  }

  /**
   * 启动。
   * 
   * @throws Exception
   */
  public void start()
    throws Exception {
    blockMap = new Hashtable();
    depMap = new Hashtable();
    blockVector = new Vector();

    // 取装入类的类装入器对象。

    ClassLoader cl = Thread.currentThread().getContextClassLoader();

    // 装入组件。

    int blockCount = assemblyRoot.getChildCount();

    // Blocks are started one at a time in document order, so during its own lifecycle a block can
    // only look up services of blocks listed before it.
    try {
      for (int i = 0; i < blockCount; i++) {
        Element block = assemblyRoot.childAt(i);

        String blockName = block.getAttribute("name");
        String blockClassName = block.getAttribute("class");

        // 创建一个实例。

        Object blockObject = cl.loadClass(blockClassName).newInstance();

        // 取组件提供的服务名称。

        String serviceName = getServiceName(cl, blockClassName);

        // Hashtable rejects null keys, so a block whose .xinfo names no service makes start fail
        // here; a duplicate service name hides the earlier block from lookup.
        blockMap.put(serviceName, blockObject);

        // 取到组件的配置参数。

        Element confElem = configRoot.getChild(blockName);

        // Configuration is found by the block's name attribute, not by its service name.
        ConfigurationImpl conf = new ConfigurationImpl(confElem);

        // 调用ContainerUtil来初始化、配置、启动组件。

        ContainerUtil.service(blockObject, this);
        ContainerUtil.configure(blockObject, conf);
        ContainerUtil.initialize(blockObject);

        // 启动组件。

        ContainerUtil.start(blockObject);
        blockVector.add(blockObject);
      }
    } catch (Exception e) {
      forceShutdown();
      throw e;
    }

    // 添加ShutdownHook。

    ShutdownHook hook = new ShutdownHook(this);

    // Registered only after every block started; if start throws midway, the blocks already
    // started have been stopped above instead.
    Runtime.getRuntime().addShutdownHook(hook);
  }

  /**
   * 判断有无对应的KEY的服务。
   * 
   * @param key 键值。
   * @return 是否有该服务。
   */
  public boolean hasService(String key) {
    return null != lookup(key);
  }

  /**
   * 获得服务。
   * 
   * @param key 键值。
   * @return 服务，没有时为null。
   */
  public Object lookup(String key) {
    Object v = null;

    // Tries the key as a service name first, then as a role through depMap.
    v = blockMap.get(key);

    if (null == v) {
      String service = (String) depMap.get(key);

      if (null != service) {
        v = blockMap.get(service);
      }
    }

    return v;
  }

  /**
   * 释放服务。
   * 
   * @param object 服务对象。
   */
  public void release(Object object) {
  }

  /**
   * 强制关闭SimpleContainer。
   */
  public void forceShutdown() {
    System.out.println("Shutting down SimpleContainer...");

    // Stops in reverse start order and ignores failures so one block cannot keep the rest running;
    // components are not disposed.
    for (int i = blockVector.size() - 1; i >= 0; i--) {
      Object blockObject = blockVector.get(i);

      try {
        ContainerUtil.stop(blockObject);
      } catch (Exception e) {
      }
    }
  }

  /**
   * 取该组件向外提供的服务名称，并记录其依赖的服务。
   * 
   * @param cl ClassLoader。
   * @param blockClassName 类名。
   * @return 服务名称。
   */
  private String getServiceName(ClassLoader cl, String blockClassName) {
    String serviceName = null;

    InputStream is = null;
    BufferedInputStream bis = null;

    try {
      // Extra 6 characters fit ".xinfo"; "a.b.C" becomes "a/b/C.xinfo".
      StringBuffer resPathBuf = new StringBuffer(blockClassName.length() + 6);

      String[] nodes = StringUtils.split(blockClassName, ".");

      int nodeLen = (null == nodes ? 0 : nodes.length);

      for (int i = 0; i < nodeLen; i++) {
        resPathBuf.append(nodes[i]);

        if (i < nodeLen - 1) {
          resPathBuf.append('/');
        }
      }

      resPathBuf.append(".xinfo");

      System.out.println("resPath: " + resPathBuf.toString());

      // 按类名路径找到.xinfo资源文件。

      is = cl.getResourceAsStream(resPathBuf.toString());
      bis = new BufferedInputStream(is);

      Parser parser = new ParserImpl();

      parser.parse(bis);

      Element root = parser.getDocumentElement();

      // 取该组件提供的服务。

      Element serviceNameElem = XPathUtil.selectSingleElement(root, "services/service");

      if (null != serviceNameElem) {
        serviceName = serviceNameElem.getAttribute("name");
      }

      // 取该组件依赖的服务。

      Element[] deps = XPathUtil.selectElements(root, "dependencies/dependency");

      int depLen = (null == deps ? 0 : deps.length);

      for (int i = 0; i < depLen; i++) {
        Element dep = deps[i];

        Element role = dep.getChild("role");
        Element service = dep.getChild("service");

        // A dependency without role or service throws here, which fails the block's start.
        depMap.put(role.getText(), service.getAttribute("name"));
      }
    } catch (Exception e) {
      throw new RuntimeException("Cannot read block descriptor of " + blockClassName, e);
    } finally {
      if (null != bis) {
        try {
          bis.close();
        } catch (Exception e) {
        }
      }

      if (null != is) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    }

    return serviceName;
  }

  /**
   * 启动容器。
   * 
   * @param args assembly.xml与config.xml的路径。
   * @throws Exception
   */
  public static void main(String[] args)
    throws Exception {
    Element assembly = (args.length < 2) ? null : getRootFromFile(args[0]);
    Element config = (args.length < 2) ? null : getRootFromFile(args[1]);

    if (null == assembly || null == config) {
      displayUsage();
      System.exit(1);
    }

    new SimpleContainer(assembly, config).start();
  }

  /**
   * 显示用法。
   */
  private static void displayUsage() {
    System.out.println("Usage: java SimpleContainer assembly.xml config.xml");
  }

  /**
   * 从文件取根元素。
   * 
   * @param path 路径。
   * @return 元素。
   */
  private static Element getRootFromFile(String path) {
    // Returns null on any read or parse failure; the exception is discarded.
    Element root = null;

    File file = new File(path);

    FileInputStream fis = null;
    BufferedInputStream bis = null;

    try {
      Parser p = new ParserImpl();

      fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);

      p.parse(bis);

      root = p.getDocumentElement();
    } catch (Exception e) {
    } finally {
      if (null != bis) {
        try {
          bis.close();
        } catch (Exception e1) {
        }
      }

      if (null != fis) {
        try {
          fis.close();
        } catch (Exception e1) {
        }
      }
    }

    return root;
  }
}
