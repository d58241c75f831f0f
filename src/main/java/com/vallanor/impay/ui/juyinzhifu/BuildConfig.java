package com.vallanor.impay.ui.juyinzhifu;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
