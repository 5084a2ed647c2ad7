/*
 * Checks the password entry of the Play menu. The first test reads the code shown on the adventure
 * setup, mode 34, after a few key changes, and types it back; the second types a code that is
 * refused. type presses each digit, then the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PasswordTest {
   private static void type(Phone phone, String digits) throws Exception {
      for(int i = 0; i < digits.length(); ++i) {
         // Each char widens to its character code as the key code, so '4' is sent as 52.
         phone.press(digits.charAt(i));
      }
      phone.press(Phone.RIGHT_SOFT);
   }

   @Test
   public void thePasswordOfTheAdventureSetupStartsThatAdventure() throws Exception {
      Phone phone = new Phone();
      phone.toMainMenu();
      phone.choose(0);
      phone.waitFor(26);
      phone.choose(1);
      phone.waitFor(34);
      phone.press('6');
      phone.waitFor(34);
      phone.press('8');
      phone.press('6');
      phone.waitFor(34);
      phone.press('8');
      phone.press('6');
      phone.waitFor(34);
      // The eighth item of the setup list shows the code for the changes made above.
      String password = phone.item(7).text;
      phone.press(Phone.LEFT_SOFT);
      phone.waitFor(26);
      phone.choose(2);
      phone.waitFor(37);
      type(phone, password);
      Screen accepted = phone.waitFor(39);
      assertEquals(phone.game.language.getString(0, 121), ((MenuItem)Phone.field(accepted, "itemModel")).text);
      assertEquals(2, phone.game.hud.screen.gameMode);
      assertEquals(1, phone.game.hud.screen.worldIndex);
      assertEquals(1, phone.game.hud.screen.robotIndex);
      phone.press(Phone.RIGHT_SOFT);
      phone.waitFor(7);
      assertEquals(phone.game.hud, phone.game.activeScene);
      assertEquals(Integer.parseInt(password), phone.game.hud.screen.activeCode);
      // The accepted code also sets the starting level to levelSteps[1].
      assertEquals(phone.game.levelSteps[1], phone.game.hud.screen.level);
   }

   @Test
   public void aPasswordWithRobotBitsThreeIsRefused() throws Exception {
      Phone phone = new Phone();
      phone.toMainMenu();
      phone.choose(0);
      phone.waitFor(26);
      phone.choose(2);
      phone.waitFor(37);
      type(phone, "4800000");
      Screen refused = phone.waitFor(39);
      assertEquals(phone.game.language.getString(0, 58), Phone.field(refused, "text"));
      phone.press(Phone.RIGHT_SOFT);
      phone.waitFor(37);
   }
}
