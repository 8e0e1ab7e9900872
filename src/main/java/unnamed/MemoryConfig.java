package unnamed;

public abstract class MemoryConfig {

    /**
     * Three quarters of the heap limit above 16 MiB, otherwise half.
     */
    public static final int maxCacheSize = (int) Math.min(Runtime.getRuntime().maxMemory(), 2147483647L) > 16777216L ? (int) Math.min(Runtime.getRuntime().maxMemory(), 2147483647L) / 4 * 3 : (int) Math.min(Runtime.getRuntime().maxMemory(), 2147483647L) / 2;

    public static final int bufferSize = 384;

    public static volatile com.facebook.imagepipeline.memory.BitmapCounter sharedCache = null;
}
