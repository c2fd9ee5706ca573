package android.app.wallpaper;

/**
 * Stand-in for the host: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class,
 * which the SDK 35 framework jar lacks, so WallpaperManager could not load without it. Nothing
 * here uses it.
 */
public final class WallpaperDescription {
}
