package obronor.elementfleet.tech.obronor.myinformation;

/**
 * One zip code lookup result: the city, state (or province) and county it belongs to.
 */
public class SearchItem {
    private final String city;
    private final String state;
    private final String county;

    public SearchItem(String city, String state, String county) {
        this.city = city;
        this.state = state;
        this.county = county;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCounty() {
        return county;
    }

    @Override
    public String toString() {
        return city + ", " + state + ", " + county;
    }
}
