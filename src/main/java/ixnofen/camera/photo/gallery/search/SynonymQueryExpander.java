/*
 * Rewrites a search query into an OR of variants, each replacing one term with a related word from
 * the synsets.raw asset. The constructor parses that asset into synsets and inverts them into an
 * index keyed by every listed synonym. expand filters the query's terms, builds the variants
 * through that index and joins them. If loading the asset fails, the term filter is still set but
 * the index is empty, so expand returns just the filtered terms.
 */
package ixnofen.camera.photo.gallery.search;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ixnofen.camera.photo.gallery.util.CollectionJoiner;

public class SynonymQueryExpander implements QueryExpander {
  private TermFilter termFilter;
  private Map<String, List<String>> synonyms;

  public SynonymQueryExpander(Context context, TermFilter termFilter) {
    try {
      this.termFilter = termFilter;
      this.synonyms = buildIndex(parseSynsets(context.getResources().getAssets().open("synsets.raw")));
    } catch(IOException e) {
      this.synonyms = new HashMap<>();
    }
  }

  private List<String> splitWords(String str) {
    return Arrays.asList(str.split("\\s+"));
  }

  private List<String> filterWords(String str) {
      return this.termFilter.filter(splitWords(str));
  }

  /**
   * Each variant copies the source and swaps a single position. A term with no entries adds
   * nothing, and the unchanged source is never included. Example: [red, car] with car mapped to
   * [auto] gives only [[red, auto]].
   */
  public List<List<String>> expandCombinations(List<String> source) {
    List<List<String>> combinations = new ArrayList<>();
    for (int i = 0; i < source.size(); ++i) {
      List<String> synonyms = lookup(source.get(i));
      for (String synonym: synonyms) {
        List<String> combination = new ArrayList<>(source);
        combination.set(i, synonym);
        combinations.add(combination);
      }
    }
    return combinations;
  }

  @Override
  public String expand(String query) {
    if (query.trim().isEmpty())
      return "";
    List<String> terms = filterWords(query);
    List<String> strCombinations = new LinkedList<>();
    List<List<String>> combinations = expandCombinations(terms);
    for (List<String> combination: combinations) {
      strCombinations.add(CollectionJoiner.join(" ", combination));
    }
    // Fall back to the filtered terms when no synonym was found
    if (strCombinations.isEmpty()) {
      strCombinations.add(CollectionJoiner.join(" ", terms));
    }
    return CollectionJoiner.join(" OR ", strCombinations);
  }

  private List<Synset> parseSynsets(InputStream stream) throws IOException {
    InputStreamReader inputStream = new InputStreamReader(stream, Charset.forName("UTF-8"));
    String line;
    List<Synset> synsets = new LinkedList<>();
    try (BufferedReader reader = new BufferedReader(inputStream)) {
      while ((line = reader.readLine()) != null) {
        // Lines without exactly one " -> " separator are skipped.
        List<String> parts = Arrays.asList(line.split(" -> "));
        if (parts.size() == 2) {
          String word = parts.get(0);
          List<String> synonyms = Arrays.asList(parts.get(1).split(", "));
          synsets.add(new Synset(word, synonyms));
        }
      }
    }
    return synsets;
  }

  private Map<String, List<String>> buildIndex(List<Synset> synsets) {
    Map<String, List<String>> index = new HashMap<>();
    for (Synset synset: synsets) {
      for (String synonym: synset.synonyms) {
        // The index maps each right-hand word to every left-hand word that lists it, so lookup
        // goes from a synonym back to its headword.
        if (!index.containsKey(synonym))
          index.put(synonym, new LinkedList<String>());
        index.get(synonym).add(synset.word);
      }
    }
    return index;
  }

  public List<String> lookup(String word) {
    // Only the looked-up word is lowercased, while index keys keep the asset's original case.
    String query = word.toLowerCase();
    if (this.synonyms.containsKey(query)) {
      return this.synonyms.get(query);
    } else {
      return Collections.emptyList();
    }
  }

}
