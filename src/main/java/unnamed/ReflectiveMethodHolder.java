package unnamed;

public final class ReflectiveMethodHolder extends ReflectiveBase {

    /**
     * The superclass constructor may throw NoSuchMethodException; it propagates unchanged.
     */
    public ReflectiveMethodHolder(Class cls) throws NoSuchMethodException {
        super(cls);
    }
}
