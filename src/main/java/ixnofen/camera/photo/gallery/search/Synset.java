/*
 * Holds one word and the list of words parsed beside it.
 */
package ixnofen.camera.photo.gallery.search;

import java.util.List;

class Synset {
  String word;
  List<String> synonyms;

  Synset(String word, List<String> synonyms) {
    this.word = word;
    this.synonyms = synonyms;
  }
}
