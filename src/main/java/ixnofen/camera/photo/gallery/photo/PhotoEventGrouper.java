/*
 * Groups a list of photos into events. Features are extracted for each photo, then each photo is
 * compared with the next eight in list order, and a later photo joins the earlier one's group when
 * they were taken within ten minutes of each other and their similarity passes one of four
 * thresholds. Similarity combines a chi-squared comparison of color and edge feature vectors with
 * four histogram patch comparisons. GIFs and videos get placeholder features that score 0
 * everywhere, so they never join another photo and no photo joins them. The result is one
 * PhotoEvent per input, in input order.
 */
package ixnofen.camera.photo.gallery.photo;

import android.util.Log;

import com.couchbase.lite.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ixnofen.camera.photo.gallery.photo.model.PhotoModel;
import ixnofen.camera.photo.gallery.photo.model.PhotoModel.CONTENT_TYPE;

public class PhotoEventGrouper {

    private PhotoFeatureManager featureManager;
    private Database database;

	public PhotoEventGrouper(PhotoFeatureManager photoFeatureManager, Database database) {
		this.featureManager = photoFeatureManager;
        this.database = database;
	}

	/**
	 * Every element must be a PhotoModel. A failed cast, or any exception during feature
	 * extraction, returns null rather than a partial list. An empty input returns an empty list.
	 */
	public List<PhotoEvent> groupPhotos(List<Object> photoList){

        Object[] photoArray = new Object[photoList.size()];
        photoList.toArray(photoArray);
        List<PhotoEvent> photoGroupInfo = new ArrayList<>();
		int numItems = photoArray.length;
		// Comparison window
		int windowSize = 8;
        Log.w("PhotoGroupManager", "number of photos to group = " + numItems);

		if(numItems > 0){

            int[] groupLabel = new int[numItems]; // Stores group number for each image
            String[] groupID = new String [numItems]; // Stores the groupID for each image
            PhotoFeatures[] features = new PhotoFeatures[numItems];
            Long[] timestamps = new Long [numItems]; // stores the timestamps of each doc
            int[] resourceIds = new int[numItems];
            try{

                for(int i = 0; i < numItems; i++){

                    PhotoModel photoModel = (PhotoModel) photoArray[i];

                    // Placeholder features make both computeFeatureSimilarity and
                    // computePatchSimilarities return 0, so none of the four match conditions can
                    // hold for these photos.
                    if(photoModel.getContentKind() == CONTENT_TYPE.gif||
                            photoModel.getContentKind() == CONTENT_TYPE.gifsicle||
                            photoModel.getContentKind() == CONTENT_TYPE.video){
                        // wont extract features for this file type
                        features[i] = new PhotoFeatures();
                        features[i].isPlaceholder = true;

                    }else{

                        features[i] = featureManager.extractFeatures(photoModel.photoResourceId.intValue());
                    }
                    groupID[i] = photoModel.groupId;
                    timestamps[i] = photoModel.timestamp;
                    resourceIds[i] = photoModel.photoResourceId;

                }
            }catch (Exception e){
                Log.e("PhotoGroupManager", "ungroup photos array is invalid");
                e.printStackTrace();
                return null;
            }
            // Group the objects

            // The current group number being processed
            int currentGroup = 0;
            String currentGroupID = "";
            Log.w("PhotoGroupManager", "starting group code");


            for (int i = 0; i < numItems; i++) {

                float[] patchSimilarityGroup;

                // If object has not been processed
                if(groupLabel[i] == 0){

                    currentGroup++;
                    currentGroupID = groupID[i];
                    groupLabel[i] = currentGroup;

                    groupID[i] = currentGroupID;

                }

                //Compare current Object to the next photos inside the comparison window
                for(int j = 0; j < windowSize; j++){
                    int jIdx = i+1+j; // Index of obj to compare to
                    //If index is out of bounds stop the loop
                    if((i+1+j) >= numItems)
                        break;

                    // Timestamps are compared in milliseconds, and 600000 ms is ten minutes.
                    Long diffT = Math.abs(timestamps[i]-timestamps[jIdx]);
                    if (groupLabel[jIdx] == 0 && diffT < 600000) {// Not yet grouped and taken within ten minutes

                        float fSimilarity =  computeFeatureSimilarity(features[i], features[jIdx],false);
                        float fEdgeSimilarity =  computeFeatureSimilarity(features[i], features[jIdx],true);

                        patchSimilarityGroup = computePatchSimilarities(features[i], features[jIdx]);
                        float averageSimilarity = 0;
                        for(int p = 0; p < patchSimilarityGroup.length; p++){
                            averageSimilarity += patchSimilarityGroup[p];
                        }
                        // The mean of the four patch scores.
                        averageSimilarity /= patchSimilarityGroup.length;

                        // Any one condition is enough. Matches join the group of photo i, which
                        // may have been labelled by an earlier group.
                        if((fEdgeSimilarity > 0.67)
                                ||( fSimilarity > 0.93 && fEdgeSimilarity > 0.5)
                                ||( averageSimilarity > 0.9 )
                                || (fSimilarity > 0.88 && averageSimilarity > 0.7)){
                            // Groups chain: if photo 0 claims 1, and 1 later claims 2, all three
                            // share groupID[0] even when 0 and 2 would not match each other. A
                            // claimed photo is never reassigned, because later checks require a
                            // label of 0.
                            groupLabel[jIdx] = groupLabel[i];
                            groupID[jIdx] = groupID[i];
                        }
                    }

                }

            }
            Log.d("PhotoGroupManager", "grouping results : " + Arrays.toString(groupLabel));
            // Sizes are keyed by groupId string rather than by label number, so separate groups
            // that kept the same original groupId are counted together.
            HashMap<String, Integer> groupSize = new HashMap();
            //Start every group's count at -1
            for(int i = 0; i < numItems; i++){
                groupSize.put(groupID[i], -1);
            }

            //COUNTS THE NUMBER OF ITEMS IN EACH GROUP
            for(int i = 0; i < numItems; i++){
                // Starting at -1 and adding one per member leaves each entry at members minus one.
                int currentSize = groupSize.get(groupID[i]);
                currentSize++;
                groupSize.put(groupID[i], currentSize);
            }

            for(int i = 0; i < numItems ; i++){
                // Placeholder photos carry a sharpness of 0, the PhotoFeatures default.
                photoGroupInfo.add(new PhotoEvent(groupID[i], groupSize.get(groupID[i]),features[i].sharpness));
            }

        }

        return photoGroupInfo;

	}

	/**
	 * Splits the 512-bin color histogram into four 128-bin patches and scores each as 1 -
	 * sum|h2-h1| / (2 * sum h1). Identical patches give 1. Patches that do not overlap and have
	 * equal totals give 0, for example a=100, b=100, difSum=200. A score below 0 happens when
	 * hist2 holds much more than hist1: with a=100, b=400 and difSum=300, the score is -0.5. Such
	 * a score is logged but still returned.
	 */
	float[] computePatchSimilarities(PhotoFeatures idx, PhotoFeatures jdx){
        float[] patchSimilarities = new float[4];
        if(idx.isPlaceholder || jdx.isPlaceholder){
            Arrays.fill(patchSimilarities, 0);
            return patchSimilarities;
        }
        int[] hist1, hist2;
        hist1 = idx.colorHistogram;
        hist2 = jdx.colorHistogram;
        for(int p = 0; p < 4; p++){
            int startIdx = p*128;
            int endIdx = startIdx + 128;
            //First compute the SUM of differences between the 2 histograms
            int difSum = 0;
            int a = 0,b = 0;
            for(int hIdx = startIdx; hIdx < endIdx; hIdx++){
                difSum += Math.abs(hist2[hIdx]-hist1[hIdx]);
                a += hist1[hIdx];
                b += hist2[hIdx];
            }
            float currentPatchSimilarity = 1 - (float)difSum/(a*2.0F);
            patchSimilarities[p] = currentPatchSimilarity;
            if(currentPatchSimilarity < 0){
                Log.e("PhotoGroupManager","SUM a = " + a + "SUM b =" + b);
                Log.e("PhotoGroupManager","ERROR : patch similarity  is less than 0 : " + patchSimilarities[p]);
            }
        }

        return patchSimilarities;
    }
    /**
     * When isECT is true, edgeFeatures are compared; otherwise colorFeatures are. Identical
     * vectors give 1. A single bin with 1 against 0 adds 1/1, which halves to 0.5 and gives 0.5.
     * Bins where both values sum to 0 or less are skipped, and the result is clamped at 0.
     */
    float computeFeatureSimilarity(PhotoFeatures idx, PhotoFeatures jdx, boolean isECT){
        float similarity = (float) 0.0;
        if(idx.isPlaceholder || jdx.isPlaceholder){
            return similarity;
        }
        float idx_feature_local[], jdx_feature_local[];

        if(isECT){
            idx_feature_local = idx.edgeFeatures;
            jdx_feature_local = jdx.edgeFeatures;
        }else{
            idx_feature_local = idx.colorFeatures;
            jdx_feature_local = jdx.colorFeatures;
        }
        float result = 0;
        // Half the chi-squared distance between the two feature vectors
        for(int n = 0; n < 1280; n++){
            float tnum = (idx_feature_local[n]-jdx_feature_local[n]);
            tnum *= tnum;
            float tdenum = idx_feature_local[n]+jdx_feature_local[n];
            if(tdenum > 0)
                result += tnum/tdenum;
        }
        result *= 0.5;
        similarity = 1 - result;
        if(similarity < 0){
            Log.e("PhotoGroupManager", "similarity value less than 1 : similarity value = " + similarity);
            similarity = 0;
        }
        return similarity;
    }
}
