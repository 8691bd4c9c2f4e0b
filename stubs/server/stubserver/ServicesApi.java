/*
 * Stand-in server paths for the app's find services and booking part (see StubServer). Every answer is built
 * from the Store tables below; what a call saves is what the next call reads (a booked time is no longer open).
 *
 *   serviceStations   one station a row. kind "fuel": {name, streetAddress, city, stateProvince, postalCode,
 *                     phoneNumber, latitude, longitude, serviceTypes, brands[], fuelPrices[{type, price, date
 *                     (MM/dd/yyyy), time}], wexStationFlag (0/1), lowPrice, updatedDate, smallLogoUrl}.
 *                     kind "maintenance": {dlrId, dlrNam, dlrAddr1, dlrAddr2, dlrCity, dlrSt, dlrZip, dlrPhone,
 *                     latitude, longitude, typesServiced (vehicle class codes, comma separated), serviceType
 *                     (service codes, comma separated), supplierType (DEA, IND or NAT), vehicleMakes (comma
 *                     separated), preferred, prohibited, appointmentOption, spinSupplierId, vendorLocationId,
 *                     vendorStoreNo, privacyPolicyUrl, bigLogoUrl, smallLogoUrl, nntlAcctSplrNm}
 *   fuelPrograms      {clientNo, isChevron, shellExcluded}          a client's fuel card program flags
 *   vehicleTypes      {psnId, prodClasCd}                           the vehicle classes of a driver's fleet
 *   supplierServices  {vendorLocationId, supplierServiceId, supplierServiceDescription, ataCode, ataDescription,
 *                     ataSubcode, ataSubcodeDescription, popular, enabled, selected, itmNbr, prbCd}
 *   timeSlots         {vendorLocationId, date (yyyy-MM-dd), time ("09:00 AM")}   the times a location offers
 *   appointments      {appointmentId, psnId, unitNo, locationId, supplierId, storeNo, appointmentDate,
 *                     appointmentTime, dropOff, comments, firstName, lastName, emailId, phoneNumber,
 *                     odometerReading, services[]}                  booked appointments
 * It also reads the vehicle part's tables: serviceCards (personID: the driver may book appointments) and
 * personVehicles (unitNo: the vehicle shown on an appointment); a station search knows its driver by the signed-in
 * headers (LoginApi.signedUser).
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServicesApi {

    private ServicesApi() {
    }

    static void register() {
        StubServer.route("/data/location/getSuppliers", req -> suppliers(req, true, true));
        StubServer.route("/data/location/getFuelSuppliers", req -> suppliers(req, true, false));
        StubServer.route("/data/location/getMaintanceSuppliers", req -> suppliers(req, false, true));
        StubServer.route("/data/vehicle/getVehicleType", ServicesApi::vehicleTypes);
        StubServer.route("/data/location/retrieveSupplierProvidedServices", ServicesApi::supplierServices);
        StubServer.route("/data/location/openSlots", ServicesApi::openSlots);
        StubServer.route("/data/location/availableTimeSlots", ServicesApi::availableTimeSlots);
        StubServer.route("/data/location/createAppointment", ServicesApi::createAppointment);
        StubServer.route("/data/location/updateAppointment", ServicesApi::updateAppointment);
        StubServer.route("/data/location/getAppointmentDetails", ServicesApi::appointmentDetails);
    }

    // ---- finding stations --------------------------------------------------------------------------------------

    /** The stations within the radius that pass every filter in the request, nearest first. */
    private static Object suppliers(StubServer.Request req, boolean fuel, boolean maintenance) throws Exception {
        JSONObject body = req.json();
        double lat = number(body.optString("latitude"), Double.NaN);
        double lng = number(body.optString("longitude"), Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return new StubServer.Reply(400, new JSONObject().put("message", "latitude and longitude are required"));
        }
        double radius = number(body.optString("radius"), 10);
        List<JSONObject> fuelRows = new ArrayList<>();
        List<JSONObject> shopRows = new ArrayList<>();
        List<JSONObject> prohibitedRows = new ArrayList<>();
        for (JSONObject row : Store.table("serviceStations")) {
            double miles = miles(lat, lng, number(row.optString("latitude"), 0), number(row.optString("longitude"), 0));
            if (miles > radius) {
                continue;
            }
            JSONObject out = new JSONObject(row.toString());
            out.remove("kind");
            out.put("distanceFromLocation", new JSONObject()
                    .put("valueInMile", String.format(Locale.US, "%.1f", miles))
                    .put("valueInKilometer", String.format(Locale.US, "%.1f", miles * 1.609344)));
            if ("fuel".equals(row.optString("kind"))) {
                if (fuel && fuelMatches(row, body)) {
                    fuelRows.add(out);
                }
            } else if (maintenance && shopMatches(row, body)) {
                ("true".equalsIgnoreCase(row.optString("prohibited")) ? prohibitedRows : shopRows).add(out);
            }
        }
        Comparator<JSONObject> nearest = Comparator.comparingDouble(r -> number(r.optJSONObject("distanceFromLocation").optString("valueInMile"), 0));
        fuelRows.sort(nearest);
        prohibitedRows.sort(nearest);
        if ("preferred".equalsIgnoreCase(body.optString("maintenanceSortBy"))) {
            shopRows.sort(Comparator.comparing((JSONObject r) -> !"true".equalsIgnoreCase(r.optString("preferred"))).thenComparing(nearest));
        } else {
            shopRows.sort(nearest);
        }
        JSONObject program = Store.find("fuelPrograms", r -> r.optString("clientNo").equals(body.optString("clientNo")));
        // The driver is the one the request's long-term token (X-AUTH-LT, with X-USER) was issued to; guests send none.
        JSONObject driver = LoginApi.signedUser(req, "X-AUTH-LT");
        String psnId = driver != null ? driver.optString("psnID") : "";
        boolean canBook = !psnId.isEmpty() && Store.find("serviceCards", r -> r.optString("personID").equals(psnId)) != null;
        return new JSONObject()
                .put("isChevron", program != null ? program.optString("isChevron", "false") : "false")
                .put("shellExcluded", program != null ? program.optString("shellExcluded", "false") : "false")
                .put("showAppoinmentResponse", new JSONObject().put("hasServiceCard", canBook))
                .put("fuelLocations", StubServer.array(fuelRows))
                .put("maintenanceLocations", StubServer.array(shopRows))
                .put("prohibitedLocations", StubServer.array(prohibitedRows));
    }

    /** Fuel type, highest price, prices updated since (appDate) and the fuel card filter. */
    private static boolean fuelMatches(JSONObject row, JSONObject body) {
        if ("true".equalsIgnoreCase(body.optString("wexFilter")) && row.optInt("wexStationFlag") != 1) {
            return false;
        }
        String type = body.optString("fuelType");
        double maxPrice = number(body.optString("price"), 0);
        Date since = date(body.optString("appDate"), "MM/dd/yyyy");
        if (type.isEmpty() && maxPrice <= 0 && since == null) {
            return true;
        }
        JSONArray prices = row.optJSONArray("fuelPrices");
        for (int i = 0; prices != null && i < prices.length(); i++) {
            JSONObject price = prices.optJSONObject(i);
            boolean typeOk = type.isEmpty() || type.equalsIgnoreCase(price.optString("type"));
            boolean priceOk = maxPrice <= 0 || number(price.optString("price"), Double.MAX_VALUE) <= maxPrice;
            Date updated = date(price.optString("date"), "MM/dd/yyyy");
            boolean dateOk = since == null || (updated != null && !updated.before(since));
            if (typeOk && priceOk && dateOk) {
                return true;
            }
        }
        return false;
    }

    /** Vehicle classes, services and supplier types (every asked-for code must be offered), and the make. */
    private static boolean shopMatches(JSONObject row, JSONObject body) {
        if (!codes(row.optString("typesServiced")).containsAll(codes(body.optString("vehTypCdList")))) {
            return false;
        }
        if (!codes(row.optString("serviceType")).containsAll(codes(body.optString("svcTypCdList")))) {
            return false;
        }
        List<String> supplierTypes = codes(body.optString("supTypCdList"));
        if (!supplierTypes.isEmpty() && !supplierTypes.contains(row.optString("supplierType").toUpperCase(Locale.US))) {
            return false;
        }
        String make = body.optString("vehicleMake").trim();
        return make.isEmpty() || codes(row.optString("vehicleMakes")).contains(make.toUpperCase(Locale.US));
    }

    private static Object vehicleTypes(StubServer.Request req) throws Exception {
        String psnId = req.json().optString("enterprisePsnId");
        JSONArray out = new JSONArray();
        for (JSONObject row : Store.findAll("vehicleTypes", r -> r.optString("psnId").equals(psnId))) {
            out.put(new JSONObject().put("prodClasCd", row.optString("prodClasCd")));
        }
        return out;
    }

    // ---- booking ----------------------------------------------------------------------------------------------

    private static Object supplierServices(StubServer.Request req) throws Exception {
        String location = req.json().optString("vendorLocationId");
        JSONArray out = new JSONArray();
        for (JSONObject row : Store.findAll("supplierServices", r -> r.optString("vendorLocationId").equals(location))) {
            JSONObject service = new JSONObject(row.toString());
            service.remove("vendorLocationId");
            for (String flag : new String[]{"popular", "selected"}) {
                service.put(flag, service.optBoolean(flag, false));
            }
            service.put("enabled", service.optBoolean("enabled", true));
            for (String key : new String[]{"ataCode", "ataDescription", "ataSubcode", "ataSubcodeDescription", "itmNbr", "prbCd"}) {
                service.put(key, service.optString(key, ""));
            }
            out.put(service);
        }
        return new JSONObject().put("serviceCodes", out);
    }

    /** The days between beginningDate and endingDate (yyyyMMdd) with at least one open time, as yyyy-MM-dd. */
    private static Object openSlots(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String location = body.optString("locationId");
        String from = isoDay(body.optString("beginningDate"));
        String to = isoDay(body.optString("endingDate"));
        TreeSet<String> days = new TreeSet<>();
        for (JSONObject slot : Store.findAll("timeSlots", r -> r.optString("vendorLocationId").equals(location))) {
            String day = slot.optString("date");
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0 && isOpen(location, day, slot.optString("time"), null)) {
                days.add(day);
            }
        }
        return new JSONObject().put("availableDays", new JSONArray(days));
    }

    /** The open times of the location on one day (beginningDate, yyyyMMdd), earliest first. */
    private static Object availableTimeSlots(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String location = body.optString("locationId");
        String day = isoDay(body.optString("beginningDate"));
        List<String> times = new ArrayList<>();
        for (JSONObject slot : Store.findAll("timeSlots", r -> r.optString("vendorLocationId").equals(location)
                && r.optString("date").equals(day))) {
            if (isOpen(location, day, slot.optString("time"), null)) {
                times.add(slot.optString("time"));
            }
        }
        times.sort(Comparator.comparing(t -> {
            Date d = date(t, "hh:mm a");
            return d == null ? Long.MAX_VALUE : d.getTime();
        }));
        return new JSONObject().put("slots", new JSONArray(times));
    }

    private static Object createAppointment(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        for (String key : new String[]{"unitNo", "locationId", "appointmentDate", "appointmentTime"}) {
            if (body.optString(key).trim().isEmpty()) {
                return new StubServer.Reply(400, new JSONObject().put("message", key + " is required"));
            }
        }
        synchronized (ServicesApi.class) {
            if (!isOpen(body.optString("locationId"), body.optString("appointmentDate"), body.optString("appointmentTime"), null)) {
                return notOpen();
            }
            JSONObject appointment = new JSONObject(body.toString());
            appointment.remove("appointmentServices");
            appointment.put("appointmentId", "APT" + (1000 + Store.table("appointments").size() + 1));
            appointment.put("services", services(body));
            Store.insert("appointments", appointment);
            return booked(appointment);
        }
    }

    private static Object updateAppointment(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        synchronized (ServicesApi.class) {
            JSONObject appointment = Store.find("appointments", r -> r.optString("appointmentId").equals(body.optString("appointmentId")));
            if (appointment == null) {
                return new StubServer.Reply(404, new JSONObject().put("message", "No such appointment"));
            }
            String day = body.optString("appointmentDate");
            String time = body.optString("appointmentTime");
            if (day.isEmpty() || time.isEmpty() || !isOpen(appointment.optString("locationId"), day, time, appointment.optString("appointmentId"))) {
                return notOpen();
            }
            appointment.put("appointmentDate", day).put("appointmentTime", time)
                    .put("dropOff", body.optString("dropOff", appointment.optString("dropOff")))
                    .put("comments", body.optString("comments", appointment.optString("comments")));
            if (services(body).length() > 0) {
                appointment.put("services", services(body));
            }
            return booked(appointment);
        }
    }

    /** One appointment with its service location and vehicle, as the appointment screen shows it. */
    private static Object appointmentDetails(StubServer.Request req) throws Exception {
        String id = req.json().optString("appointmentId");
        JSONObject appointment = Store.find("appointments", r -> r.optString("appointmentId").equals(id));
        if (appointment == null) {
            return new StubServer.Reply(404, new JSONObject().put("message", "No such appointment"));
        }
        JSONObject out = new JSONObject(appointment.toString());
        JSONObject station = Store.find("serviceStations", r -> "maintenance".equals(r.optString("kind"))
                && r.optString("vendorLocationId").equals(appointment.optString("locationId")));
        if (station != null) {
            out.put("vendorName", station.optString("dlrNam")).put("vendorPhone", station.optString("dlrPhone"))
                    .put("address", station.optString("dlrAddr1")).put("city", station.optString("dlrCity"))
                    .put("state", station.optString("dlrSt")).put("zipCode", station.optString("dlrZip"))
                    .put("businessImageUrl", station.optString("bigLogoUrl"))
                    .put("privacyPolicyUrl", station.optString("privacyPolicyUrl"))
                    .put("supplierId", station.optString("spinSupplierId")).put("storeNo", station.optString("vendorStoreNo"));
        }
        JSONObject vehicle = Store.find("personVehicles", r -> r.optString("unitNo").trim().equals(appointment.optString("unitNo").trim()));
        if (vehicle != null) {
            for (String key : new String[]{"modYr", "prodLine", "nmpl", "tagIssStCd", "tagNo", "vehicleImage", "status"}) {
                out.put(key, vehicle.optString(key));
            }
        }
        return out;
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    /** A time is open when the location offers it and no other appointment holds it. */
    private static boolean isOpen(String location, String day, String time, String exceptAppointment) {
        boolean offered = Store.find("timeSlots", r -> r.optString("vendorLocationId").equals(location)
                && r.optString("date").equals(day) && r.optString("time").equalsIgnoreCase(time)) != null;
        return offered && Store.find("appointments", r -> r.optString("locationId").equals(location)
                && r.optString("appointmentDate").equals(day) && r.optString("appointmentTime").equalsIgnoreCase(time)
                && !r.optString("appointmentId").equals(exceptAppointment)) == null;
    }

    private static JSONArray services(JSONObject body) {
        JSONObject services = body.optJSONObject("appointmentServices");
        JSONArray codes = services != null ? services.optJSONArray("serviceCodes") : null;
        return codes != null ? codes : new JSONArray();
    }

    private static JSONObject booked(JSONObject appointment) throws Exception {
        return new JSONObject().put("booked", true).put("appointmentId", appointment.optString("appointmentId"))
                .put("appointmentDate", appointment.optString("appointmentDate"))
                .put("appointmentTime", appointment.optString("appointmentTime"));
    }

    private static JSONObject notOpen() throws Exception {
        return new JSONObject().put("booked", false).put("message", "That time is no longer open. Please pick another time.");
    }

    /** yyyyMMdd as yyyy-MM-dd (other text is returned as it is). */
    private static String isoDay(String compact) {
        return compact.length() == 8 ? compact.substring(0, 4) + "-" + compact.substring(4, 6) + "-" + compact.substring(6) : compact;
    }

    private static List<String> codes(String list) {
        List<String> out = new ArrayList<>();
        for (String code : Arrays.asList(list.split("\\s*,\\s*"))) {
            if (!code.trim().isEmpty()) {
                out.add(code.trim().toUpperCase(Locale.US));
            }
        }
        return out;
    }

    private static double number(String text, double fallback) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Date date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Great-circle distance in miles. */
    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
