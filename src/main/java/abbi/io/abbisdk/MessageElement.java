/*
 * Holds one element of a campaign message, read from its JSON object, and builds a new JSON object
 * from it. A copy constructor and setters let callers derive elements and change text, CTA id,
 * timestamp and translatable fields. The copy constructor shares the same JSONObject instances for
 * style, rich text and translatable fields, so a change made through the copy is also seen by the
 * original.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class MessageElement {
    private JSONObject style;
    private String type;
    private String elementId;
    private String text;
    private String url;
    private String uri;
    private String redirectDismissRegex;
    private String cta;
    private JSONObject richText;
    private String uuid;
    /**
     * optLong gives 0 when cta_id is missing or not a number.
     */
    private long ctaId;
    private long timestamp;
    private JSONObject translatableFields;

    /**
     * Strings and longs are copied by value, but the three JSONObject fields are the source's own
     * objects, not duplicates.
     */
    public MessageElement(MessageElement messageElement) {
        this.style = messageElement.getStyle() ;
        this.type =messageElement.getType();
        this.elementId = messageElement.getElementId();
        this.text=messageElement.getText();
        this.url=messageElement.getUrl();
        this.uri=messageElement.getUri();
        this.redirectDismissRegex=messageElement.getRedirectDismissRegex();
        this.cta=messageElement.getCta();
        this.richText=messageElement.getRichText();
        this.uuid=messageElement.getUuid();
        this.ctaId=messageElement.getCtaId();
        this.timestamp=messageElement.getTimestamp();
        this.translatableFields=messageElement.getTranslatableFields();
    }

    /**
     * Missing string keys become empty strings through optString, and missing style or
     * translatableFields become null. The second argument is stored as the timestamp as given;
     * InputWidget passes its promotionId here.
     */
    public MessageElement(JSONObject jsonObject, long timestamp) {
        this.style = jsonObject.optJSONObject("style") ;
        this.type = jsonObject.optString("type");
        this.elementId = jsonObject.optString("elementid");
        this.text=jsonObject.optString("text");
        this.url=jsonObject.optString("url");
        this.uri=jsonObject.optString("uri");
        this.redirectDismissRegex=jsonObject.optString("redirect_dismiss_regex");
        this.cta=jsonObject.optString("cta");
        this.ctaId=jsonObject.optLong("cta_id");
        // richtext arrives as encoded text; ViewUtils.decodeBase64Json turns it into the
        // JSONObject kept in richText.
        String richText=jsonObject.optString("richtext");
        this.richText=ViewUtils.decodeBase64Json(richText);
        this.uuid=jsonObject.optString("uuid");
        this.translatableFields=jsonObject.optJSONObject("translatableFields");
        this.timestamp=timestamp;
    }

    public void setTimestamp(long timestamp){
        this.timestamp=timestamp;
    }
    public void setText(String text) {this.text=text;}
    public void setCtaId(long ctaId){this.ctaId=ctaId;}

    /**
     * Builds a new object on each call. org.json drops a key when put is given null, so a null
     * style or null translatableFields leaves that key out. The uuid and the timestamp are not
     * written.
     */
    public JSONObject toJson(){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("style", style);
            jsonObject.put("type", type);
            jsonObject.put("elementid", elementId);
            jsonObject.put("text", text);
            jsonObject.put("url", url);
            jsonObject.put("uri", uri);
            jsonObject.put("redirect_dismiss_regex", redirectDismissRegex);
            jsonObject.put("cta", cta);
            jsonObject.put("cta_id", ctaId);

            // Rich text is encoded again with ViewUtils.base64Encode and written only when one was
            // decoded.
            if (richText != null) {
                jsonObject.put("rtf", ViewUtils.base64Encode(richText.toString()));
            }

            jsonObject.put("translatableFields",translatableFields);

        } catch (Exception e) {
           Logger.error("JSONException: "+e.getMessage());
        }

        return jsonObject;
    }

    public JSONObject getStyle(){
        return  style;
    }

    public String getType(){
        return type;
    }

    public String getElementId(){
        return elementId;
    }

    public String getText(){
        return text;
    }

    public JSONObject getRichText(){
        return richText;
    }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return uri;
    }

    public String getRedirectDismissRegex() {
        return redirectDismissRegex;
    }

    public String getCta() {
        return cta;
    }

    public String getUuid() {
        return uuid;
    }

    public long getCtaId() {
        return ctaId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject getTranslatableFields(){
        return translatableFields;
    }
    /**
     * After this, toJson leaves translatableFields out, because a null value removes the key.
     */
    public void clearTranslatableFields(){this.translatableFields=null;}
}
