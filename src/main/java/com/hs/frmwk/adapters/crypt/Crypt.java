/*
 * Encode and Decode hand off to a CodeCrypt class named in the system property keyed by the
 * CodeCrypt interface name. The class is loaded once and cached in a static field that every
 * instance shares. Each instance creates its own delegate. With no property set, both methods
 * return their input unchanged.
 */
package com.hs.frmwk.adapters.crypt;

/**
 * 加解密類別，實作類別可由系統屬性指定
 */
public class Crypt implements CodeCrypt
{
//系統屬性名稱
public static final String PROP_CODE_CRYPT_CLASS = CodeCrypt.class.getName();
/**
 * Once the class is loaded, later changes to the property have no effect.
 */
private static Class cryptClazz = null;

private CodeCrypt cc = null;

public Crypt() throws Exception
{
    // If the property is absent, this stays null and is looked up again by the next constructor
    // call.
    if (null == cryptClazz) {
        String cryptClassName = System.getProperty(PROP_CODE_CRYPT_CLASS);
        if (null != cryptClassName) {
            // An unknown class name makes loadClass throw, and that exception propagates out of
            // the constructor.
            cryptClazz = Thread.currentThread()
                .getContextClassLoader().loadClass(cryptClassName);
        }
    }
	
    // Skipping Crypt itself prevents newInstance from calling this constructor over and over.
    if (null != cryptClazz && Crypt.class != cryptClazz) {
        try {
            // A failed instantiation makes this constructor throw.
            cc = (CodeCrypt)cryptClazz.newInstance();
        }
        catch (Exception e) {
            throw e;
        }
    }
}


@Override
public String Encode(String szSrc) throws Exception
{
	return cc != null ? cc.Encode(szSrc) : MyEncode(szSrc);
}

private String MyEncode(String szSrc) throws Exception
{
    return szSrc;
}

@Override
public String Decode(String szSrc) throws Exception
{
    
    return cc != null ? cc.Decode(szSrc) : MyDecode(szSrc);
}

private String MyDecode(String szSrc) throws Exception
{
    
    return szSrc;
}
}
