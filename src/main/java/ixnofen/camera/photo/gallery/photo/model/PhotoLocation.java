/*
 * Holds the address parts of a place and fills them either from an Android Address via
 * setFromAddress or from a string-keyed map via setFromMap. Each of the two setters marks
 * hasAddress true and replaces all six strings, while a null argument leaves every field
 * untouched. getLocationLabel then joins locality with the admin area, or with the country field
 * when the admin area is absent, into a short display label.
 */
package ixnofen.camera.photo.gallery.photo.model;

import android.location.Address;

import java.util.Map;

/**
 * Location fields shared by event items and individual photo models.
 */
public class PhotoLocation {
    public boolean hasAddress = false;
    public String thoroughfare = "";
    public String locality = "";
    public String adminArea = "";
    public String postalCode = "";
    public String featureName = "";
    public String countryCode = "";

    /**
     * For example locality Leeds and adminArea West Yorkshire give "Leeds, West Yorkshire"; with
     * no admin area, countryCode takes its place, and with locality alone the label keeps its
     * trailing ", ". Returns null, not an empty string, when none of the three parts has text.
     */
    public String getLocationLabel() {
        StringBuilder sb = new StringBuilder();

        if (locality != null && !locality.isEmpty()) {
            sb.append(locality+", ");
        }
        if (adminArea != null && !adminArea.isEmpty()) {
            sb.append(adminArea);
        }
        else if (countryCode != null && !countryCode.isEmpty()) {
            sb.append(countryCode);
        }

        String result = sb.toString();
        return result.isEmpty() ? null : result;
    }

    /**
     * Address getters may return null, so after this call any of the six strings can be null; the
     * populate methods of the subclasses skip null values for that reason.
     */
    public void setFromAddress(Address lookup) {
        if (lookup != null) {
            this.hasAddress = true;
            this.postalCode = lookup.getPostalCode();
            this.featureName = lookup.getFeatureName();
            this.thoroughfare = lookup.getThoroughfare();
            this.locality = lookup.getLocality();
            this.adminArea = lookup.getAdminArea();
            // Fills countryCode from the Address country name.
            this.countryCode = lookup.getCountryName();
        }
    }

    /**
     * A missing key gives an empty string, while a key mapped to null gives null; a value that is
     * not a String throws ClassCastException at the cast.
     */
    private static String getMapString(Map<String, Object> lookup, String key) {
        return lookup.containsKey(key) ? (String) lookup.get(key) : "";
    }

    /**
     * hasAddress becomes true even for an empty map, in which case all six fields become empty
     * strings.
     */
    public void setFromMap(Map<String, Object> lookup) {
        if (lookup != null) {
            this.hasAddress = true;
            this.postalCode = getMapString(lookup, "postalCode");
            this.featureName = getMapString(lookup, "featureName");
            this.thoroughfare = getMapString(lookup, "thoroughfare");
            this.locality = getMapString(lookup, "locality");
            this.adminArea = getMapString(lookup, "adminArea");
            this.countryCode = getMapString(lookup, "countryCode");
        }
    }
}
