/*
 * Holds the id, getter and data source strings read from a JSON object, and derives from the
 * getter its argument in parentheses and whether it starts with APP_PUBLIC.
 */
package abbi.io.abbisdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GetterInfo {
    private String id;
    private String getter;
    private String dataSource;

    public GetterInfo(JSONObject data) {
        try {
            id = data.optString("_id");
            getter = data.optString("getter");
            dataSource = data.optString("data_source");
        }
        catch (Exception ex) {}
    }

    public String getId() {
        return id;
    }

    public String getGetter() {
        return getter;
    }

    public String getGetterArgument() {
        try {
            // The non-greedy group captures the text between the first "(" and the next ")", so
            // "APP_PUBLIC(userName)" yields "userName"; a getter without parentheses gives null.
            Pattern pattern = Pattern.compile("\\((.*?)\\)");
            if (getter != null) {
                Matcher matcher = pattern.matcher(getter);
                if (matcher.find() && matcher.groupCount() > 0) {
                    return matcher.group(1);
                }
            }
        } catch (Exception ex) {}

        return null;
    }

    public boolean isAppPublic() {
        return (getter != null) && getter.startsWith("APP_PUBLIC");
    }

    public String getDataSource() {
        return dataSource;
    }
}
