/*
 * Holds a titled entry with its body, image URL, link, date and category, along with place fields:
 * locality, admin area, country name, postal code and feature name. Every field has a setter, but
 * only body can be read back. UserProfile stores one of these under the Firebase child named
 * "Address".
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class ProfileDetails implements Serializable{
    public String getBody() {
        return body;
    }

    /**
     * All of these are strings and stay null until their setter runs, date included, so no format
     * is enforced.
     */
    private String title,body,imageUrl,link,date,category,locality,adminArea,countryName,postalCode,featureName;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCategory(String category) {
        this.category = category;
    }
    public void setLocality(String locality) {
        this.locality = locality;
    }
    public void setAdminArea(String adminArea) {
        this.adminArea = adminArea;
    }
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }
}
