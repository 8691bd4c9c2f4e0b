/*
 * Returns the first value listed for a header name, or null when the map is null or the name has
 * no values.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

public class HeaderUtils {
    public static String getFirstHeader(Map<String,List<String>> headers, String headerName) {
        if(headers == null || headers.get(headerName) == null || headers.get(headerName).size() <= 0) {
            return null;
        }
        return headers.get(headerName).get(0);
    }
}
