package abix.taxic;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
