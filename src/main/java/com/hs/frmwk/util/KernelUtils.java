package com.hs.frmwk.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * <code>KernelUtils</code> accesses the <code>Win32</code> Kernel system library.
 */
public class KernelUtils
{
    /**
     * This <code>interface</code> defines the <code>C</code> <code>kernel32.dll</code> library. So
     * that we can use JNA (Java Native Access) to map to these functions.
     */
    public interface Kernel32 extends Library
    {
        /**
         * Sends a string to the debugger for display. If the application has no debugger, you can
         * use the <i>DbgView</i> utility to display the debug output.
         *
         * @param str The string to be displayed.
         */
        public void OutputDebugStringA(String str);
    }

    /**
     * Sends a message to the debugger for display. If the application has no debugger, you can use
     * the <i>DbgView</i> utility to display the debug output. Note that this method does nothing
     * on non-Windows platform.
     *
     * @param message The message to be displayed.
     */
    public static void OutputDebugString(final String message)
    {
        final String osName = System.getProperty("os.name");

        // os.name starts with "Windows" on Windows, for example "Windows 10". On any other
        // platform the call does nothing.
        if (osName.startsWith("Windows"))
        {
            // The library is loaded on every call. JNA maps the method to the ANSI export and
            // passes the String as a native char pointer.
            final Kernel32 lib = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class);
            lib.OutputDebugStringA(message);
        }
    }
}
