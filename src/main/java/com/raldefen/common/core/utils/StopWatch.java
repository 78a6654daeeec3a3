package com.raldefen.common.core.utils;

/**
 * Started when made; toString gives the time elapsed since, such as "152 ms".
 */
public class StopWatch {
  private final long start = System.currentTimeMillis();

  @Override
  public String toString() {
    return (System.currentTimeMillis() - start) + " ms";
  }
}
