package com.hs.frmwk.server;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.shell.Shell;
import com.hs.frmwk.util.PropUtils;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Initialize Log4j, directories, naming and etc..
 */
public class DefaultServerInitializer extends AbstractAvalonComponent
implements ServerInitializer, Configurable, Initializable, Serviceable {

  /**
   * This stays null until initLog4j runs. makeDirectories and setInitialContext log through it, so
   * initialize sets it up before calling them.
   */
  static Logger logger = null;

  /** directories for making */
  private String[] mkdirs = null;

  /** log4j properties file path */
  private String log4jPropPath = null;

  /** naming service enable/disable flag */
  private boolean namingDisabled = false;

  /** JNDI's java.naming.factory.initial property value */
  private String namingFactoryInitialProp = "";

  /** shell's source path */
  private String shellSource = null;

  /** shell object */
  private Shell shell = null;

  /** DataChecksum classes resource */
  private String dataChecksumResource = "";

  /** default DataChecksum instance */
  private String defaultDataChecksumName = "";

  /** DataChekcum names */
  private String[] dataChecksumNames = null;

  /** DataChekcum class names */
  private String[] dataChecksumClassNames = null;

  /**
   * Avalon lifecycle
   */
  @Override
  public void configure(Configuration defConfiguration)
  throws ConfigurationException {
    // Log4j is configured from the local configuration first, so that the repository lookup below
    // can already log. It is retried on the resolved configuration only if the local one gave no
    // path.
    boolean log4jInitialized = false;

    // check the log properties
    log4jPropPath = StringUtils.replaceByProperties(
                        defConfiguration.getChild("log").getAttribute("properties", ""));
    if(null != log4jPropPath && !"".equals(log4jPropPath)) {
      log4jInitialized = true;
      // before checking configuration
      initLog4j();
    }
    
    // get configuration from config repository
    Configuration configuration = null;    
    String systemId = StringUtils.replaceByProperties(
                          defConfiguration.getAttribute("extern",""));
    // An empty "extern" value, or a repository that returns null, leaves the local configuration
    // in use.
    if (!"".equals(systemId)) {
      configuration = ConfigurationRepository.getConfiguration(systemId, 
                          defConfiguration.getName());
    }
    if (null == configuration) {
      configuration = defConfiguration;
    }        
    
    // check the log properties
    if(!log4jInitialized) {
      log4jPropPath = StringUtils.replaceByProperties(
	      configuration.getChild("log").getAttribute("properties", ""));
      if(null != log4jPropPath && !"".equals(log4jPropPath)) {
        log4jInitialized = true;
        // before checking configuration
        initLog4j();
      }
    }

    // Properties setting
    Configuration propsConf = configuration.getChild("properties");

    // Files listed in "loads" are copied into System properties. A file that fails to load is
    // skipped silently and the rest still load. A name repeated in a later file overwrites the
    // earlier value.
    String loads = propsConf.getAttribute("loads", "");
    String loadEncoding = propsConf.getAttribute("load-encoding", "");
    String[] loadPaths = StringUtils.split(loads, ",");
    for(int i=0; i<loadPaths.length; i++) {
      try {
        String loadPath = StringUtils.replaceByProperties(loadPaths[i].trim());
        PropUtils pu = null;
        if("".equals(loadEncoding)) {
          pu = new PropUtils(loadPath);
        }
        else {
          pu = new PropUtils(loadPath, loadEncoding);
        }
        Properties props = pu.getProperties();
        Enumeration enu = props.propertyNames();
        while(enu.hasMoreElements()) {
          String propName = (String)enu.nextElement();
          String propValue = props.getProperty(propName);
          if((null != propName) && (null != propValue)) {
            // set to System Properties
            System.setProperty(propName, propValue);
          }
        }
      }
      catch(Exception e) {
        // ignore if failed to load properties file.
      }
    }
    // Child elements are applied after the files, so they override file values with the same name.
    // getAttribute without a default throws ConfigurationException when "name" or "value" is
    // missing.
    Configuration[] propConfs = propsConf.getChildren();
    if(null != propConfs) {
      for(int i=0; i!=propConfs.length; i++) {
        String name = propConfs[i].getAttribute("name");
        String value = StringUtils.replaceByProperties(propConfs[i].getAttribute("value"));
        // set to System Properties
        System.setProperty(name, value);
      }
    }

    // mkdirs setting
    Configuration mkdirsConf = configuration.getChild("mkdirs");
    Configuration[] mkdirItems = mkdirsConf.getChildren();
    // The array always has one entry per child, so makeDirectories never sees a null array after
    // configure. A child without "path" gives an empty string.
    mkdirs = new String[mkdirItems.length];
    for(int i=0; i!=mkdirItems.length; i++) {
      mkdirs[i] = StringUtils.replaceByProperties(
                      mkdirItems[i].getAttribute("path", ""));
    }

    // naming service enable/disable
    namingDisabled = configuration.getChild("naming").getAttributeAsBoolean("disabled", false);
    // factory class name for initial contacting
    namingFactoryInitialProp =
        configuration.getChild("naming").getChild("factory-initial").getValue();

    // bean shell
    // check the shell source property
    shellSource = StringUtils.replaceByProperties(
      configuration.getChild("shell").getChild("source").getValue());

    // data checksum
    dataChecksumResource = configuration.getChild("datachecksums").getAttribute("resource");
    defaultDataChecksumName = configuration.getChild("datachecksums").getAttribute("default");    
    Configuration[] dcs = configuration.getChild("datachecksums").getChildren();
    // A null child array gives zero-length arrays, so the binding loop in initialize runs zero
    // times instead of failing.
    int dcCount = null == dcs ? 0 : dcs.length;
    dataChecksumNames = new String[dcCount];
    dataChecksumClassNames = new String[dcCount];
    for(int i=0; i<dcCount; i++) {
      dataChecksumNames[i] = dcs[i].getAttribute("name");
      dataChecksumClassNames[i] = dcs[i].getAttribute("class");
    }
  }

  @Override
  public void initialize() throws Exception {
    // When configure found no log4j path, this only obtains a logger and leaves Log4j
    // unconfigured.
    if(null == logger) {
      // initialize Log4j
      initLog4j();
    }

    // initialize directories
    makeDirectories();

    // The shell and the checksum map are bound only when naming is enabled. The shell source still
    // runs either way.
    if(!namingDisabled) {
      // initialize naming context
      setInitialContext();

      // bind shell to naming context
      if(null != shell) {
        try {
          // rebind replaces any earlier binding under the same name. This instance is bound under
          // the ServerInitializer class name.
          InitialContext context = new InitialContext();
          // bind shell instance
          context.rebind("shell", shell);
          // bind me to access from java space
          context.rebind(ServerInitializer.class.getName(), this);
        }
        catch(Exception e) {
          logger.warn("Cannot bind shell!", e);
        }
      }
      else {
        logger.warn("shell is null!");
      }

      // bind data checksums to naming context
      HashMap checksumMap = new HashMap();
      int dcCount = dataChecksumNames.length;
      for(int i=0; i<dcCount; i++) {
        Class dcClazz = null;
        try {
          dcClazz = Thread.currentThread().getContextClassLoader()
                        .loadClass(dataChecksumClassNames[i]);
        }
        catch(Exception e) {
          logger.warn("Cannot find class: " + dataChecksumClassNames[i]);
        }
        // Classes that fail to load are left out of the map after a warning. The default name gets
        // a second entry, "default.checksum", that points to the same class.
        if(null != dcClazz) {
          if(defaultDataChecksumName.equals(dataChecksumNames[i])) {
            checksumMap.put("default.checksum", dcClazz);
          }
          checksumMap.put(dataChecksumNames[i], dcClazz);
        }
      }
      try {
        InitialContext context = new InitialContext();
        context.rebind(dataChecksumResource, checksumMap);
      }
      catch(Exception e) {
        logger.warn("Cannot bind datachecksum class map!", e);
      }
    }

    // initialize shell
    if((null != shellSource) && !"".equals(shellSource)) {
      // A null shell makes both calls throw. Each is caught and logged, so initialize still
      // completes.
      try {
        shell.setOut(System.out);
        shell.setErr(System.err);
      }
      catch(Exception e) {
        logger.warn("Cannot set stdout and stderr!", e);
      }
      try {
        shell.source(shellSource);
      }
      catch(Exception e) {
        logger.warn("Cannot exec bean shell!", e);
      }
    }
    else {
      logger.warn("shellsource is not set!");
    }
  }

  /**
   * Servicable
   */
  @Override
  public void service(ServiceManager manager) throws ServiceException {
    // Avalon calls this before configure and initialize, so the shell is known before it is bound
    // or sourced.
    shell = (Shell)manager.lookup("SHELL");
  }

  /**
   * Initialize server
   */
  @Override
  public void initServer() {
    // nothing to do
  }

  /**
   * make directories specified in server configuration file
   */
  private void makeDirectories() {
    logger.info("Initializing Directories...");
    for(int i=0; i!=this.mkdirs.length; i++) {
      try {
        File dir = new File(this.mkdirs[i]);
        // Existing directories are skipped. mkdirs also creates missing parents. Any failure is
        // ignored, and the remaining paths are still tried.
        if(! (dir.exists() && dir.isDirectory()) ) {
          dir.mkdirs();
        } // if
      } catch(Exception e) {
        // ignore
      } // catch
    } // for
  } // makeDirectories Method

  private void initLog4j() {
    // This goes to stdout because the logger may not exist yet.
    System.out.println("Initializing Log4j configuration...");
    try {
      if(null != log4jPropPath && !"".equals(log4jPropPath)) {
        FileInputStream fis = new FileInputStream(log4jPropPath);
        try {
          BufferedInputStream bis = new BufferedInputStream(fis);
          Properties props = new Properties();
          props.load(bis);
          PropertyConfigurator.configure(props);
          bis.close();
        }
        finally {
          fis.close();
        }
      }
      // The logger is assigned even when no properties file is given, so later logging has a
      // target.
      logger = Logger.getLogger(this.getClass());
    }
    catch(Exception e) {
      e.printStackTrace();
      logger = Logger.getLogger(this.getClass());
    }
  }

  /**
   * Bind naming context
   */
  private void setInitialContext() {
    // Called only after the logger exists.
    logger.info("Initializing Naming Context...");
    // factory class name for initial contacting
    if(!"".equals(namingFactoryInitialProp)) {
      // This must be set before the InitialContext below, which reads it. An empty value keeps
      // whatever the JVM already has.
      System.setProperty("java.naming.factory.initial", namingFactoryInitialProp);
    }
    try {
      // The context is discarded. Creating it only checks that naming can start, and a failure is
      // logged.
      new InitialContext();
    }
    catch(Exception e) {
      logger.warn("Cannot initialize Naming Context!", e);
    }
  }

  /**
   * @param mkdirs The mkdirs to set.
   */
  public void setMkdirs(String[] mkdirs) {
    this.mkdirs = mkdirs;
  }

  /**
   * @return Returns the mkdirs.
   */
  public String[] getMkdirs() {
    return mkdirs;
  }

  /**
   * @param log4jPropPath The log4jPropPath to set.
   */
  public void setLog4jPropPath(String log4jPropPath) {
    this.log4jPropPath = log4jPropPath;
  }

  /**
   * @return Returns the log4jPropPath.
   */
  public String getLog4jPropPath() {
    return log4jPropPath;
  }

  /**
   * @param namingDisabled The namingDisabled to set.
   */
  public void setNamingDisabled(boolean namingDisabled) {
    this.namingDisabled = namingDisabled;
  }

  /**
   * @return Returns the namingDisabled.
   */
  public boolean getNamingDisabled() {
    return namingDisabled;
  }

  /**
   * @param namingFactoryInitialProp The namingFactoryInitialProp to set.
   */
  public void setNamingFactoryInitialProp(String namingFactoryInitialProp) {
    this.namingFactoryInitialProp = namingFactoryInitialProp;
  }

  /**
   * @return Returns the namingFactoryInitialProp.
   */
  public String getNamingFactoryInitialProp() {
    return namingFactoryInitialProp;
  }

  /**
   * @param shellSource The shellSource to set.
   */
  public void setShellSource(String shellSource) {
    this.shellSource = shellSource;
  }

  /**
   * @return Returns the shellSource.
   */
  public String getShellSource() {
    return shellSource;
  }

  /**
   * @param shell The shell to set.
   */
  public void setShell(Shell shell) {
    this.shell = shell;
  }

  /**
   * @return Returns the shell.
   */
  public Shell getShell() {
    return shell;
  }

  /**
   * @param dataChecksumResource The dataChecksumResource to set.
   */
  public void setDataChecksumResource(String dataChecksumResource) {
    this.dataChecksumResource = dataChecksumResource;
  }

  /**
   * @return Returns the dataChecksumResource.
   */
  public String getDataChecksumResource() {
    return dataChecksumResource;
  }

  /**
   * @param defaultDataChecksumName The defaultDataChecksumName to set.
   */
  public void setDefaultDataChecksumName(String defaultDataChecksumName) {
    this.defaultDataChecksumName = defaultDataChecksumName;
  }

  /**
   * @return Returns the defaultDataChecksumName.
   */
  public String getDefaultDataChecksumName() {
    return defaultDataChecksumName;
  }

  /**
   * @param dataChecksumNames The dataChecksumNames to set.
   */
  public void setDataChecksumNames(String[] dataChecksumNames) {
    this.dataChecksumNames = dataChecksumNames;
  }

  /**
   * @return Returns the dataChecksumNames.
   */
  public String[] getDataChecksumNames() {
    return dataChecksumNames;
  }

  /**
   * @param dataChecksumClassNames The dataChecksumClassNames to set.
   */
  public void setDataChecksumClassNames(String[] dataChecksumClassNames) {
    this.dataChecksumClassNames = dataChecksumClassNames;
  }

  /**
   * @return Returns the dataChecksumClassNames.
   */
  public String[] getDataChecksumClassNames() {
    return dataChecksumClassNames;
  }
}
