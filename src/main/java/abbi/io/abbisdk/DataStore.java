/*
 * Process-wide holder for loaded tips, steps, campaign events, promotions and forms, reached
 * through getInstance, which creates the single instance on its first call. Setters keep the
 * caller's list itself, so later changes on either side are shared, and the lookups scan those
 * lists from the start.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;

public class DataStore {
    private static DataStore instance;
    private List<ScreenListItem> tips;
    private List<ScreenListItem> steps;
    /**
     * Starts as an empty list, so getEvents is non-null until setEvents is given null.
     */
    private ArrayList<CampaignLabel> events = new ArrayList<CampaignLabel>();
    private ArrayList<WMPromotionObject> promotions;
    private List<ElementItem> forms;

    /**
     * Returns the first form whose id equals key; null for a null key, no forms or no match. Null
     * entries and entries without an id are skipped.
     */
    public ElementItem findFormByKey(String key) {
        if(key == null)
            return null;
        if(forms != null) {
            for (int i = 0; i < forms.size(); i++) {
                ElementItem form = forms.get(i);
                if(form != null && form.getId() != null && form.getId().equals(key)) {
                    return forms.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Compares the long ids with ==, so the first promotion with that id wins; null when no list
     * has been set.
     */
    public WMPromotionObject findPromotionById(final long id){
        if(promotions == null)
            return null;

        for(WMPromotionObject p : promotions){
            if(p.getPromotionId() == id)
                return p;
        }

        return null;
    }

    /**
     * Replaces only the first entry with a matching id, in place; a promotion with a new id is not
     * added, and nothing happens before setPromotions.
     */
    public void updatePromotion(WMPromotionObject promotion) {
        if(promotions == null)
            return;

        for(int i = 0; i < promotions.size(); i++){
            WMPromotionObject p = promotions.get(i);

            if(p.getPromotionId() == promotion.getPromotionId()) {
                promotions.set(i, promotion);
                break;
            }
        }
    }
    public void setPromotions(ArrayList<WMPromotionObject> promotions) {
        this.promotions = promotions;
    }

    public void setForms(List<ElementItem> forms) {
        this.forms = forms;
    }

    public ArrayList<WMPromotionObject> getPromotions() {
        return promotions;
    }

    public void setEvents(ArrayList<CampaignLabel> events) {
        this.events = events;
    }

    public void setTips(List<ScreenListItem> tips) {
        this.tips = tips;
    }

    public List<ElementItem> getForms() {
        return forms;
    }

    public void setSteps(List<ScreenListItem> steps) {
        this.steps = steps;
    }

    public List<ScreenListItem> getTips() {
        return tips;
    }

    public List<ScreenListItem> getSteps() {
        return steps;
    }

    public static DataStore getInstance() {
        if(instance == null)
            instance = new DataStore();
        return instance;
    }

    public ArrayList<CampaignLabel> getEvents() {
        return events;
    }
}
