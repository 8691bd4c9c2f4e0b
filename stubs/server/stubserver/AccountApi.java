/*
 * Stand-in server paths for the app's account part (see StubServer): the driver profile and its address
 * change, alternate contacts, the driver portal sign-on, policies, violations, documents, invoices and the
 * resources library. Every answer is built from the Store tables below; what a call saves is what the next
 * call reads (an address saved is the one shown next, an approved invoice stays approved, a document
 * acknowledged stays read).
 *
 *   drivers            {psnId, firstName, lastName, emailAddress, alternateAddress, phoneNumber, addrLine1,
 *                       addrLine2, city, state, county, postalCode, clientNumber, recordNumber, breakdown, bkdnNm,
 *                       driverAddrUpdateFeature}
 *   driverVehicles     {psnId, trdUnitNo, make, newModel, newModelYr, bkdn, garageLocAddrLine1, garageLocAddrLine2,
 *                       garageLocCityNm, garageLocCntyNm, garageLocStProvAbbr, garageLocPostcode, garageLocISOCntryCd}
 *   accountPolicies    {corpCode, clientNo, policyName, value, comments, policyStatus, clientName, addressOverride}
 *   zipCodes           {zipCode, city_nm, cnty_prov_nm, st_abbr, drvr_st_prov_abbr}
 *   states             {countryCode, stateCode, stateProvinceNm}
 *   driverCareLogins   one row per driver portal sign-on (the request body)
 *   policies           {corpCode, policyId, policyName, title, publishingDate, disclaimer, policyDescription,
 *                       policyStatements[], filePath, fileName, policyType, serviceName}
 *   policyAcks         {psnId, policyId, ackDate}
 *   files              {fileName, fileContent (Base64)}            served by downloadFileContent
 *   violations         {psnId, ...the fields of one violation}
 *   driverDocuments    {psnId, docUuid, docPathFileNm, ..., fileContent (Base64)}
 *   documentAcks       {psnId, docUuid, ackDate}
 *   invoices           {psnId, invoiceRvwId, invNo, invSmryDt, reviewStatusCdShortDesc, driverApproveDt, ...,
 *                       unitNo, vechicleDetails{}}
 *   invoiceCharges     {invoiceRvwId, chrgSrcId, supplierNm, txnDt, chrgCd, chrgCdCtgy, chrgAmt, approveInd,
 *                       disputeReason, ...}
 *   resourceCategories {corpCode, name, resourceItemList[]}
 */
package stubserver;

import static stubserver.Store.same;
import static stubserver.Store.without;
import static stubserver.StubServer.missing;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountApi {

    private AccountApi() {
    }

    static void register() {
        StubServer.route("/data/driver/driverDetails", AccountApi::driverDetails);
        StubServer.route("/data/driver/checkSCPolicyForAddressUpdate", AccountApi::addressPolicy);
        StubServer.route("/data/driver/searchOnZipCode", AccountApi::searchZip);
        StubServer.route("/data/vehicle/duplicate/registration/getStateList", AccountApi::states);
        StubServer.route("/data/driver/addressScrubAndCheckVehPrompt", AccountApi::scrubAddress);
        StubServer.route("/data/driver/saveDriverInfo", AccountApi::saveDriverInfo);
        StubServer.route("/app/personalize/contact", AccountApi::saveContact);
        StubServer.route("/data/security/ssoLoginDriverCare", AccountApi::driverCare);
        StubServer.route("/data/premium/getPolicyAckRecords", AccountApi::policies);
        StubServer.route("/data/premium/savePolicyAck", AccountApi::acknowledgePolicy);
        StubServer.route("/data/premium/downloadFileContent", AccountApi::fileContent);
        StubServer.route("/data/driver/violationDetails", AccountApi::violations);
        StubServer.route("/data/personalize/document", AccountApi::documents);
        StubServer.route("/data/personalize/downloadDocument", AccountApi::downloadDocument);
        StubServer.route("/data/personalize/documentAck", AccountApi::acknowledgeDocument);
        StubServer.route("/data/invoice/review", AccountApi::invoices);
        StubServer.route("/data/invoice/reviewDetails", AccountApi::invoiceDetails);
        StubServer.route("/data/invoice/submitReview", AccountApi::submitReview);
        StubServer.route("/data/invoice/printPreview", AccountApi::printPreview);
        StubServer.route("/data/premium/getResources", AccountApi::resources);
    }

    private static JSONObject driver(String psnId) {
        return Store.find("drivers", r -> same(r, "psnId", psnId));
    }

    // ---- profile ----

    /** The stored driver; an unknown person answers psnId "0" (no record). */
    private static Object driverDetails(StubServer.Request req) throws Exception {
        JSONObject row = driver(req.param("psnId"));
        return row == null ? new JSONObject().put("psnId", "0") : new JSONObject(row.toString());
    }

    /** The client's account policies; none stored answers "No record found". */
    private static Object addressPolicy(StubServer.Request req) throws Exception {
        String corpCode = req.param("corpCode");
        String clientNo = req.param("clientNo");
        List<JSONObject> rows = Store.findAll("accountPolicies",
                r -> same(r, "corpCode", corpCode) && (!r.has("clientNo") || same(r, "clientNo", clientNo)));
        if (rows.isEmpty()) {
            return new JSONObject().put("message", "No record found");
        }
        JSONArray list = new JSONArray();
        String override = "N";
        for (JSONObject row : rows) {
            list.put(without(row, "corpCode", "clientNo", "addressOverride"));
            override = row.optString("addressOverride", override);
        }
        return new JSONObject().put("message", "Success").put("addressOverride", override).put("accountPolicyValueList", list);
    }

    private static JSONObject zipRow(String zip) {
        String digits = zip == null ? "" : zip.replace("-", "").replace(" ", "").toUpperCase();
        return Store.find("zipCodes", r -> !digits.isEmpty() && digits.startsWith(r.optString("zipCode").toUpperCase()));
    }

    /** Places whose zip code starts the typed one (a 9-digit zip matches its 5-digit place). */
    private static Object searchZip(StubServer.Request req) throws Exception {
        String zip = req.param("zipCode");
        if (zip == null || zip.isEmpty()) {
            return missing("zipCode");
        }
        String digits = zip.replace("-", "").toUpperCase();
        JSONArray out = new JSONArray();
        for (JSONObject row : Store.findAll("zipCodes", r -> digits.startsWith(r.optString("zipCode").toUpperCase()))) {
            out.put(without(row, "zipCode"));
        }
        return out;
    }

    private static Object states(StubServer.Request req) throws Exception {
        String country = req.query.get("countryCod");
        JSONArray out = new JSONArray();
        for (JSONObject row : Store.findAll("states", r -> same(r, "countryCode", country))) {
            out.put(without(row, "countryCode"));
        }
        return out.toString();
    }

    /**
     * Checks the address against the known zip codes: an unknown zip is an error, a city or state that does
     * not belong to the zip is a warning; the standardized address and the driver's vehicles garaged at the
     * old address come back with it.
     */
    private static Object scrubAddress(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject address = body.optJSONObject("scrubTheAddressCriteria");
        JSONObject person = driver(body.optString("psnId"));
        if (address == null || person == null) {
            return missing("A known driver and an address");
        }
        String corp = address.optString("corpCode").equalsIgnoreCase("CA") ? "CA" : "FA";
        JSONObject place = zipRow(address.optString("zipcode"));
        JSONObject errors = new JSONObject();
        JSONObject warnings = new JSONObject();
        if (address.optString("address1").trim().isEmpty()) {
            errors.put("Fatal_0", "ErrorMessage1" + corp);
        } else if (place == null) {
            errors.put("Fatal_0", "ErrorMessage2" + corp);
        } else if (!place.optString("city_nm").equalsIgnoreCase(address.optString("city").trim())) {
            warnings.put("Warning_0", "WarningMessage1" + corp);
        } else if (!address.optString("state").isEmpty()
                && !place.optString(corp.equals("CA") ? "drvr_st_prov_abbr" : "st_abbr").equalsIgnoreCase(address.optString("state"))) {
            warnings.put("Warning_0", "WarningMessage2" + corp);
        }
        String state = place == null ? address.optString("state")
                : place.optString(corp.equals("CA") ? "drvr_st_prov_abbr" : "st_abbr");
        JSONObject standard = new JSONObject()
                .put("drivAddr1", address.optString("address1").trim())
                .put("drivAddr2", address.optString("address2").trim())
                .put("drivCity", address.optString("city").trim())
                .put("drivZipcode", address.optString("zipcode"))
                .put("drivState", state)
                .put("drivCnty", place == null ? address.optString("cnty") : place.optString("cnty_prov_nm"));
        JSONObject result = new JSONObject().put("errorMessages", errors).put("warningMessages", warnings)
                .put("struAddress", standard)
                .put("province", new JSONObject().put("provAbbr", state).put("provNm", state));
        JSONArray vehicles = new JSONArray();
        for (JSONObject v : Store.findAll("driverVehicles", r -> same(r, "psnId", person.optString("psnId"))
                && r.optString("garageLocAddrLine1").equalsIgnoreCase(person.optString("addrLine1"))
                && r.optString("garageLocPostcode").equalsIgnoreCase(person.optString("postalCode")))) {
            vehicles.put(without(v, "psnId"));
        }
        return new JSONObject().put("scrubTheAddressResult", result)
                .put("vehicleDetailsForAddressUpdate", vehicles.length() == 0 ? JSONObject.NULL : vehicles);
    }

    /**
     * Saves the new driver address (and moves the chosen vehicles' garage address with it). More than 10
     * vehicles, or an unknown driver, is refused and nothing is saved.
     */
    private static Object saveDriverInfo(StubServer.Request req) throws Exception {
        JSONObject update = req.json().optJSONObject("driverAddressForUpdate");
        JSONObject template = new JSONObject().put("vehCountLimit", "false").put("provinceError", "false")
                .put("stcomment", JSONObject.NULL);
        JSONArray errors = new JSONArray();
        JSONObject person = update == null ? null : driver(update.optString("psnId"));
        JSONArray units = update == null ? new JSONArray() : update.optJSONArray("selectedUnits");
        if (person == null || update.optString("addressLine1To").trim().isEmpty()) {
            errors.put(new JSONObject().put("field", "address").put("errMsgType", "FATAL")
                    .put("errorMsg", "The address cannot be saved"));
        } else if (units != null && units.length() > 10) {
            template.put("vehCountLimit", "true");
        } else {
            String oldLine1 = person.optString("addrLine1");
            String oldPostcode = person.optString("postalCode");
            synchronized (Store.class) {
                person.put("addrLine1", update.optString("addressLine1To"))
                        .put("addrLine2", update.optString("addressLine2To"))
                        .put("city", update.optString("cityTo"))
                        .put("state", update.optString("stateTo"))
                        .put("county", update.optString("countyTo"))
                        .put("postalCode", update.optString("postcodeTo"));
            }
            for (int i = 0; units != null && i < units.length(); i++) {
                String unit = units.getString(i);
                JSONObject vehicle = Store.find("driverVehicles", r -> same(r, "psnId", person.optString("psnId"))
                        && same(r, "trdUnitNo", unit) && r.optString("garageLocAddrLine1").equalsIgnoreCase(oldLine1)
                        && r.optString("garageLocPostcode").equalsIgnoreCase(oldPostcode));
                if (vehicle != null) {
                    synchronized (Store.class) {
                        vehicle.put("garageLocAddrLine1", update.optString("addressLine1To"))
                                .put("garageLocAddrLine2", update.optString("addressLine2To"))
                                .put("garageLocCityNm", update.optString("cityTo"))
                                .put("garageLocStProvAbbr", update.optString("stateTo"))
                                .put("garageLocCntyNm", update.optString("countyTo"))
                                .put("garageLocPostcode", update.optString("postcodeTo"));
                    }
                }
            }
        }
        template.put("errMsgs", errors);
        return new JSONObject().put("driverTemplateResponse", template)
                .put("alternateContactResponse", new JSONObject().put("status", errors.length() == 0 ? "true" : "false"));
    }

    /** Stores each alternate contact: type 49 is the alternate email, 46 the alternate phone. */
    private static Object saveContact(StubServer.Request req) throws Exception {
        JSONArray contacts = req.json().optJSONArray("contact");
        if (contacts == null || contacts.length() == 0) {
            return new JSONObject().put("status", "false");
        }
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            JSONObject person = driver(c.optString("pnsId"));
            String type = c.optString("commTypCd");
            if (person == null || c.optString("commVal").trim().isEmpty() || !(type.equals("49") || type.equals("46"))) {
                return new JSONObject().put("status", "false");
            }
        }
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            JSONObject person = driver(c.optString("pnsId"));
            synchronized (Store.class) {
                person.put(c.optString("commTypCd").equals("49") ? "alternateAddress" : "phoneNumber", c.optString("commVal"));
            }
        }
        return new JSONObject().put("status", "true");
    }

    /** Signs on to the driver portal with the SSO token the login stored; a missing token fails. */
    private static Object driverCare(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String token = body.optString("ssoToken");
        if (token.isEmpty() || token.equals("forgeRockToken")) {
            return new JSONObject().put("status", "FAILURE");
        }
        Store.insert("driverCareLogins", body);
        return new JSONObject().put("status", "SUCCESS");
    }

    // ---- policies ----

    private static Object policies(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        String corpCode = req.param("corpCode");
        JSONArray list = new JSONArray();
        for (JSONObject row : Store.findAll("policies", r -> !r.has("corpCode") || same(r, "corpCode", corpCode))) {
            JSONObject ack = Store.find("policyAcks", a -> same(a, "psnId", psnId) && same(a, "policyId", row.optString("policyId")));
            list.put(without(row, "corpCode").put("ackStatus", ack == null ? "false" : "true")
                    .put("ackDate", ack == null ? "" : ack.optString("ackDate")));
        }
        return new JSONObject().put("policyAcknowledgementList", list);
    }

    private static Object acknowledgePolicy(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        String policyId = req.param("policyId");
        if (driver(psnId) == null || Store.find("policies", r -> same(r, "policyId", policyId)) == null) {
            return new JSONObject().put("status", "false");
        }
        if (Store.find("policyAcks", a -> same(a, "psnId", psnId) && same(a, "policyId", policyId)) == null) {
            Store.insert("policyAcks", new JSONObject().put("psnId", psnId).put("policyId", policyId)
                    .put("ackDate", LocalDate.now().toString()));
        }
        return new JSONObject().put("status", "true");
    }

    private static Object fileContent(StubServer.Request req) throws Exception {
        String name = req.param("fileName");
        JSONObject file = Store.find("files", r -> same(r, "fileName", name));
        if (file == null) {
            return new StubServer.Reply(404, new JSONObject().put("message", "No such file: " + name));
        }
        return new JSONObject().put("fileName", name).put("fileContent", file.optString("fileContent"));
    }

    private static Object violations(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        JSONArray out = new JSONArray();
        for (JSONObject row : Store.findAll("violations", r -> same(r, "psnId", psnId))) {
            out.put(without(row, "psnId"));
        }
        return out;
    }

    // ---- documents ----

    private static Object documents(StubServer.Request req) throws Exception {
        String psnId = req.param("psn_id");
        JSONArray out = new JSONArray();
        for (JSONObject row : Store.findAll("driverDocuments", r -> same(r, "psnId", psnId))) {
            boolean read = Store.find("documentAcks", a -> same(a, "psnId", psnId) && same(a, "docUuid", row.optString("docUuid"))) != null;
            out.put(without(row, "psnId", "fileContent").put("aknowledgeFlag", read ? "1" : "0"));
        }
        return out;
    }

    private static Object downloadDocument(StubServer.Request req) throws Exception {
        String uuid = req.param("docUUID");
        String path = req.param("docPathFileNm");
        JSONObject doc = Store.find("driverDocuments", r -> same(r, "docUuid", uuid) && same(r, "docPathFileNm", path));
        if (doc == null) {
            return new StubServer.Reply(404, new JSONObject().put("message", "No such document"));
        }
        return new JSONObject().put("result", "<string>" + doc.optString("fileContent") + "</string>");
    }

    private static Object acknowledgeDocument(StubServer.Request req) throws Exception {
        String psnId = req.param("psn_id");
        String uuid = req.param("doc_uuid");
        if (Store.find("driverDocuments", r -> same(r, "psnId", psnId) && same(r, "docUuid", uuid)) == null) {
            return new JSONObject().put("Status", "false");
        }
        if (Store.find("documentAcks", a -> same(a, "psnId", psnId) && same(a, "docUuid", uuid)) == null) {
            Store.insert("documentAcks", new JSONObject().put("psnId", psnId).put("docUuid", uuid)
                    .put("ackDate", req.param("ackmnt_dt")));
        }
        return new JSONObject().put("Status", "true");
    }

    // ---- invoices ----

    private static Object invoices(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        JSONArray out = new JSONArray();
        for (JSONObject row : Store.findAll("invoices", r -> same(r, "psnId", psnId))) {
            out.put(without(row, "unitNo"));
        }
        return out;
    }

    private static JSONObject invoice(String psnId, String invoiceRvwId) {
        return Store.find("invoices", r -> same(r, "psnId", psnId) && same(r, "invoiceRvwId", invoiceRvwId));
    }

    private static Object invoiceDetails(StubServer.Request req) throws Exception {
        JSONObject inv = invoice(req.param("psnId"), req.param("invoiceRvwId"));
        if (inv == null) {
            return new StubServer.Reply(404, new JSONObject().put("message", "No such invoice"));
        }
        JSONObject asset = new JSONObject().put("firstNm", inv.optString("firstNm")).put("lastNm", inv.optString("lastNm"))
                .put("invNo", inv.optString("invNo")).put("invSmryDt", inv.optString("invSmryDt"))
                .put("unitNo", inv.optString("unitNo"));
        JSONArray charges = new JSONArray();
        for (JSONObject row : Store.findAll("invoiceCharges", r -> same(r, "invoiceRvwId", inv.optString("invoiceRvwId")))) {
            charges.put(without(row, "invoiceRvwId"));
        }
        return new JSONObject().put("invoiceAssetDetails", new JSONArray().put(asset)).put("invoiceSupplierDetails", charges);
    }

    /**
     * Records the driver's answer for each charge and marks the report approved. A report already
     * approved, an unknown charge, or a disputed charge without a comment is refused.
     */
    private static Object submitReview(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject inv = invoice(body.optString("psnId"), body.optString("invoiceRvwId"));
        JSONArray reviews = body.optJSONArray("reviewDetails");
        if (inv == null || reviews == null || inv.optString("reviewStatusCdShortDesc").equalsIgnoreCase("Approved")) {
            return new JSONObject().put("status", "false");
        }
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject review = reviews.getJSONObject(i);
            boolean known = Store.find("invoiceCharges", r -> same(r, "invoiceRvwId", inv.optString("invoiceRvwId"))
                    && same(r, "chrgSrcId", review.optString("chrgSrcId"))) != null;
            boolean disputedWithoutReason = review.optString("statusCd").equals("N") && review.optString("comments").trim().isEmpty();
            if (!known || !(review.optString("statusCd").equals("Y") || review.optString("statusCd").equals("N")) || disputedWithoutReason) {
                return new JSONObject().put("status", "false");
            }
        }
        synchronized (Store.class) {
            for (int i = 0; i < reviews.length(); i++) {
                JSONObject review = reviews.getJSONObject(i);
                JSONObject charge = Store.find("invoiceCharges", r -> same(r, "invoiceRvwId", inv.optString("invoiceRvwId"))
                        && same(r, "chrgSrcId", review.optString("chrgSrcId")));
                charge.put("approveInd", review.optString("statusCd")).put("disputeReason", review.optString("comments"));
            }
            inv.put("reviewStatusCdShortDesc", "Approved").put("reviewStatusCd", "A")
                    .put("driverApproveDt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        return new JSONObject().put("status", "true");
    }

    /** An HTML page of the invoice (found by its number) and its charges. */
    private static Object printPreview(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        String invNo = req.param("invoiceId");
        JSONObject inv = Store.find("invoices", r -> same(r, "psnId", psnId) && same(r, "invNo", invNo));
        if (inv == null) {
            return new StubServer.Reply(404, new JSONObject().put("message", "No such invoice"));
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Invoice ").append(escape(invNo)).append("</h1><p>")
                .append(escape(inv.optString("firstNm"))).append(' ').append(escape(inv.optString("lastNm")))
                .append(", ").append(escape(inv.optString("invSmryDt"))).append("</p><table>");
        for (JSONObject charge : Store.findAll("invoiceCharges", r -> same(r, "invoiceRvwId", inv.optString("invoiceRvwId")))) {
            html.append("<tr><td>").append(escape(charge.optString("supplierNm"))).append("</td><td>")
                    .append(escape(charge.optString("chrgCd"))).append("</td><td>$")
                    .append(escape(charge.optString("chrgAmt"))).append("</td><td>")
                    .append(escape(charge.optString("approveInd"))).append("</td></tr>");
        }
        html.append("</table></body></html>");
        return new JSONObject().put("data", new JSONObject().put("buffer", html.toString()));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- resources library ----

    private static Object resources(StubServer.Request req) throws Exception {
        String corpCode = req.param("corpCode");
        JSONArray list = new JSONArray();
        for (JSONObject row : Store.findAll("resourceCategories", r -> !r.has("corpCode") || same(r, "corpCode", corpCode))) {
            list.put(without(row, "corpCode"));
        }
        return new JSONObject().put("resources", new JSONObject().put("resourceCategoryList", list));
    }
}
