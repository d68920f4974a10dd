// Part of the Places stand-in: a place and prediction made from a geocoder Address.
package com.google.android.gms.location.places;

import android.location.Address;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;

final class GeocodedPlace implements Place, AutocompletePrediction {
    private final String id;
    private final Address address;

    GeocodedPlace(String id, Address address) {
        this.id = id;
        this.address = address;
    }

    @Override
    public String getPlaceId() {
        return id;
    }

    /** The locality, else the feature name. */
    @Override
    public CharSequence getName() {
        return address.getLocality() != null ? address.getLocality() : address.getFeatureName();
    }

    /** The first address line, else the name. */
    @Override
    public CharSequence getAddress() {
        return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : getName();
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(address.getLatitude(), address.getLongitude());
    }

    @Override
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return getAddress();
    }
}
