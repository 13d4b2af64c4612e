/*
 * Checks the helpers the menus rely on on a started game: text wrapping, volume bounds and saving
 * progress. The last test, chosen by name order, drives the main menu to more games, which closes
 * the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the menus rest on, then more games, which closes the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest extends Game
{
  @BeforeClass
  public static void startGame()
  {
    start();
  }

  @Test
  public void a_wrapTextSplitsAtTheSeparatorAndWrapsAtSpacesOrInsideALongWord()
  {
    Font font = DriveCanvas.font;
    // This width fits "aaaa bbbb" on exactly one line, so "cccc" has to wrap.
    int width = font.stringWidth("aaaa bbbb");
    String[] lines = Util.wrapText("aaaa bbbb cccc\nd\neeeeeeeeeeeeeeeeeeeeeeee", font, width, '\n');
    assertEquals("aaaa bbbb", lines[0]);
    assertEquals("cccc", lines[1]);
    assertEquals("d", lines[2]);
    // The 24-letter word is wider than a line, so it is split into pieces. Each piece fits the
    // width, and together they make up the word again.
    assertTrue(lines.length > 4);
    String word = "";
    for (int i = 3; i < lines.length; i++)
    {
      assertTrue(font.stringWidth(lines[i]) <= width);
      word += lines[i];
    }
    assertEquals("eeeeeeeeeeeeeeeeeeeeeeee", word);
  }

  @Test
  public void b_volumeStaysWithinTheBarsRange()
  {
    Sound sound = new Sound();
    // Volume is clamped: 96 gives 90, and -6 gives 0.
    sound.setVolume(96);
    assertEquals(90, sound.getVolume());
    sound.setVolume(-6);
    assertEquals(0, sound.volume);
  }

  @Test
  public void c_progressSavedIsLoadedAgainAndWithoutASaveDefaultsStay()
  {
    // Without a save, load keeps the defaults: car 3 locked and scene 0 unlocked.
    QuitDialog.load();
    assertEquals(0, DriveCanvas.unlockedCars[3]);
    assertEquals(1, DriveCanvas.unlockedScenes[0]);
    // A 1 is saved first and then a 0, so the second pass proves that a saved 0 replaces an
    // earlier 1. The 5s show that load overwrites whatever is in memory.
    for (int value = 1; value >= 0; value--)
    {
      DriveCanvas.unlockedCars[3] = value;
      DriveCanvas.unlockedScenes[7] = value;
      DriveCanvas.trackIndex = 2 + value;
      QuitDialog.save();
      DriveCanvas.unlockedCars[3] = 5;
      DriveCanvas.unlockedScenes[7] = 5;
      DriveCanvas.trackIndex = 5;
      QuitDialog.load();
      assertEquals(value, DriveCanvas.unlockedCars[3]);
      assertEquals(value, DriveCanvas.unlockedScenes[7]);
      assertEquals(2 + value, DriveCanvas.trackIndex);
      assertEquals(1, DriveCanvas.unlockedScenes[0]);
    }
  }

  @Test
  public void d_moreGamesAsksToOpenTheDownloadAddressAndCloses()
  {
    pressAll(RIGHT_SOFT, FIRE, UP, UP, FIRE);
    assertEquals(13, get("menuState"));
    // FIRE confirms the request, which should close the game.
    press(FIRE);
    assertTrue(downloadRequestedAndClosed());
  }
}
