import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short-lived picture. Type 1 is the start countdown, fixed on the screen; type 2 the car's
 * shadow, moved by the game; types 3 and 4 scenery that rises through the view. An effect advances
 * and ends in its paint.
 */
public final class Effect extends Sprite
{
  // Images by type, loaded by the Loader.
  static Image[] images = new Image[5];
  private int type;
  private int counter;

  public final void start(int type, int x, int y)
  {
    this.type = type;
    this.x = x;
    this.y = y;
    this.counter = 0;
    this.image = images[type];
    // 0 takes the slot; Sprite treats -1 as free.
    this.state = 0;
  }

  public final void paint(Graphics graphics)
  {
    // Timing is in painted frames, since the counter only advances here.
    this.counter++;
    switch (this.type)
    {
    case 1:
      // 3, 2, 1, each for 30 frames.
      if (this.counter > 90)
      {
        this.state = -1;
        return;
      }
      // (counter - 1) / 30 gives counter 1..30 → 3, 31..60 → 2, 61..90 → 1.
      Util.drawText(graphics, "" + (3 - (this.counter - 1) / 30), 0, 16773120, DriveCanvas.screenWidth >> 1,
          DriveCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
      return;
    case 3:
    case 4:
      // Rises 20 px a frame, faster than any car, and ends once above the view.
      this.y -= 20;
      if (this.y < DriveCanvas.screenY)
      {
        this.state = -1;
        return;
      }
      break;
    default:
      break;
    }
    // Type 2, the shadow, is drawn where the game placed it, without moving.
    super.paint(graphics);
  }
}
