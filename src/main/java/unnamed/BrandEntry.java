package unnamed;

/** One brand of the tutorial with its guide (the brand-to-guide pair of the guide table). */
public final class BrandEntry {
    public final String brand;
    public final Guide guide;

    public BrandEntry(String brand, Guide guide) {
        this.brand = brand;
        this.guide = guide;
    }
}
