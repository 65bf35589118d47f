package ixnofen.camera.photo.gallery.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ixnofen.camera.photo.gallery.photo.model.PhotoLocation;

public class PhotoInfoFormatter {
    /**
     * Builds "featureName thoroughfare, locality, postalCode, adminArea, countryCode", skipping
     * null parts; returns null when the join is empty.
     */
    public static String formatPhotoInfo(PhotoLocation photoLocation) {
        String subLocal = photoLocation.locality;
        String region = photoLocation.adminArea;
        String country = photoLocation.countryCode;
        String thoroughfare = photoLocation.thoroughfare;
        String subThoroughfare = photoLocation.featureName;
        String zipCode = photoLocation.postalCode;

        StringBuilder builder = new StringBuilder();
        List<String> list = new ArrayList<String>();
        // Never null, so this entry stays even when both parts are null, leaving a lone space.
        list.add(((subThoroughfare == null ? "" : subThoroughfare) + " " + (thoroughfare == null ? "" : thoroughfare)));
        list.add(subLocal);
        list.add(zipCode);
        list.add(region);
        list.add(country);

        // Removes every null, not just the first.
        list.removeAll(Collections.singleton(null));

        String retVal = CollectionJoiner.join(", ", list);
        // Only an empty list gives an empty join, and the street entry keeps the list non-empty.
        return retVal.isEmpty() ? null : retVal;
    }
}
