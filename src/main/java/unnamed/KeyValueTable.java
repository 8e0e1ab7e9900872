package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.Pair;
import okhttp3.internal.Util;

/**
 * Immutable list with an even number of elements, where the elements at index {@code 2i} and
 * {@code 2i+1} are a key and value pair.
 */
public final class KeyValueTable implements Iterable<Pair> {
  public final String[] pairs;

  /**
   * The array is stored as given; with an odd length the last element is outside size() and
   * iteration.
   */
  public KeyValueTable(String[] pairs) {
    this.pairs = pairs;
  }

  public int size() {
    return pairs.length / 2;
  }

  public String getKey(int index) {
    return pairs[index * 2];
  }

  public String getValue(int index) {
    return pairs[index * 2 + 1];
  }

  /** Returns the value of the last pair whose key matches {@code name}, ignoring case. */
  public String findValue(String name) {
    // Scans from the end so a repeated key yields its last value; name must not be null.
    for (int i = pairs.length - 2; i >= 0; i -= 2) {
      if (name.equalsIgnoreCase(pairs[i])) {
        return pairs[i + 1];
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public SecureSessionStore toList() {
    // Copies keys and values interleaved, in array order, into the delegate list, which is cast to
    // ArrayList<String>.
    SecureSessionStore store = new SecureSessionStore(5);
    ArrayList<String> list = (ArrayList<String>) store.target;
    list.addAll(Arrays.asList(this.pairs));
    return store;
  }

  /** Equal when both hold the same pairs in the same order. */
  @Override
  public boolean equals(Object other) {
    return other instanceof KeyValueTable && Arrays.equals(((KeyValueTable) other).pairs, pairs);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(pairs);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Iterator<Pair> iterator() {
    int size = size();
    Pair[] result = new Pair[size];
    for (int i = 0; i < size; i++) {
      result[i] = new Pair(getKey(i), getValue(i));
    }
    return new OffsetIterator(result);
  }

  /** Redacts the values of sensitive keys. */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    int i = 0;
    for (int size = size(); i < size; i++) {
      String name = getKey(i);
      String value = getValue(i);

      // Keys flagged by Util.isSensitiveHeader print a placeholder instead of their value.
      result.append(name).append(": ").append(Util.isSensitiveHeader(name) ? "██" : value).append("\n");
    }
    return result.toString();
  }
}
