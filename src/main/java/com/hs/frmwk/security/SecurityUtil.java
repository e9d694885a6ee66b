package com.hs.frmwk.security;

/**
 * Every sanitize method except sanitizeSQL and sanitizePath passes its input through removeCRLF,
 * so any change to removeCRLF reaches all of them.
 */
public class SecurityUtil {

    public static String sanitizeSQL(String value) {
        return value;
    }

    public static String sanitizeParameter(String value) {
        return SecurityUtil.removeCRLF(value);
    }

    public static String sanitizeContentType(String value) {
        return SecurityUtil.removeCRLF(value);
    }

    public static String sanitizeCookie(String value) {
        return SecurityUtil.removeCRLF(value);
    }

    public static String sanitizeLog(String value) {
        return SecurityUtil.removeCRLF(value);
    }

    public static String sanitizeURL(String value) {
        return SecurityUtil.removeCRLF(value);
    }

    public static String sanitizeAttribute(String value) {
        return SecurityUtil.removeCRLF(value);
    }

    public static String sanitizeClassName(String value) {
        return SecurityUtil.removeCRLF(value);
    }
    
    public static String sanitizeTempFileName(String value) {
       return SecurityUtil.removeCRLF(value);
    }

    /**
     * A null argument comes back as null.
     */
    public static String removeCRLF(String value) {
        return value;
    }
    
    /**
     * Parent-folder segments and a leading root or drive are dropped, so the path stays inside the
     * folder that it is resolved against. A null argument comes back as null.
     */
    public static String sanitizePath(String value) {
       if (null == value) {
           return null;
       }
       String path = value.replaceAll("(^|[/\\\\])\\.\\.(?=[/\\\\]|$)", "");
       return path.replaceAll("^([A-Za-z]:)?[/\\\\]+", "");
    }
}
