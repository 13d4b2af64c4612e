import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game as the phone does (MicroEmulator's Headless host, in this JVM) and plays it
 * through the canvas's keys. Surefire gives each test class its own JVM, so its own game.
 */
abstract class Game
{
  /**
   * Number keys 2, 8, 4, 6 and 5 by their character codes; soft keys by the negative codes the
   * host sends.
   */
  static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static DriveCanvas canvas;
  // The host's messages: it reports there the addresses that the game asks the phone to open.
  static StringBuffer messages = new StringBuffer();

  static DriveCanvas start()
  {
    // Started once per JVM; later calls return the same canvas.
    if (canvas == null)
    {
      // Registered before the start so that no message is missed.
      Message.addListener((level, title, text, thrown) -> messages.append(text));
      // The system class loader makes the MIDlet's classes the same ones the tests read, so
      // MyMIDlet.canvas is visible here.
      Headless.main(new String[] { "--usesystemclassloader", "MyMIDlet" });
      canvas = MyMIDlet.canvas;
    }
    return canvas;
  }

  static Object field(Object owner, String name)
  {
    try
    {
      // Finds only fields declared by the owner's own class; a static field works with any
      // instance given.
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    }
    catch (ReflectiveOperationException ex)
    {
      // A missing field fails the test.
      throw new AssertionError(ex);
    }
  }

  static void set(Object owner, String name, Object value) throws ReflectiveOperationException
  {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }

  // An int field of DriveCanvas, static or of the canvas.
  static int get(String name)
  {
    return ((Integer) field(canvas, name)).intValue();
  }

  // The game asked to open the download address, then stopped its loop and was hidden.
  static boolean downloadRequestedAndClosed()
  {
    return waitFor(() -> messages.indexOf("http://downloads.example/dn.php?") >= 0 && get("state") == 5
        && field(canvas, "running").equals(Boolean.FALSE));
  }

  static boolean waitFor(BooleanSupplier condition)
  {
    // Gives up after 15 s, returning false so the calling assert reports it.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        return false;
      sleep(10);
    }
    return true;
  }

  static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException ex)
    {
      throw new AssertionError(ex);
    }
  }

  // Holds the key until the game has taken it, or for 1 s, then lets it go and waits a frame.
  static void press(int keyCode)
  {
    canvas.keyPressed(keyCode);
    long end = System.currentTimeMillis() + 1000;
    // The game sets pressedKey back to 0 once it has handled the key.
    while (get("pressedKey") != 0 && System.currentTimeMillis() < end)
      sleep(5);
    canvas.keyReleased(keyCode);
    // Leaves time for a frame to run after the release.
    sleep(60);
  }

  static void pressAll(int... keyCodes)
  {
    for (int keyCode : keyCodes)
      press(keyCode);
  }
}
