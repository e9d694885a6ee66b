package com.hs.frmwk.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;

/**
 * Base class for reading typed values from String objects. The static method <tt>getValueReader(String)</tt>
 * will return value readers for the classes supplied in the parameter. A set of default readers is supplied for common
 * types.
 */
abstract class StringValueReader {
  private static final Class BYTE_ARR_CLS = new byte[0].getClass();
  /**
   * Filled once in the static block and only read afterwards. The reader instances hold no state
   * and are shared by all callers.
   */
  private static HashMap readers = new HashMap();
  static {
    readers.put(String.class, new DefaultStringValueReader());
    readers.put(BigDecimal.class, new BigDecimalStringReader());
    readers.put(BigInteger.class, new BigIntegerStringReader());
    readers.put(Timestamp.class, new TimestampStringReader());
    readers.put(java.sql.Date.class, new DateStringReader());
    readers.put(java.sql.Time.class, new TimeStringReader());
    readers.put(Short.class, new ShortStringReader());
    readers.put(Integer.class, new IntegerStringReader());
    readers.put(Long.class, new LongStringReader());
    readers.put(Double.class, new DoubleStringReader());
    readers.put(Float.class, new FloatStringReader());
    readers.put(BYTE_ARR_CLS, new ByteArrayStringReader());
    readers.put(Character.class, new CharacterStringReader());
    readers.put(Byte.class, new ByteStringReader());
    readers.put(Boolean.class, new BooleanStringReader());
  }

  /**
   * Return an instance of value reader class for the specified class name.
   *
   * @param className Name of the class.
   * @return Value reader for the class.
   * @throws ClassNotFoundException If class name is invalid.
   */
  public static StringValueReader getValueReader(String className) throws ClassNotFoundException {
    // Resolved through the context class loader. An unknown name throws ClassNotFoundException
    // instead of falling back to the default reader.
    Class clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
    return getValueReader(clazz);
  }

  /**
   * Return an instance of value reader class for the specified class.
   *
   * @param clazz Class reference.
   * @return Value reader for the class.
   */
  public static StringValueReader getValueReader(Class clazz) {
    // A null or unmapped class gets a new DefaultStringValueReader, so this never returns null.
    StringValueReader svr = null;
    if (null != clazz) {
      svr = (StringValueReader) readers.get(clazz);
    }
    if (null == svr) {
      return new DefaultStringValueReader();
    } else {
      return svr;
    }
  }

  /**
   * Reads the value from the specified String.
   *
   * @param s String.
   * @return Value read from the string.
   */
  public abstract Object readValue(String s);

  static class DefaultStringValueReader extends StringValueReader {
    public Object readValue(String s) {
      // The XML parser has already turned the entities escapeHTML wrote back into characters.
      return s;
    }
  }

  static class BigDecimalStringReader extends StringValueReader {
    public Object readValue(String s) {
      BigDecimal v = null;
      try {
        v = new BigDecimal(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class BigIntegerStringReader extends StringValueReader {
    public Object readValue(String s) {
      // Unparsable or null input yields null instead of an exception. The same holds for the other
      // parsing readers, and callers then leave the column null.
      BigInteger v = null;
      try {
        v = new BigInteger(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class TimestampStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        // Accepts only the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any other layout gives
        // null.
        v = Timestamp.valueOf(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class DateStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        // Accepts only yyyy-[m]m-[d]d.
        v = java.sql.Date.valueOf(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class TimeStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        // Accepts only hh:mm:ss.
        v = java.sql.Time.valueOf(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class ShortStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        v = new Short(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class IntegerStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        v = new Integer(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class LongStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        v = new Long(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class DoubleStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        v = new Double(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class FloatStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        v = new Float(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class ByteArrayStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        // The writers give byte[] cells as Base64 text.
        if (null != s)
          v = Base64.getDecoder().decode(s);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class CharacterStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        // Null or empty input gives the character with code 0 rather than null.
        char c = 0;
        if (null != s && s.length() > 0)
          c = s.charAt(0);
        v = new Character(c);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class ByteStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        byte b = 0;
        if (null != s && s.length() > 0)
          b = Byte.parseByte(s);
        v = new Byte(b);
      } catch (Exception e) {
      }
      return v;
    }
  }

  static class BooleanStringReader extends StringValueReader {
    public Object readValue(String s) {
      Object v = null;
      try {
        // True only for "true" in any letter case. Null and every other string give false, never
        // null.
        v = new Boolean(s);
      } catch (Exception e) {
      }
      return v;
    }
  }
}
