/*
 * Stand-in for the Places SDK's Place: a place picked in the stand-in autocomplete (id, name, address, position).
 * Only the fields the caller asked for are filled; the others are null, as with the real SDK.
 */
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place implements Parcelable {

    /**
     * Only four of the SDK's place fields are defined here, so asking for another field the SDK
     * offers, such as PHONE_NUMBER or OPENING_HOURS, does not compile against this stub.
     */
    public enum Field {
        ID, NAME, ADDRESS, LAT_LNG
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;

    private Place(String id, String name, String address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** This place with only the given fields kept (all of them when fields is null). */
    public Place withFields(List<Field> fields) {
        if (fields == null) {
            return this;
        }
        return new Place(fields.contains(Field.ID) ? id : null, fields.contains(Field.NAME) ? name : null,
                fields.contains(Field.ADDRESS) ? address : null, fields.contains(Field.LAT_LNG) ? latLng : null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String id;
        private String name;
        private String address;
        private LatLng latLng;

        public Builder setId(String value) {
            id = value;
            return this;
        }

        public Builder setName(String value) {
            name = value;
            return this;
        }

        public Builder setAddress(String value) {
            address = value;
            return this;
        }

        public Builder setLatLng(LatLng value) {
            latLng = value;
            return this;
        }

        public Place build() {
            return new Place(id, name, address, latLng);
        }
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", name=" + name + ", address=" + address + ", latLng=" + latLng + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(address);
        out.writeInt(latLng != null ? 1 : 0);
        if (latLng != null) {
            out.writeDouble(latLng.latitude);
            out.writeDouble(latLng.longitude);
        }
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            String address = in.readString();
            LatLng latLng = in.readInt() == 1 ? new LatLng(in.readDouble(), in.readDouble()) : null;
            return new Place(id, name, address, latLng);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
