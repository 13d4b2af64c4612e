import javax.microedition.lcdui.Graphics;

/**
 * The player's car. Modes: 0 waiting, 1 driving, 2 thrown by a hit, 3 slowing after it, 4 wrecked.
 */
public final class Car extends Vehicle
{
  public DriveCanvas canvas;
  public Effect shadow = new Effect();
  public int bounceDir;
  public boolean braking;
  public int steerSpeed;
  public int maxSpeed;
  public int accelDelay;
  public int spinTime;
  // Where a collision wrecked the car, and where it crossed a border.
  public int[] crashPoint = new int[2];
  public int[] edgePoint = new int[2];
  // The distance from the top of the view to the car, kept from the start.
  private int viewOffset;

  public Car(DriveCanvas canvas)
  {
    this.canvas = canvas;
    // Requires canvas.track to exist and screenY to be placed already; the car then keeps this
    // distance from the view top for the whole race.
    this.viewOffset = canvas.track.start[1] - DriveCanvas.screenY;
  }

  public final void drive(int lateralSpeed, int speed)
  {
    this.lateralSpeed = lateralSpeed;
    this.speed = speed;
  }

  // Moves the car and the view with it.
  public final void move()
  {
    this.x += this.lateralSpeed;
    this.y += this.speed;
    // The view follows the car, so the car holds the same screen position whatever its speed.
    DriveCanvas.screenY = this.y - this.viewOffset;
  }

  // Crossing a border wrecks the car; the crossing point is kept to put it back.
  public final void checkTrack()
  {
    int[] edge = this.canvas.findTrackEdge(this, this.x, this.y);
    if (edge != null)
    {
      // The array from findTrackEdge is kept as it is, not copied.
      this.edgePoint = edge;
      setMode(4);
    }
  }

  // One step toward 0.
  public final void brake()
  {
    if (this.speed < 0)
      this.speed++;
    else if (this.speed > 0)
      this.speed--;
  }

  // The wreck lasts spinTime ticks, then the slot is freed and the game puts the car back.
  public final void updateWreck()
  {
    // setMode(4) reset counter, so the wreck time counts from the crash.
    if (++this.counter >= this.spinTime)
      this.state = -1;
  }

  public final void paint(Graphics graphics)
  {
    this.shadow.paint(graphics);
    super.paint(graphics);
  }
}
