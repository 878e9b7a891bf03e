package lk.kulunu.kulunupayguard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lk.kulunu.kulunupayguard";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.4.0-pilot";
  public static final String BACKEND_BASE_URL = "https://api.vendor.example/api/v1";
  public static final String BACKEND_PROVISIONING_CODE = "";
  public static final boolean LAB_SUPPORT_TOOLS_ENABLED = false;
  public static final String POLICY_SIGNING_PUBLIC_KEY_PEM = "";
}
