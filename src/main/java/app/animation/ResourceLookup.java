/*
 * Resolves a resource name and type to an id in the app's own package and falls back to the
 * application context when none is given. Empty name or type, no context, or an exception gives
 * -1; a name getIdentifier cannot find gives its own 0.
 */
package app.animation;

import android.content.Context;

import text.StringUtils;
import ru.talvovan.app_288000054413.ApplicationCustom;

public class ResourceLookup
{
	public static int findResourceId(Context ctx, String name, String type)
	{
		String v = StringUtils.orDefault(name, "");
		if(v.length() == 0) return -1;
		v = StringUtils.orDefault(type, "");
		if(v.length() == 0) return -1;
		Context ctx1 = ctx;
		if(ctx1 == null)
			ctx1 = ApplicationCustom.getAppContext();
		if(ctx1 == null)
			return -1;
		try { return ctx1.getResources().getIdentifier(name, type, ctx1.getPackageName()); }
		catch (Exception ignored) { return -1; }
	}
	public static int findDrawableId(Context ctx, String name) {
		return findResourceId(ctx, name, "drawable");
	}
	public static int findRawId(Context ctx, String name) {
		return findResourceId(ctx, name, "raw");
	}
}
