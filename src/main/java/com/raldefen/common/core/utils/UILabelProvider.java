package com.raldefen.common.core.utils;

/**
 * Anything that has a label to show a person.
 */
public interface UILabelProvider {
  String getUILabel();
}
