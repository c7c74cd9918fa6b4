// Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 (SDK 36) class in its method
// signatures, so WallpaperManager can't be loaded on SDK 35 without it: an empty placeholder that
// nothing on SDK 35 calls.
package android.app.wallpaper;

public final class WallpaperDescription {
}
