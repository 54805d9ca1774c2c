/*
 * Shows a two-step splash sequence on a 130-pixel square. run loads each image, requests a
 * repaint, preloads the next image, and waits out the rest of that step's delay. It then passes
 * control on through handleCommand(2, 0). paint fills the background with the current frame's
 * colour, centres the image, and drops the reference so each loaded image is drawn once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends ThreadedScreen implements Runnable {

   private Image image;
   private int frame;

   private static final int[] colors = {0xffffff, 0x000000};
   private static final int[] frameDelays = {3000, 3000};

   public SplashScreen() {
   }


   public final void run() {
      Thread.yield();
      frame = 0;
      image = ResourceLoader.loadImage(11+frame-1, 0);
      long time;
      do {
         time = System.currentTimeMillis();
         refresh();
         if (frame < SplashScreen.frameDelays.length-1) {
            image = ResourceLoader.loadImage(11+frame, 0);
         }
         // The delay is reduced by the time already spent this step, and the sleep is skipped when
         // that time meets or exceeds the delay.
         if ((time = SplashScreen.frameDelays[frame] -
               (System.currentTimeMillis() - time)) > 0) {
            try {
               Thread.sleep(time);
            }
            catch (Exception e) {}
         }
         frame++;
      } while (frame < SplashScreen.frameDelays.length);
      GameMIDlet.instance.handleCommand(2, 0);
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, 130, 130);
      if (image != null) {
         g.setColor(SplashScreen.colors[frame]);
         g.fillRect(0, 0, 130, 130);
         // Subtraction binds before the shift, so each offset is (130 - size) >> 1, which centres
         // the image.
         g.drawImage(image, 130-image.getWidth()>>1, 130-image.getHeight()>>1, Graphics.TOP | Graphics.LEFT);
         image = null;
      }
   }
}
