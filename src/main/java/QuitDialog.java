import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The pause menu's quit question, and the saved progress: unlocked cars and scenes and the track.
 */
public final class QuitDialog
{
  private boolean open;

  public final void open(int index)
  {
    this.open = true;
  }

  public final void close()
  {
    this.open = false;
  }

  public final boolean isOpen()
  {
    return this.open;
  }

  // Drawn over the pause menu: the question, yes on the left soft key and no on the right.
  public final void paint(Graphics graphics)
  {
    int width = DriveCanvas.screenWidth;
    int height = DriveCanvas.screenHeight;
    graphics.setClip(0, 0, width, height);
    graphics.setColor(0);
    // A 60 px box centred vertically, 20 px in from each side.
    graphics.fillRect(20, (height >> 1) - 30, width - 40, 60);
    graphics.setColor(16777215);
    graphics.drawRect(20, (height >> 1) - 30, width - 40, 60);
    graphics.drawString("\u0412\u044b\u0439\u0442\u0438 \u0432 \u043c\u0435\u043d\u044e?", width >> 1,
        (height >> 1) - 8, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("\u0414\u0430", 1, height - DriveCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
    // The right label ends 3 px from the right edge.
    graphics.drawString("\u041d\u0435\u0442", width - DriveCanvas.font.stringWidth("\u041d\u0435\u0442") - 3,
        height - DriveCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  // One record: a byte for each car, then each scene, then the track index.
  public static void save()
  {
    int cars = DriveCanvas.unlockedCars.length;
    // With 3 cars and 2 scenes: bytes 0..2 cars, 3..4 scenes, 5 the track.
    byte[] data = new byte[cars + DriveCanvas.unlockedScenes.length + 1];
    for (int i = 0; i < data.length - 1; i++)
      data[i] = (byte) (i < cars ? DriveCanvas.unlockedCars[i] : DriveCanvas.unlockedScenes[i - cars]);
    // A byte holds the track index, so values over 127 would not survive.
    data[data.length - 1] = (byte) DriveCanvas.trackIndex;
    try
    {
      RecordStore store = RecordStore.openRecordStore("progress", true);
      // The store keeps a single record; the first save adds it as id 1 and later saves overwrite
      // it.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
      // On failure the progress stays only in memory.
      System.out.println("save: " + ex);
    }
  }

  // Without a saved record the defaults stay.
  public static void load()
  {
    try
    {
      // false: a missing store throws instead of being created, and the catch keeps the defaults.
      RecordStore store = RecordStore.openRecordStore("progress", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      int cars = DriveCanvas.unlockedCars.length;
      // Bytes are read back in the order save wrote them.
      for (int i = 0; i < data.length - 1; i++)
      {
        if (i < cars)
          DriveCanvas.unlockedCars[i] = data[i];
        else
          DriveCanvas.unlockedScenes[i - cars] = data[i];
      }
      DriveCanvas.trackIndex = data[data.length - 1];
    }
    catch (Exception ex)
    {
      System.out.println("load: " + ex);
    }
  }
}
