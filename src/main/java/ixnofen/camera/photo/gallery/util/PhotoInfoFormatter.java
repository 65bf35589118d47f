/*
 * Builds a one-line address from a PhotoLocation in this order: street number with street,
 * locality, postal code, admin area, country code. It drops null parts and joins the rest with ",
 * ".
 */
package ixnofen.camera.photo.gallery.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ixnofen.camera.photo.gallery.photo.model.PhotoLocation;

public class PhotoInfoFormatter {
    public static String formatPhotoInfo(PhotoLocation photoLocation) {
        String subLocal = photoLocation.locality;
        String region = photoLocation.adminArea;
        String country = photoLocation.countryCode;
        String thoroughfare = photoLocation.thoroughfare;
        String subThoroughfare = photoLocation.featureName;
        String zipCode = photoLocation.postalCode;

        StringBuilder builder = new StringBuilder();
        List<String> list = new ArrayList<String>();
        // Null when both parts are null, so no lone space is left.
        list.add(subThoroughfare == null && thoroughfare == null ? null : ((subThoroughfare == null ? "" : subThoroughfare) + " " + (thoroughfare == null ? "" : thoroughfare)));
        list.add(subLocal);
        list.add(zipCode);
        list.add(region);
        list.add(country);

        // Only nulls are removed, so empty strings still add a separator. Example: featureName
        // "12", thoroughfare "Main St" and locality "Springfield", with the rest null, give "12
        // Main St, Springfield"; a thoroughfare alone gives " Main St".
        list.removeAll(Collections.singleton(null));

        String retVal = CollectionJoiner.join(", ", list);
        // Only an empty list gives an empty join.
        return retVal.isEmpty() ? null : retVal;
    }
}
