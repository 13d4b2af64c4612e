import javax.microedition.lcdui.Graphics;

/**
 * The first screen (state 0): asks whether to play with sound and then moves the canvas to state 1.
 */
public final class StartScreen
{
  public static boolean soundEnabled;
  private static int tick;

  /**
   * Yes is the left soft key or 5, no the right soft key. Other keys are left alone.
   */
  public static void handleKey(int key)
  {
    // Key bits: 4096 and 16 mean yes, 8192 means no.
    if (key != 4096 && key != 16 && key != 8192)
      return;
    DriveCanvas.consumeKey(key);
    // Only the right soft key turns sound off.
    soundEnabled = key != 8192;
    MyMIDlet.canvas.setState(1);
  }

  // The question blinks: shown 10 frames of every 15.
  public static void update()
  {
    // tick runs 0..14; the question shows for 0..9.
    tick = (tick + 1) % 15;
  }

  public static void paint(Graphics graphics)
  {
    int width = DriveCanvas.screenWidth;
    int height = DriveCanvas.screenHeight;
    graphics.setClip(0, 0, width, height);
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(16777215);
    if (tick < 10)
      graphics.drawString("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?", width >> 1,
          height >> 1, Graphics.TOP | Graphics.HCENTER);
    // Soft-key labels sit in the bottom corners, matching the keys.
    graphics.drawString("\u0414\u0430", 1, height - DriveCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.drawString("\u041d\u0435\u0442", width - DriveCanvas.font.stringWidth("\u041d\u0435\u0442") - 3,
        height - DriveCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
  }
}
