/*
 * Opens the options screen from main-menu item 3 and checks that FIRE toggles the static sound
 * flag both ways.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
   @Test
   public void soundIsToggledThenBackToMainMenu() throws Exception
   {
      Phone.choose(Phone.mainMenu(), 3);
      Phone.waitFor(() -> Phone.screen() instanceof OptionsScreen, 5000);
      ThreadedScreen options = Phone.screen();
      
      assertTrue(SoundPlayer.soundEnabled);
      options.onKey(-26);
      assertFalse(SoundPlayer.soundEnabled);
      options.onKey(-26);
      assertTrue(SoundPlayer.soundEnabled);
      
      // DOWN then FIRE picks the next item, which returns to the main menu.
      options.onKey(-60);
      options.onKey(-26);
      Phone.menu("HEAD_TO_HEAD");
   }
}
