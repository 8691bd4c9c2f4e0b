/*
 * Serves eight SQLite tables through a content provider. A static UriMatcher turns the path
 * segment of an incoming URI into a code from 1 to 8, and query, insert and update use that code
 * to pick the table. The database is opened once in onCreate and shared by every later call. Each
 * method runs a chain of conditional expressions in which every step either does its table's work
 * or passes on the previous step's result, so only the matched table's result reaches the last
 * variable. Delete always reports 0 and getType always returns null.
 */
package obronor.elementfleet.tech.obronor.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DatabaseContentProvider extends ContentProvider {
    SQLiteDatabase database;
    /**
     * Static, so every instance shares one matcher. The paths have no wildcards, so only the exact
     * authority/TABLE URIs match. Anything else gives NO_MATCH, which equals none of the codes, so
     * no table is touched.
     */
    static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static{
        uriMatcher.addURI("com.elementfleet.obronor.provider" ,"USER_DETAIL",1);
        uriMatcher.addURI("com.elementfleet.obronor.provider","ROLES_DETAIL",2);
        uriMatcher.addURI("com.elementfleet.obronor.provider","FORGOT_PASSWORD_DETAIL",3);
        uriMatcher.addURI("com.elementfleet.obronor.provider","SECURITY_QUESTION_DETAIL",4);
        uriMatcher.addURI("com.elementfleet.obronor.provider","SERVICE_CARD_DETAILS",5);
        uriMatcher.addURI("com.elementfleet.obronor.provider","TERMS_CONDITION_AGREEMENT_DETAIL",6);
        uriMatcher.addURI("com.elementfleet.obronor.provider" ,"TABLE_TRIP_TRACKER",7);
        uriMatcher.addURI("com.elementfleet.obronor.provider" ,"TABLE_WAY_POINTS",8);
    }
    @Override
    public boolean onCreate() {
        // Opens the database when the provider starts, so calls to query, insert and update all
        // use this one handle.
        database = new DatabaseHelper(getContext()).getWritableDatabase();
        return true;
    }

    /**
     * Only the selection (temp2) and its arguments (temp3) reach SQLite. The projection (temp1)
     * and sort order (temp4) are not passed on, so all columns come back in table order. For code
     * 4, cursor1 to cursor3 stay null, cursor4 holds the query result, and cursor5 to cursor8 copy
     * it. An unmatched URI returns null.
     */
    @Override
    public Cursor query( Uri uri,String[] temp1, String temp2, String[] temp3, String temp4) {
        Cursor cursor1=null;
        Cursor cursor2=null;
        Cursor cursor3=null;
        Cursor cursor4=null;
        Cursor cursor5=null;
        Cursor cursor6=null;
        Cursor cursor7=null;
        Cursor cursor8=null;
        int code=uriMatcher.match(uri);
        cursor1= code==1? database.query("USER_DETAIL",null,temp2,temp3,null,null,null):cursor1;
        cursor2= code==2? database.query("ROLES_DETAIL",null,temp2,temp3,null,null,null):cursor1;
        cursor3= code==3? database.query("FORGOT_PASSWORD_DETAIL",null,temp2,temp3,null,null,null):cursor2;
        cursor4= code==4? database.query("SECURITY_QUESTION_DETAIL",null,temp2,temp3,null,null,null):cursor3;
        cursor5= code==5? database.query("SERVICE_CARD_DETAILS",null,temp2,temp3,null,null,null):cursor4;
        cursor6= code==6? database.query("TERMS_CONDITION_AGREEMENT_DETAIL",null,temp2,temp3,null,null,null):cursor5;
        cursor7= code==7? database.query("TABLE_TRIP_TRACKER",null,temp2,temp3,null,null,null):cursor6;
        cursor8= code==8? database.query("TABLE_WAY_POINTS",null,temp2,temp3,null,null,null):cursor7;
        return cursor8;
    }

    @Override
    public String getType( Uri uri) {
        return null;
    }

    /**
     * Appends the row id from SQLiteDatabase.insert to the incoming URI. That id is -1 when the
     * insert fails, which gives for example .../ROLES_DETAIL/-1. An unmatched URI is returned
     * unchanged, because the first step falls back to uri rather than null. Codes 6 and 5 are
     * handled out of order in the chain, but at most one code matches, so the result is the same.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        int code=uriMatcher.match(uri);
        Uri uri1 = null;
        Uri uri2=null;
        Uri uri3=null;
        Uri uri4=null;
        Uri uri5=null;
        Uri uri6=null;
        Uri uri7=null;
        Uri uri8=null;


        uri1= code ==1 ? Uri.withAppendedPath(uri,String.valueOf(database.insert("USER_DETAIL",null,contentValues))): uri;
        uri2= code ==2 ? Uri.withAppendedPath(uri,String.valueOf(database.insert("ROLES_DETAIL",null,contentValues))): uri1;
        uri3= code ==3 ? Uri.withAppendedPath(uri,String.valueOf(database.insert("FORGOT_PASSWORD_DETAIL",null,contentValues))): uri2;
        uri4= code ==4 ? Uri.withAppendedPath(uri,String.valueOf(database.insert("SECURITY_QUESTION_DETAIL",null,contentValues))): uri3;
        uri6= code ==6 ? Uri.withAppendedPath(uri,String.valueOf(database.insert("TERMS_CONDITION_AGREEMENT_DETAIL",null,contentValues))): uri4;
        uri5= code ==5 ? Uri.withAppendedPath(uri,String.valueOf(database.insert("SERVICE_CARD_DETAILS",null,contentValues))): uri6;
        uri7= code ==7 ? Uri.withAppendedPath(uri,String.valueOf(database.insert("TABLE_TRIP_TRACKER",null,contentValues))): uri5;
        uri8= code ==8 ? Uri.withAppendedPath(uri,String.valueOf(database.insert("TABLE_WAY_POINTS",null,contentValues))): uri7;

        return uri8;
    }

    /**
     * Deletes nothing, whatever the URI or selection.
     */
    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    /**
     * Returns the number of rows SQLiteDatabase.update changed, or 0 for an unmatched URI. s is
     * the WHERE clause and temp1 its arguments. A null s updates every row of the matched table.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[]  temp1) {
        int code=uriMatcher.match(uri);
        int i1=0;
        int i2=0;
        int i3=0;
        int i4=0;
        int i5=0;
        int i6=0;
        int i7=0;
        int i8=0;
        i1= code==1? database.update("USER_DETAIL",contentValues,s,temp1):i1;
        i2= code==2? database.update("ROLES_DETAIL",contentValues,s,temp1):i1;
        i3= code==3? database.update("FORGOT_PASSWORD_DETAIL",contentValues,s,temp1):i2;
        i4= code==4? database.update("SECURITY_QUESTION_DETAIL",contentValues,s,temp1):i3;
        i6= code==6? database.update("TERMS_CONDITION_AGREEMENT_DETAIL",contentValues,s,temp1):i4;
        i5= code==5? database.update("SERVICE_CARD_DETAILS",contentValues,s,temp1):i6;
        i7= code==7? database.update("TABLE_TRIP_TRACKER",contentValues,s,temp1):i5;
        i8= code==8? database.update("TABLE_WAY_POINTS",contentValues,s,temp1):i7;
        return i8;
    }
}
