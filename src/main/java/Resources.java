/*
 * Builds MMAPI players from MIDI resources and restarts an effect from its beginning each time it
 * is played. Music is only requested through playMusic; update, on another thread, loads the
 * player, loops it and starts it. The synchronized methods guard musicName and music, which these
 * two paths share.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound manager: effects and the looped menu music, on MMAPI.
public final class Resources {
   public boolean soundEnabled;
   public boolean musicEnabled;
   public Player music;
   private String musicName;

   public Resources(gs60dex game) {
      this.soundEnabled = true;
      this.musicEnabled = true;
   }

   public final Player loadSound(String name) {
      Player player = null;
      try {
         // Realize and prefetch are done here, so playSound only has to start the player.
         player = Manager.createPlayer(this.getClass().getResourceAsStream(name + ".mid"), "audio/midi");
         player.realize();
         player.prefetch();
         return player;
      } catch(Exception exception) {
         // A player that was created but failed later is closed, and the caller gets null.
         this.releaseSound(player);
         return null;
      }
   }

   public final void releaseSound(Player player) {
      if(player != null) {
         player.close();
      }
   }

   // the looped music answers to musicEnabled alone, the effects to soundEnabled
   public final void playSound(Player player) {
      if((this.soundEnabled || player == this.music) && player != null) {
         try {
            // Stopping and rewinding first makes a replay begin from the start, even while the
            // sound is still playing.
            player.stop();
            player.setMediaTime(0L);
            player.start();
         } catch(Exception exception) {
         }
      }
   }

   // the animation thread starts the music: loading a player takes time
   public final synchronized void playMusic(String name) {
      this.musicName = name;
   }

   public final synchronized void update() {
      if(this.musicName != null) {
         // A new player is loaded only when music is enabled and none exists yet.
         if(this.musicEnabled && this.music == null) {
            this.music = this.loadSound(this.musicName);
            if(this.music != null) {
               this.music.setLoopCount(-1);
               this.playSound(this.music);
            }
         }
         // The request is cleared in every case, so a request made while music is off or already
         // playing is dropped.
         this.musicName = null;
      }
   }

   public final synchronized void flushAnimation() {
      // Turning music off takes effect here, by closing the looping player.
      if(!this.musicEnabled) {
         this.stopAll();
      }
   }

   public final synchronized void refresh() {
      this.stopAll();
   }

   public final synchronized void stopAll() {
      this.musicName = null;
      this.releaseSound(this.music);
      this.music = null;
   }

   public final void shutdown() {
      this.stopAll();
   }
}
