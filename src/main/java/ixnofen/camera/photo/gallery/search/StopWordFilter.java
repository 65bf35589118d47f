/*
 * Removes stop words from a list of terms or from a query string. The stop words are loaded once
 * from a text asset holding one word per line. The constructor reads that asset into a set, and if
 * opening or reading it fails the set stays empty, so filtering returns the terms unchanged.
 */
package ixnofen.camera.photo.gallery.search;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class StopWordFilter implements TermFilter {
  private Set<String> stopWords;

  @Override
  public List<String> filter(List<String> terms) {
    List<String> result = new LinkedList<>(terms);
    // removeAll drops every occurrence of a listed word, and matching is case-sensitive against
    // each line exactly as read.
    result.removeAll(stopWords);
    return result;
  }

  /**
   * The query's words without the stop words, joined by single spaces.
   */
  public String filter(String query) {
    // Example: with "the" listed, "  the red car " is trimmed, split on whitespace runs and
    // rejoined as "red car".
    return TextUtils.join(" ", filter(Arrays.asList(query.trim().split("\\s+"))));
  }

  private Set<String> loadWords(InputStream stream) throws IOException {
    Set<String> words = new HashSet<>();
    InputStreamReader input = new InputStreamReader(stream, Charset.forName("UTF-8"));
    try (BufferedReader reader = new BufferedReader(input)) {
      String line;
      while ((line = reader.readLine()) != null) {
        words.add(line);
      }
    }
    return words;
  }

  public StopWordFilter(Context context, String filePath) {
    try {
      this.stopWords = loadWords(context.getResources().getAssets().open(filePath));
    } catch (IOException e) {
      this.stopWords = new HashSet<>();
    }
  }
}
