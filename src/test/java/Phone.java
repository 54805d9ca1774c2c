import java.lang.reflect.Field;

/**
* Test helper: runs the real MIDlet once in MicroEmulator's headless mode and reads the shown screen.
*/
public final class Phone
{
   /**
    * Synchronized and run once; later calls find the MIDlet already started.
    */
   public static synchronized void start() throws Exception
   {
      if (GameMIDlet.instance != null)
         return;
      
      // With the system class loader, the tests see the same static fields as the MIDlet.
      org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
      
      waitFor(() -> GameMIDlet.instance != null, 5000);
   }
   
   /** The screen that the view shows now. */
   public static ThreadedScreen screen() throws Exception
   {
      // The navigator keeps the shown screen in a private field.
      return (ThreadedScreen) field(GameMIDlet.navigator, "screen");
   }
   
   /** The shown menu once its thread reads keys. */
   public static MenuList menu(String firstItem) throws Exception
   {
      // Menu state 1 is the one in which it reads keys.
      waitFor(() -> screen() instanceof MenuList && ((MenuList) screen()).items[0].equals(firstItem) && ((MenuList) screen()).state == 1, 10000);
      MenuList menu = (MenuList) screen();
      
      // A starting menu thread drops the keys pressed before its first frame.
      if (menu.scrollMode == 0)
      {
         waitFor(() -> menu.thread != null && menu.thread.isAlive(), 2000);
         Thread.sleep(100);
      }
      return menu;
   }
   
   /** Picks an item of a scrolling menu (main or help) with its own keys. */
   public static void choose(MenuList menu, int index) throws Exception
   {
      // Moves down only, waiting after each key until the move is done.
      while (menu.selectedIndex != index)
      {
         int from = menu.selectedIndex;
         menu.onKey(-60);
         waitFor(() -> menu.selectedIndex != from && menu.state == 1, 2000);
      }
      menu.onKey(-26);
   }
   
   /** A private field of a screen. */
   public static Object field(Object owner, String name) throws Exception
   {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }
   
   /** Reaches the main menu in English from wherever the start left the phone. */
   public static MenuList mainMenu() throws Exception
   {
      start();
      
      if (!(screen() instanceof MenuList && ((MenuList) screen()).items[0].equals("HEAD_TO_HEAD")))
      {
         // At start a language menu comes first; DOWN then FIRE leaves it.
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
         // A timeout fails the test as an assertion.
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out");
         Thread.sleep(10);
      }
   }
}
