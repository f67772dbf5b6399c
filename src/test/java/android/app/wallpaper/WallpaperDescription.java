package android.app.wallpaper;

/**
 * Host piece: Robolectric 4.18's wallpaper shadow names this Android 16 class in its method
 * signatures, and android-all 15 lacks it; without it WallpaperManager cannot load. Nothing uses it.
 */
public final class WallpaperDescription {
}
