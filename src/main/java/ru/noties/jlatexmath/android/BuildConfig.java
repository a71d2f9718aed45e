package ru.noties.jlatexmath.android;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "ru.noties.jlatexmath.android";
  public static final String BUILD_TYPE = "debug";
}
