import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts gs60dex in MicroEmulator's Headless, in this JVM, and presses its keys.
public final class Phone {
   /**
    * Soft key and SELECT codes are negative. Digits are pressed by their char value.
    */
   public static final int LEFT_SOFT = -21;
   public static final int RIGHT_SOFT = -22;
   public static final int SELECT = -20;
   public gs60dex game;

   public Phone(String jad) throws Exception {
      Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/default/gs60dex.xml", "--propertiesjad", jad, "gs60dex"});
      // Waits up to 200 × 50 ms = 10 s for the MIDlet and its controller; if neither appears, game
      // stays null.
      for(int i = 0; i < 200 && this.game == null; ++i) {
         if(MIDletBridge.getCurrentMIDlet() instanceof gs60dex && ((gs60dex)MIDletBridge.getCurrentMIDlet()).controller != null) {
            this.game = (gs60dex)MIDletBridge.getCurrentMIDlet();
         }
         Thread.sleep(50L);
      }
   }

   public Phone() throws Exception {
      this("emulator/gs60dex.jad");
   }

   // waits until the menus have settled on this mode and take keys again: setMode sets the mode before it
   // makes the mode's screen, so the same screen must be seen for 100 ms
   public final Screen waitFor(int mode) throws Exception {
      Screen seen = null;
      int looks = 0;
      // 400 × 25 ms = 10 s before giving up.
      for(int i = 0; i < 400; ++i) {
         Screen scene = this.game.activeScene;
         if(this.game.controller.mode == mode && this.game.pendingScene == null && this.game.sceneState == 0 && scene != null) {
            // Any change of scene, mode or pending state resets the count. Four further looks 25
            // ms apart make the 100 ms.
            looks = scene == seen ? looks + 1 : 0;
            if(looks == 4) {
               return scene;
            }
            seen = scene;
         } else {
            seen = null;
         }
         Thread.sleep(25L);
      }
      throw new AssertionError("mode " + mode + " not reached, at " + this.game.controller.mode + " " + this.game.sceneState + " " + this.game.pendingScene + " " + this.game.activeScene);
   }

   public final void press(int keyCode) throws Exception {
      this.game.canvas.getClass().getMethod("keyPressed", int.class).invoke(this.game.canvas, keyCode);
      // Press and release together form one key press, and the 60 ms sleep lets the game handle
      // it.
      this.game.canvas.getClass().getMethod("keyReleased", int.class).invoke(this.game.canvas, keyCode);
      Thread.sleep(60L);
   }

   // moves down the list by the 8 key, then selects
   public final void choose(int downs) throws Exception {
      for(int i = 0; i < downs; ++i) {
         this.press('8');
      }
      this.press(SELECT);
   }

   public final MenuItem item(int index) {
      return (MenuItem)((ItemListScreen)this.game.activeScene).items.elementAt(index);
   }

   public static Object field(Object owner, String name) throws Exception {
      // getDeclaredField finds only fields of the object's own class, not inherited ones.
      java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   // from a first start to the main menu: the language list, then the sound question
   public final void toMainMenu() throws Exception {
      this.waitFor(73);
      this.press(SELECT);
      this.waitFor(22);
      this.press(SELECT);
      this.waitFor(6);
   }
}
