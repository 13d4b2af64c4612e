/*
 * Drives one running game through races on scene 0 and checks what the player sees at each step.
 * The tests run in name order, so each one starts from the screen and race the previous test left
 * behind. That covers loading, the countdown, wrecks at the road edge, collisions, traffic,
 * spawns, the finish, the pause menu, time up, hiding the game and picking a scene. startRace,
 * freeze and place share the static car and DriveCanvas's startDelay and screenY. freeze holds the
 * car with a huge startDelay, so tests that need the car to move set startDelay back to 0 after
 * setting it up.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Races on scene 0 (track 0, round 0) with car 0, in the order a player meets their parts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends Game
{
  /**
   * Set by startRace or b2 and reused by later tests, which carry on with the race already
   * running.
   */
  static Car car;

  @BeforeClass
  public static void startGame()
  {
    start();
    press(RIGHT_SOFT);
    // Every later test starts from state 2, so startup fails here if the right soft key does not
    // reach it.
    assertTrue(waitFor(() -> get("state") == 2));
  }

  static Enemy[] enemies()
  {
    return (Enemy[]) field(canvas, "enemies");
  }

  static int[] spawnedCounts()
  {
    // Per-segment spawn counts: freeze sets them all to 99, and b7 puts one back to 0 and waits
    // for it to grow.
    return (int[]) field(canvas, "spawnedCounts");
  }

  // From the title or the main menu to a race on the scene under the cursor, past its countdown.
  static void startRace()
  {
    // Four FIRE presses reach state 4, and car is read after that so it refers to the car of this
    // race.
    pressAll(FIRE, FIRE, FIRE, FIRE);
    assertTrue(waitFor(() -> get("state") == 4));
    car = canvas.car;
    // A negative speed moves the car up the track, to lower y, so this waits for the countdown to
    // end.
    assertTrue(waitFor(() -> car.speed < 0));
  }

  // Holds the car (the start delay), ends all traffic and marks every spawn entry done.
  static void freeze()
  {
    DriveCanvas.startDelay = 1000000;
    // With 99 in every entry, no segment spawns new traffic while a test sets up its own.
    Arrays.fill(spawnedCounts(), 99);
    for (Enemy enemy : enemies())
      enemy.remove();
  }

  // Puts the held car on a straight piece of track 0 whose road runs from x 40 to 200.
  static void place()
  {
    freeze();
    // State 0 and mode 1 are what the car returns to after a throw and a recovery in b5, so this
    // starts each test from normal driving.
    car.state = 0;
    car.setMode(1);
    car.x = 120;
    car.y = 18000;
    // The view sits 280 above the car, so screenY is 17720 for a car at y 18000.
    DriveCanvas.screenY = 18000 - 280;
  }

  @Test
  public void b1_loadingShowsProgressUntilTheRaceIsBuilt()
  {
    press(FIRE);
    // Right after the last press the state is 6, before the race is built.
    pressAll(FIRE, FIRE, FIRE);
    assertEquals(6, get("state"));
    assertTrue(waitFor(() -> get("state") == 4));
    // In state 4 the track tiles and vehicle images are loaded, and the car stands at the track's
    // start x.
    assertNotNull(Track.tiles[1]);
    assertNotNull(Vehicle.images[14]);
    assertEquals(canvas.track.start[0], canvas.car.x);
  }

  @Test
  public void b2_countdownHoldsClockAndCarThenTheCarSetsOffAndTheViewFollows()
  {
    car = canvas.car;
    Effect countdown = (Effect) field(canvas, "countdown");
    assertTrue(countdown.isActive());
    assertTrue(waitFor(() -> !countdown.isActive()));
    assertEquals(canvas.track.start[1], car.y);
    assertEquals(100, get("timeLeft"));
    // Car 0 then reaches its top speed, stats[0][1], negated because it drives up the track.
    assertTrue(waitFor(() -> car.speed == -Vehicle.stats[0][1]));
    freeze();
    sleep(100);
    // The view follows the car: screenY is car.y - start y + 40000, so moving the car by d moves
    // the view by d.
    assertEquals(car.y - (canvas.track.start[1] - 40000), DriveCanvas.screenY);
    DriveCanvas.startDelay = 0;
  }

  @Test
  public void b3_leavingTheRoadWrecksTheCarAndPutsItBackInsideAndDownBrakes()
  {
    place();
    DriveCanvas.startDelay = 0;
    // Steering right from x 120 takes the car over the border at 200 into mode 4, a wreck.
    canvas.keyPressed(RIGHT);
    assertTrue(waitFor(() -> car.mode == 4));
    canvas.keyReleased(RIGHT);
    assertEquals(1, car.side);
    assertEquals(200, car.edgePoint[0]);
    assertTrue(waitFor(() -> !car.isActive()));
    assertTrue(waitFor(car::isActive));
    // After the wreck it reappears two car widths inside the right edge, then speeds up again
    // until holding DOWN brakes it to 0.
    assertEquals(200 - 2 * car.width, car.x);
    assertTrue(waitFor(() -> car.speed == -car.maxSpeed));
    canvas.keyPressed(DOWN);
    assertTrue(waitFor(() -> car.speed == 0));
    canvas.keyReleased(DOWN);
  }

  @Test
  public void b4_findTrackEdgeOnStraightAndSlantedBorders()
  {
    // The new Enemy is only a probe whose side findTrackEdge sets.
    Enemy probe = new Enemy(canvas);
    // Piece 0 is straight with the road from 40 to 200.
    int y = canvas.track.segmentY[0] + 500;
    // Inside the road the result is null and side is -1. Just outside, the result is the border
    // point at the same y: x 40 with side 0, or x 200 with side 1.
    assertNull(canvas.findTrackEdge(probe, 120, y));
    assertEquals(-1, probe.side);
    assertArrayEquals(new int[] { 40, y }, canvas.findTrackEdge(probe, 39, y));
    assertEquals(0, probe.side);
    assertArrayEquals(new int[] { 200, y }, canvas.findTrackEdge(probe, 201, y));
    assertEquals(1, probe.side);
    // Piece 4 bends left: from 0..160 at its top to 39..199 at its bottom.
    int top = canvas.track.segmentY[4];
    assertArrayEquals(new int[] { 0, top + 1 }, canvas.findTrackEdge(probe, -1, top + 1));
    assertNull(canvas.findTrackEdge(probe, 20, top + 1));
    // By depth 960 the left border has moved to 39, so x 20 is now outside and is returned as 39.
    assertArrayEquals(new int[] { 39, top + 960 }, canvas.findTrackEdge(probe, 20, top + 960));
    assertArrayEquals(new int[] { 199, top + 960 }, canvas.findTrackEdge(probe, 200, top + 960));
    assertEquals(1, probe.side);
    // Piece 8, the mirrored tile, bends right: from 40..200 at its top to 1..161 at its bottom.
    top = canvas.track.segmentY[8];
    assertArrayEquals(new int[] { 40, top + 1 }, canvas.findTrackEdge(probe, 30, top + 1));
    // Here the left border has moved toward 1, so x 30 is inside and the result is null.
    assertNull(canvas.findTrackEdge(probe, 30, top + 960));
  }

  @Test
  public void b5_collisionsThrowTheCarAddTimeOrWreckItWhereItHit()
  {
    Enemy enemy = enemies()[0];
    place();
    // An enemy just above the car, at x 130 to its right, throws the car into mode 2.
    enemy.spawn(0, 0, 130, 17990, 0, 0);
    assertTrue(waitFor(() -> car.mode == 2));
    // The car is thrown left at five sixths of steerSpeed, so a steerSpeed of 12 gives -10, while
    // the enemy is pushed right by 2.
    assertEquals(-(car.steerSpeed * 5 / 6), car.lateralSpeed);
    assertEquals(2, enemy.pushX);
    enemy.remove();
    DriveCanvas.startDelay = 0;
    // With the delay off, the car goes through mode 3 and back to mode 1.
    assertTrue(waitFor(() -> car.mode == 3));
    assertTrue(waitFor(() -> car.mode == 1));
    assertTrue(car.isActive());

    place();
    int time = get("timeLeft");
    // With 11 in the second argument, the enemy disappears on contact and timeLeft rises by at
    // least 9.
    enemy.spawn(0, 11, 120, 17990, 0, -8);
    assertTrue(waitFor(() -> !enemy.isActive()));
    assertTrue(get("timeLeft") >= time + 9);

    place();
    enemy.spawn(0, 12, 120, 17990, 0, -8);
    assertTrue(waitFor(() -> car.mode == 4));
    // With 12 the car wrecks where it stands, and it is put back at that same point, not moved in
    // from an edge.
    assertArrayEquals(new int[] { 120, 18000 }, car.crashPoint);
    DriveCanvas.startDelay = 0;
    assertTrue(waitFor(() -> !car.isActive()));
    assertTrue(waitFor(car::isActive));
    assertEquals(120, car.x);
    assertEquals(18000, car.y);
  }

  @Test
  public void b6_trafficKeepsInsideButPushedIntoABorderWrecksAndScoresOnce()
  {
    Enemy[] enemies = enemies();
    place();
    enemies[1].spawn(0, 0, 30, 17800, 0, -8);
    // An enemy spawned left of the border is kept inside, at 40 plus half its width, and it stays
    // in mode 0.
    assertTrue(waitFor(() -> enemies[1].x == 40 + enemies[1].width / 2));
    assertEquals(0, enemies[1].mode);
    // Every slot is set to type 0, so the score gained is stats[0][0].
    for (Enemy enemy : enemies)
      enemy.type = 0;
    int score = get("score");
    enemies[0].spawn(0, 0, 41, 17800, 0, -8);
    enemies[0].pushX = -2;
    enemies[0].pushed = true;
    // Pushed left from x 41, one past the border, it wrecks and is removed, and the score rises by
    // exactly one stats[0][0].
    assertTrue(waitFor(() -> enemies[0].mode == 4));
    assertTrue(waitFor(() -> !enemies[0].isActive()));
    assertEquals(score + Vehicle.stats[0][0], get("score"));
  }

  @Test
  public void b7_spawnsFollowTheRound() throws ReflectiveOperationException
  {
    // Segment 3 of track 0: a car (column 0) and an obstacle (column 3, none in round 0).
    for (int round = 0; round < 2; round++)
    {
      freeze();
      set(canvas, "round", round);
      // Segment 3 comes into view once screenY is 10 past its top. With a segmentHeight of h, that
      // is 3h + 10.
      DriveCanvas.screenY = 3 * canvas.track.segmentHeight + 10;
      spawnedCounts()[3] = 0;
      assertTrue(waitFor(() -> spawnedCounts()[3] > 0));
      // The pause lets every entry of the segment spawn before they are counted.
      sleep(100);
      int[] types = new int[2];
      int count = 0;
      for (Enemy enemy : enemies())
      {
        if (enemy.isActive())
          types[count++] = enemy.type;
      }
      // Round 0 gives one type-0 car. Round 1 gives a type-1 car plus the type-12 obstacle.
      assertArrayEquals(round == 0 ? new int[] { 0, 0 } : new int[] { 1, 12 }, types);
      assertEquals(round + 1, count);
    }
    set(canvas, "round", 0);
  }

  @Test
  public void b8_finishOpensTheSceneMenuWithTheNextSceneUnlocked()
  {
    place();
    // The car starts 100 past finishY + height at full speed, so it crosses the finish line.
    car.y = canvas.track.finishY + car.height + 100;
    car.speed = -car.maxSpeed;
    DriveCanvas.startDelay = 0;
    assertTrue(waitFor(() -> DriveCanvas.finished));
    // Speed is -maxSpeed, so y ends at finishY + height + maxSpeed. A maxSpeed of 8 gives finishY
    // + height + 8.
    assertEquals(canvas.track.finishY + car.height - car.speed, car.y);
    assertTrue(waitFor(() -> get("state") == 3 && DriveCanvas.unlockedScenes[1] == 1));
    assertEquals(12, get("menuState"));
    sleep(100);
    // Painting the scene menu once, on an offscreen image, checks that painting it does not throw.
    canvas.paint(Image.createImage(DriveCanvas.screenWidth, DriveCanvas.screenHeight).getGraphics());
  }

  @Test
  public void b9_pauseMenuResumesSetsSoundShowsHelpAndQuitsWithSavedProgress()
  {
    pressAll(RIGHT, FIRE);
    assertTrue(waitFor(() -> get("state") == 4));
    // The right soft key pauses (gameState 2) and FIRE resumes (0).
    press(RIGHT_SOFT);
    assertEquals(2, get("gameState"));
    press(FIRE);
    assertEquals(0, get("gameState"));
    // The first pause entry below the top is pauseState 3, where RIGHT raises the volume to 6. The
    // next entry is pauseState 4.
    pressAll(RIGHT_SOFT, DOWN, FIRE);
    assertEquals(3, get("pauseState"));
    press(RIGHT);
    assertEquals(6, ((Sound) field(canvas, "sound")).volume);
    pressAll(RIGHT_SOFT, DOWN, FIRE);
    assertEquals(4, get("pauseState"));
    pressAll(RIGHT_SOFT, UP, FIRE);
    QuitDialog dialog = (QuitDialog) field(canvas, "quitDialog");
    assertTrue(dialog.isOpen());
    press(RIGHT_SOFT);
    assertFalse(dialog.isOpen());
    assertEquals(2, get("gameState"));
    // Quitting goes to state 3 with menuState 0.
    pressAll(FIRE, LEFT_SOFT);
    assertEquals(3, get("state"));
    assertEquals(0, get("menuState"));
    // A new start (state 1) loads what the race start and the quit saved.
    DriveCanvas.unlockedScenes[1] = 0;
    canvas.setState(1);
    assertEquals(1, DriveCanvas.unlockedScenes[1]);
  }

  @Test
  public void c1_timeUpBrakesToAStopAndRetriesOrLeaves() throws ReflectiveOperationException
  {
    startRace();
    freeze();
    DriveCanvas.startDelay = 0;
    set(canvas, "timeLeft", 0);
    // With the clock at 0, the car brakes to a stop and gameState becomes 4.
    assertTrue(waitFor(() -> DriveCanvas.timeUp));
    assertTrue(waitFor(() -> get("gameState") == 4));
    assertEquals(0, car.speed);
    // The left soft key restarts the race with 100 on the clock, so the new race's car is read
    // from canvas.
    press(LEFT_SOFT);
    assertTrue(waitFor(() -> get("state") == 4 && get("timeLeft") == 100));
    assertTrue(waitFor(() -> canvas.car.speed < 0));
    set(canvas, "timeLeft", 0);
    assertTrue(waitFor(() -> get("gameState") == 4));
    // The right soft key leaves to the main menu instead.
    press(RIGHT_SOFT);
    assertEquals(3, get("state"));
    assertEquals(0, get("menuState"));
  }

  @Test
  public void c2_hiddenGamePausesAndAnyKeyResumesTheRace()
  {
    startRace();
    // Hiding the game gives state 5, and the car stays still while it is hidden.
    canvas.hideNotify();
    assertEquals(5, get("state"));
    int y = car.y;
    sleep(200);
    assertEquals(y, car.y);
    // Any key resumes the same car object, which drives on.
    canvas.keyPressed(FIRE);
    assertTrue(waitFor(() -> get("state") == 4));
    canvas.keyReleased(FIRE);
    assertSame(car, canvas.car);
    assertTrue(waitFor(() -> car.y < y));
  }

  @Test
  public void c3_scenesSetTheirOwnRoundAndTwentyShowsTheEnding() throws ReflectiveOperationException
  {
    // Scene 7 sets round 1 and scene 1 sets round 0, and each must reach state 4 before the next
    // startTrack call.
    canvas.startTrack(7, 0);
    assertEquals(1, get("round"));
    assertTrue(waitFor(() -> get("state") == 4));
    canvas.startTrack(1, 0);
    assertEquals(0, get("round"));
    assertTrue(waitFor(() -> get("state") == 4));
    canvas.startTrack(20, 0);
    assertEquals(3, get("gameState"));
    Image screen = Image.createImage(DriveCanvas.screenWidth, DriveCanvas.screenHeight);
    canvas.paint(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
    // Scene 20 gives gameState 3, and the pixel at (5,5) is 0x205080 with alpha masked off.
    assertEquals(0x205080, pixel[0] & 0xffffff);
  }
}
