package no.quanevan.server.serialsigning;

import java.io.Serializable;
import java.util.Formatter;
import java.util.Locale;

/**
 * The position of a visual seal in a document.
 */
public class SealPosition implements Serializable
{
  private static final long serialVersionUID = 21L;

  /**
   * Position 0,0 on the first page.
   */
  public static final SealPosition upperLeftFirstPage = new SealPosition(0.0, 0.0, 1);

  public final double x;

  public final double y;

  /**
   * 1-indexed page number.
   */
  public final int page;

  public SealPosition(double x, double y, int page)
  {
    this.x = x;
    this.y = y;
    this.page = page;
  }

  public String toJson()
  {
    // Locale.US keeps '.' as the decimal separator, so the JSON stays valid. Values are rounded to
    // three decimals, for example 12.3456 gives 12.346.
    Formatter formatter = new Formatter(Locale.US);
    return formatter
            .format("{\"x\":%.3f,\"y\":%.3f,\"page\":%d}", x, y, page)
            .out()
            .toString();
  }
}
