package local.warmonger.recomp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "local.stateofwar.recomp";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "stateofwar";
    public static final String GAME_TITLE = "State of War";
    public static final String EXE_NAME = "State of War.exe";
    public static final String DATA_ZIP = "stateofwar_data.zip";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0-recomp";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String INTERNET_RELAY = "";
}
