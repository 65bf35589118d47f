/*
 * Pulls event details out of free text by running the bundled sherlock.js on the shared JSBridge.
 * Each parse call appends a JSON.stringify(Sherlock.parse(...)) call on the escaped input to the
 * script, evaluates the whole text, and maps the JSON reply onto a ParsedEvent.
 */
package ixnofen.camera.photo.gallery.js;

import android.content.Context;

import java.io.IOException;
import java.util.Date;

import ixnofen.camera.photo.gallery.Application;
import ixnofen.camera.photo.gallery.util.StreamUtils;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class SherlockParser {
  private JSBridge bridge;
  private String script;

  private Context context;

  public SherlockParser(Context applicationContext) {
    context = applicationContext;
    bridge = Application.getJsBridge();
    script =  "";
    try {
      script = StreamUtils.readString(context.getAssets().open("sherlock.js"), "UTF-8");
    } catch (IOException e) {
      // can't read, script stays empty
    }
  }

  /**
   * Parses only Joda's full ISO form, yyyy-MM-dd'T'HH:mm:ss.SSSZZ.
   */
  DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime();

  private Date parseDate(String valueStr) {
    return valueStr == null ? null : isoFormatter.parseDateTime(valueStr).toDate();
  }

  public ParsedEvent parse(String inputText) {
    try {
      ParsedEvent result = new ParsedEvent();
      // strip backslashes first, then escape quotes and line breaks for the JS string literal
      inputText = inputText.replace("\\", "").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
      String fullScript = script + "; " + "JSON.stringify(Sherlock.parse(\"" + inputText + "\"))";
      String parseResult = bridge.evalForString(fullScript);
      JSONObject response = new JSONObject(parseResult);
      // A missing isAllDay throws JSONException, so the whole parse yields null.
      result.allDay = response.getBoolean("isAllDay");
      // isNull is true for an absent key as well as for JSON null, and both leave the date null.
      result.startDate = response.isNull("startDate") ? null : parseDate(response.getString("startDate"));
      result.endDate = response.isNull("endDate") ? null : parseDate(response.getString("endDate"));
      // A missing title becomes an empty string, and a missing validated flag becomes false.
      result.title = response.isNull("eventTitle") ? "" : response.getString("eventTitle");
      result.validated = response.isNull("validated") ? false : response.getBoolean("validated");
      return result;
    } catch (JSONException je) {
      return null;
    }
  }

}
