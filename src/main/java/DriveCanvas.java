/*
 * Runs a MIDP racing game on one canvas. The constructor starts a thread whose run loop handles
 * keys, calls update for per-frame logic, then repaints synchronously, about every 33 ms.
 * keyPressed and keyReleased run on the UI thread and record one-shot and held key bits, which the
 * loop's handlers read. A top-level state picks the screen (start screen, splash, menus, race,
 * interruption, loading bar, a text screen), and menuState, gameState and pauseState pick the
 * sub-screen within the menus and the race. Entering a state loads images into the shared images
 * array and nulls those the next screen does not draw; the race itself is built by initState only
 * once Loader.loading turns false. During a race updateGame spawns enemies from per-segment
 * tables, runs the clock, moves the car by its mode and resolves collisions, while startTrack
 * moves play between tracks and rounds.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the Runnable for its own game thread; most screen and race state sits in static fields
 * that every instance shares.
 */
public final class DriveCanvas extends Canvas
  implements Runnable
{
  /**
   * Top-level screen: 0 start screen, 1 music setup, 2 splash, 3 menus, 4 race, 5 shown after
   * hideNotify, 6 loading bar, 7 a one-line text screen that returns to the splash on key 8192.
   * State 1 moves straight on to 2 inside initState.
   */
  private static int state;
  /**
   * Sub-screen of state 3: 0 main list, 3 volume, 4 help, 5 aboutLines page, 6 exit prompt, 11 car
   * grid, 12 scene picker, 13 the prompt drawn by paintDownloadPrompt. It is assigned only after
   * setMenuState has prepared that screen's data.
   */
  private static int menuState;
  /**
   * Race sub-screen: 0 racing, 2 pause menu, 3 and 4 full-screen overlays (round limit reached,
   * time out), 5 set when the car passes the top of the world. Only 0 runs updateGame.
   */
  private static int gameState;
  /**
   * Pause sub-screen used while gameState is 2: 0 pause list, 3 volume, 4 help.
   */
  private static int pauseState;
  /**
   * Bit of the most recent press. consumeKey clears it, and so does any key release; a newer press
   * overwrites one that was not yet consumed.
   */
  private static int pressedKey;
  /**
   * Bits of every key currently down: set on press, cleared per key on release, and read by
   * isKeyHeld for steering and braking.
   */
  private static int heldKeys;
  private static int keyHistory;
  /**
   * Cursor of whichever list is on screen; the main menu and the pause menu share it, and many
   * screen changes reset it to 0.
   */
  private static int menuIndex;
  /**
   * World coordinates of the view's top-left corner; initState places the view so that screenY
   * plus screenHeight equals 40320 at race start.
   */
  public static int screenX;
  public static int screenY;
  /**
   * screenHeight is fixed at 320 in the constructor, not read from the canvas, so all layout
   * assumes a 320 px tall screen.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Loop flag. Clearing it ends run, and run then calls the MIDlet's exit.
   */
  private static boolean running;
  public static Font font;
  /**
   * Loading bar fill in the range 0..200; paint draws loadProgress/200 of the fill image's width.
   */
  private static int loadProgress;
  /**
   * Amount added to loadProgress each frame. It starts at 10 and grows by 2 per frame once the
   * loader has finished.
   */
  private static int loadStep;
  /**
   * Menu and HUD-frame images indexed by their /menu/N.png file number, so a slot holds that file
   * or null. Transitions null the slots the next screen does not draw, so only the current
   * screen's images stay referenced.
   */
  private static Image[] images;
  /**
   * Help text wrapped at 210 px. It is rebuilt each time help opens, from the main menu or from
   * the pause menu.
   */
  private static String[] helpLines;
  private static String[] aboutLines;
  /**
   * Index of the first help or about line on screen, kept in the range 0..lines.length -
   * visibleLines by stepIndex.
   */
  private int scrollOffset = 0;
  /**
   * Number of lines drawn at once: 8, or fewer when the text wraps to fewer lines, so the draw
   * loops stay inside the array.
   */
  private int visibleLines;
  /**
   * Car grid cursor over 3 rows and 4 columns, giving selectedCar = row * 4 + column in 0..11.
   * Index 11 fails the selectedCar < 11 checks, so it shows no stat bars and cannot be chosen.
   */
  private int carRow;
  private int carColumn;
  /**
   * Car chosen in the grid; initState copies its Car.stats row into the race car.
   */
  private int selectedCar;
  // Scene menu cursor and animation values; the car menu reuses them as animated stat bar widths.
  private int cursorSlot;
  /**
   * Scene shown in the leftmost of the three thumbnails, so the picker displays scenes
   * firstSlot..firstSlot+2.
   */
  private int firstSlot;
  /**
   * Popup height in the scene picker, growing 5 px per frame up to its image height. It is reset
   * to 0 whenever the scene changes, so the popup opens again.
   */
  private int popupHeight;
  /**
   * Pixels the scene description has scrolled left; it wraps to 0 once it reaches the text's
   * width.
   */
  private int textScroll;
  /**
   * Scene under the cursor, 0..19; this index is also what startTrack receives.
   */
  private int selectedScene;
  /**
   * Per-car unlock flags of 0 or 1; setMenuState only ever sets entries to 1.
   */
  static int[] unlockedCars;
  /**
   * Per-scene unlock flags. The constructor sets scene 0, and setMenuState(12) opens more as
   * trackIndex and round grow.
   */
  static int[] unlockedScenes;
  private static String sceneName;
  private static String sceneDescription;
  /**
   * Total points, raised only by addScore and drawn in the race panel.
   */
  private static int score;
  /**
   * Number of times the scene index has wrapped past Track.tracks. It picks the column of
   * Enemy.typeTable, and a value of 4 or more ends play with gameState 3.
   */
  private static int round;
  /**
   * Track being raced; startTrack reduces it below Track.tracks.length before a race is loaded.
   */
  public static int trackIndex;
  /**
   * Whether music was on, so that leaving the interruption screen restarts it.
   */
  private boolean musicOn;
  private Sound sound;
  /**
   * Confirmation dialog opened from the pause list's last item; while it is open it receives the
   * pause keys.
   */
  private QuitDialog quitDialog = new QuitDialog();
  public Track track;
  public Car car;
  /**
   * Fixed pool of 10 enemies. A slot is free when its state is -1 (see findFreeSlot).
   */
  private Enemy[] enemies = new Enemy[10];
  /**
   * Pool of 10 effects, reused the same way; initState places one decoration effect here at race
   * start.
   */
  public Effect[] effects = new Effect[10];
  /**
   * Start countdown. While it is active, updateGame stops right after spawning.
   */
  private Effect countdown;
  /**
   * Frame counter reused per screen: slide-in offset on the splash and main menu, blink phase in
   * the car grid, and the 20-frame respawn wait in the race. initState resets it to 0.
   */
  private int tick = 0;
  /**
   * Frames since the clock last dropped; timeLeft falls by one when this passes 35.
   */
  private int timeTicks;
  /**
   * Seconds left, starting at 100 and drawn as three digits; collecting an enemy of type 11 adds
   * 10.
   */
  private int timeLeft = 100;
  /**
   * Fraction digits shown next to the clock; they rise by 3 per frame and wrap to 0 once above
   * 100.
   */
  private int timeFraction;
  /**
   * Frames before the car may move; set to 20 for each race.
   */
  static int startDelay;
  /**
   * Frames the car stays frozen after being put back on the road.
   */
  static int crashDelay;
  /**
   * Frames until the scene picker opens after the finish. The value -1 means the finish line has
   * not been reached, and updateGame tests for exactly that.
   */
  static int finishDelay;
  /**
   * finished stops the clock and the timeout check; timeUp stops acceleration and makes the car
   * brake each frame.
   */
  static boolean finished;
  static boolean timeUp;
  /**
   * HUD images from /statebar/0..9.png, filled by loadStatusImages; paintGame draws from all ten.
   */
  private static Image[] statusImages;
  private static Image extraImage;
  /**
   * Full-screen picture for gameState 3 or 4, replaced each time one of them is entered.
   */
  private static Image overlayImage;
  /**
   * Second stage of the exit prompt. Once it is set, confirm opens the browser and back ends the
   * loop.
   */
  private static boolean showDownloadPrompt;
  /**
   * Vertical correction of the progress marker, set for tracks 0 and 2.
   */
  private int mapOffset = 0;
  /**
   * For each segment of the track, how many spawn entries have been handled; entries below the
   * count are skipped.
   */
  private static int[] spawnedCounts;
  /**
   * State to return to after an interruption; hideNotify never stores 5 here.
   */
  private int stateBeforePause;

  static
  {
    // Created before the other statics are set; states 0 and 1 then rely on StartScreen's static
    // members.
    new StartScreen();
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    loadStep = 10;
    images = new Image[31];
    helpLines = null;
    aboutLines = null;
    unlockedCars = new int[11];
    unlockedScenes = new int[20];
    score = 0;
    trackIndex = 0;
    // -1 marks that the finish has not yet been crossed.
    finishDelay = -1;
    statusImages = new Image[10];
  }

  public DriveCanvas()
  {
    // Full screen mode is requested first, so the later getWidth call reports the full-screen
    // width.
    setFullScreenMode(true);
    // State 0 is in place before the loop starts, so its first frames already go to the start
    // screen.
    setState(0);
    System.out.println("<start thread>");
    running = true;
    new Thread(this).start();
    screenWidth = getWidth();
    screenHeight = 320;
    this.sound = new Sound();
    // Scene 0 is open from the start, and since flags are never cleared the picker always has a
    // playable entry.
    unlockedScenes[0] = 1;
  }

  /**
   * Changes the top-level state. Every state except 4 is set up at once by initState. State 4
   * first shows the loading screen (state 6), and update calls initState(4) once Loader.loading is
   * false; while a load is running, a second request for 4 returns without any change. Exceptions
   * are printed, not thrown.
   */
  public final void setState(int newState)
  {
    try
    {
      System.out.println("<change state:" + newState + ">");
      switch (newState)
      {
      case 4:
        if (!Loader.loading)
        {
          // The game screen is prepared on a loader thread while the progress bar is shown.
          Loader loader = new Loader(this);
          // targetState tells update which state to enter when loading ends. loading is set before
          // the thread starts, so update cannot see a finished load before this one has begun.
          Loader.targetState = newState;
          Loader.loading = true;
          new Thread(loader).start();
          // The loop now draws the progress bar until update completes the change.
          state = 6;
          break;
        }
        return;
      default:
        initState(newState);
        return;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Sets the state and prepares it: loads and frees images, resets counters and, for state 4,
   * builds the whole race. It runs directly from setState, or from update after loading. Case 3
   * falls through into case 6 to reset menuIndex.
   */
  private void initState(int newState)
  {
    // tick is per screen, so each screen starts its animation from 0.
    this.tick = 0;
    state = newState;
    switch (state)
    {
    case 0:
      return;
    case 1:
      // State 1 only chooses whether music plays and then moves to state 2 at once.
      // QuitDialog.load runs after the nested setState has already loaded the splash images.
      if (StartScreen.soundEnabled)
      {
        this.musicOn = true;
        this.sound.setVolume(50);
        if (this.musicOn)
          this.sound.play(0, -1);
        setState(2);
      }
      else
      {
        this.musicOn = false;
        this.sound.setVolume(0);
        setState(2);
      }
      QuitDialog.load();
      return;
    case 2:
      // Splash images: 0 is the centred background, 2 slides in from the right, and 1 blinks once
      // 2 has stopped.
      images[0] = Util.loadImage("/menu/0.png");
      images[1] = Util.loadImage("/menu/1.png");
      images[2] = Util.loadImage("/menu/2.png");
      return;
    case 3:
      // Splash and car/scene images are released. The main menu images (3, 4), the shared
      // background 5, and 21..27 are loaded; 21..27 are used by the pause, bottom bar, loading,
      // volume and exit screens.
      images[1] = null;
      images[2] = null;
      extraImage = null;
      overlayImage = null;
      images[3] = Util.loadImage("/menu/3.png");
      images[4] = Util.loadImage("/menu/4.png");
      images[5] = Util.loadImage("/menu/5.png");
      images[6] = null;
      images[7] = null;
      images[8] = null;
      images[9] = null;
      images[10] = null;
      images[11] = null;
      images[12] = null;
      images[13] = null;
      images[14] = null;
      images[15] = null;
      images[16] = null;
      images[17] = null;
      images[18] = null;
      images[19] = null;
      images[20] = null;
      images[21] = Util.loadImage("/menu/21.png");
      images[22] = Util.loadImage("/menu/22.png");
      images[23] = Util.loadImage("/menu/23.png");
      images[24] = Util.loadImage("/menu/24.png");
      images[25] = Util.loadImage("/menu/25.png");
      images[26] = Util.loadImage("/menu/26.png");
      images[27] = Util.loadImage("/menu/27.png");
    // Reached by fall-through from case 3 as well as directly.
    case 6:
      menuIndex = 0;
      break;
    case 4:
    {
      // Menu-only images are freed. 5 and 21..26 stay loaded, because the pause screens, bottom
      // bar and loading bar draw them during the race.
      images[3] = null;
      images[4] = null;
      images[6] = null;
      images[7] = null;
      images[8] = null;
      images[9] = null;
      images[10] = null;
      images[11] = null;
      images[12] = null;
      images[13] = null;
      images[14] = null;
      images[15] = null;
      images[16] = null;
      images[17] = null;
      images[18] = null;
      images[19] = null;
      images[20] = null;
      images[27] = null;
      // All race flags and timers get the same values as for a first race, so a retry or the next
      // track starts from the same point.
      finishDelay = -1;
      crashDelay = 0;
      finished = false;
      timeUp = false;
      // 20 frames of standstill before updateGame lets the car act on its mode.
      startDelay = 20;
      this.tick = 0;
      this.timeLeft = 100;
      this.track = new Track(this);
      screenX = 0;
      // The view starts at the bottom of the world, with its lower edge at y 40320; for example
      // screenY is 40000 on the 320 px screen. The race runs toward smaller y.
      screenY = 40320 - screenHeight;
      this.car = new Car(this);
      System.out.println("screenX=" + screenX + ",screenY=" + screenY);
      // The selected car's Car.stats row fills in the car: column 1 top speed, 2 frames per speed
      // step, 3 steering speed, 4 spin time, 5 and 6 size.
      int carType = this.selectedCar;
      int startX = this.track.start[0];
      int startY = this.track.start[1];
      this.car.type = carType;
      this.car.x = startX;
      this.car.y = startY;
      this.car.bounceDir = 1;
      this.car.lateralSpeed = 0;
      this.car.speed = 0;
      this.car.braking = false;
      this.car.steerSpeed = Car.stats[carType][3];
      this.car.maxSpeed = Car.stats[carType][1];
      this.car.accelDelay = Car.stats[carType][2];
      this.car.spinTime = Car.stats[carType][4];
      this.car.width = Car.stats[carType][5];
      this.car.height = Car.stats[carType][6];
      this.car.state = 0;
      // The shadow starts 1 px right and 3 px below the car, the same offset updateGame keeps each
      // frame.
      this.car.shadow.start(2, startX + 1, startY + 3);
      // Pools are rebuilt for each race so nothing carries over from the last one. Every slot
      // holds an object, which findFreeSlot and the isActive loops rely on.
      for (int i = 0; i < this.enemies.length; i++)
        this.enemies[i] = new Enemy(this);
      for (int i = 0; i < this.effects.length; i++)
        this.effects[i] = new Effect();
      this.countdown = new Effect();
      // One spawn counter per segment of this track's spawn table, all starting at 0.
      spawnedCounts = new int[Enemy.spawnTable[trackIndex].length];
      // The countdown starts first and holds back everything in updateGame except spawning until
      // it ends.
      this.countdown.start(1, 0, 0);
      int[] decorations = { 3, 4 };
      // One of two decoration effects is placed below the bottom edge of the view: type 3 at x +
      // 80 and 50 px down, or type 4 at x - 40 and 90 px down. If no slot is free, there is no
      // decoration.
      switch (Util.random(2))
      {
      case 0:
      {
        int slot = findFreeSlot(this.effects);
        if (slot >= 0)
          this.effects[slot].start(decorations[0], screenX + 80, screenY + screenHeight + 50);
        break;
      }
      case 1:
      {
        int slot = findFreeSlot(this.effects);
        if (slot >= 0)
          this.effects[slot].start(decorations[1], screenX - 40, screenY + screenHeight + 90);
        break;
      }
      default:
        break;
      }
      menuIndex = 0;
      return;
    }
    case 7:
      return;
    default:
      break;
    }
  }

  /**
   * Prepares a menu sub-screen and only then sets menuState, so paint never sees a new state
   * without its data. Values not listed only change menuState.
   */
  private void setMenuState(int newState)
  {
    switch (newState)
    {
    case 0:
      menuIndex = 0;
      break;
    case 3:
      menuIndex = 0;
      break;
    case 4:
      // Help text is wrapped at 210 px, breaking at '\n', and scrolling restarts from the top.
      this.scrollOffset = 0;
      helpLines = null;
      helpLines = Util.wrapText("\u041f\u0435\u0440\u0435\u0432\u0451\u043b \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439\nNightRider.\n\u0421\u0438\u043c\u0443\u043b\u044f\u0442\u043e\u0440 \u0438\u0433\u0440\u043e\u0432\u043e\u0433\u043e\n\u0433\u043e\u043d\u043e\u0447\u043d\u043e\u0433\u043e \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0430.\n\u0417\u0430\u0434\u0430\u0447\u0430 \u0434\u043e\u0435\u0445\u0430\u0442\u044c \u0434\u043e \u0444\u0438\u043d\u0438\u0448\u0430\n\u0437\u0430 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f,\n\u0438\u0437\u0431\u0435\u0433\u0430\u044f \u0441\u0442\u043e\u043b\u043a\u043d\u043e\u0432\u0435\u043d\u0438\u0439.\n\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0432\u0441\u0435 \u0442\u0440\u0430\u0441\u0441\u044b \u0438\n\u043c\u0430\u0448\u0438\u043d\u043a\u0438.\n\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c:\n4/6 - \u0432\u043b\u0435\u0432\u043e/\u0432\u043f\u0440\u0430\u0432\u043e.\n5/\u041e\u041a - \u0412\u044b\u0431\u043e\u0440.\n\u041f\u0440\u0430\u0432\u044b\u0439 \u0441\u043e\u0444\u0442 - \u043d\u0430\u0437\u0430\u0434.\n\u041b\u0435\u0432\u044b\u0439 \u0441\u043e\u0444\u0442 - \u0432\u044b\u0431\u043e\u0440.\n\u041f\u0440\u0438\u044f\u0442\u043d\u043e\u0439 \u0438\u0433\u0440\u044b",
          font, 210, '\n');
      // Clamp so that paint's loop over visibleLines lines starting at scrollOffset stays inside
      // helpLines; this also keeps the scroll maximum at 0 or more.
      this.visibleLines = 8;
      if (this.visibleLines > helpLines.length)
        this.visibleLines = helpLines.length;
      menuIndex = 0;
      break;
    case 5:
      this.scrollOffset = 0;
      aboutLines = Util.wrapText("\u043f\u0435\u0440\u0435\u0432\u0451\u043b \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439\nNightRider\n\u0417\u0430\u0445\u043e\u0434\u0438\u0442\u0435 \u043d\u0430 \u0444\u043e\u0440\u0443\u043c\u044b\nforum-one.example \u0438 forum-two.example\n\u0437\u0430 \u0434\u0440\u0443\u0433\u0438\u043c\u0438 \u0438\u0433\u0440\u0430\u043c\u0438\n\u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u043e\u043c \u044f\u0437\u044b\u043a\u0435.\n\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a:\nSunwave, \u041a\u0438\u0442\u0430\u0439 2011",
          font, 210, '\n');
      this.visibleLines = 8;
      if (this.visibleLines > aboutLines.length)
        this.visibleLines = aboutLines.length;
      menuIndex = 0;
      break;
    case 11:
      // Scene picker images 12..20 are released; car grid images 6..11 and the lock image 13 are
      // loaded.
      images[12] = null;
      images[13] = null;
      images[14] = null;
      images[15] = null;
      images[16] = null;
      images[17] = null;
      images[18] = null;
      images[19] = null;
      images[20] = null;
      images[6] = Util.loadImage("/menu/6.png");
      images[7] = Util.loadImage("/menu/7.png");
      images[8] = Util.loadImage("/menu/8.png");
      images[9] = Util.loadImage("/menu/9.png");
      images[10] = Util.loadImage("/menu/10.png");
      images[11] = Util.loadImage("/menu/11.png");
      images[13] = Util.loadImage("/menu/13.png");
      // selectedCar is rebuilt from the kept row and column, so the grid reopens on the last cell.
      // The stat bar widths restart from 0 and grow again.
      this.selectedCar = (this.carRow << 2) + this.carColumn;
      this.cursorSlot = 0;
      this.firstSlot = 0;
      this.popupHeight = 0;
      this.textScroll = 0;
      menuIndex = 0;
      // Car i unlocks when its Vehicle.stats column 13 is at most round; for example, a value of 1
      // opens once play has wrapped past the track table once. Entries are never cleared.
      for (int i = 0; i < unlockedCars.length; i++)
      {
        if (Vehicle.stats[i][13] <= round)
          unlockedCars[i] = 1;
      }
      break;
    case 12:
      // Car grid images are released before the scene picker's 12..20 are loaded; image 13 is
      // loaded again with them.
      images[6] = null;
      images[7] = null;
      images[8] = null;
      images[9] = null;
      images[10] = null;
      images[11] = null;
      images[13] = null;
      images[12] = Util.loadImage("/menu/12.png");
      images[13] = Util.loadImage("/menu/13.png");
      images[14] = Util.loadImage("/menu/14.png");
      images[15] = Util.loadImage("/menu/15.png");
      images[16] = Util.loadImage("/menu/16.png");
      images[17] = Util.loadImage("/menu/17.png");
      images[18] = Util.loadImage("/menu/18.png");
      images[19] = Util.loadImage("/menu/19.png");
      images[20] = Util.loadImage("/menu/20.png");
      this.selectedScene = 0;
      this.cursorSlot = 0;
      this.firstSlot = 0;
      this.popupHeight = 0;
      this.textScroll = 0;
      menuIndex = 0;
      // Scene i unlocks when i <= trackIndex + round * Track.tracks.length. With a 5-track table,
      // round 1 and trackIndex 2, scenes 0..7 are open.
      for (int i = 0; i < unlockedScenes.length; i++)
      {
        if (i <= trackIndex + round * Track.tracks.length)
          unlockedScenes[i] = 1;
      }
      // Loads the text for scene 0, matching selectedScene 0.
      selectSceneText(0);
      break;
    default:
      break;
    }
    menuState = newState;
  }

  /**
   * Sets the race sub-screen, loading the overlay first for 3 (round limit reached) or for 4 (time
   * out).
   */
  private void setGameState(int newState)
  {
    switch (newState)
    {
    case 3:
      overlayImage = Util.loadImage("/others/0.png");
      break;
    case 4:
      overlayImage = Util.loadImage("/others/1.png");
      break;
    default:
      break;
    }
    gameState = newState;
  }

  /**
   * Sets the pause sub-screen. The help page rebuilds its text and scroll the same way as the menu
   * help, since the pause help draws the same helpLines.
   */
  private void setPauseState(int newState)
  {
    switch (newState)
    {
    case 4:
      this.scrollOffset = 0;
      helpLines = null;
      helpLines = Util.wrapText("\u041f\u0435\u0440\u0435\u0432\u0451\u043b \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439\nNightRider.\n\u0421\u0438\u043c\u0443\u043b\u044f\u0442\u043e\u0440 \u0438\u0433\u0440\u043e\u0432\u043e\u0433\u043e\n\u0433\u043e\u043d\u043e\u0447\u043d\u043e\u0433\u043e \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0430.\n\u0417\u0430\u0434\u0430\u0447\u0430 \u0434\u043e\u0435\u0445\u0430\u0442\u044c \u0434\u043e \u0444\u0438\u043d\u0438\u0448\u0430\n\u0437\u0430 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f,\n\u0438\u0437\u0431\u0435\u0433\u0430\u044f \u0441\u0442\u043e\u043b\u043a\u043d\u043e\u0432\u0435\u043d\u0438\u0439.\n\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0432\u0441\u0435 \u0442\u0440\u0430\u0441\u0441\u044b \u0438\n\u043c\u0430\u0448\u0438\u043d\u043a\u0438.\n\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c:\n4/6 - \u0432\u043b\u0435\u0432\u043e/\u0432\u043f\u0440\u0430\u0432\u043e.\n5/\u041e\u041a - \u0412\u044b\u0431\u043e\u0440.\n\u041f\u0440\u0430\u0432\u044b\u0439 \u0441\u043e\u0444\u0442 - \u043d\u0430\u0437\u0430\u0434.\n\u041b\u0435\u0432\u044b\u0439 \u0441\u043e\u0444\u0442 - \u0432\u044b\u0431\u043e\u0440.\n\u041f\u0440\u0438\u044f\u0442\u043d\u043e\u0439 \u0438\u0433\u0440\u044b",
          font, 210, '\n');
      this.visibleLines = 8;
      if (this.visibleLines > helpLines.length)
        this.visibleLines = helpLines.length;
      menuIndex = 0;
      break;
    default:
      break;
    }
    pauseState = newState;
  }

  /**
   * Forgets all key state, so a key used on one screen does not act on the next.
   */
  private static void clearKeys()
  {
    pressedKey = 0;
    heldKeys = 0;
    keyHistory = 0;
  }

  /**
   * Returns true and clears the press only when the last press is exactly this bit. One press
   * satisfies one call, so a chain such as !consumeKey(a) && !consumeKey(b) stops at the first
   * match.
   */
  public static boolean consumeKey(int key)
  {
    if (pressedKey == key)
    {
      pressedKey = 0;
      return true;
    }
    return false;
  }

  /**
   * Tests the held mask, so several keys can be held and tested together; unlike consumeKey it
   * clears nothing.
   */
  public static boolean isKeyHeld(int key)
  {
    return (heldKeys & key) != 0;
  }

  private static boolean anyKeyPressed()
  {
    return pressedKey != 0;
  }

  /**
   * Runs on the UI thread: maps the code to a bit, stores it as the one-shot press and adds it to
   * the held mask. A code that maps to 0 still wipes any unconsumed press.
   */
  protected final void keyPressed(int keyCode)
  {
    try
    {
      int key = mapKey(keyCode);
      pressedKey = key;
      keyHistory |= key;
      heldKeys |= key;
    }
    catch (Exception ex)
    {
      System.out.println("ex  = " + ex);
    }
  }

  /**
   * Removes the key from the held mask and drops any unconsumed press, whichever key was pressed;
   * a press counts only if the loop reads it before the key is released.
   */
  protected final void keyReleased(int keyCode)
  {
    try
    {
      int key = mapKey(keyCode);
      heldKeys &= ~key;
      pressedKey = 0;
    }
    catch (Exception ex)
    {
    }
  }

  // Maps key codes to the internal key bit mask.
  private int mapKey(int keyCode)
  {
    // Number keys, star and pound have fixed bits. The bits for 2, 8, 4, 6 and 5 are the same ones
    // the UP, DOWN, LEFT, RIGHT and FIRE game actions return at the end, so keypad and direction
    // keys act alike. Codes matching nothing give 0.
    if (keyCode == Canvas.KEY_NUM5)
      return 16;
    if (keyCode == Canvas.KEY_NUM0)
      return 32;
    // Codes -6 and -7 give 4096 and 8192, which the handlers treat as confirm and back.
    if (keyCode == -6)
      return 4096;
    if (keyCode == -7)
      return 8192;
    if (keyCode == Canvas.KEY_NUM2)
      return 1;
    if (keyCode == Canvas.KEY_NUM8)
      return 2;
    if (keyCode == Canvas.KEY_NUM4)
      return 4;
    if (keyCode == Canvas.KEY_NUM6)
      return 8;
    if (keyCode == Canvas.KEY_NUM1)
      return 64;
    if (keyCode == Canvas.KEY_NUM3)
      return 128;
    if (keyCode == Canvas.KEY_NUM7)
      return 256;
    if (keyCode == Canvas.KEY_NUM9)
      return 512;
    if (keyCode == Canvas.KEY_STAR)
      return 1024;
    if (keyCode == Canvas.KEY_POUND)
      return 2048;
    switch (getGameAction(keyCode))
    {
    case Canvas.UP:
      return 1;
    case Canvas.LEFT:
      return 4;
    case Canvas.RIGHT:
      return 8;
    case Canvas.DOWN:
      return 2;
    case Canvas.FIRE:
      return 16;
    default:
      return 0;
    }
  }

  /**
   * Per-frame logic, called by run after key handling. Only the race in gameState 0 and the
   * loading screen change anything here; the menus move only on keys.
   */
  private void update()
  {
    switch (state)
    {
    case 0:
      StartScreen.update();
      return;
    case 1:
      return;
    case 2:
      return;
    case 3:
      return;
    case 4:
      switch (gameState)
      {
      case 0:
        updateGame();
        break;
      default:
        break;
      }
      return;
    case 5:
      return;
    case 6:
      try
      {
        System.gc();
        // Progress rises by loadStep per frame. While the loader is still running, reaching 200
        // knocks it back by one step, so the bar hovers just short of full. After the loader ends,
        // the step grows by 2 per frame (10, 12, 14, ...) and the bar fills faster.
        loadProgress += loadStep;
        if (!Loader.loading)
          loadStep += 2;
        if (loadProgress >= 200)
        {
          loadProgress = 200;
          // Once loading is done, the full bar is painted synchronously and held for half a second
          // before the target state is built.
          if (!Loader.loading)
          {
            repaint();
            serviceRepaints();
            try
            {
              Thread.sleep(500L);
            }
            catch (InterruptedException ex)
            {
              ex.printStackTrace();
            }
            try
            {
              initState(Loader.targetState);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            // Reset so that the next load starts from an empty bar.
            loadProgress = 0;
            loadStep = 10;
          }
          else
          {
            loadProgress -= loadStep;
          }
        }
        System.gc();
        return;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        break;
      }
    default:
      break;
    }
  }

  /**
   * Draws the current screen. The splash and main menu also advance their slide-in counter here,
   * so their animation speed follows the repaint rate.
   */
  protected final void paint(Graphics graphics)
  {
    graphics.setFont(font);
    switch (state)
    {
    case 0:
      StartScreen.paint(graphics);
      return;
    case 1:
      return;
    case 2:
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      // Image 2 slides in 30 px per frame from the right, and tick snaps to the image width once
      // less than 30 px remain. For a 200 px image: 30, 60 ... 180, then 200. run waits for that
      // exact value before a key can leave the splash.
      this.tick += 30;
      if (images[2].getWidth() - this.tick < 30)
      {
        this.tick = images[2].getWidth();
        // Image 1 is drawn only when the clock's milliseconds are not a multiple of 3, so it
        // flickers on and off from frame to frame.
        if (System.currentTimeMillis() % 3L != 0L)
          graphics.drawImage(images[1], screenWidth >> 1, screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
      }
      graphics.drawImage(images[2], screenWidth - this.tick, screenHeight - 50, Graphics.BOTTOM | Graphics.LEFT);
      return;
    case 3:
      paintMenu(graphics);
      return;
    case 4:
      graphics.setFont(font);
      switch (gameState)
      {
      case 0:
        paintGame(graphics);
        break;
      case 1:
        break;
      case 2:
        paintPause(graphics);
        break;
      // States 3 and 4 cover the screen with the overlay that setGameState loaded; gameState 1
      // draws nothing.
      case 3:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case 4:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      default:
        break;
      }
      return;
    case 5:
      // Interruption screen, shown until a key resumes play in run.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("\u043f\u0435\u0440\u0435\u0432\u0451\u043b NightRider", screenWidth >> 1,
          screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      return;
    case 6:
      try
      {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[5], (screenWidth - images[5].getWidth()) / 2,
            (screenHeight - images[5].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        // Bar frame image 24 is centred 50 px above the bottom edge. Fill image 25 is cut to
        // loadProgress/200 of its width and drawn 6 px right and 8 px down inside the frame; for
        // example, 100 of 200 shows half.
        int barX = (screenWidth - images[24].getWidth()) / 2;
        int barY = screenHeight - 50;
        graphics.drawImage(images[24], barX, barY, Graphics.TOP | Graphics.LEFT);
        Util.drawRegion(graphics, 0, 0, loadProgress * images[25].getWidth() / 200, images[25].getHeight(), barX + 6, barY + 8, 0,
            images[25]);
        return;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        break;
      }
    case 7:
      // run does not request repaints in state 7, so this screen is drawn only when the platform
      // asks for a paint.
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("\u0421\u0431\u0440\u043e\u0441", screenWidth - 3, screenHeight - 3,
          Graphics.BOTTOM | Graphics.RIGHT);
      return;
    default:
      break;
    }
  }

  /**
   * Draws the pause sub-screens. Volume and help end with the bottom bar; the pause list returns
   * before it because it draws its own cursor from image 23.
   */
  private void paintPause(Graphics graphics)
  {
    switch (pauseState)
    {
    case 0:
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The panel is two copies of image 21 side by side, the second drawn with drawRegion mode 1,
      // centred as a block twice the image's width.
      int width = images[21].getWidth();
      int height = images[21].getHeight();
      int left = (screenWidth - (images[21].getWidth() << 1)) / 2;
      int top = (screenHeight - images[21].getHeight()) / 2;
      Util.drawRegion(graphics, 0, 0, width, height, left, top, 0, images[21]);
      Util.drawRegion(graphics, 0, 0, width, height, left + width, top, 1, images[21]);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Cursor image 23 moves down 26 px per menuIndex step beside the item image 22.
      graphics.drawImage(images[22], left + 61, top + 48, Graphics.TOP | Graphics.LEFT);
      Util.drawRegion(graphics, 0, 0, images[23].getWidth(), images[23].getHeight(), left + 45, top + 50 + menuIndex * 26, 1,
          images[23]);
      // The quit dialog is painted last so it sits on top of the list.
      if (this.quitDialog.isOpen())
        this.quitDialog.paint(graphics);
      return;
    }
    case 1:
    case 2:
      return;
    case 3:
    {
      graphics.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16773120);
      graphics.drawString("\u0417\u0432\u0443\u043a", screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
      Image image = images[26];
      int left = (screenWidth - image.getWidth()) / 2;
      int top = (screenHeight - image.getHeight()) / 2;
      Util.drawRegion(graphics, 0, 0, 15, 10, left, top, 0, image);
      // Between a 15 px left cap and a 12 px right cap at x 129, the bar is cut to volume * 114 /
      // 90 px; volume 45 gives 57 px, and 90 fills the 114 px span.
      Util.drawRegion(graphics, 15, 0, this.sound.volume * 114 / 90, 10, left + 15, top, 0, image);
      Util.drawRegion(graphics, 129, 0, 12, 10, left + 129, top, 0, image);
      break;
    }
    case 4:
      graphics.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16773120);
      graphics.drawString("\u0421\u043f\u0440\u0430\u0432\u043a\u0430", screenWidth >> 1, 20,
          Graphics.TOP | Graphics.HCENTER);
      // Draws visibleLines lines starting from scrollOffset, one font height apart from y 50.
      for (int i = 0; i < this.visibleLines; i++)
        graphics.drawString(helpLines[i + this.scrollOffset], 15, 50 + i * font.getHeight(),
            Graphics.TOP | Graphics.LEFT);
      break;
    default:
      return;
    }
    paintBottomBar(graphics, false, true);
  }

  /**
   * Draws the menu sub-screen. Cases 11 and 12 also step their animation values here, so bars,
   * popups and scrolling text advance with the repaint rate.
   */
  private void paintMenu(Graphics graphics)
  {
    switch (menuState)
    {
    case 0:
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      // Menu panel image 4 slides in from the right like the splash image; the highlights appear
      // only after it has stopped at its full width.
      int menuX = screenWidth - this.tick;
      int menuY = screenHeight - images[4].getHeight() - 50;
      graphics.drawImage(images[4], menuX, menuY, Graphics.TOP | Graphics.LEFT);
      this.tick += 30;
      if (images[4].getWidth() - this.tick < 30)
      {
        this.tick = images[4].getWidth();
        // One rectangle of image 3 per item, cut at the item's y in the panel and drawn at the
        // same y on screen. There are six entries, so Util.menuItems may hold at most six items.
        int[][] highlights = { { 0, 0, 139, 22 }, { 0, 31, 139, 22 }, { 0, 62, 139, 22 }, { 0, 94, 139, 22 },
            { 0, 125, 139, 22 }, { 0, 156, 139, 22 } };
        for (int i = 0; i < Util.menuItems.length; i++)
        {
          if (menuIndex == i)
            Util.drawRegion(graphics, highlights[i][0], highlights[i][1], highlights[i][2], highlights[i][3], menuX,
                menuY + highlights[i][1], 0, images[3]);
        }
      }
      break;
    }
    case 3:
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16773120);
      graphics.drawString("\u0417\u0432\u0443\u043a", screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
      Image image = images[26];
      int left = (screenWidth - image.getWidth()) / 2;
      int top = (screenHeight - image.getHeight()) / 2;
      Util.drawRegion(graphics, 0, 0, 15, 10, left, top, 0, image);
      Util.drawRegion(graphics, 15, 0, this.sound.getVolume() * 114 / 90, 10, left + 15, top, 0, image);
      Util.drawRegion(graphics, 129, 0, 12, 10, left + 129, top, 0, image);
      paintBottomBar(graphics, false, true);
      return;
    }
    case 4:
      graphics.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16773120);
      graphics.drawString("\u0421\u043f\u0440\u0430\u0432\u043a\u0430", screenWidth >> 1, 20,
          Graphics.TOP | Graphics.HCENTER);
      for (int i = 0; i < this.visibleLines; i++)
        graphics.drawString(helpLines[i + this.scrollOffset], 15, 50 + i * font.getHeight(),
            Graphics.TOP | Graphics.LEFT);
      paintBottomBar(graphics, false, true);
      return;
    case 5:
      graphics.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16773120);
      graphics.drawString("\u0410\u0432\u0442\u043e\u0440\u044b", screenWidth >> 1, 20,
          Graphics.TOP | Graphics.HCENTER);
      for (int i = 0; i < this.visibleLines; i++)
        graphics.drawString(aboutLines[i + this.scrollOffset], 15, 50 + i * font.getHeight(),
            Graphics.TOP | Graphics.LEFT);
      paintBottomBar(graphics, false, true);
      return;
    case 6:
      paintExitPrompt(graphics);
      return;
    case 11:
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // debugStep records how far drawing got, for the message printed if an exception is caught.
      int debugStep = 0;
      try
      {
        graphics.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
        debugStep = 1;
        int left = (screenWidth - images[6].getWidth()) / 2;
        int top = (screenHeight - images[6].getHeight()) / 2;
        graphics.drawImage(images[6], left, top, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[7], left + 15, top + 9, Graphics.TOP | Graphics.LEFT);
        debugStep = 2;
        for (int i = 0; i < unlockedCars.length; i++)
        {
          // Lock image 13 covers each locked car cell. Cell i sits at column i % 4 and row i / 4
          // on a 43 by 37 px grid; for example, car 5 lands at left + 53, top + 45.
          if (unlockedCars[i] == 0)
            graphics.drawImage(images[13], i % 4 * 43 + left + 10, i / 4 * 37 + top + 8, Graphics.TOP | Graphics.LEFT);
        }
        // tick cycles through 0..10, and the cursor frame is drawn while it is below 6, so it is
        // visible in 6 of every 11 frames.
        this.tick++;
        if (this.tick > 10)
          this.tick = 0;
        if (this.tick < 6)
        {
          graphics.setColor(16773120);
          graphics.drawRect(this.carColumn * 43 + left + 6, this.carRow * 37 + top + 5, 35, 35);
        }
        debugStep = 3;
        // Four stat bars grow 3 px per frame up to the car's Vehicle.stats columns 9..12. Moving
        // the cursor zeroes them so they grow again; index 11 has no stats row here and shows no
        // bars.
        if (this.selectedCar < 11)
        {
          this.cursorSlot += 3;
          if (this.cursorSlot >= Vehicle.stats[this.selectedCar][9])
            this.cursorSlot = Vehicle.stats[this.selectedCar][9];
          this.firstSlot += 3;
          if (this.firstSlot >= Vehicle.stats[this.selectedCar][10])
            this.firstSlot = Vehicle.stats[this.selectedCar][10];
          this.popupHeight += 3;
          if (this.popupHeight >= Vehicle.stats[this.selectedCar][11])
            this.popupHeight = Vehicle.stats[this.selectedCar][11];
          this.textScroll += 3;
          if (this.textScroll >= Vehicle.stats[this.selectedCar][12])
            this.textScroll = Vehicle.stats[this.selectedCar][12];
          debugStep = 0;
          Util.drawRegion(graphics, 0, 0, this.cursorSlot, images[8].getHeight(), left + 65, top + 138, 0, images[8]);
          Util.drawRegion(graphics, 0, 0, this.firstSlot, images[9].getHeight(), left + 65, top + 153, 0, images[9]);
          Util.drawRegion(graphics, 0, 0, this.popupHeight, images[10].getHeight(), left + 65, top + 167, 0, images[10]);
          Util.drawRegion(graphics, 0, 0, this.textScroll, images[11].getHeight(), left + 65, top + 183, 0, images[11]);
          debugStep = 4;
        }
        paintBottomBar(graphics, true, true);
        return;
      }
      catch (Exception ex)
      {
        System.out.println("debug=" + debugStep);
        ex.printStackTrace();
        return;
      }
    }
    case 12:
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(images[12], 0, 0, Graphics.TOP | Graphics.LEFT);
      // Selector image 20 sits under thumbnail cursorSlot; thumbnails are 54 px apart.
      graphics.drawImage(images[20], this.cursorSlot * 54 + 47 - 1, 189, Graphics.TOP | Graphics.LEFT);
      for (int i = 0; i < 3; i++)
      {
        // Thumbnails show scenes firstSlot..firstSlot+2, each cut from the 5-frame strip in image
        // 14 at frame (scene % 5); locked scenes get image 13 on top.
        Util.drawRegion(graphics, (i + this.firstSlot) % 5 * images[14].getWidth() / 5, 0, images[14].getWidth() / 5,
            images[14].getHeight(), 52 + i * 54, 195, 0, images[14]);
        if (unlockedScenes[i + this.firstSlot] <= 0)
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.drawImage(images[13], 55 + i * 54, 195, Graphics.TOP | Graphics.LEFT);
        }
      }
      // Per scene % 5 the table gives marker x, marker y, popup centre x and popup centre y. The
      // crosshair is clipped to the band from y 24 to 175.
      int[][] points = { { 106, 108, 182, 109 }, { 89, 35, 91, 132 }, { 149, 151, 151, 77 }, { 196, 69, 96, 70 },
          { 225, 99, 107, 100 } };
      int[] clip = { 0, 24, screenWidth, 151 };
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
      graphics.setColor(9207163);
      int markX = points[this.selectedScene % 5][0];
      int markY = points[this.selectedScene % 5][1];
      graphics.fillArc(markX - 2, markY - 2, 4, 4, 0, 360);
      graphics.setColor(16777215);
      graphics.drawRect(markX - 10, markY - 10, 20, 20);
      graphics.drawLine(0, markY, markX - 10, markY);
      graphics.drawLine(markX + 10, markY, clip[0] + clip[2], markY);
      graphics.drawLine(markX, 0, markX, markY - 10);
      graphics.drawLine(markX, markY + 10, markX, clip[1] + clip[3]);
      int popupX = points[this.selectedScene % 5][2];
      int popupY = points[this.selectedScene % 5][3];
      // The popup grows 5 px per frame. Until it reaches the height of image 15 + scene % 5, a
      // white box of the current height is drawn in its place; after that the image itself is
      // drawn, centred on the popup's y.
      this.popupHeight += 5;
      if (this.popupHeight >= images[15 + this.selectedScene % 5].getHeight())
      {
        this.popupHeight = images[15 + this.selectedScene % 5].getHeight();
        graphics.drawImage(images[15 + this.selectedScene % 5], popupX - 49, popupY - this.popupHeight / 2,
            Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        graphics.setColor(16777215);
        graphics.fillRect(popupX - 49 + 2, popupY - this.popupHeight / 2 + 2, 95, this.popupHeight - 3);
        graphics.drawRect(popupX - 49, popupY - this.popupHeight / 2, 98, this.popupHeight);
      }
      graphics.setColor(9207163);
      // Bracket marks stand 57 px either side of the popup centre, with longer ticks at ±30 and
      // shorter ones every 10 px between.
      graphics.drawLine(popupX - 49 - 8, popupY - 30, popupX - 49 - 8, popupY + 30);
      graphics.drawLine(popupX - 49 - 8, popupY - 30, popupX - 49 - 3, popupY - 30);
      graphics.drawLine(popupX - 49 - 8, popupY - 20, popupX - 49 - 5, popupY - 20);
      graphics.drawLine(popupX - 49 - 8, popupY - 10, popupX - 49 - 5, popupY - 10);
      graphics.drawLine(popupX - 49 - 8, popupY, popupX - 49 - 5, popupY);
      graphics.drawLine(popupX - 49 - 8, popupY + 10, popupX - 49 - 5, popupY + 10);
      graphics.drawLine(popupX - 49 - 8, popupY + 20, popupX - 49 - 5, popupY + 20);
      graphics.drawLine(popupX - 49 - 8, popupY + 30, popupX - 49 - 3, popupY + 30);
      graphics.drawLine(popupX + 49 + 8, popupY - 30, popupX + 49 + 8, popupY + 30);
      graphics.drawLine(popupX + 49 + 8, popupY - 30, popupX + 49 + 3, popupY - 30);
      graphics.drawLine(popupX + 49 + 8, popupY - 20, popupX + 49 + 5, popupY - 20);
      graphics.drawLine(popupX + 49 + 8, popupY - 10, popupX + 49 + 5, popupY - 10);
      graphics.drawLine(popupX + 49 + 8, popupY, popupX + 49 + 5, popupY);
      graphics.drawLine(popupX + 49 + 8, popupY + 10, popupX + 49 + 5, popupY + 10);
      graphics.drawLine(popupX + 49 + 8, popupY + 20, popupX + 49 + 5, popupY + 20);
      graphics.drawLine(popupX + 49 + 8, popupY + 30, popupX + 49 + 3, popupY + 30);
      // Name and description are clipped to the text box. The description starts at x 60 and
      // slides left 2 px per frame, restarting once it has moved by its full width.
      graphics.setClip(9, 242, 221, 57);
      Util.drawText(graphics, sceneName, 0, 16711680, 15, 250, Graphics.TOP | Graphics.LEFT);
      Util.drawText(graphics, sceneDescription, 0, 1048320, 60 - this.textScroll, 280, Graphics.TOP | Graphics.LEFT);
      this.textScroll += 2;
      if (this.textScroll >= font.stringWidth(sceneDescription))
        this.textScroll = 0;
      paintBottomBar(graphics, true, true);
      break;
    }
    case 13:
      paintDownloadPrompt(graphics);
      return;
    default:
      break;
    }
  }

  /**
   * Asks the MIDlet to open a fixed web address through platformRequest; a failure is only
   * printed. Every caller ends the loop right afterwards.
   */
  private static void openBrowser()
  {
    try
    {
      MyMIDlet.instance.platformRequest("http://downloads.example/dn.php?");
    }
    catch (ConnectionNotFoundException ex)
    {
      System.out.println("\u8bbf\u95ee\u7f51\u7ad9\u51fa\u9519" + ex);
    }
  }

  /**
   * Draws two centred text lines and the confirm and back labels in the bottom corners. The right
   * label is placed by its measured width so that it ends 5 px from the edge.
   */
  private static void paintDownloadPrompt(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(-1);
    graphics.drawString("\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0434\u0440\u0443\u0433\u0438\u0435 \u0438\u0433\u0440\u044b",
        screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u043e\u043c \u044f\u0437\u044b\u043a\u0435?",
        screenWidth / 2, 75, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u0421\u043a\u0430\u0447\u0430\u0442\u044c", 2, screenHeight - font.getHeight(),
        Graphics.TOP | Graphics.LEFT);
    graphics.drawString("\u041d\u0430\u0437\u0430\u0434",
        screenWidth - font.stringWidth("\u041d\u0430\u0437\u0430\u0434") - 5, screenHeight - font.getHeight(),
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Two-stage exit screen over image 27. The first stage shows one question and two corner labels.
   * After the first confirm, showDownloadPrompt switches it to three centred lines, 22 px apart
   * from y 80, with different labels.
   */
  private static void paintExitPrompt(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(images[27], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    graphics.setColor(-1);
    if (showDownloadPrompt)
    {
      String[] lines = { "\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0434\u0440\u0443\u0433\u0438\u0435 \u0438\u0433\u0440\u044b",
          "\u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u043e\u043c \u044f\u0437\u044b\u043a\u0435",
          "\u0441 \u0441\u0430\u0439\u0442\u0430 \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u0447\u0438\u043a\u0430?" };
      for (int i = 0; i < lines.length; i++)
        graphics.drawString(lines[i], screenWidth >> 1, 80 + i * 22, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("\u0421\u043a\u0430\u0447\u0430\u0442\u044c", 1, screenHeight - font.getHeight(),
          Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u0412\u044b\u0445\u043e\u0434",
          screenWidth - font.stringWidth("\u0412\u044b\u0445\u043e\u0434") - 8, screenHeight - font.getHeight(),
          Graphics.TOP | Graphics.LEFT);
      return;
    }
    graphics.drawString("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", screenWidth >> 1,
        screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u0414\u0430", 1, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
    graphics.drawString("\u041d\u0435\u0442", screenWidth - font.stringWidth("\u041d\u0435\u0442") - 3,
        screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * One race frame, in a fixed order: spawn enemies for the segment the view is in, then (unless
   * the countdown runs) advance the clock, restore a wrecked car, detect the finish, step the car
   * through the delays or its mode, move enemies, resolve collisions and check for timeout.
   */
  private void updateGame()
  {
    try
    {
      int currentTrack = trackIndex;
      // Only the segment at the view's top edge is scanned for spawns each frame.
      int segment = this.track.segmentAt(screenY);
      int segmentOffset = segment * this.track.segmentHeight;
      int[] spawns = Enemy.spawnTable[currentTrack][segment];
      // Spawn entries are triples: x, y offset and kind. Entry i spawns at y = screenHeight -
      // offset + segment * segmentHeight once screenY is at or below that; offset 100 in segment 2
      // with 1000 px segments gives 2220 on the 320 px screen.
      for (int i = 0; i < spawns.length / 3; i++)
      {
        if (spawnedCounts[segment] < i + 1)
        {
          int spawnX = spawns[i * 3];
          int spawnY = screenHeight - spawns[i * 3 + 1] + segmentOffset;
          // The kind and the round select the enemy type; a negative type means the entry makes
          // nothing in this round.
          int enemyType = Enemy.typeTable[spawns[i * 3 + 2]][round];
          if (enemyType >= 0 && screenY <= spawnY)
          {
            System.out.println("create enemy!!! type=" + enemyType + ",x=" + spawnX + ",y=" + spawnY + ",dir=" + 0);
            int slot = findFreeSlot(this.enemies);
            if (slot >= 0)
              this.enemies[slot].spawn(i, enemyType, spawnX, spawnY, 0, -8);
            // Setting the count to i + 1 marks this entry and every earlier entry of the segment
            // as done, even when the pool was full and nothing spawned.
            spawnedCounts[segment] = i + 1;
          }
        }
      }
    }
    catch (Exception ex)
    {
      System.out.println("generator err:" + ex);
      ex.printStackTrace();
    }
    // While the countdown runs, spawning is the only race logic.
    if (this.countdown.isActive())
      return;
    if (!finished && !timeUp)
    {
      this.timeTicks++;
      // timeLeft drops once every 36 frames, which is about 1.2 s at 33 ms per frame.
      if (this.timeTicks > 35)
      {
        this.timeTicks = 0;
        this.timeLeft--;
      }
      // Runs 0, 3 ... 99, then 102 wraps to 0; it affects only the fraction digits.
      this.timeFraction += 3;
      if (this.timeFraction > 100)
        this.timeFraction = 0;
    }
    if (!this.car.isActive())
    {
      // A wrecked car waits 20 frames before it is put back.
      this.tick++;
      if (this.tick >= 20)
      {
        // Put the wrecked car back on the road.
        this.tick = 0;
        // A wreck from an obstacle (types 12..14) stored crashPoint, and the car returns there.
        // Otherwise it moves two car widths from edgePoint: rightward when side is 0 and leftward
        // when side is 1, matching the sides that findTrackEdge sets.
        if (this.car.crashPoint[1] != 0)
        {
          this.car.x = this.car.crashPoint[0];
          this.car.y = this.car.crashPoint[1];
        }
        else
        {
          switch (this.car.side)
          {
          case 0:
            this.car.x = this.car.edgePoint[0] + (this.car.width << 1);
            this.car.y = this.car.edgePoint[1];
            break;
          case 1:
            this.car.x = this.car.edgePoint[0] - (this.car.width << 1);
            this.car.y = this.car.edgePoint[1];
            break;
          default:
            break;
          }
        }
        // The restored car then stays frozen for crashDelay frames, and crashPoint is cleared so
        // the next edge wreck uses edgePoint.
        crashDelay = 20;
        this.car.state = 0;
        this.car.setMode(0);
        this.car.crashPoint[0] = 0;
        this.car.crashPoint[1] = 0;
      }
    }
    Car player = this.car;
    // Speed is negative while driving up the track, so y + speed is next frame's y. When the car's
    // top edge would reach finishY, it is placed exactly there and the finish sequence starts,
    // only once because finishDelay leaves -1.
    if (finishDelay == -1 && player.y - player.height + player.speed <= player.canvas.track.finishY)
    {
      player.y = player.canvas.track.finishY + player.height - player.speed;
      finishDelay = 20;
      finished = true;
      player.setMode(0);
    }
    // Only one delay counts down per frame, in the order start, finish, crash; the car is stepped
    // by its mode only when all three are zero.
    if (startDelay > 0)
    {
      startDelay--;
    }
    else if (finishDelay > 0)
    {
      // When the finish delay ends, the next index is recorded and play returns to the scene
      // picker rather than going straight into the next race.
      if (--finishDelay == 0)
        player.canvas.startTrack(trackIndex + 1, 1);
    }
    else if (crashDelay > 0)
    {
      crashDelay--;
    }
    else
    {
      // Mode 0 switches to 1 on the first free frame, 1 is driving, 2 and 3 are a spin after a
      // bump, and 4 is a wreck.
      switch (player.mode)
      {
      case 0:
        player.setMode(1);
        break;
      case 1:
        player.move();
        player.checkTrack();
        if (!timeUp)
        {
          if (player.braking)
          {
            player.brake();
            break;
          }
          // Every accelDelay frames speed grows by one unit in size, away from 0 in the direction
          // it already has, and is clamped to |maxSpeed|; for example, speed -5 with maxSpeed 6
          // becomes -6 and stays there.
          if (player.counter >= player.accelDelay)
          {
            player.counter = 0;
            if (player.speed <= 0)
            {
              player.speed--;
              if (Math.abs(player.speed) >= Math.abs(player.maxSpeed))
                player.speed = -Math.abs(player.maxSpeed);
            }
            else
            {
              player.speed++;
              if (Math.abs(player.speed) >= Math.abs(player.maxSpeed))
                player.speed = Math.abs(player.maxSpeed);
            }
          }
          player.counter++;
          break;
        }
        // After timeout the car brakes every frame, which lets the failure check below eventually
        // see speed 0.
        player.brake();
        break;
      case 2:
        player.move();
        player.checkTrack();
        // The fast part of the spin lasts spinTime / 4 frames before mode 3 slows the car down.
        if (player.counter >= player.spinTime / 4)
          player.setMode(3);
        player.counter++;
        break;
      case 3:
        player.move();
        player.checkTrack();
        // Every 4th frame, speed and lateralSpeed each move one step toward 0, and speed never
        // rises above 0. The car returns to mode 0 once sideways motion has stopped and spinTime
        // frames have passed.
        if (player.counter % 4 == 0)
        {
          player.speed++;
          if (player.speed >= 0)
            player.speed = 0;
          if (player.lateralSpeed > 0)
          {
            player.lateralSpeed--;
            if (player.lateralSpeed <= 0)
              player.lateralSpeed = 0;
          }
          else
          {
            player.lateralSpeed++;
            if (player.lateralSpeed >= 0)
              player.lateralSpeed = 0;
          }
        }
        if (player.lateralSpeed == 0 && player.counter >= player.spinTime)
          player.setMode(0);
        player.counter++;
        break;
      case 4:
        // A wrecked car does not move on its own; updateWreck advances the wreck.
        player.speed = 0;
        player.lateralSpeed = 0;
        player.updateWreck();
        break;
      default:
        break;
      }
    }
    // The shadow keeps its 1 px and 3 px offset after the car has moved.
    player.shadow.x = player.x + 1;
    player.shadow.y = player.y + 3;
    for (int i = 0; i < this.enemies.length; i++)
    {
      if (this.enemies[i].isActive())
        this.enemies[i].update();
    }
    // Collisions use the positions after both the car and the enemies have moved this frame.
    checkCarCollisions();
    checkEnemyCollisions();
    // A car whose next step would pass y 0 switches to gameState 5, which stops the race logic
    // because update runs updateGame only in gameState 0.
    if (this.car.y < -this.car.speed)
      setGameState(5);
    // Timeout counts only before the finish, and the failure screen waits until braking has
    // brought speed to 0.
    if (this.timeLeft < 0 && !finished)
    {
      this.timeLeft = 0;
      this.timeFraction = 0;
      timeUp = true;
    }
    if (timeUp && this.car.speed == 0)
    {
      setGameState(4);
      System.out.println("FAIL!!!");
    }
  }

  /**
   * Key handling for the pause sub-screens, called from handleGameKeys while gameState is 2.
   */
  private void updatePause()
  {
    switch (pauseState)
    {
    case 0:
      // While the quit dialog is open it takes every key: confirm (16 or 4096) saves and goes to
      // the main menu, and back closes the dialog.
      if (this.quitDialog.isOpen())
      {
        if (!consumeKey(4096) && !consumeKey(16))
        {
          if (consumeKey(8192))
          {
            this.quitDialog.close();
            return;
          }
          break;
        }
        QuitDialog.save();
        setMenuState(0);
        setState(3);
        this.quitDialog.close();
        return;
      }
      // Up or left moves the cursor back and down or right moves it forward, wrapping over four
      // items (from 0 back to 3, for example); back resumes the race.
      if (!consumeKey(1) && !consumeKey(4))
      {
        if (!consumeKey(2) && !consumeKey(8))
        {
          if (!consumeKey(16) && !consumeKey(4096))
          {
            if (consumeKey(8192))
            {
              setGameState(0);
              return;
            }
            break;
          }
          // Items: 0 resumes, 1 opens volume, 2 opens help, 3 opens the quit dialog.
          switch (menuIndex)
          {
          case 0:
            setGameState(0);
            return;
          case 1:
            setPauseState(3);
            return;
          case 2:
            setPauseState(4);
            return;
          case 3:
            this.quitDialog.open(0);
            break;
          default:
            break;
          }
          return;
        }
        menuIndex = menuIndex < 3 ? menuIndex + 1 : 0;
        return;
      }
      menuIndex = menuIndex > 0 ? menuIndex - 1 : 3;
      return;
    case 1:
      return;
    case 2:
      return;
    case 3:
      if (consumeKey(8192))
      {
        setPauseState(0);
        return;
      }
      if (!consumeKey(1) && !consumeKey(2))
      {
        if (consumeKey(4))
        {
          // Volume changes in steps of 6. Dropping to 0 or below stops the music; raising it from
          // 0 restarts playback and sets musicOn.
          int volume = this.sound.volume;
          volume -= 6;
          this.sound.setVolume(volume);
          if (volume <= 0)
          {
            this.sound.setVolume(0);
            this.sound.stop(0);
            return;
          }
          break;
        }
        if (consumeKey(8))
        {
          int volume = this.sound.volume;
          if (volume == 0)
          {
            volume += 6;
            this.sound.setVolume(volume);
            this.sound.play(0, volume);
            this.musicOn = true;
            return;
          }
          volume += 6;
          this.sound.setVolume(volume);
          return;
        }
      }
      break;
    case 4:
      if (consumeKey(1))
      {
        // Scrolls one line, staying between 0 and helpLines.length - visibleLines.
        this.scrollOffset = stepIndex(this.scrollOffset, 0, helpLines.length - this.visibleLines, 1);
        return;
      }
      if (consumeKey(2))
      {
        this.scrollOffset = stepIndex(this.scrollOffset, 0, helpLines.length - this.visibleLines, 2);
        return;
      }
      if (consumeKey(8192))
      {
        setPauseState(0);
        return;
      }
      break;
    case 5:
      return;
    case 6:
      // Up, down and confirm are consumed without effect; back returns to the pause list.
      if (!consumeKey(1) && !consumeKey(2) && !consumeKey(16) && !consumeKey(4096) && consumeKey(8192))
        setPauseState(0);
      break;
    default:
      break;
    }
  }

  /**
   * Draws the race in layers: track, car, enemies, the track's overlay above them, effects,
   * countdown, then the HUD. An exception is printed and skips the rest of the frame; the clip is
   * reset either way.
   */
  private void paintGame(Graphics graphics)
  {
    try
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.track.paint(graphics);
      if (this.car.isActive())
        this.car.paint(graphics);
      for (int i = 0; i < this.enemies.length; i++)
      {
        if (this.enemies[i].isActive())
          this.enemies[i].paint(graphics);
      }
      this.track.paintOverlay(graphics);
      for (int i = 0; i < this.effects.length; i++)
      {
        if (this.effects[i].isActive())
          this.effects[i].paint(graphics);
      }
      if (this.countdown.isActive())
        this.countdown.paint(graphics);
      // Progress marker on the track map.
      if (trackIndex == 0)
        this.mapOffset = 15;
      if (trackIndex == 2)
        this.mapOffset = -10;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(statusImages[8], 0, 0, Graphics.TOP | Graphics.LEFT);
      // Marker image 9 rises on the map as the car's y falls: y = mapHeight - (length - car.y) *
      // mapHeight / length. Length 40000, car.y 30000 and mapHeight 100 give 75.
      int mapHeight = statusImages[8].getHeight() - 16 + this.mapOffset;
      graphics.drawImage(statusImages[9], 0,
          mapHeight - (this.track.length - this.car.y) * mapHeight / this.track.length, Graphics.TOP | Graphics.LEFT);
      // Speedometer.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // speedValue is |speed| * 20. The coarse step divides it by a quarter of the top speed value
      // and the fine step by a tenth; maxSpeed 6 at speed -3 gives 60, coarse 60/30 = 2, fine
      // 60/12 = 5. maxSpeed must be non-zero for these divisions.
      int speedValue = Math.abs(-this.car.speed * 20);
      int gaugeY = screenHeight - statusImages[0].getHeight();
      graphics.drawImage(statusImages[0], 0, gaugeY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int coarseStep = speedValue / Math.abs(this.car.maxSpeed * 20 / 4);
      // Each gauge image is cut from the top by the steps still missing, 6 px or 3 px per step, so
      // higher speed shows more of images 2 and 3; the two yellow lines join their tops.
      Util.drawRegion(graphics, 0, (4 - coarseStep) * 6, 5, 36, 29, gaugeY + 8 + (4 - coarseStep) * 6, 0, statusImages[2]);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int fineStep = speedValue / Math.abs(this.car.maxSpeed * 20 / 10);
      Util.drawRegion(graphics, 0, (10 - fineStep) * 3, 43, 30, 10, gaugeY + 9 + (10 - fineStep) * 3, 0, statusImages[3]);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16773120);
      graphics.drawLine(14 + fineStep, gaugeY + 39 - fineStep * 3, 29, gaugeY + 34 - coarseStep * 6);
      graphics.drawLine(14 - fineStep + 35, gaugeY + 39 - fineStep * 3, 34, gaugeY + 34 - coarseStep * 6);
      Util.drawNumber(graphics, speedValue + "", 4, 5, 61, gaugeY + 20, statusImages[7]);
      // Time and score panel.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int panelX = screenWidth - statusImages[1].getWidth();
      int panelY = screenHeight - statusImages[1].getHeight();
      graphics.drawImage(statusImages[1], panelX, panelY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The clock is split into three digits; 87 gives 0, 8 and 7.
      int hundreds = this.timeLeft / 100;
      int tens = this.timeLeft % 100 / 10;
      int ones = this.timeLeft % 100 % 10;
      Util.drawDigits(graphics, hundreds + "", 5, 9, panelX + 21, panelY + 11, statusImages[4], false);
      Util.drawDigits(graphics, tens + "", 5, 9, panelX + 27, panelY + 11, statusImages[4], false);
      Util.drawDigits(graphics, ones + "", 5, 9, panelX + 33, panelY + 11, statusImages[4], false);
      // The fraction is drawn as two digits, so 99 shows 9 and 9.
      int fraction = this.timeFraction % 100;
      int fractionTens = fraction / 10;
      int fractionOnes = fraction % 10;
      Util.drawDigits(graphics, fractionTens + "", 5, 9, panelX + 41, panelY + 11, statusImages[4], false);
      Util.drawDigits(graphics, fractionOnes + "", 5, 9, panelX + 47, panelY + 11, statusImages[4], false);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(statusImages[6], panelX + 53, panelY + 15, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      Util.drawNumber(graphics, score + "", 5, 9, panelX + 75, panelY + 33, statusImages[5]);
    }
    catch (Exception ex)
    {
      System.out.println("gameDefaultDraw error =" + ex);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(16711680);
  }

  // Splits a scene text at the full-width colon into name and description.
  private static void selectSceneText(int index)
  {
    // The text must contain the full-width colon, or indexOf returns -1 and substring throws.
    // Everything before the colon becomes the name, and everything after it the description.
    String text = Util.sceneTexts[index];
    int colon = text.indexOf("\uff1a");
    sceneName = text.substring(0, colon);
    sceneDescription = text.substring(colon + 1);
    System.out.println("sceneName:" + sceneName + " sceneDirection:" + sceneDescription);
  }

  /**
   * Tests whether (x, y) lies outside the road on the current track. It scans the layout triples
   * (tile, x offset, border index) for a piece whose span pieceY < y <= pieceY + tile height holds
   * y, then checks that piece's border quadruples, where entry 0 is the left border and entry 1
   * the right. It sets vehicle.side to -1 for a matching piece, to 0 past the left border or 1
   * past the right, and returns {border x, y}; it returns null when x lies between the borders or
   * no piece holds y.
   */
  public final int[] findTrackEdge(Vehicle vehicle, int x, int y)
  {
    int[] edge = null;
    byte[] layout = Track.layouts[trackIndex];
    for (int i = 0; i < layout.length / 3; i++)
    {
      int pieceY = this.track.segmentY[i];
      int tile = Math.abs(layout[i * 3]);
      byte offsetX = layout[i * 3 + 1];
      byte borderIndex = layout[i * 3 + 2];
      if (y > pieceY && y <= pieceY + Track.tiles[tile].getHeight())
      {
        vehicle.side = -1;
        int[] borders = Track.edges[trackIndex][Math.abs(borderIndex)];
        // A non-negative border index means upright borders: x is compared with the border's x
        // plus the piece's offset.
        if (borderIndex >= 0)
        {
          for (int j = 0; j < borders.length / 4; j++)
          {
            int borderX = borders[j << 2] + offsetX;
            if (j == 0)
            {
              if (x < borderX)
              {
                vehicle.side = 0;
                edge = new int[] { borderX, y };
              }
            }
            else if (j == 1 && x > borderX)
            {
              vehicle.side = 1;
              edge = new int[] { borderX, y };
            }
          }
        }
        else
        {
          // Slanted border: walk it in steps.
          for (int j = 0; j < borders.length / 4; j++)
          {
            // The slanted border is cut into stepCount steps of stepSize px in y, where stepSize
            // is the larger of |dx| and |dy| divided by the smaller. dx -12 and dy 40 give
            // stepSize 3 and 13 steps; both must be non-zero or the division throws.
            int borderX = borders[j << 2] + offsetX;
            int dx = borders[(j << 2) + 2];
            int dy = borders[(j << 2) + 3];
            int stepSize;
            int stepCount;
            if (Math.abs(dx) > Math.abs(dy))
            {
              stepSize = Math.abs(dx) / Math.abs(dy);
              stepCount = Math.abs(dx) / stepSize;
            }
            else
            {
              stepSize = Math.abs(dy) / Math.abs(dx);
              stepCount = Math.abs(dy) / stepSize;
            }
            for (int step = 0; step < stepCount; step++)
            {
              // Step k covers pieceY + k * stepSize < y <= that value + stepSize. Its border x is
              // borderX + k when dx is negative, otherwise borderX + stepCount - k, so the line
              // shifts by 1 px per step.
              int stepY = pieceY + step * stepSize;
              if (y > stepY && y <= stepY + stepSize)
              {
                int stepX;
                if (dx < 0)
                  stepX = borderX + step;
                else
                  stepX = borderX + (stepCount - step);
                if (j == 0)
                {
                  if (x < stepX)
                  {
                    vehicle.side = 0;
                    edge = new int[] { stepX, y };
                  }
                }
                else if (j == 1 && x > stepX)
                {
                  vehicle.side = 1;
                  edge = new int[] { stepX, y };
                }
              }
            }
          }
        }
      }
    }
    // When several pieces or borders match, the last match decides both the result and
    // vehicle.side.
    return edge;
  }

  private void checkCarCollisions()
  {
    // Tests the car's box against each active enemy, using the car bounds taken once before the
    // loop.
    int[] bounds = this.car.getBounds();
    for (int i = 0; i < this.enemies.length; i++)
    {
      if (this.enemies[i].isActive() && Car.intersects(bounds, this.enemies[i].getBounds()))
      {
        // Type 11 is a pickup: it adds 10 seconds and the enemy is removed.
        if (this.enemies[i].type == 11)
        {
          this.timeLeft += 10;
          this.enemies[i].remove();
        }
        else if (this.enemies[i].type != 12 && this.enemies[i].type != 13 && this.enemies[i].type != 14)
        {
          // Any other type except 12..14 is a bump. The car spins (mode 2) and slides away from
          // the enemy at 5/6 of steerSpeed, keeping 5/6 of its speed (-6 becomes -5, since integer
          // division rounds toward 0); the enemy is pushed 2 px the other way.
          this.car.setMode(2);
          if (this.car.x < this.enemies[i].x)
          {
            this.car.lateralSpeed = -this.car.steerSpeed * 5 / 6;
            this.car.speed = this.car.speed * 5 / 6;
            this.car.bounceDir = 0;
            this.enemies[i].pushX = 2;
            this.enemies[i].pushed = true;
          }
          else
          {
            this.car.lateralSpeed = this.car.steerSpeed * 5 / 6;
            this.car.speed = this.car.speed * 5 / 6;
            this.car.bounceDir = 1;
            this.enemies[i].pushX = -2;
            this.enemies[i].pushed = true;
          }
        }
        else
        {
          // Types 12..14 wreck the car where it stands, and crashPoint is where updateGame puts it
          // back.
          this.car.crashPoint[0] = this.car.x;
          this.car.crashPoint[1] = this.car.y;
          this.car.setMode(4);
        }
      }
    }
  }

  private void checkEnemyCollisions()
  {
    // Every ordered pair of active enemies is tested, so a touching pair is handled twice, once
    // from each side.
    for (int i = 0; i < this.enemies.length; i++)
    {
      if (this.enemies[i].isActive())
      {
        int[] bounds = this.enemies[i].getBounds();
        for (int j = 0; j < this.enemies.length; j++)
        {
          if (j != i && this.enemies[j].isActive() && Enemy.intersects(bounds, this.enemies[j].getBounds()))
          {
            // Two ordinary enemies push apart by 2 px each, with the left one pushed leftward. If
            // enemy j is type 12..14, enemy i is set to mode 4 instead, and the same pair seen the
            // other way round applies the push rule to the obstacle.
            if (this.enemies[j].type != 12 && this.enemies[j].type != 13 && this.enemies[j].type != 14)
            {
              if (this.enemies[i].x < this.enemies[j].x)
              {
                this.enemies[i].pushX = -2;
                this.enemies[j].pushX = 2;
              }
              else
              {
                this.enemies[i].pushX = 2;
                this.enemies[j].pushX = -2;
              }
              this.enemies[j].pushed = true;
              this.enemies[i].pushed = true;
            }
            else
            {
              this.enemies[i].setMode(4);
            }
          }
        }
      }
    }
  }

  public static void drawCheckerFlag(Graphics graphics, int x, int y, int width)
  {
    // Draws three rows of 5 px squares, width / 5 per row, with the middle row's colours swapped
    // to form a checkerboard. Width 23 gives 4 columns covering 20 px, and the remaining 3 px stay
    // blank.
    int count = width / 5;
    for (int i = 0; i < count; i++)
    {
      if (i % 2 == 0)
        graphics.setColor(16777215);
      else
        graphics.setColor(0);
      graphics.fillRect(x + i * 5, y, 5, 5);
    }
    for (int i = 0; i < count; i++)
    {
      if (i % 2 != 0)
        graphics.setColor(16777215);
      else
        graphics.setColor(0);
      graphics.fillRect(x + i * 5, y + 5, 5, 5);
    }
    for (int i = 0; i < count; i++)
    {
      if (i % 2 == 0)
        graphics.setColor(16777215);
      else
        graphics.setColor(0);
      graphics.fillRect(x + i * 5, y + 10, 5, 5);
    }
  }

  /**
   * Adds the points of this enemy type once, for the one enemy that was wrecked.
   */
  public final void addScore(int enemyType)
  {
    // Takes the points of the first pool slot whose type matches, active or not; if no slot
    // matches, nothing is added.
    for (int i = 0; i < this.enemies.length; i++)
    {
      if (this.enemies[i].type == enemyType)
      {
        score += this.enemies[i].points;
        break;
      }
    }
  }

  public static int findFreeSlot(Sprite[] sprites)
  {
    // Returns the first slot whose state is -1, or -1 when every slot is busy; every element must
    // be non-null. Callers skip the spawn on -1.
    for (int i = 0; i < sprites.length; i++)
    {
      if (sprites[i].state == -1)
        return i;
    }
    return -1;
  }

  public final void startTrack(int index, int mode)
  {
    // Mode 0 starts a race for a scene index. Mode 1, used after a finish, stores the next index
    // and opens the scene picker.
    switch (mode)
    {
    case 0:
      trackIndex = index;
      // Indexes inside the table are round 0.
      round = 0;
      // Past the table, the index splits into round and track; with a 5-track table, index 12
      // gives round 2 and track 2. Round 4 or more shows the gameState 3 overlay and starts
      // nothing.
      if (index >= Track.tracks.length)
      {
        round = trackIndex / Track.tracks.length;
        trackIndex %= Track.tracks.length;
        if (round >= 4)
        {
          setGameState(3);
          return;
        }
      }
      // Progress is saved before the race starts loading through setState(4).
      QuitDialog.save();
      setGameState(0);
      setState(4);
      return;
    case 1:
      // trackIndex may equal the table length here; the scene picker uses it to unlock scenes, and
      // mode 0 reduces it again before any race.
      trackIndex = index;
      setState(3);
      setMenuState(12);
      break;
    default:
      break;
    }
  }

  private static void paintBottomBar(Graphics graphics, boolean showLeft, boolean showRight)
  {
    // Image 23 is drawn 2 px in from the bottom-right corner; with showLeft, a copy in drawRegion
    // mode 1 is drawn at the bottom-left.
    Image image = images[23];
    int width = image.getWidth();
    int height = image.getHeight();
    if (showLeft)
      Util.drawRegion(graphics, 0, 0, width, height, 3, screenHeight - height - 2, 1, image);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(image, screenWidth - width - 2, screenHeight - height - 2, Graphics.TOP | Graphics.LEFT);
  }

  private static int stepIndex(int value, int min, int max, int direction)
  {
    // Moves the value one step: directions 1 or 4 go down to no less than 0, directions 2 or 8 go
    // up to no more than max, and any other direction leaves it unchanged. Value 5 with max 7
    // gives 4 or 6.
    switch (direction)
    {
    case 1:
    case 4:
      value = value > 0 ? value - 1 : 0;
      break;
    case 2:
    case 8:
      value = value < max ? value + 1 : max;
      break;
    default:
      break;
    }
    return value;
  }

  private static int wrapPrev(int value, int count)
  {
    // Steps back with wrap-around, so 0 of 3 becomes 2; a count of 0 or less returns the value
    // unchanged.
    if (count <= 0)
      return value;
    int previous = value - 1;
    if (previous < 0)
      return count - 1;
    return previous % count;
  }

  private static int wrapNext(int value, int count)
  {
    // Steps forward with wrap-around, so 2 of 3 becomes 0; a count of 0 or less returns the value
    // unchanged.
    if (count <= 0)
      return value;
    return (value + 1) % count;
  }

  protected final void hideNotify()
  {
    // Runs when the canvas leaves the screen: music stops, keys are cleared and state 5 shows
    // until a key is pressed. The earlier state is stored only when it is not already 5, so a
    // repeated call still returns to the right screen.
    System.out.println("<hideNotify>");
    this.sound.stop(0);
    if (state != 5)
      this.stateBeforePause = state;
    clearKeys();
    setState(5);
    System.out.println("<hideNotify>");
  }

  protected final void showNotify()
  {
    // Resuming is left to the run loop, which waits for a key in state 5.
    System.out.println("<showNotify>");
  }

  private void handleMenuKeys()
  {
    // Key handling for the menu sub-screens, called from run in state 3 on every frame.
    switch (menuState)
    {
    case 0:
      System.out.println(Util.menuItems.length);
      // Keys are ignored until the panel has finished sliding in, which paintMenu signals by
      // setting tick to the panel's width.
      if (images[4].getWidth() == this.tick)
      {
        if (consumeKey(1))
        {
          menuIndex = wrapPrev(menuIndex, Util.menuItems.length);
        }
        else if (consumeKey(2))
        {
          menuIndex = wrapNext(menuIndex, Util.menuItems.length);
        }
        else if (consumeKey(16) || consumeKey(4096))
        {
          // Items: 0 car grid, 1 volume, 2 help, 3 about page, 4 download prompt, 5 exit prompt.
          switch (menuIndex)
          {
          case 0:
            setMenuState(11);
            break;
          case 1:
            setMenuState(3);
            break;
          case 2:
            setMenuState(4);
            break;
          case 3:
            setMenuState(5);
            break;
          case 4:
            setMenuState(13);
            break;
          case 5:
            setMenuState(6);
            break;
          default:
            break;
          }
        }
      }
      break;
    case 3:
      if (consumeKey(8192))
      {
        setMenuState(0);
        break;
      }
      // Uses the same 6-step volume rules as the pause volume screen; up and down are consumed and
      // ignored.
      if (!consumeKey(1) && !consumeKey(2))
      {
        if (consumeKey(4))
        {
          int volume = this.sound.getVolume();
          volume -= 6;
          this.sound.setVolume(volume);
          if (volume <= 0)
          {
            this.sound.setVolume(0);
            this.sound.stop(0);
          }
        }
        else if (consumeKey(8))
        {
          int volume = this.sound.getVolume();
          if (volume == 0)
          {
            volume += 6;
            this.sound.setVolume(volume);
            this.sound.play(0, volume);
            this.musicOn = true;
          }
          else
          {
            volume += 6;
            this.sound.setVolume(volume);
          }
        }
      }
      break;
    case 4:
      // Up and down scroll within 0..length - visibleLines, and back returns to the main list.
      if (consumeKey(1))
        this.scrollOffset = stepIndex(this.scrollOffset, 0, helpLines.length - this.visibleLines, 1);
      else if (consumeKey(2))
        this.scrollOffset = stepIndex(this.scrollOffset, 0, helpLines.length - this.visibleLines, 2);
      if (consumeKey(8192))
        setMenuState(0);
      break;
    case 5:
      if (consumeKey(1))
        this.scrollOffset = stepIndex(this.scrollOffset, 0, aboutLines.length - this.visibleLines, 1);
      else if (consumeKey(2))
        this.scrollOffset = stepIndex(this.scrollOffset, 0, aboutLines.length - this.visibleLines, 2);
      if (consumeKey(8192))
        setMenuState(0);
      break;
    case 6:
      System.out.println(showDownloadPrompt);
      // In the first stage, confirm only switches to the second stage and back returns to the main
      // list. In the second stage, confirm opens the browser and ends the loop, and back also ends
      // the loop.
      if (!consumeKey(16) && !consumeKey(4096))
      {
        if (consumeKey(8192))
        {
          if (showDownloadPrompt)
          {
            running = false;
          }
          else
          {
            setMenuState(0);
            setState(3);
            showDownloadPrompt = false;
          }
        }
        break;
      }
      if (showDownloadPrompt)
      {
        openBrowser();
        running = false;
        break;
      }
      showDownloadPrompt = true;
      break;
    case 11:
      // Up and down wrap over 3 rows and left and right over 4 columns. Each move recomputes
      // selectedCar and zeroes the stat bars so they grow again.
      if (consumeKey(1))
      {
        this.carRow = wrapPrev(this.carRow, 3);
        this.selectedCar = (this.carRow << 2) + this.carColumn;
        this.cursorSlot = 0;
        this.firstSlot = 0;
        this.popupHeight = 0;
        this.textScroll = 0;
      }
      else if (consumeKey(2))
      {
        this.carRow = wrapNext(this.carRow, 3);
        this.selectedCar = (this.carRow << 2) + this.carColumn;
        this.cursorSlot = 0;
        this.firstSlot = 0;
        this.popupHeight = 0;
        this.textScroll = 0;
      }
      if (consumeKey(4))
      {
        this.carColumn = wrapPrev(this.carColumn, 4);
        this.selectedCar = (this.carRow << 2) + this.carColumn;
        this.cursorSlot = 0;
        this.firstSlot = 0;
        this.popupHeight = 0;
        this.textScroll = 0;
      }
      else if (consumeKey(8))
      {
        this.carColumn = wrapNext(this.carColumn, 4);
        this.selectedCar = (this.carRow << 2) + this.carColumn;
        this.cursorSlot = 0;
        this.firstSlot = 0;
        this.popupHeight = 0;
        this.textScroll = 0;
      }
      // Only an unlocked car in 0..10 opens the scene picker; cell 11 and locked cars ignore
      // confirm.
      if (consumeKey(16) || consumeKey(4096))
      {
        System.out.println("chooseIndex=" + this.selectedCar);
        if (this.selectedCar < 11 && unlockedCars[this.selectedCar] > 0)
          setMenuState(12);
      }
      if (consumeKey(8192))
        setMenuState(0);
      break;
    case 12:
      // Up and down are consumed so they do nothing on this screen.
      if (!consumeKey(1))
        consumeKey(2);
      // Left and right move the selection. The cursor moves across the three thumbnails, and at
      // either end firstSlot scrolls instead. From cursorSlot 2, firstSlot 0 and scene 2, pressing
      // right gives firstSlot 1 with scene 3 under slot 2.
      if (consumeKey(4))
      {
        this.cursorSlot--;
        if (this.cursorSlot < 0)
        {
          this.cursorSlot = 0;
          this.firstSlot--;
          if (this.firstSlot < 0)
            this.firstSlot = 0;
        }
        this.selectedScene--;
        if (this.selectedScene <= 0)
          this.selectedScene = 0;
        selectSceneText(this.selectedScene);
        this.popupHeight = 0;
        this.textScroll = 0;
        System.out.println("chooseSceneIndex=" + this.selectedScene);
      }
      else if (consumeKey(8))
      {
        this.cursorSlot++;
        if (this.cursorSlot > 2)
        {
          this.cursorSlot = 2;
          this.firstSlot++;
          // firstSlot is capped so that slot 2 shows scene 19 at most: 20 - 2 - 1 = 17.
          if (this.firstSlot + this.cursorSlot >= 20)
            this.firstSlot = 20 - this.cursorSlot - 1;
        }
        this.selectedScene++;
        if (this.selectedScene >= 20)
          this.selectedScene = 19;
        selectSceneText(this.selectedScene);
        this.popupHeight = 0;
        this.textScroll = 0;
        System.out.println("chooseSceneIndex=" + this.selectedScene);
      }
      // Confirm on an unlocked scene starts it. The scene index may go past the track table, and
      // startTrack turns that into a round.
      if ((consumeKey(16) || consumeKey(4096)) && unlockedScenes[this.selectedScene] > 0)
        startTrack(this.selectedScene, 0);
      if (consumeKey(8192))
        setMenuState(11);
      break;
    case 13:
      // Confirm opens the browser and ends the loop; back returns to the main list.
      if (!consumeKey(16) && !consumeKey(4096))
      {
        if (consumeKey(8192))
          setMenuState(0);
        break;
      }
      openBrowser();
      running = false;
      break;
    default:
      break;
    }
  }

  private void handleGameKeys()
  {
    // Key handling during a race, called from run in state 4. gameState 2 hands the keys to
    // updatePause, while 3 and 4 wait on their overlay screens.
    switch (gameState)
    {
    case 0:
      // Back opens the pause list; the steering code below still runs in this frame.
      if (consumeKey(8192))
      {
        setGameState(2);
        setPauseState(0);
      }
      switch (this.car.mode)
      {
      // In mode 0 the car can only be moved sideways, with speed 0 passed to drive. In mode 1 the
      // current speed is passed, and holding down sets braking, which updateGame reads.
      case 0:
        if (isKeyHeld(4))
        {
          this.car.drive(-Math.abs(this.car.steerSpeed), 0);
          break;
        }
        if (isKeyHeld(8))
          this.car.drive(Math.abs(this.car.steerSpeed), 0);
        break;
      case 1:
        if (isKeyHeld(4))
          this.car.drive(-Math.abs(this.car.steerSpeed), this.car.speed);
        else if (isKeyHeld(8))
          this.car.drive(Math.abs(this.car.steerSpeed), this.car.speed);
        else
          this.car.drive(0, this.car.speed);
        if (isKeyHeld(2))
        {
          this.car.braking = true;
          break;
        }
        this.car.braking = false;
        break;
      case 2:
        // After 5 frames of a spin, pressing the direction the car is sliding (left while
        // lateralSpeed is negative, right while it is positive) returns it to driving.
        if (this.car.counter > 5)
        {
          if (consumeKey(4))
          {
            if (this.car.lateralSpeed < 0)
              this.car.setMode(1);
          }
          else if (consumeKey(8) && this.car.lateralSpeed > 0)
          {
            this.car.setMode(1);
          }
        }
        break;
      default:
        break;
      }
      break;
    case 2:
      updatePause();
      break;
    case 3:
      if (consumeKey(8192))
      {
        setMenuState(0);
        setState(3);
      }
      break;
    case 4:
      // On the timeout screen, confirm (4096) replays the same track through the loader, and back
      // goes to the main menu.
      if (consumeKey(4096))
      {
        setGameState(0);
        setState(4);
        break;
      }
      if (consumeKey(8192))
      {
        setMenuState(0);
        setState(3);
      }
      break;
    default:
      break;
    }
  }

  public final void run()
  {
    // Game loop on the thread the constructor starts. Each pass handles keys for the state, runs
    // update, repaints, and sleeps out the rest of about 33 ms, or 1 ms when the pass was slower.
    // Exceptions in a pass are printed and the loop goes on; once running is false the MIDlet
    // exits.
    while (running)
    {
      try
      {
        long frameStart = System.currentTimeMillis();
        switch (state)
        {
        case 0:
          // The start screen receives the raw pressed bit and consumes it itself.
          StartScreen.handleKey(pressedKey);
          break;
        case 2:
          // The splash accepts a key only after its sliding image has stopped. Keys are then
          // cleared so the same press does not also act in the menu.
          if (images[2].getWidth() == this.tick && anyKeyPressed())
          {
            setState(3);
            clearKeys();
          }
          break;
        case 3:
          handleMenuKeys();
          break;
        case 4:
          handleGameKeys();
          break;
        case 5:
          // Any key resumes play after an interruption, and music restarts if it was on. A race
          // continues by setting state 4 directly, skipping the loader and initState so the race
          // keeps its progress; other screens are set up again through setState.
          if (anyKeyPressed())
          {
            if (this.musicOn)
            {
              this.sound.play(0, -1);
              this.sound.setVolume(this.sound.getVolume());
            }
            if (state != 7)
            {
              if (this.stateBeforePause != 4)
              {
                setState(this.stateBeforePause);
                break;
              }
              state = 4;
            }
          }
          break;
        case 7:
          // The text screen returns to the splash on back.
          if (consumeKey(8192))
            setState(2);
          break;
        default:
          break;
        }
        update();
        // State 7 gets no repaint request from the loop.
        if (state != 7)
        {
          repaint();
          serviceRepaints();
        }
        long elapsed = System.currentTimeMillis() - frameStart;
        Thread.yield();
        // Sleeping the rest of a 33 ms frame gives about 30 frames per second when the work is
        // quick.
        if (elapsed < 33L)
        {
          Thread.sleep(33L - elapsed);
          continue;
        }
        Thread.sleep(1L);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    ((MyMIDlet) MyMIDlet.instance).exit();
  }

  public static void loadStatusImages()
  {
    // Loads /statebar/0..9.png into empty slots only, so repeated calls reuse images already
    // loaded; paintGame needs all ten before a race is drawn.
    for (int i = 0; i < statusImages.length; i++)
    {
      if (statusImages[i] == null)
        statusImages[i] = Util.loadImage("/statebar/" + i + ".png");
    }
  }
}
