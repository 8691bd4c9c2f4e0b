/*
 * A Serializable node of the resource tree, passed between fragments inside Bundles. Each of the
 * three constructors fills a different set of fields: a named group with children, a leaf with
 * title, description, type, service and category, or a container that holds per-category lists
 * plus an FAQ title. Fields a constructor does not set stay null, and the getters return them as
 * stored.
 */
package obronor.elementfleet.tech.obronor.resources2;

import java.io.Serializable;
import java.util.List;

public class ResourceItem implements Serializable {
    String id;
    private String name;
    private String title;
    private String description;
    private String type;
    private String serviceName;
    private String categoryName;
    private String faqTitle;

    /**
     * The list fields must hold Serializable lists, such as ArrayList, for the object to survive
     * Bundle serialization.
     */
    private List<ResourceItem> children;
    private List<ResourceItem> articles;
    private List<ResourceItem> documents;
    private List<ResourceItem> videos;
    private List<ResourceItem> faqs;

    public ResourceItem(String name, List<ResourceItem> children) {
        this.name = name;
        this.children = children;
    }

    /**
     * The leaf form used for rows: type selects the tap action in ResourceDetailFragment, and
     * description holds the link address or the article text passed on.
     */
    public ResourceItem(String name, String title, String description, String type, String serviceName, String categoryName) {
        this.title = title;
        this.description = description;
        this.type = type;
        this.serviceName = serviceName;
        this.categoryName = categoryName;
        this.name = name;
    }

    /**
     * The container form read by ResourceListFragment at items.get(0); there all four lists must
     * be non-null, since populateList calls isEmpty on each of them.
     */
    public ResourceItem(String faqTitle, String id, String type, List<ResourceItem> articles, List<ResourceItem> documents, List<ResourceItem> videos, List<ResourceItem> faqs) {
        this.id = id;
        this.type = type;
        this.articles = articles;
        this.documents = documents;
        this.videos = videos;
        this.faqTitle = faqTitle;
        this.faqs = faqs;
    }

    public List<ResourceItem> getChildren() {
        return children;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getServiceName() {
        return serviceName;
    }

    public List<ResourceItem> getArticles() {
        return articles;
    }

    public List<ResourceItem> getDocuments() {
        return documents;
    }

    public List<ResourceItem> getVideos() {
        return videos;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<ResourceItem> getFaqs() {
        return faqs;
    }

    public String getFaqTitle() {
        return faqTitle;
    }

}
