import javax.microedition.lcdui.Graphics;

/**
* Base class for all screens managed by a {@link GameView}.
*/
public abstract class ThreadedScreen implements Runnable
{
   /**
   * Manager of the current screen.
   */
   protected GameView manager;
   
   /**
   * Executing thread of the current screen.
   */
   protected Thread thread;
   
   /**
   * Set the screen's manager object.
   * @param manager Canvas to be set.
   */
   public final void setManager(GameView manager)
   {
      this.manager = manager;
   }
   
   /** 
   * Draws the screen on the back buffer and displays it on the screen.
   */
   public final void refresh()
   {
      // Does nothing until setManager has been called.
      if (manager != null) manager.renderFull();
   }
   
   /**
   * Renders part of the screen on the device's screen.
   */
   public final void renderRegion()
   {
      // Does nothing until setManager has been called.
      if (manager != null) manager.renderRegion();
   }
   
   /**
   * Creates and starts the thread.
   */
   public final void startThread()
   {
      // Each call starts a fresh thread. The previous one is not stopped; only its reference is
      // replaced.
      thread = new Thread(this);
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
   }
   
   /**
   * Thread's entry point. Does nothing by default.
   * @see Thread
   */
   public void run() {  }
   
   /**
   * Draws the current screen.
   * @param g The graphics object used to draw the screen.
   * @see Graphics
   */
   public abstract void paint(Graphics g);
   
   /**
    * Key presses are ignored unless a subclass overrides this; releases go to onKey.
    */
   public void onKeyPress(int key) { }
   
   /**
   * Receives notifications when the user releases a key.
   * @param key Code of the key pressed.
   */
   public void onKey(int key) { }
}
