/**
 * Loads what a race draws on its own thread while the progress screen (state 6) shows.
 */
public final class Loader implements Runnable
{
  static volatile boolean loading;
  static int targetState;

  public Loader(DriveCanvas canvas)
  {
  }

  public final void run()
  {
    for (int i = 0; i < Track.tiles.length; i++)
      Track.tiles[i] = Util.loadImage("/track/" + i + ".png");
    for (int i = 0; i < Vehicle.images.length; i++)
      Vehicle.images[i] = Util.loadImage("/car/" + i + ".png");
    // Starts at type 2: the countdown (type 1) draws text and needs no image.
    for (int i = 2; i < Effect.images.length; i++)
      Effect.images[i] = Util.loadImage("/effect/" + i + ".png");
    DriveCanvas.loadStatusImages();
    // Cleared last, after every image is in place; volatile so the game thread sees it.
    loading = false;
  }
}
