/*
 * Holds one fuel entry for a station. The price is stored as normalized text and formatted to two
 * decimals when read. fuelOrder ranks fuel types for display, and ServiceStation sorts its list
 * with it when prices are set.
 */
package obronor.elementfleet.tech.obronor.findservices.model;

import android.annotation.SuppressLint;

import java.util.Comparator;

public class FuelPrice {
    private String label;
    private String price;
    private String fuelType;
    private String subtitle;

    public void setLabel(String label) {
        this.label = label;
    }

    @SuppressLint("DefaultLocale")
    public String getPrice() {
        // Parses the stored text on each call, so "3.1" gives "3.10"; the format uses the default
        // locale, so the decimal mark can be a comma.
        return String.format("%.2f", Double.valueOf(this.price));
    }

    public void setPrice(String price) {
        // An empty price becomes 0.00. The value goes through Float, so "5" is stored as "5.0",
        // text that is not numeric throws NumberFormatException, and price must not be null.
        if (price.equals("")) price = "0.00";
        this.price = String.valueOf(Float.valueOf(price));
    }

    public String getFuelType() {
        return fuelType;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Ranks Unleaded Regular first, then Unleaded Plus, then Unleaded Premium, then other types,
     * and E85 last; other pairs compare equal. The tests run in that order, so Unleaded Plus
     * against E85 reaches the fourth test and returns -1.
     */
    public static final Comparator<FuelPrice> fuelOrder = new Comparator<FuelPrice>() {
        @Override
        public int compare(FuelPrice o1, FuelPrice o2) {
            return compareFuel(o1, o2);
        }

        public int compareFuel(FuelPrice fuel1, FuelPrice fuel2) {
            if (fuel1.getFuelType().equals("Unleaded Regular")) {
                return -1;
            } else if (fuel2.getFuelType().equals("Unleaded Regular")) {
                return 1;
            } else if (fuel1.getFuelType().equals("E85")) {
                return 1;
            } else if (fuel2.getFuelType().equals("E85")) {
                return -1;
            } else if (fuel1.getFuelType().equals("Unleaded Plus")) {
                return -1;
            } else if (fuel2.getFuelType().equals("Unleaded Plus")) {
                return 1;
            } else if (fuel1.getFuelType().equals("Unleaded Premium")) {
                return -1;
            } else if (fuel2.getFuelType().equals("Unleaded Premium")) {
                return 1;
            } else
                return 0;
        }
    };

}
