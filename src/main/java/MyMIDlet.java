import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one game canvas and shows it.
 */
public final class MyMIDlet extends MIDlet
{
  public static MIDlet instance;
  // The game screen, kept here for StartScreen.
  static DriveCanvas canvas;

  protected final void startApp()
  {
    // startApp runs again after a pause, so the canvas and its thread are made once.
    if (canvas == null)
    {
      instance = this;
      canvas = new DriveCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp(boolean unconditional)
  {
  }

  public final void exit()
  {
    destroyApp(true);
    // notifyDestroyed does not call destroyApp, so it is called just before.
    notifyDestroyed();
  }
}
