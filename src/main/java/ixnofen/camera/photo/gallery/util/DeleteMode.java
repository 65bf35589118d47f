package ixnofen.camera.photo.gallery.util;

/**
 * Modes for a delete action; nothing shown here uses them.
 */
enum DeleteMode {
    DELETE_ALL,
    DELETE_FEATURED,
    DELETE_HIDDEN
}
