package galbetia.matrix.model;

/**
 * Public fields for a product: its domain and sub-domain with their display names, model, name,
 * description and image URL.
 */
public class ProductInfo {
    public String domain;
    public String domain_name;
    public String sub_domain;
    public String sub_domain_name;
    public String model;
    public String name;
    public String description;
    public String productImageUrl;
}
