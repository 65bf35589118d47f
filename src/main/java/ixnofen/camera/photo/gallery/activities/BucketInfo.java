package ixnofen.camera.photo.gallery.activities;

/**
 * One media folder of the device (a MediaStore bucket) and whether its photos are shown.
 */
public class BucketInfo {
    public long bucketId;
    public String name;
    /**
     * Starts enabled; BucketManager never turns a folder off.
     */
    public boolean enabled = true;

    BucketInfo(long bucketId, String name) {
        this.bucketId = bucketId;
        this.name = name;
    }
}
