import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class HelpTest
{
   @Test
   public void everyTopicPagesThroughInBothLanguages() throws Exception
   {
      // Main menu item 4 opens the help menu.
      Phone.choose(Phone.mainMenu(), 4);
      
      // Language 0 comes last, so it stays set after the test.
      for (int language = 1; language >= 0; -- language)
      {
         Localizer.setLanguageIndex(language);
         
         for (int topic = 0; topic < 8; ++ topic)
         {
            Phone.choose(Phone.menu("COMMANDS"), topic);
            Phone.waitFor(() -> Phone.screen() instanceof HelpScreen, 5000);
            
            HelpScreen help = (HelpScreen) Phone.screen();
            int pages = (Integer) Phone.field(help, "pageCount");
            // The message names the locale and topic of a failure.
            assertTrue(Localizer.getLocaleCode() + topic, pages >= 1 && pages <= 30);
            
            // DOWN pages forward to the last page, UP back to the first; FIRE returns to the help menu.
            for (int i = 0; i < pages; ++ i)
               help.onKey(-60);
            assertEquals(pages - 1, Phone.field(help, "currentPage"));
            
            for (int i = 0; i < pages; ++ i)
               help.onKey(-59);
            assertEquals(0, Phone.field(help, "currentPage"));
            
            help.onKey(-26);
         }
      }
      
      // The help menu's last item leads back to the main menu.
      Phone.choose(Phone.menu("COMMANDS"), 8);
      Phone.menu("HEAD_TO_HEAD");
   }
   
   static int pages(HelpScreen help, String first, String rest) throws Exception
   {
      // Two joined streams check that reading goes on past the first part.
      help.load(new SequenceInputStream(new ByteArrayInputStream(first.getBytes("UTF-8")), new ByteArrayInputStream(rest.getBytes("UTF-8"))));
      return (Integer) Phone.field(help, "pageCount");
   }
   
   @Test
   public void textsOfEveryShapeAreLaidOut() throws Exception
   {
      Phone.start();
      HelpScreen help = new HelpScreen();
      
      // A missing text leaves the screen empty.
      help.load(null);
      assertEquals(false, Phone.field(help, "loaded"));
      
      // A stream that hands the text over in two parts: both are read.
      assertEquals(2, pages(help, "RULES\r", "\fPage two"));
      
      // A word wider than the screen, and a list of short lines.
      assertEquals(1, pages(help, "Site: www.trucopaulistaparacelulares.com.br\r", ""));
      // Twenty short lines fill three pages.
      assertEquals(3, pages(help, "", "1\r2\r3\r4\r5\r6\r7\r8\r9\r10\r11\r12\r13\r14\r15\r16\r17\r18\r19\r20\r"));
   }
}
