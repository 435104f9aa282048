package io.dalvero.biometricfacevalidator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.dalvero.biometricfacevalidator";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final boolean DALVERO_DIAGNOSTICO = false;
}
