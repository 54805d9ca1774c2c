import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
   @Test
   public void splashLeadsToLanguageMenuThenMainMenu() throws Exception
   {
      Phone.start();
      
      Phone.waitFor(() -> Phone.screen() instanceof SplashScreen || Phone.screen() instanceof MenuList, 5000);
      
      MenuList language = Phone.menu(Localizer.languages[0]);
      assertEquals("LANGUAGE", language.title);
      
      // English: the main menu is laid out in that language.
      language.onKey(-60);
      language.onKey(-26);
      
      MenuList main = Phone.menu("HEAD_TO_HEAD");
      assertEquals("en_US", Localizer.getLocaleCode());
      assertEquals("Head to head", Localizer.translate(main.items[0]));
      assertTrue(main.selectable[0]);
   }
}
