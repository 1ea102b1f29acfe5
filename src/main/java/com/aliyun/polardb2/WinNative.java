package com.aliyun.polardb2;

public class WinNative
{
  static {
    // Must load before any native call, else UnsatisfiedLinkError.
    System.loadLibrary("PolarPlus");
  }

  // implemented in the PolarPlus native library
  public static native void cmd();

  // implemented in the PolarPlus native library
  public static native void cls();

  public static void main( String[] args )
  {
    WinNative.cmd();
  }

}
