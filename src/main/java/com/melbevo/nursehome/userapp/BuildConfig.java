package com.melbevo.nursehome.userapp;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
