package io.bravolix.connect;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int logo = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }
}
