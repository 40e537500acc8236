package nz.co.mivatra.android.Periscope;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
