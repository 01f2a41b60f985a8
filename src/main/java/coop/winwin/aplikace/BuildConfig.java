package coop.winwin.aplikace;

/**
 * Konstanty zvolené příchuti.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "coop.winwin.portal";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "clen";
	public static final int VERSION_CODE = 25;
	public static final String VERSION_NAME = "2.5";
	public static final String WEB = "winwin.coop";
	public static final String START = "/muj-ucet/";
}
