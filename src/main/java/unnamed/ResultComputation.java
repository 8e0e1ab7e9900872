package unnamed;

/**
 * Supplies the result of cleaning the peer certificate chain for the request's host.
 */
public final class ResultComputation extends AbstractResult implements ValueSupplier {
    public final SetPair clientHolder;
    public final ConfigSource configSource;
    public final Scheduler scheduler;

    public ResultComputation(SetPair setPair, ConfigSource configSource, Scheduler scheduler) {
        super(2);
        this.clientHolder = setPair;
        this.configSource = configSource;
        this.scheduler = scheduler;
    }

    @Override
    public final Object get() {
        AppUtils cleaner = this.clientHolder.extra;
        // The host comes from the scheduler's URL. The cleaned value is returned unchanged.
        return cleaner.clean(this.configSource.peerCertificates(), this.scheduler.url.host);
    }
}
