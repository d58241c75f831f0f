/*
 * Declares an empty public class with no fields or methods.
 */
package com.vallanor.impay.ui.juyinzhifu;

public class Test {
}
