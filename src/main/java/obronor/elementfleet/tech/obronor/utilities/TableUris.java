/*
 * Content-provider URIs for the service-card, trip-tracker and way-point tables, used with a
 * ContentResolver to read or write them.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.net.Uri;

public class TableUris {
	public static final Uri serviceCardDetailsUri = Uri.parse("content://com.elementfleet.obronor.provider/SERVICE_CARD_DETAILS");
	public static final Uri tripTrackerUri = Uri.parse("content://com.elementfleet.obronor.provider/TABLE_TRIP_TRACKER");
	public static final Uri wayPointsUri = Uri.parse("content://com.elementfleet.obronor.provider/TABLE_WAY_POINTS");
}
