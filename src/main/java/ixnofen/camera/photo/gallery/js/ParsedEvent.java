/*
 * Plain result holder that SherlockParser fills from one piece of parsed text.
 */
package ixnofen.camera.photo.gallery.js;

import java.util.Date;

public class ParsedEvent {
  public String title;
  public Date startDate;
  public Date endDate;
  public boolean allDay;
  public boolean validated;
}
