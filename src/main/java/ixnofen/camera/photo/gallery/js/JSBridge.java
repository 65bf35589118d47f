package ixnofen.camera.photo.gallery.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Evaluates JavaScript on Rhino, in one global scope that lives from init to tearDown.
 */
public class JSBridge {

  private ScriptableObject scope;

  /**
   * The constructor runs init, so every instance starts ready and must later be
   * released with tearDown.
   */
  public JSBridge() {
    init();
  }

  public void eval(String script) {
    evalForString(script);
  }

  public synchronized String evalForString(String script) {
    Context context = enter();
    try {
      return Context.toString(context.evaluateString(scope, script, "script", 1, null));
    } finally {
      Context.exit();
    }
  }

  public synchronized void init() {
    Context context = enter();
    try {
      scope = context.initStandardObjects();
    } finally {
      Context.exit();
    }
  }

  public synchronized void tearDown() {
    scope = null;
  }

  private static Context enter() {
    Context context = Context.enter();
    // Interpreted, so large scripts need no generated classes.
    context.setOptimizationLevel(-1);
    context.setLanguageVersion(Context.VERSION_ES6);
    return context;
  }

}
