package com.albelia;

/**
 * Permission names use the application id com.albelia.ledo as their prefix.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.albelia.ledo.permission.C2D_MESSAGE";
    public static final String UA_DATA = "com.albelia.ledo.permission.UA_DATA";
  }
}
