import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util
{
  // Main menu items in menu order: play, sound, help, about, more games, exit.
  public static String[] menuItems = { "\u0418\u0433\u0440\u0430\u0442\u044c", "\u0417\u0432\u0443\u043a",
      "\u0421\u043f\u0440\u0430\u0432\u043a\u0430", "\u0410\u0432\u0442\u043e\u0440\u044b",
      "\u0414\u0440\u0443\u0433\u0438\u0435 \u0438\u0433\u0440\u044b", "\u0412\u044b\u0445\u043e\u0434" };
  private static String[] trackNames = { "\u0413\u043e\u0440\u043e\u0434", "\u041f\u0443\u0441\u0442\u044b\u043d\u044f",
      "\u041b\u0435\u0441", "\u0411\u0435\u0440\u0435\u0433", "\u0413\u043e\u0440\u044b" };
  private static String[] trackTexts = { "\u041d\u043e\u0447\u043d\u044b\u0435 \u0443\u043b\u0438\u0446\u044b",
      "\u0414\u043e\u0440\u043e\u0433\u0430 \u0447\u0435\u0440\u0435\u0437 \u043f\u0435\u0441\u043a\u0438",
      "\u0418\u0437\u0432\u0438\u043b\u0438\u0441\u0442\u0430\u044f \u043b\u0435\u0441\u043d\u0430\u044f \u0442\u0440\u0430\u0441\u0441\u0430",
      "\u0428\u043e\u0441\u0441\u0435 \u0432\u0434\u043e\u043b\u044c \u043c\u043e\u0440\u044f",
      "\u041f\u0435\u0440\u0435\u0432\u0430\u043b \u043d\u0430\u0434 \u043e\u0431\u043b\u0430\u043a\u0430\u043c\u0438" };
  private static String[] roundTexts = { "\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u0430\u044f \u0434\u043e\u0440\u043e\u0433\u0430.",
      "\u041d\u0430 \u0434\u043e\u0440\u043e\u0433\u0435 \u043f\u0440\u0435\u043f\u044f\u0442\u0441\u0442\u0432\u0438\u044f.",
      "\u041f\u043b\u043e\u0442\u043d\u043e\u0435 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435.",
      "\u0424\u0438\u043d\u0430\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u0435\u0437\u0434." };
  // One text per scene: name, full-width colon, description. Scene i is track i % 5 in round i / 5.
  public static String[] sceneTexts = new String[20];
  private static Random generator = new Random();

  static
  {
    for (int i = 0; i < sceneTexts.length; i++)
      sceneTexts[i] = trackNames[i % 5] + " " + (i / 5 + 1) + "\uff1a" + trackTexts[i % 5] + ". " + roundTexts[i / 5];
  }

  public static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (Exception ex)
    {
      System.out.println("loadImage " + path + ": " + ex);
      // Callers get null for an image that failed to load.
      return null;
    }
  }

  /**
   * Splits the text at the separator and wraps each part at spaces, or inside a word that alone is
   * too wide, so that no line is wider than width.
   */
  public static String[] wrapText(String text, Font font, int width, char separator)
  {
    Vector lines = new Vector();
    int start = 0;
    // <= keeps a final empty line after a trailing separator; empty text gives one empty line.
    while (start <= text.length())
    {
      int end = text.indexOf(separator, start);
      if (end < 0)
        end = text.length();
      String part = text.substring(start, end);
      while (font.stringWidth(part) > width)
      {
        int cut = part.length() - 1;
        // cut never goes below 1, so each pass removes at least one character and the loop ends.
        while (cut > 1 && font.stringWidth(part.substring(0, cut)) > width)
          cut--;
        // With 10 px characters and width 50, "aaa bbbbbb" fits 5 characters; the last space at or
        // before index 5 is at 3, so "aaa" is one line and "bbbbbb" is split again.
        int space = part.lastIndexOf(' ', cut);
        if (space > 0)
          cut = space;
        lines.addElement(part.substring(0, cut));
        // trim drops the space the line was broken at.
        part = part.substring(cut).trim();
      }
      lines.addElement(part);
      start = end + 1;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Draws the w x h region at (srcX, srcY) of the image at (x, y) by clipping to it, so a width of 0
   * draws nothing. Transform 1 mirrors the region left to right. The clip is left set.
   */
  public static void drawRegion(Graphics graphics, int srcX, int srcY, int w, int h, int x, int y, int transform,
      Image image)
  {
    // The clip is the destination box, so only that part of the drawn image shows.
    graphics.setClip(x, y, w, h);
    if (transform == 1)
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
          javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + w + srcX - image.getWidth(), y - srcY,
          Graphics.TOP | Graphics.LEFT);
    else
      graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
  }

  // Text with a one-pixel outline.
  public static void drawText(Graphics graphics, String text, int outlineColor, int color, int x, int y, int anchor)
  {
    // The outline goes first so the main text is drawn over it.
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Draws the digits from a strip of ten w x h cells "0" to "9". With alignRight the digits end at
   * x, otherwise they start there.
   */
  public static void drawDigits(Graphics graphics, String digits, int w, int h, int x, int y, Image strip,
      boolean alignRight)
  {
    if (alignRight)
      x -= digits.length() * w;
    for (int i = 0; i < digits.length(); i++)
      drawRegion(graphics, (digits.charAt(i) - '0') * w, 0, w, h, x + i * w, y, 0, strip);
  }

  // A number that grows to the left from x.
  public static void drawNumber(Graphics graphics, String digits, int w, int h, int x, int y, Image strip)
  {
    drawDigits(graphics, digits, w, h, x, y, strip, true);
  }

  public static int random(int n)
  {
    // Gives 0..n-1; n must be positive or Random throws.
    return generator.nextInt(n);
  }
}
