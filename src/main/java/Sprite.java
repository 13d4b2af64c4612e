import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something on the track. A state of -1 marks a free slot. x and y are track coordinates of the
 * middle of the bottom edge.
 */
public class Sprite
{
  public int state = -1;
  public int x;
  public int y;
  protected Image image;

  public final boolean isActive()
  {
    return this.state != -1;
  }

  public void paint(Graphics graphics)
  {
    // The anchor matches x being the middle and y the bottom; subtracting the view origin gives
    // screen coordinates.
    graphics.drawImage(this.image, this.x - DriveCanvas.screenX, this.y - DriveCanvas.screenY,
        Graphics.BOTTOM | Graphics.HCENTER);
  }
}
