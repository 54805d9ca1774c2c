import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
   @Test
   public void everyTopicPagesThroughInBothLanguages() throws Exception
   {
      Phone.choose(Phone.mainMenu(), 4);
      
      for (int language = 1; language >= 0; -- language)
      {
         Localizer.setLanguageIndex(language);
         
         for (int topic = 0; topic < 8; ++ topic)
         {
            Phone.choose(Phone.menu("COMMANDS"), topic);
            Phone.waitFor(() -> Phone.screen() instanceof HelpScreen, 5000);
            
            HelpScreen help = (HelpScreen) Phone.screen();
            int pages = (Integer) Phone.field(help, "pageCount");
            assertTrue(Localizer.getLocaleCode() + topic, pages >= 1 && pages <= 30);
            
            // DOWN pages forward to the last page, UP back to the first; FIRE returns to the help menu.
            for (int i = 0; i < pages; ++ i)
               help.onKey(-60);
            assertEquals(pages - 1, Phone.field(help, "currentIndex"));
            
            for (int i = 0; i < pages; ++ i)
               help.onKey(-59);
            assertEquals(0, Phone.field(help, "currentIndex"));
            
            help.onKey(-26);
         }
      }
      
      // The help menu's last item leads back to the main menu.
      Phone.choose(Phone.menu("COMMANDS"), 8);
      Phone.menu("HEAD_TO_HEAD");
   }
}
