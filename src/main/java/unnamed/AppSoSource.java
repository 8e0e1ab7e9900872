package unnamed;

import android.content.Context;

/**
 * Passes this instance as both constructor arguments of c.
 */
final public class AppSoSource extends com.facebook.soloader.d {
    @Override
    public final StreamResource i() {
        return new com.facebook.soloader.c(this, this);
    }

    public AppSoSource(Context context, String soName) {
        super(context, soName);
    }
}
