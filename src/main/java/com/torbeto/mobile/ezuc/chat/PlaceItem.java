package com.torbeto.mobile.ezuc.chat;

import com.google.android.gms.maps.model.LatLng;

/**
 * A nearby place in the location picker. placeId is null for places that did not come from the
 * places service.
 */
public class PlaceItem {
    private String placeId;
    private String place;
    private LatLng coordinate;

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }
}
