/*
 * Spring factory bean that builds one Avalon-style component from a class name and runs its
 * lifecycle once Spring has set its properties. afterPropertiesSet lets the Spring base class call
 * createInstance, which stores the new object in blockInstance. It then reads an optional XML
 * configuration resource and picks the child named by blockName, or else the bean name. Next it
 * drives service, configure, property setting, initialize and start in that order. The bean itself
 * is the ServiceManager handed to the component, answering lookups from dependencyMap, and
 * destroyInstance stops and then disposes the same stored object.
 */
package com.hs.frmwk.container.simple;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.core.io.Resource;

public class AvalonComponentFactoryBean
  extends AbstractFactoryBean
  implements ServiceManager, BeanNameAware {

  protected final Log logger = LogFactory.getLog(getClass());

  protected String beanName;

  protected String blockName;

  protected String className;

  /**
   * Set as a side effect of setClassName so getObjectType can answer before any instance exists;
   * stays null if loading failed.
   */
  protected Class objectType;

  protected Resource configLocation;

  protected Configuration blockConfiguration;

  protected Object blockInstance;

  protected Map propertyMap;

  /**
   * Maps a role key to the object returned by lookup; the component reaches these through the
   * ServiceManager passed in ContainerUtil.service.
   */
  protected Map dependencyMap;

  public void setBlockName(String blockName) {
    this.blockName = blockName;
  }

  public String getBlockName() {
    return blockName;
  }

  public void setClassName(String className) {
    this.className = className;

    try {
      // A load failure is only logged, leaving objectType null; createInstance loads the class
      // again and fails on its own.
      this.objectType = getClass().getClassLoader().loadClass(this.className);
    } catch (Exception e) {
      logger.error("Failed to load class: " + this.className + ", " + e);
    }
  }

  public String getClassName() {
    return className;
  }

  public void setConfigLocation(Resource configLocation) {
    this.configLocation = configLocation;
  }

  public Resource getConfigLocation() {
    return configLocation;
  }

  public void setPropertyMap(Map propertyMap) {
    this.propertyMap = propertyMap;
  }

  public Map getPropertyMap() {
    return propertyMap;
  }

  public void setDependencyMap(Map dependencyMap) {
    this.dependencyMap = dependencyMap;
  }

  public Map getDependencyMap() {
    return dependencyMap;
  }

  /**
   * @see org.springframework.beans.factory.BeanNameAware#setBeanName(java.lang.String)
   */
  public void setBeanName(String beanName) {
    this.beanName = beanName;
  }

  /**
   * @see org.springframework.beans.factory.InitializingBean
   */
  public void afterPropertiesSet() {
    try {
      // Because isSingleton returns true, the Spring base class creates the singleton here through
      // createInstance, which fills blockInstance; an error is only logged and later shows up as
      // the "must be singleton" exception because blockInstance stays null.
      super.afterPropertiesSet();
    } catch (Exception e) {
      logger.error("Failed to super.afterPropertiesSet(): " + e);
    }

    // 加载配置文件。

    if (null != configLocation) {
      InputStream in = null;

      try {
        in = configLocation.getInputStream();

        DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();

        Configuration rootConfig = builder.build(in);

        // Example: with blockName "db" the child element named db is used; without it, a bean
        // named "dataSource" uses the child named dataSource.
        if (null != blockName) {
          blockConfiguration = rootConfig.getChild(blockName);
        } else {
          blockConfiguration = rootConfig.getChild(beanName);
        }
      } catch (Exception e) {
        logger.error("Failed to load configuration: " + configLocation + ", " + e);
        throw new RuntimeException("Failed to load configuration: " + configLocation, e);
      } finally {
        if (null != in) {
          try {
            in.close();
          } catch (Exception e) {
          }
        }
      }
    }

    // 调用ContainerUtil来初始化、配置、启动组件。

    if (null != blockInstance) {
      try {
        // The component gets its services before configure, and properties from propertyMap are
        // applied after configure but before initialize and start.
        ContainerUtil.service(blockInstance, this);

        if (null != blockConfiguration) {
          ContainerUtil.configure(blockInstance, blockConfiguration);
        }

        // 设置属性。

        if (null != propertyMap) {
          try {
            Iterator it = propertyMap.keySet().iterator();

            while (it.hasNext()) {
              String key = (String) it.next();

              Object value = propertyMap.get(key);

              // Keys must be Strings; the first failing property stops the remaining ones and the
              // lifecycle.
              PropertyUtils.setProperty(blockInstance, key, value);
            }
          } catch (Exception pe) {
            logger.error("Failed to set properties of bean: " + pe);
            // Rethrown so the outer handler wraps it and bean creation fails instead of the
            // component starting half-configured.
            throw pe;
          }
        }

        ContainerUtil.initialize(blockInstance);
        ContainerUtil.start(blockInstance);
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.error("Failed to manage by avalon container util.", e);
        } else {
          logger.error("Failed to manage by avalon container util: " + e);
        }
        throw new RuntimeException("Failed to manage by avalon container util.", e);
      }
    } else {
      // Reached when createInstance produced nothing, for example when the class could not be
      // loaded or instantiated.
      throw new RuntimeException("AvalonComponentFactoryBean must be singleton!");
    }
  }

  /**
   * @see org.springframework.beans.factory.config.AbstractFactoryBean#isSingleton()
   */
  public boolean isSingleton() {
    return true;
  }

  /**
   * @see org.springframework.beans.factory.FactoryBean#getObjectType()
   */
  public Class getObjectType() {
    return objectType;
  }

  /**
   * @see org.springframework.beans.factory.config.AbstractFactoryBean#createInstance()
   */
  protected Object createInstance() {
    try {
      // Uses the no-argument constructor; any failure is logged and null is returned, which
      // afterPropertiesSet turns into an error.
      blockInstance = getClass().getClassLoader().loadClass(className).newInstance();

      if (logger.isDebugEnabled()) {
        logger.debug("blockInstance: " + blockInstance);
      }
    } catch (Exception e) {
      logger.error("Failed to create an instance: " + e);
    }

    return blockInstance;
  }

  /**
   * @see org.springframework.beans.factory.config.AbstractFactoryBean#destroyInstance(java.lang.Object)
   */
  protected void destroyInstance(Object instance) {
    try {
      // Acts on the stored blockInstance, which is the same object the base class created through
      // createInstance and passes in as instance, since this bean is always a singleton.
      ContainerUtil.stop(blockInstance);
      ContainerUtil.dispose(blockInstance);
    } catch (Exception e) {
      logger.error("Failed to destory component: " + e);
    }
  }

  /**
   * @see org.apache.avalon.framework.service.ServiceManager#hasService(java.lang.String)
   */
  public boolean hasService(String key) {
    return null != lookup(key);
  }

  /**
   * @see org.apache.avalon.framework.service.ServiceManager#lookup(java.lang.String)
   */
  public Object lookup(String key) {
    Object v = null;
    try {
      // A null dependencyMap throws here and is caught, so lookup returns null and hasService
      // returns false.
      v = dependencyMap.get(key);
    } catch (Exception e) {
      logger.error("Failed to look up component: " + e);
    }
    return v;
  }

  /**
   * @see org.apache.avalon.framework.service.ServiceManager#release(java.lang.Object)
   */
  public void release(Object object) {
  }
}
