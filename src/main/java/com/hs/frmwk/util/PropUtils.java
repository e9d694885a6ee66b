package com.hs.frmwk.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * properties file read utils
 * <p>System環境変数を常に取り扱うことが出来る<br/>
 * </p>
 *
 */
public class PropUtils {
  /**
   * Shared by every instance built with the no-argument constructor. It holds the JVM's own system
   * Properties object, not a copy.
   */
  private static Properties sysProps = null;
  private Properties props = null;

  /**
   * constructor for load properties from system property space
   *
   */
  public PropUtils() {
    if (null == sysProps) {
      sysProps = System.getProperties();
    }
    // props now refers to the system Properties object itself, so a later setPropPath on this
    // instance adds file entries to the JVM system properties.
    props = sysProps;
  }

  /**
   * constructor
   *
   * @param propPath Properties file path
   */
  public PropUtils(String propPath) {
    setPropPath(propPath, null);
  }

  /**
   * constructor
   *
   * @param propPath Properties file path
   * @param encoding Properties file encode
   */
  public PropUtils(String propPath, String encoding) {
    setPropPath(propPath, encoding);
  }

  /**
   * load properties from file
   * <p>パス中の{属性名}を展開してからファイルを読み込む。</p>
   *
   * @param propPath Properties file path
   */
  public void setPropPath(String propPath) {
    setPropPath(propPath, null);
  }

  /**
   * load properties from file
   * <p>パス中の{属性名}を展開してからファイルを読み込む。<br/>
   * encoding指定時は各行を「name=value」として読み込む。</p>
   *
   * @param propPath Properties file path
   * @param encoding Properties file encode
   */
  public void setPropPath(String propPath, String encoding) {
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    InputStreamReader isr = null;
    BufferedReader br = null;

    // Any failure, such as a missing file or an unknown encoding, is ignored. Entries read before
    // the failure stay in props.
    try {
      // props is created only when absent, so repeated calls merge several files into one set. A
      // key read later replaces the earlier value.
      if (null == props) {
        props = new Properties();
      }
      //属性定数を展開
      String propRealPath = StringUtils.replaceByProperties(propPath);

      fis = new FileInputStream(propRealPath);
      // Without an encoding, Properties.load reads the stream as ISO-8859-1 and handles its usual
      // escapes and comment lines.
      if (null == encoding) {
        bis = new BufferedInputStream(fis);
        props.load(bis);

      } else {
        isr = new InputStreamReader(fis, encoding);
        br = new BufferedReader(isr);
        String line = br.readLine();

        while (null != line) {
          // Each line is split at its first '=' only and both sides are trimmed. For example ' key
          // = a=b ' gives name 'key' and value 'a=b'. Lines without '=' or starting with '=' are
          // skipped. No escapes or comment markers are handled, so '#a=b' is stored under the name
          // '#a'.
          int offset = line.indexOf('=');

          if (offset > 0) {
            String name = line.substring(0, offset).trim();
            String value = line.substring(offset + 1).trim();
            props.setProperty(name, value);
          }

          line = br.readLine();
        }
      }
    } catch (Exception e) {
    } finally {
      // Readers are closed before the file stream under them. Each close failure is ignored so the
      // remaining closes still run.
      if (null != br) {
        try {
          br.close();
        } catch (Exception e) {
        }
      }

      if (null != isr) {
        try {
          isr.close();
        } catch (Exception e) {
        }
      }

      if (null != bis) {
        try {
          bis.close();
        } catch (Exception e) {
        }
      }

      if (null != fis) {
        try {
          fis.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * load property
   *
   * @param name property name
   *
   * @return property value, if not found, return null
   */
  public String getProperty(String name) {
    if (null == props) {
      return null;
    } else {
      return props.getProperty(name);
    }
  }

  /**
   * load property
   *
   * @param name property name
   * @param defaultValue default property value
   *
   * @return property value, if not found, return defaultValue
   */
  public String getProperty(String name, final String defaultValue) {
    if (null == props) {
      return defaultValue;
    } else {
      String value = props.getProperty(name);

      return (null == value) ? defaultValue : value;
    }
  }

  /**
   * load property<br>
   *
   * @param name property name
   *
   * @return property value, if not found , return 0
   */
  public int getIntProperty(String name) {
    // A missing, non-numeric or out-of-int-range value gives 0. Integer.parseInt throws on null,
    // and that exception is absorbed here.
    int value = 0;

    try {
      String strValue = getProperty(name);
      value = Integer.parseInt(strValue);
    } catch (Exception e) {
    }

    return value;
  }

  /**
   * load property<br>
   * value is integer type
   *
   * @param name property name
   * @param defaultValue default property value
   *
   * @return property value, if not found , return defaultValue
   */
  public int getIntProperty(String name, int defaultValue) {
    int value = 0;

    try {
      String strValue = getProperty(name);

      // A missing key and an unparsable value, such as 'abc' or '3000000000', both fall back to
      // defaultValue.
      if (null == strValue) {
        value = defaultValue;
      } else {
        value = Integer.parseInt(strValue);
      }
    } catch (Exception e) {
      value = defaultValue;
    }

    return value;
  }

  /**
   * load property<br>
   * value is long type
   *
   * @param name property name
   *
   * @return property value, if not found , return 0
   */
  public long getLongProperty(String name) {
    // A missing, non-numeric or out-of-long-range value gives 0.
    long value = 0L;

    try {
      String strValue = getProperty(name);
      value = Long.parseLong(strValue);
    } catch (Exception e) {
    }

    return value;
  }

  /**
   * load property<br>
   * value is long type
   *
   * @param name property name
   * @param defaultValue default property value
   *
   * @return property value, if not found , return defaultValue
   */
  public long getLongProperty(String name, final long defaultValue) {
    long value = 0L;

    try {
      String strValue = getProperty(name);

      if (null == strValue) {
        value = defaultValue;
      } else {
        value = Long.parseLong(strValue);
      }
    } catch (Exception e) {
      value = defaultValue;
    }

    return value;
  }


  /**
   * load property<br>
   * value is boolean type
   *
   * @param name property name
   *
   * @return property value, if not found , return false
   */
  public boolean getBooleanProperty(String name) {
    boolean value = false;

    try {
      String strValue = getProperty(name);
      // Only the exact lowercase 'true' or 'yes' count as true. 'TRUE', 'Yes' or '1' give false.
      value = (("true".equals(strValue) || "yes".equals(strValue)) ? true : false);
    } catch (Exception e) {
    }

    return value;
  }

  /**
   * load property<br>
   * value is boolean type
   *
   * @param name property name
   * @param defaultValue default property value
   *
   * @return property value, if not found , return defaultValue
   */
  public boolean getBooleanProperty(final String name, final boolean defaultValue) {
    boolean value = false;

    try {
      String strValue = getProperty(name);

      // The default applies only when the key is missing. A value that is present but not
      // recognized gives false.
      if (null == strValue) {
        value = defaultValue;
      } else {
        value = (("true".equals(strValue) || "yes".equals(strValue)) ? true : false);
      }
    } catch (Exception e) {
      value = defaultValue;
    }

    return value;
  }

  /**
   * get Properties<br>
   *
   * @return Properties
   */
  public Properties getProperties() {
    // Returns the live object, not a copy. For a no-argument instance this is the system
    // properties.
    return props;
  }
}
