package ixnofen.camera.photo.gallery.photo;

public class PhotoFeatures{
    /**
     * The 512-bin and 1280-element sizes match the loop bounds hard-coded in PhotoEventGrouper.
     */
    public int[] colorHistogram = new int[512];

    public int scale = 1;
    public float[] colorFeatures = new float[1280];
    public float[] edgeFeatures = new float[1280];
    public float sharpness = 0;
    public float blurScore = 0;
    public boolean hasError = false;
    public boolean isPlaceholder = false;

    public PhotoFeatures(){}

}
