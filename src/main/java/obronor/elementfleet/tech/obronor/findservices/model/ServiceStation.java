/*
 * Holds one service location returned by a search: address, contact and display data, plus parsed
 * amenity, service and fuel price lists. Several setters normalize their input: distance and
 * rating default to "0", phone keeps digits only, and comma-separated codes are mapped through
 * FleetCodeMapper. Fuel prices are sorted with FuelPrice.fuelOrder when set. getDistance and
 * getRating reformat the stored text to one decimal on each call. The static comparators order
 * stations by distance, rating or first fuel price.
 */
package obronor.elementfleet.tech.obronor.findservices.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;

@SuppressLint("ParcelCreator")
public class ServiceStation implements Parcelable {
    String name;
    public String title;
    public boolean selected, open;

    private String street, city, state, zip, region, postalCode, countryCode, country, distance, rating, phone, hours, website, category, notes, brand, owner;
    private String description;

    private ArrayList<String> amenities, services;
    private boolean sponsored, premium;
    private String imageUrl, thumbnailUrl, iconUrl;
    private boolean open24Hours, verified;
    /**
     * Starts empty, and setFuelPrices cannot store null because sorting a null list throws first,
     * so getFuelPrices never returns null.
     */
    private List<FuelPrice> fuelPrices = new ArrayList<>();
    private List<String> features;
    private String lastUpdated, timestamp, note;
    private Bitmap bitmap;
    /**
     * Set only through the constructor; there is no setter.
     */
    private boolean expanded;

    public ServiceStation() {
    }

    public ServiceStation(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean getOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @SuppressLint("DefaultLocale")
    public String getDistance() {
        // Parses the text stored by setDistance on each call, so "2.46" gives "2.5". setDistance
        // must have run first, text that is not numeric throws NumberFormatException, and the
        // format uses the default locale.
        return String.format("%.1f", Double.valueOf(this.distance));
    }

    public void setDistance(String distance) {
        // Null, empty, or the text "null" in any case all become "0", so getDistance then returns
        // "0.0".
        this.distance = (distance == null || distance.equalsIgnoreCase("null") || distance.equals("")) ? "0" : distance;
    }

    @SuppressLint("DefaultLocale")
    public String getRating() {
        // Same as getDistance: "4" gives "4.0", and setRating must have run first.
        return String.format("%.1f", Double.valueOf((rating)));
    }

    public void setRating(String rating) {
        // Null, empty, or "null" in any case become "0", so getRating then returns "0.0".
        this.rating = (rating == null || rating.equalsIgnoreCase("null") || rating.equals("")) ? "0" : rating;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        // Removes every non-digit, so "+1 (800) 555-0100" becomes "18005550100"; a null phone
        // throws.
        this.phone = phone.replaceAll("[^0-9]", "");
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public List<String> getServices() {
        return services;
    }

    public void setServices(String services) {
        // Rebuilds the list on each call. Splitting on commas trims the spaces around them, so "a
        // , b" yields the codes a and b. A code that FleetCodeMapper maps to an empty name is
        // dropped, and the others are stored as their mapped names.
        this.services = new ArrayList<>();
        ArrayList<String> servicesTemp = new ArrayList<>(Arrays.asList(services.split("\\s*,\\s*")));
        for (int i = 0; i < servicesTemp.size(); i++) {
            if (!FleetCodeMapper.getServiceName(servicesTemp.get(i)).equals(""))
                this.services.add(FleetCodeMapper.getServiceName(servicesTemp.get(i)));
        }

    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<String> getAmenities() {
        return amenities;
    }

    public void setAmenities(String amenities) {
        // Splits with the same pattern as setServices, then cleanAmenities replaces or drops each
        // code in place.
        this.amenities = new ArrayList<>(Arrays.asList(amenities.split("\\s*,\\s*")));
        cleanAmenities();
    }

    /**
     * Walks backwards, so remove(i) does not shift entries not yet visited. A code whose English
     * name is empty is removed; any other code is replaced by that name.
     */
    private void cleanAmenities() {
        if (!this.amenities.isEmpty()) {
            for (int i = this.amenities.size() - 1; i >= 0; i--) {
                if (FleetCodeMapper.getEnglishName(this.amenities.get(i)).equals("")) {
                    this.amenities.remove(i);
                } else
                    this.amenities.set(i, FleetCodeMapper.getEnglishName(this.amenities.get(i)));
            }
        }
    }


    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean getOpen24Hours() {
        return open24Hours;
    }

    public void setOpen24Hours(boolean open24Hours) {
        this.open24Hours = open24Hours;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public List<FuelPrice> getFuelPrices() {
        return fuelPrices;
    }


    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean getSponsored() {
        return sponsored;
    }

    public void setSponsored(int sponsored) {
        // Only 1 counts as sponsored; 0, 2 or -1 all give false.
        this.sponsored = sponsored == 1;
    }

    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean getPremium() {
        return premium;
    }

    public void setPremium(boolean paid) {
        this.premium = paid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public void setFuelPrices(List<FuelPrice> fuelPrices) {
        // Sorts the caller's list in place before keeping it, so the caller also sees the new
        // order and the first entry is the one fuelPriceComparator reads.
        Collections.sort(fuelPrices, FuelPrice.fuelOrder);
        this.fuelPrices = fuelPrices;
    }


    public static final Comparator<ServiceStation> distanceComparator = new Comparator<ServiceStation>() {
        @Override
        public int compare(ServiceStation serviceStation, ServiceStation t1) {
            try {
                // Compares the stored distance text; an unset distance counts as 0.
                float serviceStation1 = (serviceStation.distance != null && !serviceStation.distance.equals("null")) ? Float.valueOf(serviceStation.distance) : 0;
                float serviceStation2 = (t1.distance != null && !t1.distance.equals("null")) ? Float.valueOf(t1.distance) : 0;
                // Float.compare sorts in ascending order, so nearer stations come first.
                return Float.compare(serviceStation1, serviceStation2);
            } catch (NumberFormatException e) {
                // Text that is not numeric makes the pair compare equal, so the sort continues.
                Log.d("Find Service", e.toString());
            }
            return 0;
        }
    };


    public static final Comparator<ServiceStation> ratingComparator = new Comparator<ServiceStation>() {
        @Override
        public int compare(ServiceStation serviceStation, ServiceStation t1) {
            try {
                // Compares the stored rating text; an unset rating counts as 0. Text that is not
                // numeric throws NumberFormatException, which is caught and the pair is treated as
                // equal.
                float serviceStation1 = (serviceStation.rating != null && !serviceStation.rating.equals("null")) ? Float.valueOf(serviceStation.rating) : 0;
                float serviceStation2 = (t1.rating != null && !t1.rating.equals("null")) ? Float.valueOf(t1.rating) : 0;
                // Ascending order, so lower ratings come first.
                return Float.compare(serviceStation1, serviceStation2);
            } catch (NumberFormatException e) {
                Log.d("Find Service", e.toString());
            }
            return 0;
        }
    };

    /**
     * Compares each station's first fuel price, which is the one fuelOrder put first when the list
     * came through setFuelPrices. getPrice returns formatted text, so its locale decides whether
     * Float.valueOf can parse it.
     */
    public static final Comparator<ServiceStation> fuelPriceComparator = new Comparator<ServiceStation>() {
        @Override
        public int compare(ServiceStation serviceStation, ServiceStation t1) {
            try {
                float serviceStation1 = (serviceStation.getFuelPrices().get(0).getPrice() != null && !serviceStation.getFuelPrices().get(0).getPrice().equals("null")) ? Float.valueOf(serviceStation.getFuelPrices().get(0).getPrice()) : 0;
                float serviceStation2 = (t1.getFuelPrices().get(0).getPrice() != null && !t1.getFuelPrices().get(0).getPrice().equals("null")) ? Float.valueOf(t1.getFuelPrices().get(0).getPrice()) : 0;
                return Float.compare(serviceStation1, serviceStation2);
            } catch (Exception e) {
                // Catches every exception, including an empty price list and unparsable text, and
                // treats that pair as equal.
                Log.d("Find Service", e.toString());
            }
            return 0;
        }
    };


    @Override
    public int describeContents() {
        // Returns 0 because the parcel contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

    }

}
