/*
 * Runs the game's application lifecycle and routes every menu choice to a screen. On first start
 * it loads the sounds, then the saved settings, then the strings, and shows the splash screen.
 * Menus are built on first use and cached in static fields. Each menu row has this MIDlet as its
 * target and an {action, parameter} pair whose action numbers match the cases of handleCommand.
 * handleCommand then picks a showScreen number or starts a match. Language, sound and hint
 * settings are written to a record store in destroyApp and read back at start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet
{
   /**
   * Screen navigation manager.
   */
   public static GameView navigator;
   
   /**
    * Set by the constructor so that other screens, such as the help screen's back keys, can reach
    * handleCommand without being handed a reference.
    */
   public static GameMIDlet instance;
   
   private static SplashScreen splashScreen;
   private static MenuList mainMenu;
   private static MenuList languageMenu;
   private static MenuList helpMenu;
   private static OptionsScreen optionsScreen;
   private static HelpScreen helpScreen;
   /**
    * Replaced by a new TrucoScreen on every match started through action 10. The main menu enables
    * Continue only while this is non-null and reports itself active.
    */
   public static TrucoScreen battleScreen;
   private static ProgressBar progressBar;
   
   /**
    * Stored as the third field of the settings record; it becomes true when no record can be read.
    */
   public static boolean hintsEnabled;
   
   /**
    * Topic picked in the help menu through action 5; showScreen(4) builds the help resource name
    * from it.
    */
   private int helpTopic;
   
   /**
    * Guards startApp, which the platform calls again after every pause, so sounds, settings,
    * strings and the splash screen load only once.
    */
   private boolean started;
   
   public static SoundPlayer soundPlayer;
   
   public static Display display;
   
   /**
    * The three arrays are parallel, with one entry per main-menu row. Each command pair is
    * {action, parameter} for handleCommand. Both match rows use action 10 and differ only in the
    * parameter, 2 or 4, which is passed on to startMatch. Exit uses action -1.
    */
   private static final String[] mainMenuLabels = { "HEAD_TO_HEAD", "TEAM_MATCH", "CONTINUE", "OPTIONS", "HELP", "EXIT" };
   /**
    * Continue starts disabled; showScreen(1) recomputes it every time the main menu is shown.
    */
   private static final boolean[] mainMenuEnabled = { true, true, false, true, true, true };
   private static final int[][] mainMenuCommands = { { 10, 2 }, { 10, 4 }, { 8, 0 }, { 3, 0 }, { 4, 0 }, { -1, 0 } };
   
   /**
    * Nine rows: the first eight are help topics numbered 0 to 7, and the last returns to the main
    * menu (see buildHelpMenu).
    */
   private static final String[] helpLabels = { "COMMANDS", "RULES", "VALUES", "TRUCO", "HAND_11", "HEAD_TO_HEAD", "TEAM_MATCH", "ABOUT", "EXIT" };
      
   /** Class constructor. */
   public GameMIDlet()
   {
      // The display, the navigator view and the progress bar set up here are used by every
      // showScreen case and by action 10, so they must exist before startApp runs.
      instance = this;
      
      // Initialize the display.
      display = Display.getDisplay(this);
      
      // Prepare the view to manage the screens.
      navigator = new GameView();
      
      display.setCurrent(navigator);
      
      // Create a progress bar for the loading process.
      progressBar = new ProgressBar();
   }
   
   /**
    * Maps a screen number to a screen: 0 splash, 1 main menu, 2 language menu, 3 options, 4 help
    * text, 5 help menu, 6 battle. Menus are built once and cached. The splash and options screens
    * are created anew each time, and their static fields are cleared right after they are handed
    * to the navigator. Numbers outside 0–6 do nothing.
    */
   public final void showScreen(int screen)
   {
      switch (screen)
      {
         case 0:
            // Show the initial logo.
            splashScreen = new SplashScreen();
            navigator.setScreen(splashScreen);
            
            splashScreen.startThread();
            splashScreen = null;
            return;
         
         case 1:
            if (mainMenu == null)
               buildMainMenu();
            
            // Continue is selectable only while a battle exists and is active. When it is, the
            // cursor starts on it (index 2); otherwise it starts on the first entry.
            mainMenu.selectable[2] = battleScreen != null && battleScreen.isActive();
            
            if (mainMenu.selectable[2])
               mainMenu.selectedIndex = 2;
            else
               mainMenu.selectedIndex = 0;
            
            navigator.setScreen(mainMenu);
            mainMenu.startThread();
            return;
      
         case 2:
            // Darken the screen behind the next one.
            navigator.darkenScreen();
            
            if (languageMenu == null)
               buildLanguageMenu();
            
            navigator.setScreen(languageMenu);
            languageMenu.startThread();
            return;
         
         case 3:
            // Darken the screen behind the next one.
            navigator.darkenScreen();
            
            optionsScreen = new OptionsScreen();
            navigator.setScreen(optionsScreen);
            
            optionsScreen = null;
            return;
            
         case 4:
            if (helpScreen == null) helpScreen = new HelpScreen();
            
            try
            {
               // The resource name joins the locale code and the topic number, so topic 3 gives
               // "/" + code + "3.hlp". A missing resource gives a null stream, which load treats
               // as no text, and read errors are ignored. Either way the screen still opens,
               // showing only its frame.
               helpScreen.load(getClass().getResourceAsStream("/" + Localizer.getLocaleCode() + helpTopic + ".hlp"));
            }
            catch (Exception e)
            {
            }
            
            navigator.setScreen(helpScreen);
            return;
         
         case 5:
            // Darken the screen behind the next one.
            navigator.darkenScreen();
            
            if (helpMenu == null)
               buildHelpMenu();
            
            navigator.setScreen(helpMenu);
            helpMenu.startThread();
            return;
         
         // Expects battleScreen to have been created by action 10; the main menu reaches this case
         // only through Continue, which is enabled only when battleScreen is non-null.
         case 6:
            navigator.setScreen(battleScreen);
            battleScreen.startThread();
            return;
      }
   }
   
   private void buildMainMenu()
   {
      // Every row gets this MIDlet as its target; the row's command pair decides which action
      // handleCommand runs.
      GameMIDlet[] targets = new GameMIDlet[mainMenuLabels.length];
      
      for (int i = 0; i < targets.length; ++ i)
         targets[i] = this;
      
      mainMenu = new MenuList(null, mainMenuLabels, targets, mainMenuCommands, mainMenuEnabled);
      
      mainMenu.backgroundImage = ResourceLoader.loadImage(0, 0);
      mainMenu.overlayImage = ResourceLoader.loadImage(12, 0);
      
      mainMenu.centerHorizontally = true;
      
      mainMenu.scrollMode = 0;
      mainMenu.centerVertically = false;
      mainMenu.top = 65;
      
      mainMenu.layout();
   }
   
   private void buildLanguageMenu()
   {
      // Row i carries the command {1, i}, so choosing a language runs action 1 with that
      // language's index.
      GameMIDlet[] targets = new GameMIDlet[Localizer.languages.length];
      
      boolean[] enabled = new boolean[Localizer.languages.length];
      
      int[][] commands = new int[Localizer.languages.length][2];
      
      for (int i = 0; i < commands.length; ++ i)
      {
         targets[i] = this;
         enabled[i] = true;
         
         commands[i][0] = 1;
         commands[i][1] = i;
      }
      
      languageMenu = new MenuList("LANGUAGE", Localizer.languages, targets, commands, enabled);
      
      languageMenu.state = 1;
      languageMenu.scrollMode = 1;
      
      // At most four rows are visible. With fewer languages all rows fit and the offset is half
      // the count, so three languages give three rows and an offset of 1.
      if (commands.length > 4)
      {
         languageMenu.visibleRows = 4;
         languageMenu.rowOffset = 2;
      }
      else
      {
         languageMenu.visibleRows = commands.length;
         languageMenu.rowOffset = commands.length / 2;
      }
      
      languageMenu.layout();
   }
   
   private void buildHelpMenu()
   {
      GameMIDlet[] targets = new GameMIDlet[helpLabels.length];
      
      boolean[] enabled = new boolean[helpLabels.length];
      
      int[][] commands = new int[helpLabels.length][2];
      
      int i;
      
      // The loop stops one short, which leaves i at the last index (8) for the Exit row. Topics
      // 0–7 get {5, i}, while Exit gets {6, 1} and returns to the main menu instead of opening a
      // topic.
      for (i = 0; i < commands.length - 1; ++ i)
      {
         targets[i] = this;
         enabled[i] = true;
         
         commands[i][0] = 5;
         commands[i][1] = i;
      }
      
      targets[i] = this;
      enabled[i] = true;
      
      commands[i][0] = 6;
      commands[i][1] = 1;
      
      helpMenu = new MenuList("HELP", helpLabels, targets, commands, enabled);
      
      helpMenu.inline = true;
      
      helpMenu.scrollMode = 0;
      helpMenu.centerVertically = false;
      helpMenu.top = 65;
      
      helpMenu.state = 1;
      
      helpMenu.visibleRows = 3;
      helpMenu.rowOffset = 1;
      
      helpMenu.layout();
      // setOwner receives action 6, the same action handleCommand uses to return to the main menu.
      helpMenu.setOwner(this, 6, 0);
   }
   
   protected final void startApp() throws MIDletStateChangeException
   {
      // Resumed after a pause: the game goes on where it was.
      if (started)
         return;
      
      // Settings load before strings so that Localizer.loadStrings uses the saved language index.
      // Action 9 has no case in handleCommand and falls to the default, which shows the splash
      // screen.
      started = true;
      
      // Load the sounds.
      loadSounds();
      
      // Load saved game settings.
      loadSettings();
      
      // Initialize the strings.
      Localizer.loadStrings(getClass());
      
      // Start the application.
      handleCommand(9, 0);
   }
   
   protected final void pauseApp()
   {
      System.out.println("Test");
   }
   
   protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
   {
      // Save the settings.
      saveSettings();
   }
   
   public final void exitApp()
   {
      try
      {
         // The settings are saved through destroyApp before notifyDestroyed tells the platform the
         // MIDlet has ended.
         destroyApp(true);
         notifyDestroyed();
      }
      catch (Exception e)
      {
      }
   }
   
   /**
    * The record holds, in order, the language index as an int, the sound flag and the hints flag.
    * In a new store the first record added gets ID 1, which is why later saves overwrite record 1.
    * Any failure is ignored.
    */
   public static void saveSettings()
   {
      try
      {
         // Open (or create) the configuration file.
         RecordStore file = RecordStore.openRecordStore("cfg", true);
         
         // Prepare the buffers to save the bytes.
         ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream();
         
         DataOutputStream diskBuffer;
         
         (diskBuffer = new DataOutputStream(memoryBuffer)).writeInt(Localizer.getLanguageIndex());
         
         diskBuffer.writeBoolean(SoundPlayer.soundEnabled);
         
         diskBuffer.writeBoolean(hintsEnabled);
         
         // Generate the byte array.
         diskBuffer.close();
         memoryBuffer.close();
         byte[] data = memoryBuffer.toByteArray();
         
         // Save the bytes to disk. If no record exists, create a new one.
         if (file.getNumRecords() == 0)
            file.addRecord(data, 0, data.length);
         else
            file.setRecord(1, data, 0, data.length);
         
         // Close the file.
         file.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      finally
      {
         // Call the garbage collector to release the buffers.
         System.gc();
      }
   }
   
   /**
    * Reads the three fields in the same order saveSettings wrote them. On a first run the store is
    * created empty and getRecord(1) throws. The catch block then applies the defaults: sound and
    * hints on, language reset. The same happens for a short or unreadable record.
    */
   public static void loadSettings()
   {
      try
      {
         // Open the configuration file.
         RecordStore cfg = RecordStore.openRecordStore("cfg", true);
         
         // Prepare the buffers to process the bytes.
         byte[] data = cfg.getRecord(1);
         ByteArrayInputStream memoryBuffer = new ByteArrayInputStream(data);
         DataInputStream diskBuffer;
         
         Localizer.setLanguageIndex((diskBuffer = new DataInputStream(memoryBuffer)).readInt());

         SoundPlayer.soundEnabled = diskBuffer.readBoolean();
         
         hintsEnabled = diskBuffer.readBoolean();
         
         // Close the streams and configuration file.
         diskBuffer.close();
         memoryBuffer.close();
         cfg.closeRecordStore();
      }
      catch (Exception e)
      {
         // Set default values for the settings.
         hintsEnabled = true;
         SoundPlayer.soundEnabled = true;
         Localizer.resetLanguage();
      }
      finally
      {
         // Call the garbage collector to release the buffers.
         System.gc();
      }
   }
   
   /**
   * Handles a menu or screen command.
   * @param action Command identifier.
   * @param parameter Command argument.
   */
   public final synchronized void handleCommand(int action, int parameter)
   {
      // The action numbers are those stored in the menus' command pairs. Any number without a
      // case, such as 9 from startApp, shows the splash screen. Because the method is
      // synchronized, only one command runs at a time on this MIDlet.
      switch (action)
      {
         case -1:
            exitApp();
            return;
         
         case 1:
            Localizer.languageIndex = parameter;
            Localizer.loadStrings(getClass());
            
            // Menus already built were laid out with the previous strings, so each is laid out
            // again. Menus not built yet take the new strings when they are first built.
            if (mainMenu != null)
               mainMenu.layout();
            
            if (languageMenu != null)
               languageMenu.layout();
            
            if (helpMenu != null)
               helpMenu.layout();
            
            showScreen(1);
            return;

         case 2:
            // Language menu.
            showScreen(2);
            return;
            
         case 3:
            // Options screen.
            showScreen(3);
            return;
            
         case 4:
            // Help menu.
            showScreen(5);
            return;
            
         case 5:
            // Help topic selected in the help menu.
            helpTopic = parameter;
            showScreen(4);
            return;
            
         case 6:
            // Return to the main menu.
            showScreen(1);
            return;
            
         case 7:
            return;
            
         case 8:
            showScreen(6);
            return;
         
         case 10:
            // The bar runs from 0 to 70. It is advanced by 20 once the battle screen exists, then
            // startMatch receives the bar for its own progress, and complete finishes it before
            // the battle is shown. The new TrucoScreen replaces any earlier one, so a later
            // Continue resumes this match.
            progressBar.progress = 0;
            progressBar.maxProgress = 70;
            
            navigator.setScreen(progressBar);
            
            // Create and initialize the battle screen.
            battleScreen = new TrucoScreen();
            
            progressBar.advance(20);
            
            battleScreen.startMatch(parameter, progressBar);
            
            progressBar.complete();
            
            showScreen(6);
            return;
            
         default:
            showScreen(0);
            return;
      }
   }
   
   private static void loadSounds()
   {
      try
      {
         // There are seven slots: tracks fill slots 1 to 6 and slot 0 stays empty. Each size must
         // match its resource, because loadTrack reads exactly that many bytes. The first failure
         // aborts the remaining loads and leaves those slots null, and playTrack skips null slots.
         soundPlayer = new SoundPlayer(7);
         
         soundPlayer.loadTrack(ResourceLoader.openResourceStream(4, 0), 2726, "audio/amr", 1, false);
         
         soundPlayer.loadTrack(ResourceLoader.openResourceStream(5, 0), 1702, "audio/amr", 2, false);

         soundPlayer.loadTrack(ResourceLoader.openResourceStream(6, 0), 1510, "audio/amr", 3, false);

         soundPlayer.loadTrack(ResourceLoader.openResourceStream(7, 0), 2022, "audio/amr", 4, false);

         soundPlayer.loadTrack(ResourceLoader.openResourceStream(8, 0), 2726, "audio/amr", 5, false);

         soundPlayer.loadTrack(ResourceLoader.openResourceStream(9, 0), 710, "audio/amr", 6, false);
      }
      catch (Exception e)
      {
      }
   } 
}
