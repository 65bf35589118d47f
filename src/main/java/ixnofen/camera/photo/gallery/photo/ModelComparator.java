/*
 * Orders an EventSection's PhotoModels by groupId, descending, so each group's members sit
 * together, and within a group by timestamp, newest first; regroupByGroupId relies on that
 * adjacency.
 */
package ixnofen.camera.photo.gallery.photo;

import java.util.Comparator;

import ixnofen.camera.photo.gallery.photo.model.PhotoModel;

class ModelComparator implements Comparator<Object>
{
  final EventSection section;

  ModelComparator(EventSection section) {
    this.section = section;
  }

  @Override
  public int compare(final Object lhs, final Object rhs) {
    PhotoModel m1 = (PhotoModel)lhs;
    PhotoModel m2 = (PhotoModel)rhs;

    int groupCompare = m2.groupId.compareTo(m1.groupId);   // note: multiply by -1
    if (groupCompare==0) {
      // Within a group the newest comes first
      return Long.compare(m2.timestamp, m1.timestamp);
    } else {
      return groupCompare;
    }
  }
}
