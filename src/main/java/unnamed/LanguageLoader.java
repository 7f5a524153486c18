package unnamed;

/**
 * The image-pack index that ImageCache.decodeImage reads. Image id i belongs to pack group
 * resourceGroups[i]; group g keeps its pixel data in resourceFiles[2g] and its palettes in
 * resourceFiles[2g + 1]. All 102 ids are in group 0.
 */
public final class LanguageLoader {
    public static final String[] resourceFiles = { "/images.bin", "/palettes.bin" };
    /**
     * Java fills a new array with zeros, and that is what places every id in group 0.
     */
    public static final byte[] resourceGroups = new byte[102];
}
