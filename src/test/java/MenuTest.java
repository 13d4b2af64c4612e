/*
 * Plays the start screen and every menu in order on one game that Game.start launches once per
 * JVM. The test methods run sorted by name, so the a1..a9 prefixes fix their order, and each test
 * begins where the one before left the canvas. Keys go in through Game.press, and private canvas
 * and Sound fields are read by reflection. The key counts assume that every return to the main
 * menu puts its cursor back on the first item.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the menus, in the order a player meets them; each test leaves the main menu open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Game
{
  @BeforeClass
  public static void startGame()
  {
    // Only the first call launches the host; later calls return the same canvas.
    start();
  }

  static Sound sound()
  {
    return (Sound) field(canvas, "sound");
  }

  static boolean musicPlaying()
  {
    // Sound.stop nulls the slot, so a non-null player in slot 0 means the music was started and
    // not stopped.
    return ((Object[]) field(sound(), "players"))[0] != null;
  }

  static Image image(int index)
  {
    return ((Image[]) field(canvas, "images"))[index];
  }

  @Test
  public void a1_firstScreenAsksForSoundAndGoesToTheTitle()
  {
    assertTrue(waitFor(canvas::isShown));
    assertEquals(0, get("state"));
    // The right soft key answers no, which leaves the volume at 0 and plays no music.
    press(RIGHT_SOFT);
    assertTrue(waitFor(() -> get("state") == 2));
    assertEquals(0, sound().volume);
    assertFalse(musicPlaying());
    // Going back to state 0 asks the question again; FIRE is the 5 key, which answers yes.
    canvas.setState(0);
    press(FIRE);
    assertTrue(waitFor(() -> get("state") == 2));
    assertEquals(0, get("pressedKey"));
    assertEquals(50, sound().volume);
    assertTrue(waitFor(MenuTest::musicPlaying));
  }

  @Test
  public void a2_titleOpensTheMainMenuOnAnyKeyOnceTheStripIsIn()
  {
    // The title takes a key only once tick has reached the width of image 2.
    assertTrue(waitFor(() -> get("tick") == image(2).getWidth()));
    press(RIGHT);
    assertEquals(3, get("state"));
    assertEquals(0, get("menuState"));
  }

  @Test
  public void a3_mainMenuWrapsAndOpensTheCarMenu()
  {
    // From item 0, UP wraps to the last of the six items, and DOWN wraps back.
    press(UP);
    assertEquals(5, get("menuIndex"));
    press(DOWN);
    assertEquals(0, get("menuIndex"));
    press(FIRE);
    assertEquals(11, get("menuState"));
    press(RIGHT_SOFT);
    assertEquals(0, get("menuState"));
  }

  @Test
  public void a4_soundScreenStepsTheVolumeAndStopsAndRestartsTheMusic()
  {
    pressAll(DOWN, FIRE);
    assertEquals(3, get("menuState"));
    // Each step is 6: 50 becomes 56, and ten LEFT presses would give -4, which setVolume clamps to
    // 0.
    press(RIGHT);
    assertEquals(56, sound().volume);
    for (int i = 0; i < 10; i++)
      press(LEFT);
    assertEquals(0, sound().volume);
    assertFalse(musicPlaying());
    press(RIGHT);
    assertEquals(6, sound().volume);
    assertTrue(waitFor(MenuTest::musicPlaying));
    press(RIGHT_SOFT);
    assertEquals(0, get("menuState"));
  }

  @Test
  public void a5_helpAndAboutAreWrappedAndScroll()
  {
    pressAll(DOWN, DOWN, FIRE);
    assertEquals(4, get("menuState"));
    String[] lines = (String[]) field(canvas, "helpLines");
    for (int i = 0; i < lines.length; i++)
      assertTrue(lines[i], DriveCanvas.font.stringWidth(lines[i]) <= 210);
    // UP at the top keeps the offset at 0, so two DOWN presses give 2.
    pressAll(UP, DOWN, DOWN);
    assertEquals(2, get("scrollOffset"));
    for (int i = 0; i < lines.length; i++)
      press(DOWN);
    // Scrolling stops at lines.length - 8.
    assertEquals(lines.length - 8, get("scrollOffset"));
    pressAll(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
    assertEquals(5, get("menuState"));
    assertTrue(((String[]) field(canvas, "aboutLines")).length > 1);
    press(RIGHT_SOFT);
    assertEquals(0, get("menuState"));
  }

  @Test
  public void a6_carMenuChoosesOnlyUnlockedCarsAndKeepsTheCursorsCar()
  {
    press(FIRE);
    assertEquals(1, DriveCanvas.unlockedCars[1]);
    assertEquals(0, DriveCanvas.unlockedCars[2]);
    pressAll(LEFT, LEFT);
    assertEquals(2, get("selectedCar"));
    // Car 2 is locked, so FIRE leaves the car menu open.
    press(FIRE);
    assertEquals(11, get("menuState"));
    pressAll(UP, DOWN, RIGHT, RIGHT, RIGHT);
    assertEquals(1, get("selectedCar"));
    // These two values animate toward car 1's bar widths, so the test waits for them.
    assertTrue(waitFor(() -> get("cursorSlot") == Vehicle.stats[1][9] && get("textScroll") == Vehicle.stats[1][12]));
    pressAll(RIGHT_SOFT, FIRE);
    assertEquals(1, get("selectedCar"));
    press(FIRE);
    assertEquals(12, get("menuState"));
  }

  @Test
  public void a7_sceneMenuScrollsAndStartsOnlyUnlockedScenes()
  {
    // Scene names are trackNames[i % 5] plus the round number, so this is track 0 in round 1.
    assertEquals("\u0413\u043e\u0440\u043e\u0434 1", field(canvas, "sceneName"));
    pressAll(RIGHT, RIGHT, RIGHT, RIGHT);
    assertEquals(4, get("selectedScene"));
    assertEquals(2, get("cursorSlot"));
    assertEquals(2, get("firstSlot"));
    assertEquals("\u0413\u043e\u0440\u044b 1", field(canvas, "sceneName"));
    // Scene 4 is not unlocked, so the game stays in state 3.
    press(FIRE);
    assertEquals(3, get("state"));
    pressAll(RIGHT_SOFT, RIGHT_SOFT);
    assertEquals(0, get("menuState"));
  }

  @Test
  public void a8_moreGamesGoesBack()
  {
    pressAll(UP, UP, FIRE);
    assertEquals(13, get("menuState"));
    press(RIGHT_SOFT);
    assertEquals(0, get("menuState"));
  }

  @Test
  public void a9_exitGoesBackOrAsksToDownloadAndCloses()
  {
    pressAll(UP, FIRE);
    assertEquals(6, get("menuState"));
    press(RIGHT_SOFT);
    assertEquals(0, get("menuState"));
    pressAll(UP, FIRE, FIRE);
    // The first FIRE opens the exit screen and the second raises the download prompt.
    assertEquals(Boolean.TRUE, field(canvas, "showDownloadPrompt"));
    press(FIRE);
    assertTrue(downloadRequestedAndClosed());
  }
}
