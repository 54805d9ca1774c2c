/*
 * Checks that exiting from the main menu saves sound, hints and language in the "cfg" record store
 * and that loading reads them back, with sound and hints on and language 0 when the store is
 * missing or its record is empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest
{
   static void readSettings(boolean sound, boolean hints, int language)
   {
      // Each value starts at its opposite, so a load that leaves it unchanged fails the check; 1 -
      // language flips between 0 and 1.
      SoundPlayer.soundEnabled = !sound;
      GameMIDlet.hintsEnabled = !hints;
      Localizer.setLanguageIndex(1 - language);
      
      GameMIDlet.loadSettings();
      
      assertEquals(sound, SoundPlayer.soundEnabled);
      assertEquals(hints, GameMIDlet.hintsEnabled);
      assertEquals(language, Localizer.getLanguageIndex());
   }
   
   @Test
   public void exitWritesTheSettingsThatTheNextStartReads() throws Exception
   {
      MenuList main = Phone.mainMenu();
      SoundPlayer.soundEnabled = false;
      GameMIDlet.hintsEnabled = false;
      
      // EXIT saves the settings and destroys the MIDlet: the emulator's launcher takes over.
      Phone.choose(main, 5);
      // Polls for up to 5000 ms until the game MIDlet is no longer the current one.
      Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 5000);
      assertNotSame(GameMIDlet.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
      
      readSettings(false, false, 1);
      
      // No record at all, or an empty one, gives the defaults.
      RecordStore.deleteRecordStore("cfg");
      readSettings(true, true, 0);
      
      RecordStore cfg = RecordStore.openRecordStore("cfg", true);
      cfg.addRecord(new byte[0], 0, 0);
      readSettings(true, true, 0);
   }
}
