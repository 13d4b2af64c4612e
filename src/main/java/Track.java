import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The track of DriveCanvas.trackIndex: layout pieces stacked from the start at the bottom (y
 * 40320) up to the finish near y 0.
 */
public final class Track
{
  // One row per track: start x, start y, finish y.
  static int[][] tracks = { { 120, 40280, 400 }, { 120, 40280, 400 }, { 120, 40280, 400 }, { 120, 40280, 400 },
      { 120, 40280, 400 } };
  /**
   * [track] = triples of tile (negative: mirrored), x offset and border index (negative: a slanted
   * set), from the start upwards. Tile 0 is straight; tile 1 bends the road 40 px to the left,
   * mirrored to the right.
   */
  static byte[][] layouts = {
      { 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40,
      0, -1, 40, -2, 0, 80, 0, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0,
      0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, -1, 40, -2, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40,
      0, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0 },
      { 0, 40, 0, 0, 40, 0, 0, 40, 0, -1, 40, -2, 0, 80, 0, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 1,
      0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, -1, 40, -2, 0, 80, 0, 0, 80, 0, 0, 80, 0,
      1, 40, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, 0, 40,
      0, -1, 40, -2, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0 },
      { 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, -1, 40,
      -2, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0,
      40, 0, 0, 40, 0, -1, 40, -2, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      -1, 0, -2, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, 0, 40, 0 },
      { 0, 40, 0, 0, 40, 0, 0, 40, 0, -1, 40, -2, 0, 80, 0, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 0,
      40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, 0, 40, 0, -1, 40, -2, 0, 80, 0, 0, 80, 0,
      0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, -1, 40, -2, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 0,
      40, 0, 0, 40, 0, -1, 40, -2, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0
      },
      { 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40,
      0, -1, 40, -2, 0, 80, 0, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0,
      0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, -2, 0, 40, 0, 0, 40, 0, 0, 40, 0,
      -1, 40, -2, 0, 80, 0, 0, 80, 0, 1, 40, -1, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0, 0, 40, 0 }
  };
  static Image[] tiles = new Image[2];
  // Border sets of the 160 px road, rows of {x, y, dx, dy}: row 0 the left border, row 1 the right.
  private static int[][] borders = { { 0, 0, 0, 0, 160, 0, 0, 0 }, { 0, 0, -40, 960, 160, 0, -40, 960 },
      { 0, 0, 40, 960, 160, 0, 40, 960 } };
  /**
   * Every track shares the same border sets.
   */
  static int[][][] edges = { borders, borders, borders, borders, borders };
  public int[] start;
  public int finishY;
  public int length = 40320;
  // Top y of each layout piece.
  public int[] segmentY;
  // Height of one spawnTable segment.
  public int segmentHeight;

  public Track(DriveCanvas canvas)
  {
    int[] data = tracks[DriveCanvas.trackIndex];
    // Copied so the track keeps its own start point.
    this.start = new int[] { data[0], data[1] };
    this.finishY = data[2];
    byte[] layout = layouts[DriveCanvas.trackIndex];
    // One entry per layout triple.
    this.segmentY = new int[layout.length / 3];
    int top = this.length;
    for (int i = 0; i < this.segmentY.length; i++)
    {
      // Abs because a negative tile only means mirrored. Pieces stack upward: two 960 px pieces
      // get tops 39360 and 38400.
      top -= tiles[Math.abs(layout[i * 3])].getHeight();
      this.segmentY[i] = top;
    }
    // 14 spawn segments per track give 40320 / 14 = 2880 px each.
    this.segmentHeight = this.length / Enemy.spawnTable[DriveCanvas.trackIndex].length;
  }

  public final int segmentAt(int y)
  {
    // y 40280 gives segment 13, the last row; y 400 gives 0, the top.
    return y / this.segmentHeight;
  }

  // The ground, then the pieces in view.
  public final void paint(Graphics graphics)
  {
    graphics.setColor(2117664);
    graphics.fillRect(0, 0, DriveCanvas.screenWidth, DriveCanvas.screenHeight);
    byte[] layout = layouts[DriveCanvas.trackIndex];
    for (int i = 0; i < this.segmentY.length; i++)
    {
      Image tile = tiles[Math.abs(layout[i * 3])];
      int top = this.segmentY[i] - DriveCanvas.screenY;
      // Only pieces overlapping the view are drawn.
      if (top < DriveCanvas.screenHeight && top + tile.getHeight() > 0)
        Util.drawRegion(graphics, 0, 0, tile.getWidth(), tile.getHeight(), layout[i * 3 + 1] - DriveCanvas.screenX, top,
            layout[i * 3] < 0 ? 1 : 0, tile);
    }
    // drawRegion leaves its clip set, so the full screen is restored.
    graphics.setClip(0, 0, DriveCanvas.screenWidth, DriveCanvas.screenHeight);
  }

  // The finish line, its bottom edge on finishY.
  public final void paintOverlay(Graphics graphics)
  {
    DriveCanvas.drawCheckerFlag(graphics, 0, this.finishY - 15 - DriveCanvas.screenY, DriveCanvas.screenWidth);
  }
}
