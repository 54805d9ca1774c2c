import java.lang.reflect.Field;

/**
* Test helper: runs the real MIDlet once in MicroEmulator's headless mode and reads the shown screen.
*/
public final class Phone
{
   public static synchronized void start() throws Exception
   {
      if (GameMIDlet.instance != null)
         return;
      
      org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
      
      waitFor(() -> GameMIDlet.instance != null, 5000);
   }
   
   /** The screen that the view shows now. */
   public static ThreadedScreen screen() throws Exception
   {
      Field field = GameView.class.getDeclaredField("screen");
      field.setAccessible(true);
      return (ThreadedScreen) field.get(GameMIDlet.navigator);
   }
   
   /** The shown menu once it reacts to keys. */
   public static MenuList menu(String firstItem) throws Exception
   {
      waitFor(() -> screen() instanceof MenuList && ((MenuList) screen()).items[0].equals(firstItem) && ((MenuList) screen()).state == 1, 10000);
      return (MenuList) screen();
   }
   
   /** Picks an item of a scrolling menu (main or help) with its own keys. */
   public static void choose(MenuList menu, int index) throws Exception
   {
      while (menu.selectedIndex != index)
      {
         menu.onKey(-60);
         waitFor(() -> menu.state == 1, 2000);
      }
      menu.onKey(-26);
   }
   
   /** Reaches the main menu in English from wherever the start left the phone. */
   public static MenuList mainMenu() throws Exception
   {
      start();
      
      if (!(screen() instanceof MenuList && ((MenuList) screen()).items[0].equals("HEAD_TO_HEAD")))
      {
         MenuList language = menu(Localizer.languages[0]);
         language.onKey(-60);
         language.onKey(-26);
      }
      return menu("HEAD_TO_HEAD");
   }
   
   public interface Condition
   {
      boolean holds() throws Exception;
   }
   
   public static void waitFor(Condition condition, long timeout) throws Exception
   {
      long end = System.currentTimeMillis() + timeout;
      
      while (!condition.holds())
      {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out");
         Thread.sleep(10);
      }
   }
}
