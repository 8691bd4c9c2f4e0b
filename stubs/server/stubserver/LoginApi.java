/*
 * Stand-in server paths for the app's sign-in part (see StubServer): password, re-auth and single sign-on
 * login, registration, security questions, terms and privacy, password change and the forgot username /
 * forgot password recovery. Every answer is built from the Store tables below; what a call saves is what
 * the next call reads (a changed password is the one that logs in next, saved answers are the ones checked).
 *
 *   users            one account: {login, realUserName, password, passwordHistory[], firstName, lastName,
 *                    emailAddress, psnID, cliNo, corpCode, bkdn, phhDialectCd, clientName, orgID, userType,
 *                    frequency, driverStatusCode, changePwdInd, passwordExpired, accountDisabled,
 *                    internalUser, invalidLoginCount, roles{}, sso, ssoClientEligible}   (newUser builds one)
 *   sessions         issued tokens {token, login, type: "st" | "lt"}
 *   securityQuestions the question catalogue {questionID, question, dialectCd}
 *   securityAnswers  {login, questionID, questionSEQNO, answer}
 *   employees        drivers who may register {psnId, cliNo, lastNm, firstName, corpCd, phhDialectCd,
 *                    emailAddress, registered}
 *   outbox           mail the server sent {to, kind, body}
 *   recoveryTokens   {token, login} handed out by validateAnswer, spent by recovery/password/set
 *   documents        {docType: "TNC" | "Policy", country, data}
 *   acceptances      {login, docType}
 *   ssoSessions      {session, email, agentCookie, signedIn}
 *   safeliteClients  {clientNo}
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginApi {

    /** Wrong passwords in a row that lock an account. */
    static final int MAX_ATTEMPTS = 5;

    private LoginApi() {
    }

    static void register() {
        StubServer.route("/data/security/login", LoginApi::login);
        StubServer.route("/data/security/ssoLogin", LoginApi::ssoLogin);
        StubServer.route("/data/security/baseUrl", LoginApi::ssoBaseUrl);
        StubServer.route("/data/security/ssoPage", LoginApi::ssoPage);
        StubServer.route("/data/location/checkSafeliteEligibility", LoginApi::safeliteEligibility);
        StubServer.route("/data/security/forgotUsernameSendEmail", LoginApi::forgotUsername);
        StubServer.route("/data/security/validateUser", LoginApi::validateUser);
        StubServer.route("/data/security/validateAnswer", LoginApi::validateAnswer);
        StubServer.route("/data/security/sendForgotPasswordSmartLink", LoginApi::sendSmartLink);
        StubServer.route("/data/security/recovery/password/set", LoginApi::recoverPassword);
        StubServer.route("/data/personalize/rec/password/update", LoginApi::updatePassword);
        StubServer.route("/data/security/registerUser", LoginApi::registerUser);
        StubServer.route("/data/security/saveUserToRegister", LoginApi::saveUserToRegister);
        StubServer.route("/data/security/successReg", LoginApi::successReg);
        StubServer.route("/data/security/invite", LoginApi::invite);
        StubServer.route("/data/personalize/getQuestionListDetailsReg", LoginApi::questionCatalogue);
        StubServer.route("/data/personalize/getQuestionListDetails", LoginApi::questionCatalogueSigned);
        StubServer.route("/data/personalize/updateQuestionDetailsReg", LoginApi::saveAnswers);
        StubServer.route("/data/personalize/updateQuestionDetails", LoginApi::saveAnswersSigned);
        StubServer.route("/data/personalize/getQuestionDetails", LoginApi::userAnswers);
        StubServer.route("/data/personalize/TNCPolicy", LoginApi::tncPolicy);
        StubServer.route("/app/personalize/acceptTNC", LoginApi::acceptTnc);
        StubServer.route("/data/security/appVersionUpdate", LoginApi::appVersionUpdate);
    }

    /** The app reports its version (at login and when it goes to the background); kept per device. */
    private static Object appVersionUpdate(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        Store.remove("appVersionReports", r -> r.optString("deviceId").equals(body.optString("deviceId")));
        Store.insert("appVersionReports", body);
        return new JSONObject().put("status", "SUCCESS");
    }

    /** A complete users row with the given credentials; the caller may change any field before storing. */
    public static JSONObject newUser(String realUserName, String password, String lastName, String email) {
        try {
            String psnId = String.valueOf(100000 + Store.table("users").size() + Store.table("employees").size());
            return new JSONObject()
                    .put("login", "SYB" + psnId)
                    .put("realUserName", realUserName)
                    .put("password", password)
                    .put("passwordHistory", new JSONArray())
                    .put("firstName", "Pat")
                    .put("lastName", lastName)
                    .put("emailAddress", email)
                    .put("psnID", psnId)
                    .put("cliNo", "4410")
                    .put("corpCode", "FA")
                    .put("bkdn", "1")
                    .put("phhDialectCd", "1")
                    .put("clientName", "Sample Fleet")
                    .put("orgID", "77")
                    .put("userType", "DRIVER")
                    .put("frequency", "MONTHLY")
                    .put("driverStatusCode", "A")
                    .put("changePwdInd", "false")
                    .put("passwordExpired", "false")
                    .put("accountDisabled", "false")
                    .put("internalUser", "0")
                    .put("invalidLoginCount", 0)
                    .put("roles", new JSONObject().put("hasDIBase", "true"))
                    .put("sso", "false")
                    .put("ssoClientEligible", "true");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The login a short-term token was issued to, or null when no such token was issued. */
    public static String loginForShortToken(String token) {
        JSONObject row = token == null ? null : Store.find("sessions",
                r -> r.optString("type").equals("st") && r.optString("token").equals(token));
        return row == null ? null : row.optString("login");
    }

    // ---------------------------------------------------------------- lookups

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject userByName(String realUserName) {
        return blank(realUserName) ? null
                : Store.find("users", r -> r.optString("realUserName").equalsIgnoreCase(realUserName.trim()));
    }

    private static JSONObject userByLogin(String login) {
        return blank(login) ? null : Store.find("users", r -> r.optString("login").equalsIgnoreCase(login.trim()));
    }

    private static JSONObject userByEmail(String email) {
        return blank(email) ? null : Store.find("users", r -> r.optString("emailAddress").equalsIgnoreCase(email.trim()));
    }

    private static JSONObject userByToken(String token, String type) {
        if (blank(token)) {
            return null;
        }
        JSONObject session = Store.find("sessions", r -> r.optString("type").equals(type) && r.optString("token").equals(token));
        return session == null ? null : userByLogin(session.optString("login"));
    }

    /** The user an X-AUTH-ST header belongs to; when X-USER is sent it must name the same user. */
    static JSONObject signedUser(StubServer.Request req, String tokenHeader) {
        JSONObject user = userByToken(req.header(tokenHeader), tokenHeader.endsWith("LT") ? "lt" : "st");
        String xUser = req.header("X-USER");
        if (user != null && !blank(xUser) && !xUser.equalsIgnoreCase(user.optString("login"))) {
            return null;
        }
        return user;
    }

    private static StubServer.Reply unauthorized() throws Exception {
        return new StubServer.Reply(401, new JSONObject().put("message", "Unauthorized"));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static int answerCount(String login) {
        return Store.findAll("securityAnswers", r -> r.optString("login").equalsIgnoreCase(login)).size();
    }

    private static boolean passwordUsed(JSONObject user, String password) {
        if (password.equals(user.optString("password"))) {
            return true;
        }
        JSONArray history = user.optJSONArray("passwordHistory");
        for (int i = 0; history != null && i < history.length(); i++) {
            if (password.equals(history.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void setPassword(JSONObject user, String password) throws Exception {
        JSONArray history = user.optJSONArray("passwordHistory");
        if (history == null) {
            history = new JSONArray();
        }
        history.put(user.optString("password"));
        user.put("passwordHistory", history);
        user.put("password", password);
        user.put("passwordExpired", "false");
        user.put("changePwdInd", "false");
        user.put("invalidLoginCount", 0);
    }

    // ---------------------------------------------------------------- login

    /** The signed-in reply: the user's profile, fresh tokens and the fields the app stores. */
    /** Every role flag a login reply carries; a user's own "roles" override the "false" default. */
    private static final String[] ROLE_FLAGS = (
            "hasMVRInitiateRequest hasVehicleReloc hasUnitU hasMVRReportIncidents hasPINTermReactivate " +
            "hasMVRExtInvNoRes hasReRegService hasPinAdd hasOrderingInsuranceRights hasVehicleUpload " +
            "hasBrioPortal hasMileageEntry hasPM3MapATACodes hasVoyagerAccount hasUnitA hasBilling " +
            "hasPmScheduleAdmin hasGameUtilitiesAdmin hasCrfDriverInfoUpdate hasVinDod hasTempTagAccess " +
            "hasFindAReportAdmin hasViewBlackBookData hasVDCostAnalysis hasDecodeVin invoiceAccess " +
            "hasDIDriverLookup hasVDOrdering hasOdomUpload hasInventory hasBrioPortalCanada hasPMScheduleView " +
            "hasMVRDriverEdit hasAllClientAccess hasClientRequestFormsAdmin hasBulkMileageEntry hasReReg " +
            "hasGameAdmin hasAddNewUnit hasCrfVehicleReassignment hasMonthlyInvoiceDownloadRights " +
            "hasServiceCardApprove hasMVRViewRequests hasmotionToolsAccess hasAllowDMRupdate hasPHHRcmdPctReport " +
            "hasMultipleCorpCodes hasCustomReportingAdmin hasOrderingFreeFormRights hasBulkPCP hasRequestCenter " +
            "hasMVRUpdates hasPMMapATACodes hasVDAccidents hasPM3ScheduleView hasMVRManageResults " +
            "hasSafetyDriverEdit hasOrdering hasPM3AssignUnitsToSchedule hasCrfRequestVehicle hasPmSchedule " +
            "hasServiceCardCreate hasOutOfPocketExpense hasMvrApproveBulkRequests hasUnitChange " +
            "hasCustomReportingTableMaintenance hasMVREnterResults ShowIRSStatement hasMVRSendToStateManual " +
            "hasPUTBReport hasWexProfile hasOrderingDriverRights hasComdataCards hasVDInventory " +
            "hasVehicleSalesRequest hasServiceCard hasMVRViewResults hasPMScheduleMaintenance " +
            "hasPM3DefaultScheduleMaintenance hasPinView hasPinUpdate hasAssignUnitsToPMSchedule hasFuelAnalysis " +
            "hasDIBase hasWexCards hasMVRReleaseOnHold hasPMDefaultScheduleMaintenance hasObtainFairMarketValue " +
            "hasVDFuel hasDriverInvoiceReview hasPUTBUpload hasVDMaintenance hasDriverPolicyAdmin hasVDTelematics " +
            "hasLoadnewFile hasAnyPinMaintenance hasServiceCardUpdate hasMVRPrepareBulkRequests " +
            "hasmotioncontextswitch hasViewUploads hasOrderingCA hasDashboard hasSmartCard hasComdataAccount " +
            "hasAccidents hasPM3ScheduleMaintenance hasMVRReceivePaperwork hasOrderingTitleRegRights " +
            "hasPinMaintenance hasMVR hasVDUsedVehicles hasVoyagerCards hasMVRUpdateStatus " +
            "hasMonthlyInvoiceViewRights hasMaintenance hasCardlockXRef hasCrfVehiclePickUp ").trim().split(" ");

    private static JSONObject session(JSONObject user, String deviceId) throws Exception {
        String login = user.optString("login");
        String st = newToken();
        // each login renews the short-term token; the long-term one stays what the device holds
        Store.remove("sessions", r -> r.optString("login").equalsIgnoreCase(login) && r.optString("type").equals("st"));
        Store.insert("sessions", new JSONObject().put("token", st).put("login", login).put("type", "st"));
        JSONObject ltRow = Store.find("sessions", r -> r.optString("login").equalsIgnoreCase(login) && r.optString("type").equals("lt"));
        String lt = ltRow != null ? ltRow.optString("token") : newToken();
        if (ltRow == null) {
            Store.insert("sessions", new JSONObject().put("token", lt).put("login", login).put("type", "lt"));
        }
        JSONObject out = new JSONObject(user.toString());
        out.remove("password");
        out.remove("passwordHistory");
        out.remove("sso");
        out.remove("ssoClientEligible");
        out.put("status", "SUCCESS");
        out.put("stToken", st);
        out.put("ltToken", lt);
        out.put("forgeRockToken", newToken());
        out.put("deviceId", deviceId == null ? "" : deviceId);
        out.put("questionCount", String.valueOf(answerCount(login)));
        out.put("invalidLoginCount", String.valueOf(user.optInt("invalidLoginCount")));
        out.put("activeClientBkdn", new JSONObject().put("clientNumber", user.optString("cliNo"))
                .put("bkdn", user.optString("bkdn")));
        out.put("contact", new JSONObject().put("emailAddress", user.optString("emailAddress"))
                .put("address", new JSONObject().put("address1", "").put("cityName", "").put("stProvAbbr", "")
                        .put("zip", "").put("cntryAbbr", "")));
        if (!out.has("loginPref")) {
            out.put("loginPref", new JSONObject().put("iso_lang_cd", "en"));
        }
        JSONObject roles = new JSONObject();
        for (String flag : ROLE_FLAGS) {
            roles.put(flag, "false");
        }
        JSONObject own = user.optJSONObject("roles");
        for (java.util.Iterator<String> it = own == null ? java.util.Collections.<String>emptyIterator() : own.keys(); it.hasNext(); ) {
            String flag = it.next();
            roles.put(flag, own.get(flag));
        }
        out.put("roles", roles);
        return out;
    }

    /**
     * Password login (realUserName + userPwd), the re-auth dialog's password login (also userName) and its
     * fingerprint login (touchPadValidation with the short-term token the user last received).
     */
    private static Object login(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject user = userByName(body.optString("realUserName"));
        if (user == null) {
            user = userByLogin(body.optString("userName"));
        }
        if (user == null) {
            return new JSONObject().put("status", "INVALID USER NAME");
        }
        if ("true".equalsIgnoreCase(user.optString("accountDisabled"))) {
            return new JSONObject().put("status", "DISABLED").put("accountDisabled", "true");
        }
        if (user.optInt("invalidLoginCount") >= MAX_ATTEMPTS) {
            return new JSONObject().put("status", "ACCOUNT LOCK");
        }
        boolean ok;
        if ("true".equals(body.optString("touchPadValidation"))) {
            JSONObject tokenUser = userByToken(body.optString("stToken"), "st");
            ok = tokenUser != null && tokenUser.optString("login").equals(user.optString("login"));
        } else {
            ok = user.optString("password").equals(body.optString("userPwd"));
        }
        if (!ok) {
            int count = user.optInt("invalidLoginCount") + 1;
            user.put("invalidLoginCount", count);
            if (count >= MAX_ATTEMPTS) {
                return new JSONObject().put("status", "ACCOUNT LOCK");
            }
            return new JSONObject().put("status", "FAILURE").put("invalidLoginCount", String.valueOf(count));
        }
        user.put("invalidLoginCount", 0);
        if ("true".equalsIgnoreCase(user.optString("passwordExpired"))) {
            return new JSONObject().put("status", "PASSWORD EXPIRED").put("passwordExpired", "true");
        }
        return session(user, body.optString("deviceID"));
    }

    /** Where a work email signs in: the sign-in page of a new single sign-on session. */
    private static Object ssoBaseUrl(StubServer.Request req) throws Exception {
        JSONObject user = userByEmail(req.param("emailId"));
        if (user == null) {
            return new JSONObject().put("emailNotFound", "true").put("sSo", "false").put("baseUrl", "");
        }
        if (!"true".equalsIgnoreCase(user.optString("sso"))) {
            return new JSONObject().put("sSo", "false").put("baseUrl", "");
        }
        String session = newToken();
        Store.insert("ssoSessions", new JSONObject().put("session", session).put("email", user.optString("emailAddress"))
                .put("agentCookie", newToken()).put("signedIn", false));
        return new JSONObject().put("sSo", "true")
                .put("baseUrl", "https://api.mobile-portal.example/v2.0/service/data/security/ssoPage?session=" + session);
    }

    /**
     * The sign-in provider's page (a plain stand-in): signs the session in and sets the provider's own session
     * cookie first and the agent cookie last, each in its own Set-Cookie (the app takes the agent cookie from the
     * second cookie entry, and all that follows its name as the value).
     */
    private static Object ssoPage(StubServer.Request req) throws Exception {
        String session = req.param("session");
        JSONObject row = blank(session) ? null : Store.find("ssoSessions", r -> r.optString("session").equals(session));
        if (row == null) {
            return new StubServer.Reply(404, "<html><body>Unknown sign-in session</body></html>");
        }
        row.put("signedIn", true);
        return new StubServer.Reply(200, "<html><body>Signed in</body></html>")
                .header("Set-Cookie", "_provider_session=" + session + "; Path=/")
                .header("Set-Cookie", "_agent_cookie=" + row.optString("agentCookie") + "; Path=/");
    }

    /** Logs in with the agent cookie of a signed-in single sign-on session (each cookie works once). */
    private static Object ssoLogin(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String cookie = body.optString("ssoToken");
        JSONObject row = blank(cookie) ? null : Store.find("ssoSessions",
                r -> r.optString("agentCookie").equals(cookie) && r.optBoolean("signedIn"));
        JSONObject user = row == null ? null : userByEmail(row.optString("email"));
        if (user == null) {
            return new JSONObject().put("status", "INVALID USER NAME");
        }
        Store.remove("ssoSessions", r -> r.optString("agentCookie").equals(cookie));
        if (!"true".equalsIgnoreCase(user.optString("ssoClientEligible"))) {
            return new JSONObject().put("clientEligible", "false");
        }
        return session(user, body.optString("deviceID")).put("clientEligible", "true");
    }

    private static Object safeliteEligibility(StubServer.Request req) throws Exception {
        String clientNo = req.param("clientNo");
        boolean eligible = !blank(clientNo) && Store.find("safeliteClients", r -> r.optString("clientNo").equals(clientNo)) != null;
        return new JSONObject().put("safeliteEligibility", String.valueOf(eligible));
    }

    // ---------------------------------------------------------------- recovery

    /** Mails the user name to the account's email address. */
    private static Object forgotUsername(StubServer.Request req) throws Exception {
        JSONObject user = userByEmail(req.param("email"));
        if (user == null) {
            return new JSONObject().put("Status", "false");
        }
        Store.insert("outbox", new JSONObject().put("to", user.optString("emailAddress")).put("kind", "username")
                .put("body", user.optString("realUserName")));
        return new JSONObject().put("Status", "true");
    }

    /** Checks user name + last name and lists that user's security questions in their saved order. */
    private static Object validateUser(StubServer.Request req) throws Exception {
        JSONObject user = userByName(req.param("userName"));
        String lastName = req.param("lastName");
        if (user == null || lastName == null || !user.optString("lastName").equalsIgnoreCase(lastName.trim())) {
            return new JSONObject().put("Status", "false");
        }
        List<JSONObject> answers = answersOf(user.optString("login"));
        JSONArray list = new JSONArray();
        for (JSONObject answer : answers) {
            list.put(new JSONObject().put("questionID", answer.optString("questionID"))
                    .put("question", questionText(answer.optString("questionID"))));
        }
        return new JSONObject().put("Status", answers.size() >= 2 ? "true" : "false").put("securityQuestionList", list);
    }

    /** All answers given must match the saved ones (ignoring case); a match hands out a recovery token. */
    private static Object validateAnswer(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject user = userByName(body.optString("userName"));
        JSONArray given = body.optJSONArray("securityQuestionList");
        if (user == null || given == null || given.length() == 0
                || !user.optString("lastName").equalsIgnoreCase(body.optString("lastName"))) {
            return new JSONObject().put("Status", "false");
        }
        String login = user.optString("login");
        for (int i = 0; i < given.length(); i++) {
            JSONObject g = given.getJSONObject(i);
            JSONObject saved = Store.find("securityAnswers", r -> r.optString("login").equalsIgnoreCase(login)
                    && r.optString("questionID").equals(g.optString("questionID")));
            if (saved == null || !saved.optString("answer").trim().equalsIgnoreCase(g.optString("answer").trim())) {
                return new JSONObject().put("Status", "false");
            }
        }
        String token = newToken();
        Store.remove("recoveryTokens", r -> r.optString("login").equalsIgnoreCase(login));
        Store.insert("recoveryTokens", new JSONObject().put("token", token).put("login", login));
        return new StubServer.Reply(200, new JSONObject().put("Status", "true").put("sybaseUserName", login))
                .header("X-Token", token);
    }

    /** Mails a password reset link with a fresh recovery token. */
    private static Object sendSmartLink(StubServer.Request req) throws Exception {
        JSONObject user = userByName(req.param("userName"));
        if (user == null) {
            return new JSONObject().put("Status", "false");
        }
        String token = newToken();
        Store.insert("recoveryTokens", new JSONObject().put("token", token).put("login", user.optString("login")));
        Store.insert("outbox", new JSONObject().put("to", user.optString("emailAddress")).put("kind", "resetLink")
                .put("body", token));
        return new JSONObject().put("Status", "true");
    }

    /** Sets a new password with the recovery token (X-TOKEN) handed to the user named by X-USER. */
    private static Object recoverPassword(StubServer.Request req) throws Exception {
        String token = req.header("X-TOKEN");
        String xUser = req.header("X-USER");
        JSONObject grant = blank(token) ? null : Store.find("recoveryTokens", r -> r.optString("token").equals(token));
        if (grant == null || blank(xUser) || !grant.optString("login").equalsIgnoreCase(xUser)) {
            return unauthorized();
        }
        JSONObject user = userByLogin(grant.optString("login"));
        String password = req.param("pswd");
        if (user == null || blank(password)) {
            return new JSONObject().put("Status", "FAIL");
        }
        if (passwordUsed(user, password)) {
            return new JSONObject().put("Status", "USED");
        }
        setPassword(user, password);
        Store.remove("recoveryTokens", r -> r.optString("token").equals(token));
        return new JSONObject().put("Status", "SUCCESS");
    }

    /**
     * Changes a password knowing the current one. Signed in (X-AUTH-ST + X-USER) the token names the user;
     * for an expired password (empty headers) realUserName does, and the current password alone proves it.
     */
    private static Object updatePassword(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject user;
        if (!blank(req.header("X-AUTH-ST"))) {
            user = signedUser(req, "X-AUTH-ST");
            if (user == null) {
                return unauthorized();
            }
        } else {
            user = userByName(body.optString("realUserName"));
            if (user == null) {
                user = userByLogin(body.optString("userName"));
            }
            if (user == null) {
                return new JSONObject().put("Status", "FAIL").put("MessageCode", "2");
            }
        }
        if (!user.optString("password").equals(body.optString("crntPswd"))) {
            return new JSONObject().put("Status", "FAIL").put("MessageCode", "1");
        }
        String password = body.optString("pswd");
        if (blank(password)) {
            return new JSONObject().put("Status", "FAIL").put("MessageCode", "3");
        }
        if (passwordUsed(user, password)) {
            return new JSONObject().put("Status", "USED");
        }
        setPassword(user, password);
        return new JSONObject().put("Status", "SUCCESS");
    }

    // ---------------------------------------------------------------- registration

    private static JSONObject employee(String psnId) {
        return blank(psnId) ? null : Store.find("employees", r -> r.optString("psnId").equals(psnId.trim()));
    }

    /** Step 1: the driver's record (employee number, client number, last name) must exist and be unregistered. */
    private static Object registerUser(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject emp = employee(body.optString("psnId"));
        if (emp == null || !emp.optString("cliNo").equals(body.optString("cliNo").trim())
                || !emp.optString("lastNm").equalsIgnoreCase(body.optString("lastNm").trim())) {
            return new JSONObject().put("status", "false").put("msg", "User is InValid");
        }
        if (emp.optBoolean("registered")) {
            return new JSONObject().put("status", "false").put("msg", "User is already registered");
        }
        return new JSONObject().put("status", "true").put("corpCd", emp.optString("corpCd"));
    }

    /** Step 2: creates the account with the chosen login and password. */
    private static Object saveUserToRegister(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONObject emp = employee(body.optString("psnId"));
        String userLogin = body.optString("userLogin").trim();
        if (emp == null || blank(userLogin)) {
            return new JSONObject().put("SUCCESS", "false").put("Reason", "Invalid Username");
        }
        if (emp.optBoolean("registered")) {
            return new JSONObject().put("SUCCESS", "false").put("Reason", "").put("MessageCode", "21");
        }
        if (userByName(userLogin) != null) {
            return new JSONObject().put("SUCCESS", "false").put("Reason", "").put("MessageCode", "7");
        }
        JSONObject user = newUser(userLogin, body.optString("userPwd"), emp.optString("lastNm"), emp.optString("emailAddress"));
        user.put("login", "SYB" + emp.optString("psnId"));
        user.put("psnID", emp.optString("psnId"));
        user.put("cliNo", emp.optString("cliNo"));
        user.put("firstName", emp.optString("firstName", "Pat"));
        user.put("corpCode", emp.optString("corpCd", "FA"));
        user.put("phhDialectCd", emp.optString("phhDialectCd", "1"));
        Store.insert("users", user);
        emp.put("registered", true);
        return new JSONObject().put("SUCCESS", "true").put("SybaseUserName", user.optString("login"));
    }

    /** Confirms a finished registration to the driver by mail. */
    private static Object successReg(StubServer.Request req) throws Exception {
        JSONObject emp = employee(req.param("psnId"));
        if (emp == null || !emp.optBoolean("registered")) {
            return new JSONObject().put("Status", "false");
        }
        Store.insert("outbox", new JSONObject().put("to", emp.optString("emailAddress")).put("kind", "registered")
                .put("body", req.param("userName")));
        return new JSONObject().put("Status", "true");
    }

    /** Mails the registration invitation again to a driver who has not registered yet. */
    private static Object invite(StubServer.Request req) throws Exception {
        String email = req.param("email");
        JSONObject emp = blank(email) ? null
                : Store.find("employees", r -> r.optString("emailAddress").equalsIgnoreCase(email.trim()));
        if (emp == null || emp.optBoolean("registered")) {
            return new JSONObject().put("status", "false");
        }
        Store.insert("outbox", new JSONObject().put("to", emp.optString("emailAddress")).put("kind", "invitation")
                .put("body", emp.optString("psnId")));
        return new JSONObject().put("status", "true");
    }

    // ---------------------------------------------------------------- security questions

    private static String questionText(String questionId) {
        JSONObject q = Store.find("securityQuestions", r -> r.optString("questionID").equals(questionId));
        return q == null ? "" : q.optString("question");
    }

    private static List<JSONObject> answersOf(String login) {
        List<JSONObject> answers = new ArrayList<>(
                Store.findAll("securityAnswers", r -> r.optString("login").equalsIgnoreCase(login)));
        answers.sort((a, b) -> a.optString("questionSEQNO").compareTo(b.optString("questionSEQNO")));
        return answers;
    }

    /** The question catalogue in the user's dialect (rows without a dialect are in every one). */
    private static Object questionCatalogue(StubServer.Request req) throws Exception {
        String dialect = req.param("dialectCd");
        JSONArray list = new JSONArray();
        for (JSONObject q : Store.findAll("securityQuestions",
                r -> blank(r.optString("dialectCd")) || blank(dialect) || r.optString("dialectCd").equals(dialect))) {
            list.put(new JSONObject().put("questionID", q.optString("questionID")).put("question", q.optString("question"))
                    .put("loginPreferenceName", "SECURITY_QUESTION").put("loginPreferenceValue", q.optString("questionID")));
        }
        return list;
    }

    private static Object questionCatalogueSigned(StubServer.Request req) throws Exception {
        return signedUser(req, "X-AUTH-ST") == null ? unauthorized() : questionCatalogue(req);
    }

    /** Replaces the user's answers with the given ones (each names the user's login as userName). */
    private static Object saveAnswers(StubServer.Request req) throws Exception {
        JSONArray data = req.json().optJSONArray("data");
        JSONObject user = data == null || data.length() == 0 ? null : userByLogin(data.getJSONObject(0).optString("userName"));
        return replaceAnswers(user, data);
    }

    private static Object saveAnswersSigned(StubServer.Request req) throws Exception {
        JSONObject user = signedUser(req, "X-AUTH-ST");
        return user == null ? unauthorized() : replaceAnswers(user, req.json().optJSONArray("data"));
    }

    private static Object replaceAnswers(JSONObject user, JSONArray data) throws Exception {
        if (user == null || data == null || data.length() == 0) {
            return new JSONObject().put("Status", "USER NOT FOUND");
        }
        String login = user.optString("login");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject d = data.getJSONObject(i);
            String id = d.optString("questionId");
            if (blank(id) || blank(d.optString("answer")) || ids.contains(id)
                    || Store.find("securityQuestions", r -> r.optString("questionID").equals(id)) == null) {
                return new JSONObject().put("Status", "INVALID QUESTION");
            }
            ids.add(id);
        }
        Store.remove("securityAnswers", r -> r.optString("login").equalsIgnoreCase(login));
        for (int i = 0; i < data.length(); i++) {
            JSONObject d = data.getJSONObject(i);
            Store.insert("securityAnswers", new JSONObject().put("login", login).put("questionID", d.optString("questionId"))
                    .put("questionSEQNO", d.optString("questionSEQNO")).put("answer", d.optString("answer")));
        }
        return new JSONObject().put("Status", "true");
    }

    /** The signed-in user's saved answers (signed with the long-term token). */
    private static Object userAnswers(StubServer.Request req) throws Exception {
        JSONObject user = signedUser(req, "X-AUTH-LT");
        if (user == null) {
            return unauthorized();
        }
        JSONArray list = new JSONArray();
        for (JSONObject a : answersOf(user.optString("login"))) {
            list.put(new JSONObject().put("answer", a.optString("answer")).put("questionID", a.optString("questionID"))
                    .put("questionSEQNO", a.optString("questionSEQNO")).put("questionTxt", questionText(a.optString("questionID"))));
        }
        return list;
    }

    // ---------------------------------------------------------------- terms and privacy

    private static JSONObject document(String docType, String country) {
        JSONObject doc = Store.find("documents", r -> r.optString("docType").equalsIgnoreCase(docType)
                && r.optString("country").equalsIgnoreCase(country));
        return doc != null ? doc : Store.find("documents", r -> r.optString("docType").equalsIgnoreCase(docType)
                && blank(r.optString("country")));
    }

    /**
     * At login (loginFlag "true") Status "true" means the document is due: the user has not accepted it yet.
     * Viewed from the settings (loginFlag "false") the document is always given when it exists.
     */
    private static Object tncPolicy(StubServer.Request req) throws Exception {
        JSONObject user = signedUser(req, "X-AUTH-ST");
        if (user == null) {
            return unauthorized();
        }
        String docType = blank(req.param("docType")) ? "TNC" : req.param("docType");
        JSONObject doc = document(docType, req.param("country"));
        String login = user.optString("login");
        boolean accepted = Store.find("acceptances", r -> r.optString("login").equalsIgnoreCase(login)
                && r.optString("docType").equalsIgnoreCase(docType)) != null;
        boolean due = doc != null && (!"true".equals(req.param("loginFlag")) || !accepted);
        JSONObject out = new JSONObject().put("Status", String.valueOf(due));
        if (due) {
            out.put("data", doc.optString("data"));
        }
        return out;
    }

    private static Object acceptTnc(StubServer.Request req) throws Exception {
        JSONObject user = signedUser(req, "X-AUTH-ST");
        if (user == null) {
            return unauthorized();
        }
        String login = user.optString("login");
        String docType = blank(req.param("docType")) ? "TNC" : req.param("docType");
        Store.remove("acceptances", r -> r.optString("login").equalsIgnoreCase(login)
                && r.optString("docType").equalsIgnoreCase(docType));
        Store.insert("acceptances", new JSONObject().put("login", login).put("docType", docType));
        return new JSONObject().put("Status", "true");
    }
}
