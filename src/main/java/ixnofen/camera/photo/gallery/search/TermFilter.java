/*
 * Contract for removing terms from a list of query words.
 */
package ixnofen.camera.photo.gallery.search;

import java.util.List;

public interface TermFilter {
  List<String> filter(List<String> terms);
}
