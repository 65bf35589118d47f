/*
 * Holds the grouping result for one photo: the group id it was assigned, how many photos share
 * that id, and its sharpness score.
 */
package ixnofen.camera.photo.gallery.photo;

public class PhotoEvent {
    public String groupId;
    /**
     * As filled by PhotoEventGrouper, this counts the other photos in the group, so a photo on its
     * own gets 0 and a group of three gives each member 2.
     */
    public Integer groupSize;
    public double sharpnessMeasure;

    @Override
    public String toString() {
        return "PhotoGroupInfo{" +
                "groupID='" + groupId + '\'' +
                ", groupSize=" + groupSize +
                ", measure_sharpness_native=" + sharpnessMeasure +
                '}';
    }

    PhotoEvent( String groupID, Integer groupSize, double measure_sharpness_native){
        this.groupId = groupID;
        this.groupSize  = groupSize;
        this.sharpnessMeasure = measure_sharpness_native;
    }

}
