package ixnofen.camera.photo.gallery.util;

/**
 * Modes for a delete action: what it takes of a selected photo's group, the shown photo
 * (DELETE_FEATURED), its hidden members (DELETE_HIDDEN) or both (DELETE_ALL).
 */
enum DeleteMode {
    DELETE_ALL,
    DELETE_FEATURED,
    DELETE_HIDDEN
}
