import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void firstStartReachesTheMainMenuByKeys() throws Exception {
      Phone phone = new Phone();
      ItemListScreen menu = (ItemListScreen)phone.waitFor(73);
      assertEquals("English", ((MenuItem)menu.items.elementAt(0)).text);
      phone.press(Phone.SELECT);
      phone.waitFor(22);
      phone.press(Phone.SELECT);
      menu = (ItemListScreen)phone.waitFor(6);
      assertEquals("Play", ((MenuItem)menu.items.elementAt(0)).text);
      assertEquals(17, phone.game.languageCode);
   }
}
