package com.aliyun.polardb2;

public class LinuxNative
{
  static {
    // Must load before any native call, else UnsatisfiedLinkError.
    System.loadLibrary("PolarPlus");
  }

  // implemented in the PolarPlus native library: runs editor on file and waits for it
  public static native void launchEditor( String editor, String file );

}
