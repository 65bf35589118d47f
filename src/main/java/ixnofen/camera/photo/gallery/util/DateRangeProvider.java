/*
 * Declares a lookup that turns a query string into a NamedDateRange.
 */
package ixnofen.camera.photo.gallery.util;

public interface DateRangeProvider {
    NamedDateRange getRange(String query);
}
