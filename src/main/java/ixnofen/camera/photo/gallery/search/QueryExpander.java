/*
 * Contract for rewriting a search query string into another query string.
 */
package ixnofen.camera.photo.gallery.search;

public interface QueryExpander {
  String expand(String query);
}
