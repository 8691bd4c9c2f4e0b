/*
 * Holds the content-provider URIs for the user, role, password-recovery, terms and mileage-report
 * tables, together with mutable static fields that act as process-wide app state. Any class can
 * read or change those fields, and they start from the defaults shown here.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.net.Uri;

public class AppConstants {
	public static final Uri personMileageReportsUri = Uri.parse("content://com.elementfleet.obronor.provider/PERSON_MILEAGE_REPORTS");
	public static final Uri allMileageReportsUri = Uri.parse("content://com.elementfleet.obronor.provider/ALL_MILEAGE_REPORTS");
	public static final Uri userDetailUri = Uri.parse("content://com.elementfleet.obronor.provider/USER_DETAIL");
	public static final Uri rolesDetailUri = Uri.parse("content://com.elementfleet.obronor.provider/ROLES_DETAIL");
	public static final Uri forgotPasswordDetailUri = Uri.parse("content://com.elementfleet.obronor.provider/FORGOT_PASSWORD_DETAIL");
	public static final Uri securityQuestionDetailUri = Uri.parse("content://com.elementfleet.obronor.provider/SECURITY_QUESTION_DETAIL");
	public static final Uri termsConditionAgreementDetailUri = Uri.parse("content://com.elementfleet.obronor.provider/TERMS_CONDITION_AGREEMENT_DETAIL");

	/**
	 * This is a key name, not a flag value; it is kept non-final like the state fields below.
	 */
	public static String showEndTripFlagKey = "showEndTripFlag";
	/**
	 * These are boxed Booleans, so a caller that sets one to null will hit a NullPointerException
	 * wherever it is unboxed in a condition.
	 */
	public static Boolean tripInProgress = false;
	public static Boolean locationEnabled = false;
	public static Boolean offlineMode = false;
	public static Boolean notificationsEnabled = true;
	/**
	 * A value of 0.0 for both latitude and longitude is only the starting value, not a fix that
	 * was received.
	 */
	public static Double latitude = 0.0;
	public static Double longitude = 0.0;
	public static String pendingMessage = "";
	public static Boolean autoSyncEnabled = true;
}
