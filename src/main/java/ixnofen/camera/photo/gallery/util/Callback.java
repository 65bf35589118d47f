/*
 * Declares one callback method, onDeleteClicked, for implementers to handle a delete click.
 */
package ixnofen.camera.photo.gallery.util;

public interface Callback {
    void onDeleteClicked();
}
