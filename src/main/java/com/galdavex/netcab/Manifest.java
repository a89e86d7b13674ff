/*
 * Exposes the app's custom Android permission names as string constants, grouped under a nested
 * permission class.
 */
package com.galdavex.netcab;

public final class Manifest
  
{

  public static final class permission
  {

    public static final String C2D_MESSAGE="com.galdavex.radiotaxigeti.permission.C2D_MESSAGE";

    public static final String MAPS_RECEIVE="com.galdavex.radiotaxigeti.permission.MAPS_RECEIVE";
  }
}
