/*
 * Pairs a link's display text with its target URL. The fragment builds these from the JSON
 * response, and the adapter shows the name.
 */
package obronor.elementfleet.tech.obronor.resources;

public class LinkItem
{
    String name;
    String url;

    public LinkItem(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

    public String getName()
    {
        return this.name;
    }

    public String getUrl()
    {
        return this.url;
    }
}
