/*
 * Callbacks that an EventSection sends, in registration order, when its event, header, location,
 * collapsed state, duplicates or one photo changes.
 */
package ixnofen.camera.photo.gallery.photo;

import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

interface EventSectionListener {

  void onSectionChanged(EventSection eventSection);
  void onModelChanged(PhotoModel model);
  void onCollapsed(EventSection eventSection);
  void onLocationChanged(EventSection eventSection);
  void onDuplicatesMarked(EventSection eventSection);
  void onDuplicatesCleared(EventSection eventSection);
}
