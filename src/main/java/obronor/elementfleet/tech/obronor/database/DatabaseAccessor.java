/*
 * Reads rows from the app's SQLite tables and adds rows through a ContentResolver. Each read
 * method runs a raw SELECT on the database passed to it and walks the cursor row by row. It then
 * either decrypts column text with one of two cipher helpers, chosen by SDK level (27 and up, or
 * below), or copies trip and waypoint columns into JSON objects. Most methods catch and log their
 * exceptions, so callers usually get a list that may be empty or partly filled. Only insertValues
 * uses the ContentResolver field; the read methods use their own database argument and never the
 * field.
 */
package obronor.elementfleet.tech.obronor.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.login.ForgotAuthQa;
import obronor.elementfleet.tech.obronor.securityquestion.SecurityQuestionAnswer;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;

public class DatabaseAccessor {
    /**
     * Set only by the SQLiteDatabase constructor. The query methods take a parameter with the same
     * name, so inside them that parameter shadows this field.
     */
    SQLiteDatabase database;
    /**
     * Set only by the ContentResolver constructor, and read only by insertValues.
     */
    ContentResolver contentResolver;
    /**
     * The trailing space matters: the column list is appended directly, so without it the SQL
     * would read "SELECTQUESTION".
     */
    private String selectPrefix = "SELECT ";
    private String logTag = "Fetch";
    /**
     * Spaces on both sides keep the column list and the table name apart when the strings are
     * joined.
     */
    private String fromClause = " FROM ";

    /**
     * An instance built this way has a null database field. The read methods still work because
     * each takes its own database argument.
     */
    public DatabaseAccessor(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }
    /**
     * An instance built this way has a null contentResolver, so insertValues throws inside its try
     * block and returns false.
     */
    public DatabaseAccessor(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Pairs columns[i] with values.get(i) by position, so columns {"A","B"} with values ["x","y"]
     * inserts one row with A=x and B=y. The values list needs at least columns.length entries;
     * extra entries are ignored. A shorter list throws IndexOutOfBoundsException, which is caught,
     * and the method returns false. It returns true once insert returns without throwing, and the
     * Uri that insert returns is not inspected.
     */
    public boolean insertValues(String[] columns, List<String> values, Uri uri){
        boolean flag=false;
        try{
            ContentValues contentValues = new ContentValues();

        for(int i=0;i<columns.length;i++){
            contentValues.put(columns[i],values.get(i));
        }
        contentResolver.insert(uri,contentValues);
        flag=true;
        }catch (Exception e){
            Log.d("----",e.toString()+"");
        }
        return flag;
    }
    /**
     * The loop over column names is outside and the loop over rows is inside, so the result is
     * grouped by column. For columns A and B over three rows the list is A1,A2,A3,B1,B2,B3. A
     * value that fails to decrypt is logged and left out, which shifts every later entry. So does
     * a name that is not a USER_DETAIL column: getColumnIndex gives -1 and getString then throws.
     * An empty col1 gives an empty list. A rawQuery failure is not caught and reaches the caller.
     */
    public List<String> getDecryptedUserColumns(SQLiteDatabase database,String...col1) {
         Cursor cursor = database.rawQuery("SELECT * FROM USER_DETAIL",null);
         List<String> itemIds = new ArrayList<>();
        for(String row : col1){
            // moveToFirst rewinds the one cursor at the start of each column pass, so every column
            // reads all rows from the first one.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        if (Build.VERSION.SDK_INT >= 27) {
                            itemIds.add(AesIvCipher.decryptString("",cursor.getString(cursor.getColumnIndex(row))));
                        }else{
                            itemIds.add(AesKeyCipher.decryptString("AES",cursor.getString(cursor.getColumnIndex(row))));

                        }
                    }catch (Exception e){
                        Log.d("DecryptionEx:",e.toString());
                    }
                } while (cursor.moveToNext());
            }
        }
        // Closed once, after every column pass, because the same cursor serves all the passes.
        cursor.close();
        return itemIds;
    }
    /**
     * Builds one ForgotAuthQa per row of FORGOT_PASSWORD_DETAIL, with the question id, question
     * and answer all decrypted. The list is created first inside the try block, so the method
     * returns a non-null list unless that creation itself throws. If any value fails to decrypt,
     * the catch ends the loop and the rows gathered so far are returned.
     */
    public List<ForgotAuthQa> getForgotPasswordQuestions(SQLiteDatabase database) {
        List<ForgotAuthQa> forgotAuthQaList = null;
        try {
                forgotAuthQaList = new ArrayList<>();

                String selectQuery =selectPrefix+ "QUESTION,QUESTION_ID, ANSWER FROM FORGOT_PASSWORD_DETAIL";
                Cursor cursor = database.rawQuery(selectQuery, null);

                // The count check only decides whether to log. An empty table still returns an
                // empty list. A new cursor sits before the first row, so the first moveToNext
                // lands on row 0.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        ForgotAuthQa forgotAuthQa = new ForgotAuthQa();
                        String queId = cursor.getString(cursor
                                .getColumnIndex("QUESTION_ID"));
                        String question = cursor.getString(cursor
                                .getColumnIndex("QUESTION"));
                        String answer = cursor.getString(cursor
                                .getColumnIndex("ANSWER"));
                        // All three fields of a row go through the same helper, chosen by SDK
                        // level.
                        if (Build.VERSION.SDK_INT >= 27) {
                            forgotAuthQa.setQuestionId(AesIvCipher.decryptString("",queId));
                            forgotAuthQa.setQuestion(AesIvCipher.decryptString("",question));
                            forgotAuthQa.setAnswer(AesIvCipher.decryptString("",answer));
                        }else{
                            forgotAuthQa.setQuestionId(AesKeyCipher.decryptString("AES", queId));
                            forgotAuthQa.setQuestion(AesKeyCipher.decryptString("AES",question));
                            forgotAuthQa.setAnswer(AesKeyCipher.decryptString("AES",answer));
                        }
                        forgotAuthQaList.add(forgotAuthQa);
                    }
                } else {
                    Log.d(logTag, "Error while fectching data " +
                            "TABLE_FORGOT_PASSWORD_DETAILS");
                }
                cursor.close();
            } catch(Exception e){

                Log.d("", e.toString()+"");
            }
        return forgotAuthQaList;
    }

    /**
     * Builds one SecurityQuestionAnswer per row of SECURITY_QUESTION_DETAIL, decrypting both
     * columns it reads. As in the forgot-password method, an exception ends the loop and the rows
     * gathered so far are returned.
     */
    public List<SecurityQuestionAnswer> getSecurityQuestions(SQLiteDatabase database) {
        List<SecurityQuestionAnswer> securityQuestionAnswerList = null;
        try {
            securityQuestionAnswerList = new ArrayList<>();

            // Joins to "SELECT QUESTION,QUESTION_ID FROM SECURITY_QUESTION_DETAIL".
            String selectQuery = selectPrefix + "QUESTION,QUESTION_ID"  + fromClause + "SECURITY_QUESTION_DETAIL";
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SecurityQuestionAnswer securityQuestionAnswer = new SecurityQuestionAnswer();
                    String queId = cursor.getString(cursor.getColumnIndex("QUESTION_ID"));
                    String question = cursor.getString(cursor.getColumnIndex("QUESTION"));

                    if (Build.VERSION.SDK_INT >= 27) {
                        securityQuestionAnswer.setQuestion(AesIvCipher.decryptString("", queId));
                        securityQuestionAnswer.setAnswer(AesIvCipher.decryptString("", question));
                        securityQuestionAnswerList.add(securityQuestionAnswer);
                    } else {
                        securityQuestionAnswer.setQuestion(AesKeyCipher.decryptString("AES", queId));
                        securityQuestionAnswer.setAnswer(AesKeyCipher.decryptString("AES", question));
                        securityQuestionAnswerList.add(securityQuestionAnswer);
                    }
                }
            } else {
                Log.d(logTag, "Error while fectching data" +
                        "TABLE_SECURITY_QUESTION_DETAILS");
            }
            cursor.close();
        }catch (Exception e){
            Log.d("TABLE_SECURITY-", e.toString()+"");
        }
        return securityQuestionAnswerList;
    }

    /**
     * Returns one decrypted INVOICEACCESS string per ROLES_DETAIL row, in cursor order. An empty
     * table gives an empty list and a log line.
     */
    public List<String> getInvoiceAccess(SQLiteDatabase database) {
        List<String> invoiceAccessValues = null;
        try {
            invoiceAccessValues = new ArrayList<>();

            String selectQuery = selectPrefix + "INVOICEACCESS" + fromClause + "ROLES_DETAIL";
            Cursor cursor = database.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String invoiceAccessValue = cursor.getString(cursor
                            .getColumnIndex("INVOICEACCESS"));
                    if (Build.VERSION.SDK_INT >= 27) {
                        invoiceAccessValues.add(AesIvCipher.decryptString("",invoiceAccessValue));
                    }else{
                        invoiceAccessValues.add(AesKeyCipher.decryptString("AES",invoiceAccessValue));
                    }
                }
            } else {
                Log.d(logTag, "Error while fectching data TABLE_ROLES_DETAILS");
            }
            cursor.close();
        }catch (Exception e){
            Log.d("TABLE_ROLES_DETAILS-", e.toString()+"");
        }
        return invoiceAccessValues;
    }

    /**
     * Same pattern as getInvoiceAccess, but reads CEI_LINK from USER_DETAIL, giving one decrypted
     * string per user row.
     */
    public List<String> getCeiLinks(SQLiteDatabase database) {
        List<String> ceiLinkValues = null;
        try {
            ceiLinkValues = new ArrayList<>();

            String selectQuery = selectPrefix + "CEI_LINK" + fromClause + "USER_DETAIL";
            Cursor cursor = database.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String ceiLinkValue = cursor.getString(cursor
                            .getColumnIndex("CEI_LINK"));
                    if (Build.VERSION.SDK_INT >= 27) {
                        ceiLinkValues.add(AesIvCipher.decryptString("",ceiLinkValue));
                    }else{
                        ceiLinkValues.add(AesKeyCipher.decryptString("AES",ceiLinkValue));
                    }
                }
            } else {
                Log.d(logTag, "Error while fectching data TABLE_ROLES_DETAILS");
            }
            cursor.close();
        }catch (Exception e){
            Log.d("TABLE_ROLES_DETAILS-", e.toString()+"");
        }
        return ceiLinkValues;
    }

    /**
     * Same pattern as getCeiLinks, but for the ATS_LINK column of USER_DETAIL.
     */
    public List<String> getAtsLinks(SQLiteDatabase database) {
        List<String> atsLinkValues = null;
        try {
            atsLinkValues = new ArrayList<>();

            String selectQuery = selectPrefix + "ATS_LINK" + fromClause + "USER_DETAIL";
            Cursor cursor = database.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String atsLinkValue = cursor.getString(cursor
                            .getColumnIndex("ATS_LINK"));
                    if (Build.VERSION.SDK_INT >= 27) {
                        atsLinkValues.add(AesIvCipher.decryptString("",atsLinkValue));
                    }else{
                        atsLinkValues.add(AesKeyCipher.decryptString("AES",atsLinkValue));
                    }
                }
            } else {
                Log.d("Fech", "Error while fectching data from TABLE_ROLES_DETAILS");
            }
            cursor.close();
        }catch (Exception e){
            Log.d("getMore ", e.toString());
        }
        return atsLinkValues;
    }

    /**
     * Turns at most 50 TABLE_TRIP_TRACKER rows into JSON objects with fixed key names. The query
     * has no ORDER BY, so the rows come in SQLite's scan order. Values are copied as stored
     * strings and are not decrypted.
     */
    public List<JSONObject> getTripTrackerRows(SQLiteDatabase database) {
        ArrayList<JSONObject> tripTrackerRows = new ArrayList<>();
        try {
            Cursor cursor =  database.rawQuery("Select * from TABLE_TRIP_TRACKER LIMIT 50",null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // JSONObject.put with a null value removes that key, so a null column leaves
                    // its key out of the object rather than storing null.
                    JSONObject jsonObjectLatLong = new JSONObject();
                    jsonObjectLatLong.put("latitude",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_LATITUDE")));
                    jsonObjectLatLong.put("longitude",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_LONGITUDE")));
                    jsonObjectLatLong.put("country",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRIP_TRACKER_COUNTRY")));
                    jsonObjectLatLong.put("city",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_CITY")));
                    jsonObjectLatLong.put("addressLine",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_ADDRESS_LINE")));
                    jsonObjectLatLong.put("postalCode",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_POSTALCODE")));
                    jsonObjectLatLong.put("timeline",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_TIMELINE")));
                    jsonObjectLatLong.put("tripMonth",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_MONTH")));
                    jsonObjectLatLong.put("tripIdentifier",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_IDENTIFIER")));
                    jsonObjectLatLong.put("distance",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_DISTANCE")));
                    jsonObjectLatLong.put("countryCode",cursor.getString(cursor.getColumnIndex("COL_TRIP_TRACKER_COUNTRY_CODE")));
                    tripTrackerRows.add(jsonObjectLatLong);
                }
            }else{
                Log.d(logTag, "Error while fectching data from table_trip_details ");
            }
            cursor.close();
        }catch (Exception e){
            Log.d("table_trip_details-", e.toString()+"");
        }
        return tripTrackerRows;
    }
    /**
     * Returns the waypoints of one trip, oldest timeline first. tripIdentifier is bound to the ?
     * placeholder, not spliced into the SQL text. Each object uses the same keys as
     * getTripTrackerRows, so the two kinds of row can be read the same way.
     */
    public List<JSONObject> getWayPoints(SQLiteDatabase database,String tripIdentifier) {
        ArrayList<JSONObject> wayPointRows = new ArrayList<>();
        try {
            Cursor cursor =database.rawQuery("Select * from TABLE_WAY_POINTS WHERE COL_WAY_POINTS_IDENTIFIER = ? order by COL_WAY_POINTS_TIMELINE asc",new String[]{tripIdentifier});
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    JSONObject wayPointJsonObject = new JSONObject();
                    wayPointJsonObject.put("latitude",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_LATITUDE")));
                    wayPointJsonObject.put("longitude",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_LONGITUDE")));
                    wayPointJsonObject.put("country",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_COUNTRY")));
                    wayPointJsonObject.put("city",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_CITY")));
                    wayPointJsonObject.put("addressLine",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_ADDRESS_LINE")));
                    wayPointJsonObject.put("postalCode",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_POSTALCODE")));
                    wayPointJsonObject.put("timeline",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_TIMELINE")));
                    wayPointJsonObject.put("tripMonth",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_MONTH")));
                    wayPointJsonObject.put("tripIdentifier",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_IDENTIFIER")));
                    wayPointJsonObject.put("distance",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_DISTANCE")));
                    wayPointJsonObject.put("countryCode",cursor.getString(cursor.getColumnIndex("COL_WAY_POINTS_COUNTRY_CODE")));
                    wayPointRows.add(wayPointJsonObject);
                }
            }else{
                Log.d(logTag, "Error while fectching data from TABLE_WAY_POINTS ");
            }
            cursor.close();
        }catch (Exception e){
            Log.d("TABLE_WAY_POINTS-", e.toString()+"");
        }
        return wayPointRows;
    }


}
