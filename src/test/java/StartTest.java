import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
   @Test
   public void splashLeadsToLanguageMenuThenMainMenu() throws Exception
   {
      Phone.start();
      
      // The splash may already be gone when polling starts, so either screen ends the wait.
      Phone.waitFor(() -> Phone.screen() instanceof SplashScreen || Phone.screen() instanceof MenuList, 5000);
      
      MenuList language = Phone.menu(Localizer.languages[0]);
      assertEquals("LANGUAGE", language.title);
      
      // FIRE on an item that cannot be chosen does nothing.
      language.selectable[0] = false;
      language.onKey(-26);
      assertSame(language, Phone.screen());
      // Restored so the choice below can go through.
      language.selectable[0] = true;
      
      // English: the main menu is laid out in that language.
      language.onKey(-60);
      language.onKey(-26);
      
      MenuList main = Phone.menu("HEAD_TO_HEAD");
      assertEquals("en_US", Localizer.getLocaleCode());
      assertEquals("Head to head", Localizer.translate(main.items[0]));
      assertTrue(main.selectable[0]);
      
      // Resumed after a pause, the game stays where it was, with the sounds it loaded.
      SoundPlayer sounds = GameMIDlet.soundPlayer;
      org.microemu.MIDletBridge.getMIDletAccess(GameMIDlet.instance).pauseApp();
      // startApp after pauseApp must neither change the screen nor build a new SoundPlayer.
      org.microemu.MIDletBridge.getMIDletAccess(GameMIDlet.instance).startApp();
      assertSame(main, Phone.screen());
      assertSame(sounds, GameMIDlet.soundPlayer);
      
      // Each sound is read from its own slot of the resource pack.
      for (int slot = 4; slot <= 9; ++ slot)
      {
         // Slots 4 to 9 inclusive give six sounds; readFully fails if a stream holds fewer than
         // the six header bytes.
         byte[] head = new byte[6];
         new java.io.DataInputStream(ResourceLoader.openResourceStream(slot, 0)).readFully(head);
         assertEquals("#!AMR\n", new String(head));
      }
   }
}
