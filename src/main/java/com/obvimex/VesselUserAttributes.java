/*
 * Holds a user's profile as a JSON object that is filled through typed setters, each writing under
 * a fixed key from the constants below. String setters all go through one helper that truncates
 * long values and logs the truncation. The boolean and nested-object setters call put directly and
 * log any JSONException instead of throwing it. Because the class extends JSONObject, the finished
 * instance can be passed anywhere a JSONObject is accepted.
 */
package com.obvimex;

import org.json.JSONException;
import org.json.JSONObject;

import vessel.util.VesselHelper;

public class VesselUserAttributes extends JSONObject {

	public static final String KEY_ID = "given_id";
	public static final String KEY_NAME = "name";
    public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	/**
	 * The stored key is address_name, so it does not match the constant's name.
	 */
	public static final String KEY_ADDRESS = "address_name";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_COUNTRY = "country";
    public static final String KEY_ZIPCODE = "zipcode";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_TWITTER = "twitter_id";
	public static final String KEY_FACEBOOK = "facebook_id";
    public static final String KEY_LINKEDIN = "linkedin_id";
	public static final String KEY_PAIDUSER = "paid_user";
	public static final String KEY_INSTALL_SOURCE = "install_source";
    public static final String KEY_META_DATA = "meta_data";

    /**
     * Shared write path for every string attribute, so the length limit applies to each of them.
     */
    private void putFieldValue(String key, String value) {

        // A null value skips truncation. A 130-character email is stored as its first 100
        // characters.
        if (value != null && value.length() > 100) {
            value = value.substring(0, 100);
            VesselHelper.log("VesselProfile Truncating field " + key + " to 100 characters");
        }
        try {
            // putOpt stores nothing when the value is null, so setting a field to null leaves any
            // earlier value in place.
            putOpt(key, value);
        } catch (JSONException e) {
            VesselHelper.log("VesselProfile Value for Field " + key + " is a non-finite number.");
        }
    }

	public void setName(String name) {
		putFieldValue(KEY_NAME, name);
	}

    public void setFirstName(String firstName) {
        putFieldValue(KEY_FIRST_NAME, firstName);
    }

	public void setLastName(String lastName) {
		putFieldValue(KEY_LAST_NAME, lastName);
	}

	public void setAddress(String address) {
		putFieldValue(KEY_ADDRESS, address);
	}

	public void setCity(String city) {
		putFieldValue(KEY_CITY, city);
	}

	public void setState(String state) {
		putFieldValue(KEY_STATE, state);
	}

	public void setCountry(String country) {
        putFieldValue(KEY_COUNTRY, country);
	}

    public void setZipCode(String zipCode) {
        putFieldValue(KEY_ZIPCODE, zipCode);
    }

	public void setGender(String gender) {
        putFieldValue(KEY_GENDER, gender);
	}

	public void setEmail(String email){
        putFieldValue(KEY_EMAIL, email);
	}

	public void setTwitterId(String twitterId) {
        putFieldValue(KEY_TWITTER, twitterId);
	}

	public void setFacebookId(String facebookId) {
        putFieldValue(KEY_FACEBOOK, facebookId);
	}

    public void setLinkedinId(String linkedinId) {
        putFieldValue(KEY_LINKEDIN, linkedinId);
    }

    /**
     * Stored as a JSON boolean rather than a string, and never truncated.
     */
    public void setPaidUser(boolean isPaidUser){
        try {
            put(KEY_PAIDUSER, isPaidUser);
        } catch (JSONException e) {
            VesselHelper.log("VesselProfile - Key is null.");
        }
    }

    public void setInstallSource(String installSource) {
        putFieldValue(KEY_INSTALL_SOURCE, installSource);
    }

    /**
     * The given id goes under given_id, the first constant, not under a key named id.
     */
    public void setGivenId(String givenId) {
        putFieldValue(KEY_ID, givenId);
    }

    /**
     * The object is nested whole under meta_data with no length check. With put, a null argument
     * removes any earlier meta_data entry.
     */
    public void setCustomAttributes(JSONObject customAttributes) {
        try {
            put(KEY_META_DATA, customAttributes);
        } catch (JSONException e) {
            VesselHelper.log("VesselProfile - Key is null.");
        }
    }
}
