/*
 * Stand-in server paths for the app's vehicle part (see StubServer): the vehicle list, vehicle info, the
 * registration tab (state list, registration record, plate/expiry edits, duplicate requests), service cards,
 * the insurance card request, preventive maintenance (orders, schedule, work acknowledgements), recalls, the
 * Mexico appointment, delivery confirmation and glass repair. Every answer is built from the Store tables
 * below; what a call saves is what the next call reads.
 *
 *   personVehicles        {psnId, unitNo, astId, spinAssetId, model, prodLine, modYr, nmpl, tagIssStCd, tagNo, vin,
 *                          status, recallCount, pmCount, vehicleProdCode, ...}   one row per vehicle of a person,
 *                          in the form the vehicle list returns it (delivery rows also carry dlrAsnNo/dealerDlvDate)
 *   garagedAddresses      {astId, garageLocAddrLine1, garageLocCityNm, garageLocStProvAbbr, garageLocPostcode, ...}
 *   tollPrograms          {unitNumber, contractType, unitProgramMaterialDetailsList}
 *   states                {countryCode, stateCode, stateProvinceNm, stateDescription}   (shared with AccountApi, which
 *                          answers getStateList from it; the registration record's state list comes from it too)
 *   registrations         {unitNo, tagNumber, registrationState, registrationStateDesc, expirationDate, inProgram,
 *                          exteriorColor, licencePlateEdit, duplicateAllowed, addrLine1, cityNm, postcode, phone,
 *                          email, firstNm, lastNm, cliNo, orgId, bkdn, ttlOwn, ...}  the registration record of a unit
 *   registrationPrerequisites {spinRenewalId, preReqDesc, preReqLongDesc, preReqType, submitDt ("" while pending)}
 *   titleRequests         registration document requests (dan, corpCd, regDate, requestId)
 *   licenceUpdates        submitted plate/expiry edits (the request body)
 *   duplicateRegistrations submitted duplicate registration requests (the request's "data")
 *   serviceCards          {personID, serviceCard{...}, vehicleDetail{...}, cardImage, cardBackImage, defaultPin,
 *                          cardLimit, serviceCall}
 *   serviceCardPolicies   {personID, defaultPolicyFlag, instructionPolicy, hideRetrievePinPolicy,
 *                          hideLostStolenPolicy, policyApplyFlag}
 *   cardReplacements      lost/stolen reports (the request body)
 *   insuranceProfiles     {astId, email, phone, eligibleInfo{...}, regInfo{...}}
 *   insuranceRequests     insurance card requests (the request's "data" plus the workRequestNumber given)
 *   pmSchedules           {spinAssetId, unitNo, scheduleName, estimatedOdometer}
 *   pmOrders              {spinAssetId, maintenanceOrderId, maintenanceOrderNumber, maintenanceStatusCode (MD due,
 *                          MA done), dueDate, acknowledgedDate, orderAppointment, lineItems}
 *   pmAcknowledgements    {spinMaintenanceOrderNumber, pmAcknowledgement{...}, physicalAddress{...}}
 *   maintenanceIntervals  {unitNu, intervalDetailedName, maintainanceServiceDescription[...]}
 *   recalls               {vin, recallNumber, recallCommentText, recallLogDate}
 *   mxContacts            {unitNo, firstName, lastName, emailId, phoneNumber, odometerReading}
 *   mxAppointments        Mexico appointment requests (the request body)
 *   deliveries            delivery confirmations (the request body)
 *   glassOptions          {clientNo, problemCd, optionCode, comments}
 *   glassClaims           glass claims opened by an odometer submission (request body plus crNo, token, ...)
 */
package stubserver;

import static stubserver.StubServer.missing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class VehicleApi {

    private VehicleApi() {
    }

    static void register() {
        StubServer.route("/data/vehicle/personVehicalDetails", VehicleApi::personVehicles);
        StubServer.route("/data/vehicle/garagedAddress", VehicleApi::garagedAddress);
        StubServer.route("/data/vehicle/getTollManagementInfo", VehicleApi::tollInfo);
        StubServer.route("/data/vehicle/duplicate/registration/request", VehicleApi::registration);
        StubServer.route("/data/vehicle/duplicate/registration/submitDuplicateRegRequest", VehicleApi::submitDuplicate);
        StubServer.route("/data/vehicle/duplicate/registration/getRegistrationDocDetail", VehicleApi::registrationDoc);
        StubServer.route("/data/vehicle/duplicate/registration/getTitleQuestData", VehicleApi::titleRequest);
        StubServer.route("/data/vehicle/submitLicenceInfo", VehicleApi::submitLicence);
        StubServer.route("/data/vehicle/checkColor", VehicleApi::checkColor);
        StubServer.route("/data/servicecard/serviceCardDetails", VehicleApi::serviceCards);
        StubServer.route("/data/servicecard/replaceCard", VehicleApi::replaceCard);
        StubServer.route("/data/vehicle/insuranceDetails", VehicleApi::insuranceDetails);
        StubServer.route("/data/vehicle/submitInsuranceRequest", VehicleApi::submitInsurance);
        StubServer.route("/data/preventive/orderDetails", VehicleApi::orderDetails);
        StubServer.route("/data/preventive/scheduleDetails", VehicleApi::scheduleDetails);
        StubServer.route("/data/preventive/persistPMAcknowledgement", VehicleApi::persistAcknowledgement);
        StubServer.route("/data/preventive/updatePMAcknowledgement", VehicleApi::updateAcknowledgement);
        StubServer.route("/data/preventive/removePMAcknowledgement", VehicleApi::removeAcknowledgement);
        StubServer.route("/data/preventive/retrievePMAcknowledgement", VehicleApi::retrieveAcknowledgement);
        StubServer.route("/data/vehicle/retrieve/recallsForPerson", VehicleApi::recalls);
        StubServer.route("/data/location/requestForDetails", VehicleApi::mxContact);
        StubServer.route("/data/location/createMXAppointment", VehicleApi::createMxAppointment);
        StubServer.route("/data/vehicle/vehicalDetails", VehicleApi::deliveryVehicles);
        StubServer.route("/data/vehicle/submitDealrDateInfo", VehicleApi::submitDelivery);
        StubServer.route("/data/location/getOptionCode", VehicleApi::optionCode);
        StubServer.route("/data/location/submitOdometer", VehicleApi::submitOdometer);
    }

    private static boolean same(JSONObject row, String key, String value) {
        return value != null && value.trim().equals(row.optString(key, "").trim());
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static JSONObject copy(JSONObject row, String... dropKeys) throws Exception {
        JSONObject out = new JSONObject(row.toString());
        for (String key : dropKeys) {
            out.remove(key);
        }
        return out;
    }

    private static JSONArray array(List<JSONObject> rows, String... dropKeys) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            out.put(copy(row, dropKeys));
        }
        return out;
    }

    /** The next number in a sequence kept in the "sequences" table, e.g. for work request numbers. */
    private static synchronized long next(String name, long start) throws Exception {
        JSONObject row = Store.find("sequences", r -> name.equals(r.optString("name")));
        if (row == null) {
            row = Store.insert("sequences", new JSONObject().put("name", name).put("value", start - 1));
        }
        long value = row.getLong("value") + 1;
        row.put("value", value);
        return value;
    }

    // ---- vehicles -------------------------------------------------------------------------------------

    /** The person's vehicles, as the vehicle carousel reads them. */
    private static Object personVehicles(StubServer.Request req) throws Exception {
        String psnId = req.param("enterprisePsnId");
        if (blank(psnId)) {
            return missing("enterprisePsnId");
        }
        return array(Store.findAll("personVehicles", r -> same(r, "psnId", psnId)), "psnId");
    }

    /** The garaged address of a vehicle (by its asset id), with the registration address as fallback. */
    private static Object garagedAddress(StubServer.Request req) throws Exception {
        String astId = req.param("assestId");
        if (blank(astId)) {
            return missing("assestId");
        }
        JSONArray garage = array(Store.findAll("garagedAddresses", r -> same(r, "astId", astId)), "astId");
        JSONObject vehicle = Store.find("personVehicles", r -> same(r, "astId", astId));
        JSONArray reqs = new JSONArray();
        if (vehicle != null) {
            JSONObject reg = Store.find("registrations", r -> same(r, "unitNo", vehicle.optString("unitNo")));
            if (reg != null) {
                reqs.put(registrationAddress(reg));
            }
        }
        return new JSONObject().put("garageDetails", garage).put("req", reqs);
    }

    /** The toll program of a unit; a unit in no program answers an empty contract. */
    private static Object tollInfo(StubServer.Request req) throws Exception {
        String unit = req.param("unitNumber");
        if (blank(unit)) {
            return missing("unitNumber");
        }
        JSONObject row = Store.find("tollPrograms", r -> same(r, "unitNumber", unit));
        return row == null ? new JSONObject().put("contractType", "") : copy(row);
    }

    // ---- registration -----------------------------------------------------------------------------------

    private static JSONObject registrationAddress(JSONObject reg) throws Exception {
        return new JSONObject()
                .put("tagNo", reg.optString("tagNumber"))
                .put("addrLine1", reg.optString("addrLine1"))
                .put("addrLine2", reg.optString("addrLine2"))
                .put("tagIssStDesc", reg.optString("registrationStateDesc"))
                .put("odometer", reg.optString("odometer"))
                .put("cityNm", reg.optString("cityNm"))
                .put("stCdShrtDesc", reg.optString("registrationState"))
                .put("stProvAbbr", reg.optString("stProvAbbr"))
                .put("tagissStCd", reg.optString("registrationState"))
                .put("postcode", reg.optString("postcode"))
                .put("regExprtnDt", reg.optString("expirationDate"))
                .put("ttlOwn", reg.optString("ttlOwn"));
    }

    /** The registration record of the unit, in the nested form the registration tab reads. */
    private static JSONObject registrationRecord(JSONObject reg) throws Exception {
        JSONObject info = new JSONObject()
                .put("tagNumber", reg.optString("tagNumber", " "))
                .put("spinRenewalID", reg.optString("spinRenewalID", "R" + reg.optString("unitNo")))
                .put("registrationStateDesc", reg.optString("registrationStateDesc"))
                .put("registrationState", reg.optString("registrationState"))
                .put("expirationDate", reg.optString("expirationDate"))
                .put("inProgram", reg.optString("inProgram", "Yes"));
        JSONObject person = new JSONObject()
                .put("firstNm", reg.optString("firstNm"))
                .put("lastNm", reg.optString("lastNm"))
                .put("corpCd", reg.optString("corpCd"))
                .put("bkdn", reg.optString("bkdn"))
                .put("cliNo", reg.optString("cliNo"))
                .put("orgId", reg.optString("orgId"));
        JSONArray states = array(Store.findAll("states", r -> same(r, "countryCode", reg.optString("countryCode", "US"))));
        return new JSONObject()
                .put("traditional", reg.optString("traditional", "false"))
                .put("licencePlateEdit", reg.optString("licencePlateEdit", "true"))
                .put("showBanner", " ".equals(reg.optString("tagNumber", " ")))
                .put("statusCode", reg.optString("statusCode", "ACTIVE"))
                .put("status", reg.optString("duplicateAllowed", "true"))
                .put("registrationInfo", new JSONArray().put(info))
                .put("req", new JSONArray().put(registrationAddress(reg)))
                .put("registrationDetailList", new JSONArray().put(new JSONObject().put("regExpDate", reg.optString("expirationDate"))))
                .put("reregRenewedLetter", "null")
                .put("reregRenewal", "null")
                .put("progressBar", "null")
                .put("regStatus", new JSONArray().put(new JSONObject().put("regStatus", reg.optString("regStatus", "Renewed"))
                        .put("renewalNotRenewedReason", "")))
                .put("spinID", new JSONArray().put(new JSONObject().put("dan", reg.optString("dan"))))
                .put("regRenewalPending", reg.optString("regRenewalPending", "false"))
                .put("vehicleColorInformation", new JSONObject().put("exteriorColor", reg.optString("exteriorColor"))
                        .put("exteriorColorMandatoryInState", "false").put("errorMessages", new JSONArray()))
                .put("stateDrop", states)
                .put("personInfo", new JSONArray().put(person))
                .put("phone", reg.optString("phone"))
                .put("email", reg.optString("email"));
    }

    private static Object registration(StubServer.Request req) throws Exception {
        String unit = req.param("unitNo");
        if (blank(unit)) {
            return missing("unitNo");
        }
        JSONObject reg = Store.find("registrations", r -> same(r, "unitNo", unit));
        return reg == null ? new JSONArray() : new JSONArray().put(registrationRecord(reg));
    }

    /** The prerequisites of a renewal, completed and pending (rows of registrationPrerequisites). */
    private static Object registrationDoc(StubServer.Request req) throws Exception {
        String renewal = req.query.get("spinRenewalId");
        if (blank(renewal)) {
            return missing("spinRenewalId");
        }
        JSONArray completed = new JSONArray();
        JSONArray pending = new JSONArray();
        for (JSONObject row : Store.findAll("registrationPrerequisites", r -> same(r, "spinRenewalId", renewal))) {
            (blank(row.optString("submitDt")) ? pending : completed).put(copy(row, "spinRenewalId"));
        }
        return new JSONObject().put("completed", completed).put("pending", pending);
    }

    /** A title request for a registration document e-mail: kept, and answered with its request id. */
    private static Object titleRequest(StubServer.Request req) throws Exception {
        String dan = req.query.get("dan");
        if (blank(dan)) {
            return missing("dan");
        }
        String requestId = String.valueOf(next("titleRequest", 3001));
        JSONObject row = new JSONObject().put("corpCd", req.query.getOrDefault("corpCd", "")).put("dan", dan)
                .put("regDate", req.query.getOrDefault("regDate", "")).put("requestId", requestId);
        Store.insert("titleRequests", row);
        return new JSONArray().put(copy(row));
    }

    /** A plate / expiry / colour edit: saved on the unit's registration, so the next fetch shows it. */
    private static Object submitLicence(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String unit = body.optString("unitNumber");
        if (blank(unit)) {
            return missing("unitNumber");
        }
        JSONObject reg = Store.find("registrations", r -> same(r, "unitNo", unit));
        if (reg == null) {
            return new JSONObject().put("errors", "Unit does not exist");
        }
        if ("PENDING DELETION".equalsIgnoreCase(reg.optString("statusCode"))) {
            return new JSONObject().put("errors", "Update is not allowed for status PENDING DELETION");
        }
        reg.put("tagNumber", body.optString("tagNumber"));
        reg.put("expirationDate", body.optString("expirationDate"));
        if (!blank(body.optString("plateState"))) {
            reg.put("registrationState", body.optString("plateState"));
        }
        if (!blank(body.optString("exteriorColor"))) {
            reg.put("exteriorColor", body.optString("exteriorColor"));
        }
        for (JSONObject vehicle : Store.findAll("personVehicles", r -> same(r, "unitNo", unit))) {
            vehicle.put("tagNo", body.optString("tagNumber"));
        }
        Store.insert("licenceUpdates", copy(body));
        return new JSONObject().put("errors", "").put("status", "success");
    }

    /** Edits still waiting for the registration office; saved edits apply at once, so none are pending. */
    private static Object checkColor(StubServer.Request req) throws Exception {
        String unit = req.param("vehicleNumber");
        if (blank(unit)) {
            return missing("vehicleNumber");
        }
        JSONObject reg = Store.find("registrations", r -> same(r, "unitNo", unit));
        return new JSONObject().put("unitPendingTriggerList", new JSONArray())
                .put("showBanner", reg != null && blank(reg.optString("tagNumber")));
    }

    private static Object submitDuplicate(StubServer.Request req) throws Exception {
        JSONObject data = req.json().optJSONObject("data");
        if (data == null || blank(data.optString("unitNo"))) {
            return missing("data.unitNo");
        }
        if (blank(data.optString("state")) || blank(data.optString("addrLine1"))) {
            return new JSONObject().put("status", false).put("message", "state and address are required");
        }
        long number = next("duplicateRegistration", 5001);
        Store.insert("duplicateRegistrations", copy(data).put("requestNumber", String.valueOf(number)));
        return new JSONObject().put("status", true).put("requestNumber", String.valueOf(number));
    }

    // ---- service cards ----------------------------------------------------------------------------------

    private static Object serviceCards(StubServer.Request req) throws Exception {
        String person = req.param("personID");
        if (blank(person)) {
            return missing("personID");
        }
        JSONObject policy = Store.find("serviceCardPolicies", r -> same(r, "personID", person));
        JSONObject out = policy == null ? new JSONObject().put("defaultPolicyFlag", "false").put("instructionPolicy", "0")
                .put("hideRetrievePinPolicy", "0").put("hideLostStolenPolicy", "0").put("policyApplyFlag", "false")
                : copy(policy, "personID");
        return out.put("serviceCardDetails", array(Store.findAll("serviceCards", r -> same(r, "personID", person)), "personID"));
    }

    /** A lost/stolen report: the card is marked and the report kept. */
    private static Object replaceCard(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String cardNo = body.optString("svcCardNo");
        String person = body.optString("personID");
        if (blank(cardNo) || blank(body.optString("reason"))) {
            return missing("svcCardNo and reason");
        }
        JSONObject card = Store.find("serviceCards", r -> same(r, "personID", person)
                && cardNo.equals(r.optJSONObject("serviceCard") == null ? null : r.optJSONObject("serviceCard").optString("svcCardNo")));
        if (card == null) {
            return new JSONObject().put("status", "failure").put("message", "No such card");
        }
        card.getJSONObject("serviceCard").put("serviceCardStatusDesc", "REPORTED " + body.optString("reason"));
        Store.insert("cardReplacements", copy(body));
        return new JSONObject().put("status", "success");
    }

    // ---- insurance --------------------------------------------------------------------------------------

    private static Object insuranceDetails(StubServer.Request req) throws Exception {
        String astId = req.param("assestId");
        if (blank(astId)) {
            return missing("assestId");
        }
        return array(Store.findAll("insuranceProfiles", r -> same(r, "astId", astId)), "astId");
    }

    /** An insurance card request: kept with a new work request number, which the answer carries. */
    private static Object submitInsurance(StubServer.Request req) throws Exception {
        JSONObject data = req.json().optJSONObject("data");
        if (data == null || blank(data.optString("unitNo"))) {
            return missing("data.unitNo");
        }
        String number = "WR" + next("insuranceWorkRequest", 100001);
        Store.insert("insuranceRequests", copy(data).put("workRequestNumber", number));
        String how = "no".equalsIgnoreCase(data.optString("mail")) ? "by email" : "by mail";
        return new JSONObject().put("status", true).put("workRequestNumber", number)
                .put("msg", "Your insurance card will be sent " + how + ".");
    }

    // ---- preventive maintenance -------------------------------------------------------------------------

    private static Object orderDetails(StubServer.Request req) throws Exception {
        String asset = req.query.get("spinAssetId");
        if (blank(asset)) {
            return missing("spinAssetId");
        }
        JSONObject schedule = Store.find("pmSchedules", r -> same(r, "spinAssetId", asset));
        if (schedule == null) {
            return new JSONObject();
        }
        JSONArray open = new JSONArray();
        JSONArray done = new JSONArray();
        for (JSONObject order : Store.findAll("pmOrders", r -> same(r, "spinAssetId", asset))) {
            ("MA".equalsIgnoreCase(order.optString("maintenanceStatusCode")) ? done : open).put(copy(order, "spinAssetId"));
        }
        return new JSONObject().put("scheduleName", schedule.optString("scheduleName"))
                .put("estimatedOdometer", schedule.optString("estimatedOdometer"))
                .put("openOrders", open).put("acknowledgedOrders", done);
    }

    private static Object scheduleDetails(StubServer.Request req) throws Exception {
        String unit = req.param("unitNu");
        if (blank(unit)) {
            return missing("unitNu");
        }
        return array(Store.findAll("maintenanceIntervals", r -> same(r, "unitNu", unit)), "unitNu");
    }

    private static String orderNumberOf(StubServer.Request req) {
        JSONObject ack = req.json().optJSONObject("pmAcknowledgement");
        return ack == null ? null : ack.optString("spinMaintenanceOrderNumber", null);
    }

    private static JSONObject orderOf(String orderId) {
        return Store.find("pmOrders", r -> same(r, "maintenanceOrderId", orderId));
    }

    private static Object saveAcknowledgement(StubServer.Request req, boolean mustExist) throws Exception {
        String orderId = orderNumberOf(req);
        if (blank(orderId)) {
            return missing("pmAcknowledgement.spinMaintenanceOrderNumber");
        }
        JSONObject order = orderOf(orderId);
        if (order == null) {
            return new StubServer.Reply(404, new JSONObject().put("message", "No such order"));
        }
        JSONObject body = req.json();
        String date = body.getJSONObject("pmAcknowledgement").optString("maintenanceCompletionDate");
        if (blank(date)) {
            return new StubServer.Reply(400, new JSONObject().put("message", "maintenanceCompletionDate is required"));
        }
        boolean exists = Store.find("pmAcknowledgements", r -> same(r, "spinMaintenanceOrderNumber", orderId)) != null;
        if (mustExist != exists) {
            return new StubServer.Reply(409, new JSONObject().put("message", exists ? "Already acknowledged" : "Not acknowledged"));
        }
        Store.remove("pmAcknowledgements", r -> same(r, "spinMaintenanceOrderNumber", orderId));
        Store.insert("pmAcknowledgements", new JSONObject().put("spinMaintenanceOrderNumber", orderId)
                .put("pmAcknowledgement", body.getJSONObject("pmAcknowledgement"))
                .put("physicalAddress", body.optJSONObject("physicalAddress") == null ? new JSONObject() : body.getJSONObject("physicalAddress")));
        order.put("maintenanceStatusCode", "MA").put("acknowledgedDate", date);
        return new JSONObject().put("messagePairList", new JSONArray());
    }

    private static Object persistAcknowledgement(StubServer.Request req) throws Exception {
        return saveAcknowledgement(req, false);
    }

    private static Object updateAcknowledgement(StubServer.Request req) throws Exception {
        return saveAcknowledgement(req, true);
    }

    /** "Not yet done": the acknowledgement goes and the order is due again. */
    private static Object removeAcknowledgement(StubServer.Request req) throws Exception {
        String orderId = orderNumberOf(req);
        if (blank(orderId)) {
            return missing("pmAcknowledgement.spinMaintenanceOrderNumber");
        }
        JSONObject order = orderOf(orderId);
        if (order == null || !Store.remove("pmAcknowledgements", r -> same(r, "spinMaintenanceOrderNumber", orderId))) {
            return new StubServer.Reply(404, new JSONObject().put("message", "Not acknowledged"));
        }
        order.put("maintenanceStatusCode", "MD").remove("acknowledgedDate");
        return new JSONObject().put("messagePairList", new JSONArray());
    }

    private static Object retrieveAcknowledgement(StubServer.Request req) throws Exception {
        String orderId = orderNumberOf(req);
        JSONObject ack = blank(orderId) ? null : Store.find("pmAcknowledgements", r -> same(r, "spinMaintenanceOrderNumber", orderId));
        if (ack == null) {
            return new JSONObject().put("messagePairList", new JSONArray().put(new JSONObject()
                    .put("messagePairTypeCode", "ERROR").put("message", "No acknowledgement for this order")))
                    .put("pmAcknowledgement", new JSONObject()).put("physicalAddress", new JSONObject());
        }
        return copy(ack, "spinMaintenanceOrderNumber").put("messagePairList", new JSONArray());
    }

    // ---- recalls ----------------------------------------------------------------------------------------

    /** Each of the person's vehicles with its open recalls. */
    private static Object recalls(StubServer.Request req) throws Exception {
        String person = req.param("spinPersonId");
        if (blank(person)) {
            return missing("spinPersonId");
        }
        JSONArray out = new JSONArray();
        for (JSONObject vehicle : Store.findAll("personVehicles", r -> same(r, "psnId", person))) {
            JSONArray list = array(Store.findAll("recalls", r -> same(r, "vin", vehicle.optString("vin"))), "vin");
            out.put(new JSONObject().put("recallCount", list.length())
                    .put("personVehicalDetails", new JSONObject().put("vin", vehicle.optString("vin"))
                            .put("unitNo", vehicle.optString("unitNo")).put("modYr", vehicle.optString("modYr"))
                            .put("model", vehicle.optString("model")))
                    .put("recalls", list));
        }
        return out;
    }

    // ---- Mexico appointment -----------------------------------------------------------------------------

    private static Object mxContact(StubServer.Request req) throws Exception {
        String unit = req.param("unitNo");
        if (blank(unit)) {
            return missing("unitNo");
        }
        JSONObject row = Store.find("mxContacts", r -> same(r, "unitNo", unit));
        return row == null ? new JSONObject().put("firstName", "null") : copy(row, "unitNo");
    }

    private static Object createMxAppointment(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject slot = body.optJSONObject("mXAppointmentTimeSlot");
        if (blank(body.optString("unitNu")) || slot == null || blank(slot.optString("primaryDate"))) {
            return new JSONObject().put("success", false).put("message", "unit and primary date are required");
        }
        long number = next("mxAppointment", 9001);
        Store.insert("mxAppointments", copy(body).put("appointmentNumber", String.valueOf(number)));
        return new JSONObject().put("success", true).put("appointmentNumber", String.valueOf(number));
    }

    // ---- delivery confirmation --------------------------------------------------------------------------

    /** The person's vehicles among the quoted unit list ('A1','B2') that await a delivery date. */
    private static Object deliveryVehicles(StubServer.Request req) throws Exception {
        String psnId = req.param("enterprisePsnId");
        if (blank(psnId)) {
            return missing("enterprisePsnId");
        }
        Set<String> units = new HashSet<>();
        String list = req.param("unitNo");
        if (list != null) {
            for (String unit : list.split(",")) {
                units.add(unit.replace("'", "").trim());
            }
        }
        return array(Store.findAll("personVehicles", r -> same(r, "psnId", psnId) && units.contains(r.optString("unitNo").trim())
                && r.has("dlrAsnNo") && !r.has("deliveredOn")), "psnId");
    }

    private static Object submitDelivery(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String unit = body.optString("unitNo");
        String date = body.optString("dealerDate");
        if (blank(unit) || blank(date) || "null".equals(date)) {
            return new JSONObject().put("status", "failure").put("message", "unit and delivery date are required");
        }
        JSONObject vehicle = Store.find("personVehicles", r -> same(r, "unitNo", unit) && same(r, "dlrAsnNo", body.optString("dlrAsgnNo")));
        if (vehicle == null) {
            return new JSONObject().put("status", "failure").put("message", "No such delivery");
        }
        vehicle.put("deliveredOn", date);
        Store.insert("deliveries", copy(body));
        return new JSONObject().put("status", "success");
    }

    // ---- glass repair -----------------------------------------------------------------------------------

    /** The client's rule for a glass problem; with none the answer carries an empty option code. */
    private static Object optionCode(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String problem = body.optString("problemCd");
        JSONObject rule = Store.find("glassOptions", r -> same(r, "clientNo", body.optString("clientNo")) && same(r, "problemCd", problem));
        return new JSONObject().put("response", rule == null ? "NO_RULE" : "OK")
                .put("optionCode", rule == null ? "" : rule.optString("optionCode"))
                .put("comments", rule == null ? "" : rule.optString("comments"));
    }

    /** Opens a glass claim for the card: the answer carries what the glass shop's form needs. */
    private static Object submitOdometer(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        if (blank(body.optString("serviceCardNo")) || blank(body.optString("enteredOdomReading"))) {
            return new JSONObject().put("status", "FAILURE").put("response", "serviceCardNo and enteredOdomReading are required")
                    .put("lostDate", "").put("signature", "").put("crNo", "").put("timestamp", "").put("token", "");
        }
        String crNo = "CR" + next("glassClaim", 700001);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String token = Integer.toHexString((crNo + body.optString("serviceCardNo") + timestamp).hashCode());
        JSONObject claim = copy(body).put("crNo", crNo).put("timestamp", timestamp).put("token", token)
                .put("signature", Integer.toHexString((token + crNo).hashCode())).put("lostDate", java.time.LocalDate.now().toString());
        Store.insert("glassClaims", claim);
        return new JSONObject().put("status", "SUCCESS").put("response", "OK").put("crNo", crNo)
                .put("timestamp", timestamp).put("token", token).put("signature", claim.getString("signature"))
                .put("lostDate", claim.getString("lostDate"));
    }
}
