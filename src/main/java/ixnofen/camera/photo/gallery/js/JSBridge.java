package ixnofen.camera.photo.gallery.js;

public class JSBridge {

  /**
   * The constructor runs the native init, so every instance starts ready and must later be
   * released with tearDown.
   */
  public JSBridge() {
    init();
  }

  public native void eval(String script);

  public native String evalForString(String script);

  public native void init();

  public native void tearDown();

  static {
    System.loadLibrary("js"); // Load native library at runtime
  }

}
