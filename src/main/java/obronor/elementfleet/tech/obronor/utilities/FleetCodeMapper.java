/*
 * Translates short fleet codes for vehicle classes, services and service types into display names,
 * and display names back into codes. Forward lookups switch on the exact code; vehicle classes
 * accept a three-letter and a two-letter form, while the reverse lookups only ever return the
 * three-letter form, so getEnglishName("LT") fed into getCodeFromEnglishName gives "TRL".
 * Unmatched input always yields an empty string rather than null. A null code or name passed to
 * any lookup throws NullPointerException from the string switch or the equalsIgnoreCase call. The
 * last two methods tidy placeholder text for display.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.content.Context;

import com.elementfleet.obronor.R;

/**
 * Utility class for mapping fleet codes to display names
 */
public class FleetCodeMapper {

    /**
     * Convert fleet code to localized display name
     */
    public static String getLocalizedName(String code, Context context) {
        // The switch matches case-sensitively, so "car" falls to the default and returns "". The
        // text comes from the context's resources, so it follows the device locale.
        switch (code) {
            case "CAR":
            case "CA":
                return context.getResources().getString(R.string.vehicle_cars);

            case "TRL":
            case "LT":
                return context.getResources().getString(R.string.light_trucks);

            case "TRH":
            case "HT":
                return context.getResources().getString(R.string.heavy_trucks);

            case "BUS":
                return context.getResources().getString(R.string.buses);

            case "TRA":
            case "TR":
                return context.getResources().getString(R.string.trailers);

            case "FOR":
            case "FO":
                return context.getResources().getString(R.string.forklifts);

            case "EQU":
            case "EQ":
                return context.getResources().getString(R.string.equipment);

            // Medium trucks are matched as both "TRM" and "MT" here, as the English lookup and
            // the reverse lookups use "TRM".
            case "TRM":
            case "MT":
                return context.getResources().getString(R.string.medium_trucks);

            // Services
            case "LUB":
                return context.getResources().getString(R.string.oil_change);

            case "BRA":
                return context.getResources().getString(R.string.brakes);

            case "T/S":
                return context.getResources().getString(R.string.tires);

            case "BAT":
                return context.getResources().getString(R.string.batteries);

            case "REP":
                return context.getResources().getString(R.string.mechanical_repairs);

            case "TRN":
                return context.getResources().getString(R.string.transmissions);

            case "INS":
                return context.getResources().getString(R.string.inspections);

            // Service types
            case "DEA":
                // No reverse lookup covers the three service-type codes, so their display text
                // cannot be turned back into "DEA", "IND" or "NAT".
                return context.getResources().getString(R.string.dealer_contact);

            case "IND":
                return context.getResources().getString(R.string.dealer_independent);

            case "NAT":
                return context.getResources().getString(R.string.national_account);

            // Unknown or differently cased codes end here with "" instead of null or an exception.
            default:
                return "";
        }
    }

    /**
     * Convert fleet code to English name
     */
    public static String getEnglishName(String code) {
        // Returns fixed English text whatever the locale, matching the strings
        // getCodeFromEnglishName expects, so vehicle and service codes round-trip through the two
        // methods.
        switch (code) {
            case "CAR":
            case "CA":
                return "Cars";

            case "TRL":
            case "LT":
                return "Light Trucks";

            case "TRH":
            case "HT":
                return "Heavy Trucks";

            case "BUS":
                return "Buses";

            case "TRA":
            case "TR":
                return "Trailers";

            case "FOR":
            case "FO":
                return "Forklifts";

            case "EQU":
            case "EQ":
                return "Equipment";

            // Only "TRM" is accepted for medium trucks here; "MT" falls through to the default and
            // returns "".
            case "TRM":
                return "Medium Trucks";

            // Services
            case "LUB":
                return "Oil Change";

            case "BRA":
                return "Brakes";

            case "T/S":
                return "Tires";

            case "BAT":
                return "Batteries";

            case "REP":
                return "Mechanical Repairs";

            case "TRN":
                return "Transmissions";

            case "INS":
                return "Inspections";

            // Service types
            case "DEA":
                // "DEA" maps to "Dealer / Independent" and "IND" to "Independent";
                // getCodeFromEnglishName recognises neither of these, nor "National Account", and
                // returns "" for them.
                return "Dealer / Independent";

            case "IND":
                return "Independent";

            case "NAT":
                return "National Account";

            default:
                return "";
        }
    }

    /**
     * Get service name from code
     * Services only - other codes return an empty string
     */
    public static String getServiceName(String code) {
        // Holds the same seven service entries with the same text as getEnglishName, so the two
        // agree for any service code; vehicle and service-type codes give "".
        switch (code) {
            case "LUB":
                return "Oil Change";

            case "BRA":
                return "Brakes";

            case "T/S":
                return "Tires";

            case "BAT":
                return "Batteries";

            case "REP":
                return "Mechanical Repairs";

            case "TRN":
                return "Transmissions";

            case "INS":
                return "Inspections";

            default:
                return "";  // Vehicle types return empty string
        }
    }

    /**
     * Convert English name to fleet code
     */
    public static String getCodeFromEnglishName(String displayName) {
        // Exact, case-sensitive match on the English text, so "cars" returns "". Vehicle classes
        // come back only in their three-letter form.
        switch (displayName) {
            case "Cars":
                return "CAR";

            case "Light Trucks":
                return "TRL";

            case "Heavy Trucks":
                return "TRH";

            case "Buses":
                return "BUS";

            case "Trailers":
                return "TRA";

            case "Forklifts":
                return "FOR";

            case "Equipment":
                return "EQU";

            case "Medium Trucks":
                return "TRM";

            case "Oil Change":
                return "LUB";

            case "Brakes":
                return "BRA";

            case "Tires":
                return "T/S";

            case "Batteries":
                return "BAT";

            case "Mechanical Repairs":
                return "REP";

            case "Transmissions":
                return "TRN";

            case "Inspections":
                return "INS";

            default:
                return "";
        }
    }

    /**
     * Get service code from service name
     */
    public static String getServiceCodeFromName(String serviceName) {
        // The services-only subset of getCodeFromEnglishName: "Cars" returns "" here but "CAR"
        // there.
        switch (serviceName) {
            case "Oil Change":
                return "LUB";

            case "Brakes":
                return "BRA";

            case "Tires":
                return "T/S";

            case "Batteries":
                return "BAT";

            case "Mechanical Repairs":
                return "REP";

            case "Transmissions":
                return "TRN";

            case "Inspections":
                return "INS";

            default:
                return "";
        }
    }

    /**
     * Convert localized name to fleet code
     */
    public static String getCodeFromLocalizedName(String localizedName, Context context) {
        // All fifteen resource strings are read in the current locale on every call, before any
        // comparison runs.
        String carName = context.getResources().getString(R.string.vehicle_cars);
        String lightTruckName = context.getResources().getString(R.string.light_trucks);
        String heavyTruckName = context.getResources().getString(R.string.heavy_trucks);
        String busName = context.getResources().getString(R.string.buses);
        String trailerName = context.getResources().getString(R.string.trailers);
        String forkliftName = context.getResources().getString(R.string.forklifts);
        String equipmentName = context.getResources().getString(R.string.equipment);
        String mediumTruckName = context.getResources().getString(R.string.medium_trucks);

        String oilChangeName = context.getResources().getString(R.string.oil_change);
        String brakesName = context.getResources().getString(R.string.brakes);
        String tiresName = context.getResources().getString(R.string.tires);
        String batteriesName = context.getResources().getString(R.string.batteries);
        String mechanicalName = context.getResources().getString(R.string.mechanical_repairs);
        String transmissionName = context.getResources().getString(R.string.transmissions);
        String inspectionsName = context.getResources().getString(R.string.inspections);

        // Checks run in order and the first case-insensitive match wins, so "cars" and "CARS" both
        // match a "Cars" resource, and if two resources shared text in some locale the vehicle
        // class checked earlier would be returned.
        if (localizedName.equalsIgnoreCase(carName))
            return "CAR";

        if (localizedName.equalsIgnoreCase(lightTruckName))
            return "TRL";

        if (localizedName.equalsIgnoreCase(heavyTruckName))
            return "TRH";

        if (localizedName.equalsIgnoreCase(busName))
            return "BUS";

        if (localizedName.equalsIgnoreCase(trailerName))
            return "TRA";

        if (localizedName.equalsIgnoreCase(forkliftName))
            return "FOR";

        if (localizedName.equalsIgnoreCase(equipmentName))
            return "EQU";

        if (localizedName.equalsIgnoreCase(mediumTruckName))
            return "TRM";

        if (localizedName.equalsIgnoreCase(oilChangeName))
            return "LUB";

        if (localizedName.equalsIgnoreCase(brakesName))
            return "BRA";

        if (localizedName.equalsIgnoreCase(tiresName))
            return "T/S";

        if (localizedName.equalsIgnoreCase(batteriesName))
            return "BAT";

        if (localizedName.equalsIgnoreCase(mechanicalName))
            return "REP";

        if (localizedName.equalsIgnoreCase(transmissionName))
            return "TRN";

        if (localizedName.equalsIgnoreCase(inspectionsName))
            return "INS";

        // Service-type names are not compared, so their localized text also ends here with "".
        return "";
    }

    /**
     * Get service code from localized service name
     */
    public static String getServiceCodeFromLocalizedName(String localizedName, Context context) {
        context.getResources().getString(R.string.vehicle_cars);
        context.getResources().getString(R.string.light_trucks);
        context.getResources().getString(R.string.heavy_trucks);
        context.getResources().getString(R.string.buses);
        context.getResources().getString(R.string.trailers);
        context.getResources().getString(R.string.forklifts);
        context.getResources().getString(R.string.equipment);
        context.getResources().getString(R.string.medium_trucks);
        // Only the seven service names take part in matching, so a localized vehicle name returns
        // "".
        String oilChangeName = context.getResources().getString(R.string.oil_change);
        String brakesName = context.getResources().getString(R.string.brakes);
        String tiresName = context.getResources().getString(R.string.tires);
        String batteriesName = context.getResources().getString(R.string.batteries);
        String mechanicalName = context.getResources().getString(R.string.mechanical_repairs);
        String transmissionName = context.getResources().getString(R.string.transmissions);
        String inspectionsName = context.getResources().getString(R.string.inspections);

        // Uses the same ordered, case-insensitive comparison as getCodeFromLocalizedName, limited
        // to services.
        if (localizedName.equalsIgnoreCase(oilChangeName))
            return "LUB";

        if (localizedName.equalsIgnoreCase(brakesName))
            return "BRA";

        if (localizedName.equalsIgnoreCase(tiresName))
            return "T/S";

        if (localizedName.equalsIgnoreCase(batteriesName))
            return "BAT";

        if (localizedName.equalsIgnoreCase(mechanicalName))
            return "REP";

        if (localizedName.equalsIgnoreCase(transmissionName))
            return "TRN";

        if (localizedName.equalsIgnoreCase(inspectionsName))
            return "INS";

        return "";
    }

    /**
     * Helper method for null/placeholder string handling
     * Returns "Not Available" for null, or for "-" once "null" is removed and the value trimmed;
     * otherwise returns the value with "null" removed, trimmed
     */
    public static String getOrNotAvailable(String value) {
        // Null is handled first, so the replaceAll calls below never receive null.
        if (value == null) {
            return "Not Available";
        } else if (value.replaceAll("null", "").trim().equals("-")) {
            return "Not Available";
        } else {
            // Only "-" is checked, so the bare string "null" is returned as "" rather than "Not
            // Available". Example: "Unit null" returns "Unit".
            return value.replaceAll("null", "").trim();
        }
    }

    /**
     * Helper method for null/placeholder string handling
     * Returns an empty string for null, or for "-" once "null" is removed and the value trimmed;
     * otherwise returns the value with "null" removed, trimmed
     */
    public static String getOrEmpty(String value) {
        // Cleans the value the same way as getOrNotAvailable, but returns "" for both null and
        // "-"; for example, "null - null" returns "".
        if (value == null) {
            return "";
        } else if (value.replaceAll("null", "").trim().equals("-")) {
            return "";
        } else {
            return value.replaceAll("null", "").trim();
        }
    }
}
