package obronor.elementfleet.tech.obronor.invoice;

import java.io.Serializable;

/**
 * The vehicle (asset) and driver an invoice summary belongs to; the detail list shows it as the
 * header of its first row.
 */
public class InvoiceAssetDetails implements Serializable {
    /**
     * Values are the strings the server sends; InvoiceDetailFragment reads them with optString, so
     * a missing key arrives as "".
     */
    private String firstNm;
    private String lastNm;
    private String invNo;
    private String invSmryDt;
    /**
     * The first asset's unit number is handed to the detail adapter, and the first invoice number
     * marks the print preview.
     */
    private String unitNo;

    public String getFirstNm() {
        return firstNm;
    }

    public void setFirstNm(String firstNm) {
        this.firstNm = firstNm;
    }

    public String getLastNm() {
        return lastNm;
    }

    public void setLastNm(String lastNm) {
        this.lastNm = lastNm;
    }

    public String getInvNo() {
        return invNo;
    }

    public void setInvNo(String invNo) {
        this.invNo = invNo;
    }

    public String getInvSmryDt() {
        return invSmryDt;
    }

    public void setInvSmryDt(String invSmryDt) {
        this.invSmryDt = invSmryDt;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }
}
