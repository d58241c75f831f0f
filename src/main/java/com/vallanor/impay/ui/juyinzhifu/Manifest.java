/*
 * Holds one custom permission name as a string constant.
 */
package com.vallanor.impay.ui.juyinzhifu;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.vallanor.impay.ui.permission.JPUSH_MESSAGE";
  }
}
