/*
 * Reports a caught exception by sending its code and a one-line stack trace to VesselSDK as a
 * checkpoint, then logging the full trace at warning level.
 */
package ixnofen.camera.photo.gallery.util;

import android.util.Log;

import com.obvimex.VesselSDK;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionNotifier {
  public static void report(final String code, final Exception exception) {
    exception.printStackTrace();
    // Gives frames only, as "[frame1, frame2]", without the message or cause that the logged trace
    // includes.
    String stack = Arrays.toString(exception.getStackTrace());
    JSONObject properties = new JSONObject();

    try {
      properties.put("event", code);
      properties.put("stack_trace", stack);
    }
    catch (JSONException jsonException) {
      throw new RuntimeException("Could not copy exception properties to JSON");
    }

    VesselSDK.reportCheckpoint(code, properties);

    // Output to logs
    final StringWriter errors = new StringWriter();
    exception.printStackTrace(new PrintWriter(errors));
    Log.w("ExceptionNotifier", errors.toString());
  }
}
