import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A car, pickup or obstacle: x is its middle and y its rear edge, so the front is at y - height.
 */
public class Vehicle extends Sprite
{
  /**
   * One row per type: 0..10 the cars, 11 the time pickup, 12..14 obstacles. Columns: 0 points for
   * wrecking it, 1 max speed, 2 acceleration delay, 3 steering speed, 4 spin time, 5 width, 6
   * height, 7 and 8 unused, 9..12 the car menu's bar widths, 13 the round that unlocks the car.
   */
  static int[][] stats = { { 100, 14, 3, 4, 40, 24, 40, 0, 0, 70, 50, 64, 60, 0 },
      { 100, 14, 2, 4, 36, 24, 40, 0, 0, 70, 75, 64, 64, 0 }, { 150, 15, 3, 5, 36, 24, 42, 0, 0, 75, 50, 80, 64, 1 },
      { 150, 15, 2, 4, 32, 26, 42, 0, 0, 75, 75, 64, 68, 1 }, { 150, 16, 3, 5, 32, 26, 42, 0, 0, 80, 50, 80, 68, 1 },
      { 200, 16, 2, 5, 30, 26, 44, 0, 0, 80, 75, 80, 70, 2 }, { 200, 17, 2, 5, 30, 26, 44, 0, 0, 85, 75, 80, 70, 2 },
      { 200, 17, 1, 6, 28, 28, 44, 0, 0, 85, 100, 96, 72, 2 }, { 250, 18, 2, 6, 26, 28, 46, 0, 0, 90, 75, 96, 74, 3 },
      { 250, 19, 1, 6, 24, 28, 46, 0, 0, 95, 100, 96, 76, 3 }, { 300, 20, 1, 6, 22, 28, 48, 0, 0, 100, 100, 96, 78, 3 },
      { 0, 0, 0, 0, 10, 20, 20, 0, 0, 0, 0, 0, 0, 0 }, { 50, 0, 0, 0, 20, 30, 30, 0, 0, 0, 0, 0, 0, 0 },
      { 50, 0, 0, 0, 20, 40, 24, 0, 0, 0, 0, 0, 0, 0 }, { 50, 0, 0, 0, 20, 24, 40, 0, 0, 0, 0, 0, 0, 0 } };
  // Images by type, loaded by the Loader.
  static Image[] images = new Image[stats.length];
  public int type;
  public int speed;
  public int lateralSpeed;
  public int width;
  public int height;
  public int mode;
  public int counter;
  // Set by DriveCanvas.findTrackEdge: -1 inside, 0 past the left border, 1 past the right.
  public int side;

  public final void setMode(int mode)
  {
    this.mode = mode;
    // Every mode change restarts the mode's timer.
    this.counter = 0;
  }

  // {left, top, width, height}
  public final int[] getBounds()
  {
    // x 120, y 1000, width 24, height 40 give {108, 960, 24, 40}.
    return new int[] { this.x - this.width / 2, this.y - this.height, this.width, this.height };
  }

  public static boolean intersects(int[] a, int[] b)
  {
    // Strict comparisons: boxes that only touch do not intersect.
    return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
  }

  // A wreck (mode 4) blinks.
  public void paint(Graphics graphics)
  {
    // Picked at paint time, so a reused slot draws its new type.
    this.image = images[this.type];
    // A wreck shows on 2 frames of every 4.
    if (this.mode != 4 || this.counter % 4 < 2)
      super.paint(graphics);
  }
}
