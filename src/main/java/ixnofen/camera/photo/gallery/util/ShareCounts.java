/*
 * Holds three counters, each starting at zero, for photos with faces, featured photos and hidden
 * photos.
 */
package ixnofen.camera.photo.gallery.util;

class ShareCounts {
    int facesCount = 0;
    int featuredCount = 0;
    int hiddenCount = 0;

    ShareCounts() {}
}
