/*
 * Holds the text attributes of one resource as a plain serializable bean. Each setter stores its
 * argument as given and each getter returns the stored reference, with no checks or conversion.
 * Any field that has not been set is null.
 */
package obronor.elementfleet.tech.obronor.details;

import java.io.Serializable;

public class ResourceDetails implements Serializable
{
    /**
     * Every field starts as null and stays null until its setter runs.
     */
    private String extra;
    private String category;
    private String description;
    private String displayName;
    private String type;
    private String label;
    private String status;
    private String icon;
    private String mobileUrl;
    private String code;
    private String owner;

    public String getExtra()
    {
        return extra;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setMobileUrl(String mobileUrl)
    {
        this.mobileUrl = mobileUrl;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Stores the argument in description, not in displayName or label, even though the parameter
     * is called name.
     */
    public void setDescription(String name)
    {
        this.description = name;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }
}
