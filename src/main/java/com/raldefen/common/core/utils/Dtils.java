/*
 * Static helpers for strings, lists, maps and files, most of them thin wrappers over commons-lang3
 * StringUtils and commons-io FileUtils. Checked IOExceptions, reflection failures and interrupts
 * are rethrown unchecked through SysEx.handle, so callers need no try blocks.
 */
package com.raldefen.common.core.utils;

import com.raldefen.common.core.exception.SysEx;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for strings, lists, maps and files. File paths handed back use "/" as the
 * separator.
 */
public class Dtils {

  private Dtils() {
  }

  public static boolean isBlank(String value) {
    return StringUtils.isBlank(value);
  }

  public static boolean isNotBlank(String value) {
    return StringUtils.isNotBlank(value);
  }

  public static boolean isNotBlank(Collection<?> values) {
    return values != null && !values.isEmpty();
  }

  /**
   * The first value that is not blank; when all are, the last one, so ("  ", "") gives "".
   */
  public static String firstNotBlank(String... values) {
    String first = StringUtils.firstNonBlank(values);
    // With no values at all there is no last one to return, so the result is null.
    return first != null || values.length == 0 ? first : values[values.length - 1];
  }

  @SafeVarargs
  public static <T> T firstNotNull(T... values) {
    for (T value : values) {
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  public static String nullIfEmpty(String value) {
    return StringUtils.isEmpty(value) ? null : value;
  }

  public static String ensurePrefix(String value, String prefix) {
    // The prefix is added only when it is missing: ("txt", ".") gives ".txt", while (".txt", ".")
    // stays as it is.
    return value.startsWith(prefix) ? value : prefix + value;
  }

  public static String stripPrefix(String value, String prefix) {
    return StringUtils.removeStart(value, prefix);
  }

  public static String stripSuffix(String value, String suffix) {
    return StringUtils.removeEnd(value, suffix);
  }

  public static boolean containsIgnoreCase(Collection<String> values, String value) {
    // A null value matches nothing, because equalsIgnoreCase(null) is false; the elements
    // themselves must not be null.
    return values.stream().anyMatch(v -> v.equalsIgnoreCase(value));
  }

  public static String join(Collection<?> values, String separator) {
    return StringUtils.join(values, separator);
  }

  public static String urlEncode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  @SafeVarargs
  public static <T> List<T> listOf(T... values) {
    // Returns a new ArrayList, so the result can grow, unlike the fixed-size list that
    // Arrays.asList returns.
    return new ArrayList<>(Arrays.asList(values));
  }

  public static <T> List<T> listOf(Collection<T> values) {
    return new ArrayList<>(values);
  }

  public static <T, R> List<R> map(List<T> values, Function<T, R> mapper) {
    return values.stream().map(mapper).collect(Collectors.toList());
  }

  public static <T, R> List<R> mapValues(List<T> values, Function<T, R> mapper) {
    // Same as map.
    return map(values, mapper);
  }

  /**
   * Splits into lists of at most size items, in order: 7 items by 3 give 3, 3 and 1.
   */
  public static <T> List<List<T>> splitLists(List<T> values, int size) {
    List<List<T>> lists = new ArrayList<>();
    // size must be above zero: at zero, i never advances and the loop does not end on a non-empty
    // list. An empty input gives an empty result.
    for (int i = 0; i < values.size(); i += size) {
      // Each chunk is copied, so it is not a view of the input list.
      lists.add(new ArrayList<>(values.subList(i, Math.min(i + size, values.size()))));
    }
    return lists;
  }

  public static <V> Map<String, V> newMapIgnoreCase() {
    // A key is compared ignoring case, so "Name" and "NAME" are one entry. The key first put is
    // kept, keys iterate in case-insensitive sorted order, and a null key throws.
    return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }

  public static <T> T newInstance(Class<T> cls) {
    try {
      // Needs a no-argument constructor; a failure from a checked exception comes back wrapped in
      // SystemException.
      return cls.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw SysEx.handle(e);
    }
  }

  public static void sleepMs(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before throwing, so code further up the stack still sees
      // the interrupt.
      Thread.currentThread().interrupt();
      throw SysEx.handle(e);
    }
  }

  public static String normalizeFilePath(String path) {
    return path == null ? null : path.replace('\\', '/');
  }

  public static String relativize(File dir, File file) {
    // dir and file must both be absolute or both relative, or Path.relativize throws
    // IllegalArgumentException.
    return normalizeFilePath(dir.toPath().relativize(file.toPath()).toString());
  }

  public static File getRaldefenTempDir() {
    // Only builds the path; the directory is not created here.
    return new File(System.getProperty("java.io.tmpdir"), "raldefen");
  }

  public static byte[] readFileAsBytes(File file) {
    try {
      return FileUtils.readFileToByteArray(file);
    } catch (IOException e) {
      throw SysEx.handle(e);
    }
  }

  /**
   * Makes the directory when missing, else deletes everything in it.
   */
  public static void emptyDir(String path) {
    try {
      File dir = new File(path);
      // Made first so that cleanDirectory has an existing directory to clean.
      dir.mkdirs();
      FileUtils.cleanDirectory(dir);
    } catch (IOException e) {
      throw SysEx.handle(e);
    }
  }

  public static void deleteDirQuietly(File dir) {
    FileUtils.deleteQuietly(dir);
  }

  /**
   * Files under dir at any depth whose name ends with "." + suffix; a null suffix takes all.
   */
  public static List<File> listFiles(File dir, String suffix) {
    // A missing path or a plain file gives an empty list instead of an error.
    if (!dir.isDirectory()) {
      return new ArrayList<>();
    }
    // Filtering is done here by name, so "cls" and ".cls" both match A.cls. Sorting by File order
    // gives the same order on each run.
    return FileUtils.listFiles(dir, null, true).stream()
        .filter(f -> suffix == null || f.getName().endsWith(ensurePrefix(suffix, ".")))
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * As listFiles, each given by its path relative to dir, such as "classes/A.cls".
   */
  public static List<String> listPaths(File dir, String suffix) {
    return map(listFiles(dir, suffix), f -> relativize(dir, f));
  }

  public static List<File> listDirs(File dir, boolean recursive) {
    List<File> dirs = new ArrayList<>();
    // File.listFiles returns null when dir is not a readable directory, hence the null check.
    File[] children = dir.listFiles(File::isDirectory);
    if (children != null) {
      // Each level is sorted and a child's subdirectories follow it, so the order is depth-first:
      // a, a/x, b.
      Arrays.sort(children);
      for (File child : children) {
        dirs.add(child);
        if (recursive) {
          dirs.addAll(listDirs(child, true));
        }
      }
    }
    return dirs;
  }
}
