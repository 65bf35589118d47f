package ixnofen.camera.photo.gallery.activities;

/**
 * A search term offered under the search bar, with the number of photos it matches.
 */
class SearchSuggestion {
    final String label;
    final int count;

    SearchSuggestion(String label, Integer count) {
        this.label = label;
        // Unboxing here throws NullPointerException for a null count.
        this.count = count;
    }

    @Override
    public String toString() {
        return label;
    }
}
