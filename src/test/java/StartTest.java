/*
 * Starts a fresh emulated phone per test to check the first start. The language list, mode 73, and
 * the sound question lead to the main menu, back on the language list ends the program, and a
 * large indexed picture is built whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
      Phone phone = new Phone();
      phone.waitFor(73);
      assertEquals("English", phone.item(0).text);
      assertEquals("Čeština", phone.item(4).text);
      phone.press(Phone.SELECT);
      phone.waitFor(22);
      phone.press(Phone.SELECT);
      phone.waitFor(6);
      String[] items = {"Play", "Two players", "Records", "Sound", "Language", "Info", "Exit"};
      for(int i = 0; i < items.length; ++i) {
         assertEquals(items[i], phone.item(i).text);
      }
      // the next start reads the saved language and asks only for sound
      phone.game.languageCode = 0;
      phone.game.hud.screen.init();
      phone.game.controller.setMode(73);
      phone.waitFor(22);
   }

   @Test
   public void aPictureOfMoreThan65535BytesIsBuiltWhole() throws Exception {
      Phone phone = new Phone();
      phone.waitFor(73);
      IndexedImageDecoder builder = new IndexedImageDecoder();
      // 240 × 320 = 76800 pixels, more than 65535; the two opposite corners are then checked for
      // the opaque fill colour.
      builder.setSize(240, 320);
      builder.fillColor(0x215C89);
      int[] rgb = new int[2];
      javax.microedition.lcdui.Image image = builder.createImage(phone.game, null, false);
      image.getRGB(rgb, 0, 2, 0, 0, 1, 1);
      image.getRGB(rgb, 1, 2, 239, 319, 1, 1);
      assertEquals(0xFF215C89, rgb[0]);
      assertEquals(0xFF215C89, rgb[1]);
   }

   @Test
   public void backOnTheFirstLanguageListLeavesTheProgram() throws Exception {
      Phone phone = new Phone();
      phone.waitFor(73);
      phone.press(Phone.LEFT_SOFT);
      // Polls up to 100 × 50 ms = 5 s for the game to be destroyed.
      for(int i = 0; i < 100 && !phone.game.destroyed; ++i) {
         Thread.sleep(50L);
      }
      assertTrue(phone.game.destroyed);
   }
}
