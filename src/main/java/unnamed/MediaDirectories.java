/*
 * Static helper that returns the context's external media directories.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public abstract class MediaDirectories
{
	public static File[] getExternalMediaDirs(Context context)
	{
		return context.getExternalMediaDirs();
	}
}
