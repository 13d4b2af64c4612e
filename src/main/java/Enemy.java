/**
 * Traffic, pickups and obstacles. Mode 4 is a wreck.
 */
public final class Enemy extends Vehicle
{
  /**
   * [track][segment] = triples of x, offset above the view bottom (0..320) and typeTable column,
   * by rising offset. Segment 0 is the top of the track.
   */
  static int[][][] spawnTable = {
      { {}, { 120, 60, 0, 90, 200, 2 }, { 150, 40, 1 }, { 90, 80, 0, 150, 160, 3 }, { 120, 100, 4 },
          { 90, 40, 1, 150, 120, 0 }, { 120, 200, 2 }, { 150, 60, 0, 90, 150, 4 }, { 120, 80, 3 },
          { 90, 60, 0, 150, 140, 1 }, { 120, 100, 2, 150, 220, 4 }, { 90, 120, 0 }, { 150, 60, 1, 120, 200, 3 },
          { 120, 100, 0 } },
      { {}, { 90, 60, 1, 150, 180, 2 }, { 120, 80, 0 }, { 150, 40, 3, 90, 160, 0 }, { 120, 120, 4 },
          { 150, 60, 0, 90, 200, 1 }, { 120, 100, 2 }, { 90, 40, 3, 150, 160, 0 }, { 120, 80, 1 },
          { 150, 100, 0, 90, 220, 4 }, { 120, 60, 2 }, { 90, 80, 1, 150, 180, 3 }, { 120, 120, 0 },
          { 90, 100, 1 } },
      { {}, { 120, 40, 0, 150, 160, 2 }, { 90, 100, 4 }, { 120, 60, 1, 150, 200, 3 }, { 90, 80, 0 },
          { 150, 120, 2 }, { 120, 60, 0, 90, 180, 1 }, { 150, 100, 3 }, { 90, 40, 0, 120, 160, 4 },
          { 150, 80, 1 }, { 120, 60, 2, 90, 200, 0 }, { 150, 100, 3 }, { 90, 60, 0, 120, 180, 1 },
          { 150, 100, 0 } },
      { {}, { 150, 80, 0, 90, 200, 2 }, { 120, 60, 3 }, { 90, 100, 1, 150, 220, 0 }, { 120, 80, 4 },
          { 90, 60, 0, 150, 160, 2 }, { 120, 120, 1 }, { 150, 40, 3, 90, 180, 0 }, { 120, 80, 4 },
          { 90, 100, 1, 150, 200, 2 }, { 120, 60, 0 }, { 150, 80, 3, 90, 160, 1 }, { 120, 120, 0 },
          { 150, 100, 1 } },
      { {}, { 90, 40, 0, 120, 160, 2 }, { 150, 80, 3 }, { 120, 60, 1, 90, 200, 4 }, { 150, 100, 0 },
          { 120, 40, 3, 90, 160, 2 }, { 150, 80, 1 }, { 90, 60, 0, 120, 200, 4 }, { 150, 100, 3 },
          { 120, 60, 1, 90, 180, 2 }, { 150, 80, 0 }, { 90, 100, 3, 120, 220, 1 }, { 150, 60, 0 },
          { 120, 100, 1 } } };
  // [column][round] = the type spawned, or negative for none in that round.
  static int[][] typeTable = { { 0, 1, 2, 3 }, { 1, 3, 5, 7 }, { 11, 11, 11, 11 }, { -1, 12, 13, 14 },
      { -1, -1, 4, 9 } };
  private DriveCanvas canvas;
  public int points;
  // A push of 2 px a tick, set by collisions and applied once.
  public int pushX;
  public boolean pushed;

  public Enemy(DriveCanvas canvas)
  {
    this.canvas = canvas;
  }

  /**
   * The stats row of the type gives the size and points; dir is the sideways step per tick.
   */
  public final void spawn(int entry, int type, int x, int y, int dir, int speed)
  {
    this.type = type;
    this.x = x;
    this.y = y;
    this.lateralSpeed = dir;
    this.speed = speed;
    this.width = stats[type][5];
    this.height = stats[type][6];
    this.points = stats[type][0];
    this.pushed = false;
    this.state = 0;
    // Also clears a counter left in this reused slot by an earlier wreck.
    setMode(0);
  }

  /**
   * Drives on inside the borders. Pushed into a border it wrecks; a wreck ends after its spin time
   * and scores. Left behind below the view, the slot is freed.
   */
  public final void update()
  {
    if (this.mode == 4)
    {
      // Counts wreck ticks against the type's spin time (stats column 4), then scores and frees
      // the slot.
      if (++this.counter >= stats[this.type][4])
      {
        this.canvas.addScore(this.type);
        remove();
      }
      return;
    }
    this.x += this.lateralSpeed;
    this.y += this.speed;
    // A push acts only on the tick after it was set, because pushed is cleared below on every
    // update.
    if (this.pushed)
      this.x += this.pushX;
    int[] edge = this.canvas.findTrackEdge(this, this.x, this.y);
    // Only a push into a border wrecks; driving into it just keeps the enemy inside.
    if (edge != null && this.pushed)
      setMode(4);
    else if (edge != null)
      this.x = edge[0] + (this.side == 0 ? this.width : -this.width) / 2;
    this.pushed = false;
    // y is the rear edge, so the whole body is below the view: with screenY 1000, height 320 and a
    // 40 px car, it goes once y exceeds 1360.
    if (this.y - this.height > DriveCanvas.screenY + DriveCanvas.screenHeight)
      remove();
  }

  public final void remove()
  {
    this.state = -1;
  }
}
