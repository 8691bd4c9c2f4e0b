/*
 * Stand-in server paths for the app's mileage part (see StubServer): monthly mileage reports per vehicle,
 * the mileage fee and its payment, odometer history, and the trip log (recorded and hand-made trips, their
 * PDF and e-mail). Every answer is built from the Store tables below; what a call saves is what the next call
 * reads (a saved report shows as completed, a deleted one is gone from the completed ones and is due again,
 * uploaded trips come back in the log, a deleted trip is gone).
 *
 *   mileageVehicles    {psnId, astId, unitNo, tagNo, tagIssStCd, modYr, nmpl, prodLine, vehicleImage,
 *                       vehicleImageGray, corpCd, editable, spinAstId, enterpriseAstId, unitEntryDt}
 *   mileageReports     {psnId, milAstId, unitNo, status ("Insert" = to enter, "Update" = completed),
 *                       financialYear ("Current" | "Previous"), calculatedPeriodStartDt, calculatedPeriodEndDt,
 *                       periodStartDt, periodEndDt, editFlag, previousYearEdit, calculateAvailableDays, and once
 *                       saved: beginOdomReadingAmt, endOdomReadingAmt, totalMileageAmt, busMileageAmt,
 *                       psnMileageAmt, daysInVeh, mileageRptEntryDt, fuelAmt, fuelQty, oilAmt, oilQty, maintAmt,
 *                       miscAmt, parkWashAmt, tollAmt, persUseAmt}      dates "yyyy-MM-dd HH:mm:ss.S"
 *   mileageFees        {psnId, fees}                                   the monthly mileage fee of a driver
 *   odometerHistory    {unitNo, chrgDt ("yyyy-MM-dd ..."), chrgTm, odometer, supplierNm}
 *   trips              {psnId, tripId, astId, astTripTypCd ("1" unclassified, "2" personal, "3" business),
 *                       astTripSubtypCd, tripStartDt, tripEndDt, tripDistAmt, tripDurationAmt, tripNote, deviceId,
 *                       tripNm, tripIdentifier, tripTrackingAutoInd, rowDelInd, tripLocLoggerList[]}
 *   paymentProfiles    {psnId, custNo}                                 a card the driver saved before
 *   paymentSessions    {uID, psnId, chargeAmount, periodStartDate, periodEndDate, status}  hosted payment pages
 *   payments           {psnId, custNo | uID, chargeAmt, periodStartDt, periodEndDt, status}
 *   paymentFailureCodes {code, description}
 *   outbox             mail the server sent {to, kind, body}          (shared with the sign-in part)
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MileageApi {

    private MileageApi() {
    }

    static void register() {
        StubServer.route("/data/mileage/allReportsForResponsive", MileageApi::allReports);
        StubServer.route("/app/mileage/saveMileageReport", MileageApi::saveReport);
        StubServer.route("/app/mileage/deleteMileageReport", MileageApi::deleteReport);
        StubServer.route("/data/driver/driverPayFee", MileageApi::payFee);
        StubServer.route("/data/mileage/odometer/helpOdometer", MileageApi::odometerHistory);
        StubServer.route("/data/triptracker/getTripTrackLog", MileageApi::tripLog);
        StubServer.route("/data/triptracker/storeTripTrackLog", MileageApi::storeTrips);
        StubServer.route("/data/triptracker/updateTripTrackLog", MileageApi::updateTrips);
        StubServer.route("/data/triptracker/getTripLogPDF", MileageApi::tripLogPdf);
        StubServer.route("/data/triptracker/sendTripLogEmail", MileageApi::emailTripLog);
        StubServer.route("/data/driver/getPaymentBeforeReporting", MileageApi::savedCard);
        StubServer.route("/data/driver/processProfilePayment", MileageApi::payWithSavedCard);
        StubServer.route("/data/driver/promptForPayment", MileageApi::paymentPage);
        StubServer.route("/data/driver/updatePaymentDetails", MileageApi::paymentResult);
        StubServer.route("/data/driver/getFailureDetails", MileageApi::failureDetails);
    }

    // ---- helpers ----

    private static boolean same(JSONObject row, String key, Object value) {
        return value != null && row.has(key) && row.optString(key).equals(String.valueOf(value));
    }

    /** The "yyyy-MM-dd" start of a date text ("" when shorter). */
    private static String day(String date) {
        return date == null || date.length() < 10 ? "" : date.substring(0, 10);
    }

    private static boolean within(String date, String from, String to) {
        String d = day(date);
        return !d.isEmpty() && (day(from).isEmpty() || d.compareTo(day(from)) >= 0)
                && (day(to).isEmpty() || d.compareTo(day(to)) <= 0);
    }

    private static JSONObject copy(JSONObject row, String... leaveOut) throws Exception {
        JSONObject out = new JSONObject(row.toString());
        for (String key : leaveOut) {
            out.remove(key);
        }
        return out;
    }

    // ---- mileage reports ----

    /**
     * Every vehicle of the driver with its monthly reports. Reports of a vehicle with no mileageVehicles row
     * are listed under a vehicle made from the report's own milAstId and unitNo.
     */
    private static Object allReports(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        List<JSONObject> vehicleRows = new ArrayList<>(Store.findAll("mileageVehicles", r -> same(r, "psnId", psnId)));
        for (JSONObject report : Store.findAll("mileageReports", r -> same(r, "psnId", psnId))) {
            String astId = report.optString("milAstId");
            boolean known = false;
            for (JSONObject vehicle : vehicleRows) {
                known |= vehicle.optString("astId").equals(astId);
            }
            if (!known) {
                vehicleRows.add(new JSONObject().put("astId", astId).put("unitNo", report.optString("unitNo")));
            }
        }
        JSONArray vehicles = new JSONArray();
        for (JSONObject vehicle : vehicleRows) {
            JSONArray reports = new JSONArray();
            for (JSONObject report : Store.findAll("mileageReports",
                    r -> same(r, "psnId", psnId) && r.optString("milAstId").equals(vehicle.optString("astId")))) {
                reports.put(copy(report));
            }
            vehicles.put(copy(vehicle, "psnId").put("personMileageReport", reports));
        }
        return new JSONObject().put("personMileageDetails", vehicles);
    }

    /** The report a save or delete names: the driver's, for the vehicle (when given) and month's end. */
    private static JSONObject report(String psnId, String astId, String periodEnd) {
        return Store.find("mileageReports", r -> same(r, "psnId", psnId)
                && (astId == null || astId.isEmpty() || same(r, "milAstId", astId))
                && !day(periodEnd).isEmpty() && day(r.optString("calculatedPeriodEndDt")).equals(day(periodEnd)));
    }

    /** Saves the entered month (or the out-of-pocket expenses of a completed one): it shows as completed. */
    private static Object saveReport(StubServer.Request req) throws Exception {
        JSONArray data = req.json().optJSONArray("data");
        if (data == null || data.length() == 0) {
            return new JSONObject().put("Result", "false");
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.getJSONObject(i);
            JSONObject row = report(entry.optString("psnId"), entry.optString("astId"), entry.optString("periodEndDate"));
            if (row == null) {
                return new JSONObject().put("Result", "false");
            }
            synchronized (Store.class) {
                copyIfPresent(entry, "beginOdomRedingAmt", row, "beginOdomReadingAmt");
                copyIfPresent(entry, "endOdomRedingAmt", row, "endOdomReadingAmt");
                copyIfPresent(entry, "totalMileageAmt", row, "totalMileageAmt");
                copyIfPresent(entry, "busMileageAmt", row, "busMileageAmt");
                copyIfPresent(entry, "psnMileageAmt", row, "psnMileageAmt");
                copyIfPresent(entry, "daysInVeh", row, "daysInVeh");
                for (String key : new String[]{"fuelAmt", "fuelQty", "oilAmt", "oilQty", "maintAmt", "miscAmt",
                        "parkWashAmt", "tollAmt", "persUseAmt"}) {
                    copyIfPresent(entry, key, row, key);
                }
                row.put("status", "Update");
                row.put("periodStartDt", row.optString("calculatedPeriodStartDt"));
                row.put("periodEndDt", row.optString("calculatedPeriodEndDt"));
                if (!row.has("mileageRptEntryDt") || "insert".equalsIgnoreCase(entry.optString("action"))) {
                    row.put("mileageRptEntryDt", entry.optString("mileageReportEntryDate"));
                }
            }
        }
        return new JSONObject().put("Result", "true");
    }

    private static void copyIfPresent(JSONObject from, String fromKey, JSONObject to, String toKey) throws Exception {
        if (from.has(fromKey)) {
            to.put(toKey, from.optString(fromKey));
        }
    }

    /** Deletes a completed month: its figures are gone and the month is due again. */
    private static Object deleteReport(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject row = report(body.optString("psnId"), body.optString("astId"), body.optString("periodEndDt"));
        if (row == null || !"update".equalsIgnoreCase(row.optString("status"))) {
            return new JSONObject().put("Result", "false");
        }
        synchronized (Store.class) {
            for (String key : new String[]{"beginOdomReadingAmt", "endOdomReadingAmt", "totalMileageAmt", "busMileageAmt",
                    "psnMileageAmt", "daysInVeh", "mileageRptEntryDt", "fuelAmt", "fuelQty", "oilAmt", "oilQty",
                    "maintAmt", "miscAmt", "parkWashAmt", "tollAmt", "persUseAmt"}) {
                row.remove(key);
            }
            row.put("status", "Insert");
        }
        return new JSONObject().put("Result", "true");
    }

    /** The driver's monthly mileage fee ("0" when none is charged). */
    private static Object payFee(StubServer.Request req) throws Exception {
        JSONObject row = Store.find("mileageFees", r -> same(r, "psnId", req.param("psnId")));
        return new JSONObject().put("fees", row == null ? "0" : row.optString("fees", "0"));
    }

    /** The vehicle's fuel purchases with odometer readings between the two dates. */
    private static Object odometerHistory(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        List<JSONObject> rows = Store.findAll("odometerHistory", r -> same(r, "unitNo", body.optString("unitNo"))
                && within(r.optString("chrgDt"), body.optString("startChrgdt"), body.optString("endChrgDt")));
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            out.put(copy(row, "unitNo"));
        }
        return out;
    }

    // ---- trips ----

    private static List<JSONObject> trips(String psnId, String from, String to, String vehicleId) {
        return Store.findAll("trips", r -> same(r, "psnId", psnId) && !"1".equals(r.optString("rowDelInd"))
                && within(r.optString("tripStartDt"), from, to)
                && (vehicleId == null || vehicleId.isEmpty() || same(r, "astId", vehicleId)));
    }

    /** The driver's trips in the date range (and of one vehicle when "vehicalID" is given). */
    private static Object tripLog(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONArray list = new JSONArray();
        for (JSONObject trip : trips(body.optString("psnId"), body.optString("startDt"), body.optString("endDt"),
                body.optString("vehicalID"))) {
            list.put(copy(trip, "psnId", "wayPoints").put("astTripId", trip.optString("tripId")));
        }
        JSONObject month = new JSONObject().put("tripLoggerList", list);
        JSONObject year = new JSONObject().put("tripMonthList", new JSONArray().put(month));
        return new JSONObject().put("tripYearList", new JSONArray().put(year));
    }

    /** Stores new trips (recorded on the phone or made by hand); each gets a trip id. */
    private static Object storeTrips(StubServer.Request req) throws Exception {
        JSONArray criteria = req.json().optJSONArray("tripTrackerInsertCriteria");
        if (criteria == null || criteria.length() == 0) {
            return new JSONObject().put("Status", false);
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject in = criteria.getJSONObject(i);
            String tripId = String.valueOf(5000 + Store.table("trips").size());
            JSONObject trip = copy(in, "assetTripLocationList", "assetTripLocationWayPointList", "action");
            trip.put("tripId", tripId);
            trip.put("rowDelInd", "0");
            trip.put("tripNote", decoded(in.optString("tripNote")));
            JSONArray locations = new JSONArray();
            JSONArray ends = in.optJSONArray("assetTripLocationList");
            for (int j = 0; ends != null && j < ends.length(); j++) {
                JSONObject location = copy(ends.getJSONObject(j));
                location.put("astTripLocId", tripId + "-" + j);
                location.put("locAddrLine1", decoded(location.optString("locAddrLine1")));
                locations.put(location);
            }
            trip.put("tripLocLoggerList", locations);
            trip.put("wayPoints", in.optJSONArray("assetTripLocationWayPointList") == null ? new JSONArray()
                    : in.optJSONArray("assetTripLocationWayPointList"));
            Store.insert("trips", trip);
            ids.put(tripId);
        }
        return new JSONObject().put("Status", true).put("tripIds", ids);
    }

    /** The app sends a trip's note and addresses Base64-encoded; they are kept as typed. */
    private static String decoded(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** Classifies, edits or (rowDelInd "1") deletes stored trips. */
    private static Object updateTrips(StubServer.Request req) throws Exception {
        JSONArray criteria = req.json().optJSONArray("tripTrackerUpdateCriteria");
        if (criteria == null || criteria.length() == 0) {
            return new JSONObject().put("Status", false);
        }
        boolean all = true;
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject in = criteria.getJSONObject(i);
            JSONObject trip = Store.find("trips", r -> same(r, "tripId", in.optString("tripId")) && !"1".equals(r.optString("rowDelInd")));
            if (trip == null) {
                all = false;
                continue;
            }
            synchronized (Store.class) {
                for (String key : new String[]{"astTripTypCd", "astTripSubtypCd", "tripNote", "tripDistAmt", "astId", "rowDelInd"}) {
                    if (in.has(key) && !in.optString(key).isEmpty()) {
                        trip.put(key, key.equals("tripNote") ? decoded(in.optString(key)) : in.optString(key));
                    }
                }
            }
        }
        return new JSONObject().put("Status", all);
    }

    /** The trips of the report's month as a PDF (Base64); "" when there are none. */
    private static Object tripLogPdf(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        List<JSONObject> trips = trips(body.optString("psnId"), body.optString("startDt"), body.optString("endDt"),
                body.optString("vehicalID"));
        if (body.optInt("isBusiness") == 1 && body.optInt("isBoth") != 1) {
            trips.removeIf(t -> !"3".equals(t.optString("astTripTypCd")));
        }
        if (trips.isEmpty()) {
            return new JSONObject().put("response", "");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Trip log " + day(body.optString("startDt")) + " - " + day(body.optString("endDt")));
        for (JSONObject trip : trips) {
            String type = "3".equals(trip.optString("astTripTypCd")) ? "Business"
                    : "2".equals(trip.optString("astTripTypCd")) ? "Personal" : "Unclassified";
            lines.add(day(trip.optString("tripStartDt")) + "  " + type + "  " + trip.optString("tripDistAmt"));
        }
        return new JSONObject().put("response", Base64.getEncoder().encodeToString(pdf(lines)));
    }

    /** A one-page PDF showing the given lines. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Mails the month's trip log to the address given; nothing is sent without trips or an address. */
    private static Object emailTripLog(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        List<JSONObject> trips = trips(body.optString("psnId"), body.optString("startDt"), body.optString("endDt"),
                body.optString("astID"));
        String to = body.optString("email");
        if (trips.isEmpty() || !to.contains("@")) {
            return new JSONObject().put("emailSent", false);
        }
        Store.insert("outbox", new JSONObject().put("to", to).put("kind", "tripLog")
                .put("body", trips.size() + " trips from " + day(body.optString("startDt")) + " to " + day(body.optString("endDt"))));
        return new JSONObject().put("emailSent", true);
    }

    // ---- paying the mileage fee (a billing service: unpaid unless a payment is made) ----

    /** Whether the driver has a saved card to pay with. */
    private static Object savedCard(StubServer.Request req) throws Exception {
        JSONObject profile = Store.find("paymentProfiles", r -> same(r, "psnId", req.param("psnId")));
        return new JSONObject().put("success", profile != null).put("custNo", profile == null ? "" : profile.optString("custNo"));
    }

    /** Charges the saved card. */
    private static Object payWithSavedCard(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject profile = Store.find("paymentProfiles",
                r -> same(r, "psnId", body.optString("psnId")) && same(r, "custNo", body.optString("custno")));
        if (profile == null) {
            return new StubServer.Reply(400, new JSONObject().put("message", "No saved card"));
        }
        Store.insert("payments", new JSONObject().put("psnId", body.optString("psnId")).put("custNo", body.optString("custno"))
                .put("chargeAmt", body.optString("chargeAmt")).put("periodStartDt", body.optString("periodStartDt"))
                .put("periodEndDt", body.optString("periodEndDt")).put("status", "paid"));
        return new JSONObject().put("success", true);
    }

    /** Opens a hosted payment page for the fee; it stays unpaid until its result is reported. */
    private static Object paymentPage(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String uid = UUID.randomUUID().toString();
        Store.insert("paymentSessions", new JSONObject().put("uID", uid).put("psnId", body.optString("personId"))
                .put("chargeAmount", body.optString("chargeAmount")).put("periodStartDate", body.optString("periodStartDate"))
                .put("periodEndDate", body.optString("periodEndDate")).put("status", "unpaid"));
        return new JSONObject().put("token", uid).put("url", "https://payments.example/hostedpay");
    }

    /** Records what the payment page reported for a session. */
    private static Object paymentResult(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject session = Store.find("paymentSessions", r -> same(r, "uID", body.optString("uID")));
        if (session == null) {
            return new StubServer.Reply(400, new JSONObject().put("message", "Unknown payment"));
        }
        synchronized (Store.class) {
            session.put("status", "paid").put("message", body.optString("message"));
        }
        Store.insert("payments", new JSONObject().put("psnId", session.optString("psnId")).put("uID", session.optString("uID"))
                .put("chargeAmt", session.optString("chargeAmount")).put("periodStartDt", session.optString("periodStartDate"))
                .put("periodEndDt", session.optString("periodEndDate")).put("status", "paid"));
        return new JSONObject().put("success", true);
    }

    /** The descriptions of the failure codes the payment page reported ("a,b,c"). */
    private static Object failureDetails(StubServer.Request req) throws Exception {
        JSONArray out = new JSONArray();
        for (String code : req.json().optString("failures").split(",")) {
            JSONObject row = Store.find("paymentFailureCodes", r -> same(r, "code", code.trim()));
            if (row != null) {
                out.put(copy(row));
            }
        }
        return out;
    }
}
