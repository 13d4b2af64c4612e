import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music through MMAPI. Index 0 is the menu and race music.
 */
public final class Sound
{
  private static String[] files = { "/sound/0.mid" };
  public int volume;
  private Player[] players = new Player[files.length];

  public final int getVolume()
  {
    return this.volume;
  }

  // The volume stays within 0..90, the range the volume bar draws.
  public final void setVolume(int volume)
  {
    // The player level runs 0..100, so 45 becomes 50 and 90 becomes 100.
    this.volume = Math.max(0, Math.min(90, volume));
    for (int i = 0; i < this.players.length; i++)
    {
      if (this.players[i] != null)
        ((VolumeControl) this.players[i].getControl("VolumeControl")).setLevel(this.volume * 100 / 90);
    }
  }

  /**
   * Plays the sound from its start, loopCount times or for ever with -1. A failure is printed.
   */
  public final void play(int index, int loopCount)
  {
    try
    {
      // The old player is closed first, so the sound restarts from its beginning and only one
      // player exists per index.
      stop(index);
      this.players[index] = Manager.createPlayer(getClass().getResourceAsStream(files[index]), "audio/midi");
      this.players[index].realize();
      this.players[index].setLoopCount(loopCount);
      // After realize, since MMAPI gives controls only to a realized player; applies the current
      // level to the new player.
      setVolume(this.volume);
      this.players[index].start();
    }
    catch (Exception ex)
    {
      System.out.println("play " + index + ": " + ex);
    }
  }

  public final void stop(int index)
  {
    if (this.players[index] != null)
      this.players[index].close();
    // Null marks the sound as not playing.
    this.players[index] = null;
  }
}
