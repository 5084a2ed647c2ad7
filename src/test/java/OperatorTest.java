import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class OperatorTest {
   private static String jad(String operator) throws Exception {
      File file = File.createTempFile("operator", ".jad");
      file.deleteOnExit();
      FileOutputStream out = new FileOutputStream(file);
      out.write(("MIDlet-1: gs60dex, , gs60dex\nMIDlet-Name: gs60dex\nMIDlet-Vendor: gs60dex\nMIDlet-Version: 1.0.4\n"
            + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n" + operator).getBytes("UTF-8"));
      out.close();
      return file.getPath();
   }

   @Test
   public void theOperatorItemAsksThenOpensTheUrlAndReturns() throws Exception {
      final StringBuffer shown = new StringBuffer();
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable throwable) {
            shown.append(text);
         }
      });
      Phone phone = new Phone(jad("Operator-Mode: 2\nOperator-Menu-en: More games\nOperator-Prompt-gn: Open the page?\n"
            + "Operator-URL: http://localhost/games\n"));
      phone.toMainMenu();
      assertEquals("More games", phone.item(6).text);
      assertEquals(phone.game.language.getString(0, 64), phone.item(7).text);
      phone.choose(6);
      Screen prompt = phone.waitFor(77);
      assertEquals("Open the page?", Phone.field(prompt, "text"));
      phone.press(Phone.RIGHT_SOFT);
      phone.waitFor(6);
      for(int i = 0; i < 100 && shown.toString().indexOf("http://localhost/games") < 0; ++i) {
         Thread.sleep(50L);
      }
      assertTrue(shown.toString().indexOf("http://localhost/games") >= 0);
   }

   @Test
   public void modeThreeShowsTheMessageAtStart() throws Exception {
      Phone phone = new Phone(jad("Operator-Mode: 3\nOperator-Message-en: Caf\\u00e9\\u000anews at\nOperator-URL: http://localhost/news\n"));
      phone.waitFor(73);
      phone.press(Phone.SELECT);
      Screen message = phone.waitFor(76);
      assertEquals("Café\nnews at http://localhost/news", Phone.field(message, "text"));
      phone.press(Phone.RIGHT_SOFT);
      phone.waitFor(22);
   }
}
