/*
 * Gson model of one recall entry from the recalls array in RecallResponse. Getters expose only the
 * log date, recall number and comment text. The client, person, corp and spin identifiers are
 * reached only through toString.
 */
package obronor.elementfleet.tech.obronor.vehicle.recall;

import com.google.gson.annotations.SerializedName;

public class RecallItem {

    @SerializedName("recallLogDate")
    private String logDate;

    @SerializedName("recallNumber")
    private String recallNumber;

    @SerializedName("recallCommentText")
    private String commentText;

    @SerializedName("clientNo")
    private String clientNumber;

    /**
     * The int identifiers stay 0 when their keys are missing or null. A non-integer number fails
     * the parse.
     */
    @SerializedName("personId")
    private int personId;

    @SerializedName("corpCode")
    private String corpCode;

    @SerializedName("spinAssetId")
    private int spinAssetId;

    @SerializedName("spinOrgId")
    private int spinOrgId;

    public String getLogDate() {
        return logDate;
    }

    public String getRecallNumber() {
        return recallNumber;
    }

    public String getCommentText() {
        return commentText;
    }

    /**
     * Labels each value with its wire key and quotes it, so a missing string prints as 'null'.
     */
    @Override
     public String toString() {
        return
                "RecallsItem{" +
                        "recallLogDate = '" + logDate + '\'' +
                        ",recallNumber = '" + recallNumber + '\'' +
                        ",recallCommentText = '" + commentText + '\'' +
                        ",clientNo = '" + clientNumber + '\'' +
                        ",personId = '" + personId + '\'' +
                        ",corpCode = '" + corpCode + '\'' +
                        ",spinAssetId = '" + spinAssetId + '\'' +
                        ",spinOrgId = '" + spinOrgId + '\'' +
                        "}";
    }
}
