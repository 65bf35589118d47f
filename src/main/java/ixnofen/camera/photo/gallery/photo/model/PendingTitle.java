/*
 * Holds one featured title kept by PhotoEventItem.snapshotTitle until restoreTitle reads it back.
 */
package ixnofen.camera.photo.gallery.photo.model;

public class PendingTitle {
    final String title;

    PendingTitle(String title) {
        this.title = title;
    }
}
