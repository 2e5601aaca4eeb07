/*
 * Reports whether file features are on by passing through the public-files feature flag.
 */
package animation;

import config.FeatureFlags;

/**
 * Whether file features (public and users' own files) are on, by the server's feature flags.
 */
public class FileFeatures {

    public static boolean isFilesEnabled() {
        return FeatureFlags.isPublicFilesEnabled();
    }
}
