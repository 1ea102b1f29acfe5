/*
 * Writes text to the console so that non-ASCII characters show correctly on Windows. A static
 * block loads kernel32 through JNA only when os.name contains "windows"; print then sends the
 * string's UTF-16 chars to WriteConsoleW on the standard output handle. On other systems, or when
 * that call returns false, the text goes through System.out.print instead.
 */
package com.aliyun.polardb2.unicode;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public class UnicodePrint
{
    private static Kernel32Library kernel32Lib = null;

    static {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows"))
        {
            kernel32Lib = Native.loadLibrary("kernel32", Kernel32Library.class);
        }
    }

    public interface Kernel32Library extends StdCallLibrary
    {
        Pointer GetStdHandle(int nStdHandle);
        boolean WriteConsoleW(Pointer hConsoleOutput, char[] lpBuffer, int nNumberOfCharsToWrite, IntByReference lpNumberOfCharsWritten, Pointer lpReserved);
    }

    public static void print(String message)
    {
        if (kernel32Lib != null)
        {
            // -11 is STD_OUTPUT_HANDLE
            Pointer handle = kernel32Lib.GetStdHandle(-11);
            char[] buffer = message.toCharArray();
            IntByReference lpNumberOfCharsWritten = new IntByReference();
            // The length passed is in UTF-16 chars, matching the char array, not in bytes.
            boolean result = kernel32Lib.WriteConsoleW(handle, buffer, buffer.length, lpNumberOfCharsWritten, null);
            if (result) return;
        }
        System.out.print(message);
    }
    
    public static void println(String message)
    {
        print(message);
        // The line break always goes through System.out, even when the text itself went through
        // WriteConsoleW.
        System.out.println();
    }
}
