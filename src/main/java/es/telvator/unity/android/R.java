package es.telvator.unity.android;

/** Application-specific resources */
public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 2131623968;

    private string() {}
  }
}
