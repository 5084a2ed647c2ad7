/*
 * Each test starts a fresh emulated phone, walks from the first start to the main menu, mode 6,
 * and checks one menu job by keys and by the texts of the listed items. The settings tests then
 * change a game field in memory and call hud.screen.init() to show the chosen value is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
   @Test
   public void aChosenLanguageRedrawsTheMenusAndIsKept() throws Exception {
      Phone phone = new Phone();
      phone.toMainMenu();
      phone.choose(4);
      phone.waitFor(74);
      phone.choose(3);
      phone.waitFor(6);
      assertEquals("ger", phone.game.language.language);
      assertEquals("Spielen", phone.item(0).text);
      phone.game.languageCode = 0;
      phone.game.hud.screen.init();
      // The language chosen above comes back as code 20, not the 0 written just before init.
      assertEquals(20, phone.game.languageCode);
   }

   @Test
   public void soundOffStopsTheMusicAndIsKept() throws Exception {
      Phone phone = new Phone();
      phone.toMainMenu();
      phone.choose(3);
      phone.waitFor(20);
      phone.choose(1);
      phone.waitFor(6);
      assertFalse(phone.game.soundEnabled);
      assertFalse(phone.game.resources.musicEnabled);
      assertNull(phone.game.resources.music);
      phone.game.soundEnabled = true;
      phone.game.hud.screen.init();
      assertFalse(phone.game.soundEnabled);
      // Both flags stay off after init although soundEnabled was set true just before.
      assertFalse(phone.game.resources.soundEnabled);
   }

   @Test
   public void helpPagesScrollAndAboutShowsTheVersion() throws Exception {
      Phone phone = new Phone();
      phone.toMainMenu();
      phone.choose(5);
      phone.waitFor(16);
      phone.choose(0);
      phone.waitFor(17);
      assertEquals("Rules", phone.item(1).text);
      phone.choose(1);
      Screen page = phone.waitFor(65);
      Thread.sleep(300L);
      phone.press('8');
      Thread.sleep(300L);
      // Phone.field looks only at fields declared in the page's own class, and selectedIndex is
      // expected to move from 0 to 1 after one '8' key.
      assertEquals(1, ((Integer)Phone.field(page, "selectedIndex")).intValue());
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(17);
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(16);
      phone.choose(1);
      Screen about = phone.waitFor(18);
      assertTrue(((String)Phone.field(about, "text")).indexOf("Version 1.0.4") >= 0);
   }

   @Test
   public void recordsShowEachDifficultysScoresAndEmptyAdventurePlaces() throws Exception {
      Phone phone = new Phone();
      phone.toMainMenu();
      phone.choose(2);
      phone.waitFor(32);
      phone.choose(0);
      phone.waitFor(33);
      assertTrue(phone.item(1).text.startsWith("1. Einstein"));
      assertTrue(phone.item(1).text.endsWith(" 10000"));
      // The '6' key switches to another difficulty's list, with a different first place and fifth
      // score.
      phone.press('6');
      phone.waitFor(33);
      assertTrue(phone.item(1).text.startsWith("1. Galileo"));
      assertTrue(phone.item(5).text.endsWith(" 4000"));
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(32);
      phone.choose(1);
      phone.waitFor(40);
      assertEquals("Dexbot", phone.item(2).text);
      // A place with no record shows a single space.
      assertEquals(" ", phone.item(3).text);
   }

   @Test
   public void exitAsksFirstThenLeaves() throws Exception {
      Phone phone = new Phone();
      phone.toMainMenu();
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(24);
      // The left soft key on the question returns to the main menu, so leaving needs the right
      // soft key below.
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(6);
      phone.choose(6);
      phone.waitFor(24);
      phone.press(Phone.RIGHT_SOFT);
      // Polls up to 100 × 50 ms = 5 s for destroyed.
      for(int i = 0; i < 100 && !phone.game.destroyed; ++i) {
         Thread.sleep(50L);
      }
      assertTrue(phone.game.destroyed);
   }
}
