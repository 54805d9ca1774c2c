/*
 * Plays matches through the running game with the screen's own keys, as a user would: the Phone
 * helpers pick a main-menu item and wait for the battle screen, then a polling loop presses keys
 * only when seat 0 must act with no pause running. The loop checks that each change in the match
 * score equals the current stakes. The second test leaves a hand with CLEAR and checks that
 * CONTINUE brings back the same screen and hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class HeadToHeadTest
{
   /**
   * Plays a whole match against the AI with the screen's keys, as a user would.
   */
   static TrucoScreen playMatch(int players) throws Exception
   {
      Phone.choose(Phone.mainMenu(), players == 2 ? 0 : 1);
      Phone.waitFor(() -> Phone.screen() instanceof TrucoScreen, 5000);
      
      TrucoScreen screen = GameMIDlet.battleScreen;
      assertEquals(players, TrucoScreen.playerCount);
      assertTrue(screen.isActive());
      
      // Seeded with the seat count, so the random key choices repeat from run to run.
      Random random = new Random(players);
      int[] scores = { 0, 0 };
      // Ten-minute limit: on timeout the loop ends and the state check after it fails.
      long end = System.currentTimeMillis() + 10 * 60000;
      
      while (screen.state != 4 && System.currentTimeMillis() < end)
      {
         // The match score moves only by the stakes of the hand just finished.
         for (int team = 0; team < 2; ++ team)
         {
            // Stakes still hold the finished hand's value here, because a new hand is dealt only
            // after a 40-frame pause (about 2 s at 50 ms per frame), far longer than the 20 ms
            // poll.
            int gained = TrucoScreen.gameScores[team] - scores[team];
            
            if (gained != 0)
            {
               assertEquals(TrucoScreen.stakes, gained);
               scores[team] += gained;
            }
         }
         
         if (TrucoScreen.currentSeat == 0 && screen.pause == 0)
         {
            // Playing: call truco (key -59) one time in three when allowed, else play the selected
            // card; answering: run (key -60) one time in four, else accept; a hand of eleven is
            // always played.
            if (screen.state == 0)
               screen.onKey(screen.canCallTruco() && random.nextInt(3) == 0 ? -59 : -26);
            else if (screen.state == 1)
               screen.onKey(random.nextInt(4) == 0 ? -60 : -26);
            else if (screen.state == 2)
               screen.onKey(-26);
         }
         Thread.sleep(20);
      }
      
      assertEquals(4, screen.state);
      assertTrue(Math.max(TrucoScreen.gameScores[0], TrucoScreen.gameScores[1]) >= 12);
      assertFalse(screen.isActive());
      
      // FIRE leaves the finished match; CONTINUE is off.
      screen.onKey(-26);
      assertFalse(Phone.menu("HEAD_TO_HEAD").selectable[2]);
      return screen;
   }
   
   @Test
   public void headToHeadMatchIsPlayedToItsEnd() throws Exception
   {
      TrucoScreen screen = playMatch(2);
      
      assertTrue(screen.agents[1] instanceof AiPlayer);
   }
   
   @Test
   public void leaveToMenuAndContinue() throws Exception
   {
      Phone.choose(Phone.mainMenu(), 0);
      Phone.waitFor(() -> Phone.screen() instanceof TrucoScreen, 5000);
      
      TrucoScreen screen = GameMIDlet.battleScreen;
      // Waiting for your turn to play keeps the hand from being replaced before it is copied.
      Phone.waitFor(() -> TrucoScreen.currentSeat == 0 && screen.state == 0 && screen.pause == 0, 10000);
      int[] hand = screen.hands[0].clone();
      
      // CLEAR leaves to the main menu, where CONTINUE is offered.
      screen.onKey(-12);
      MenuList main = Phone.menu("HEAD_TO_HEAD");
      assertTrue(main.selectable[2]);
      assertEquals(2, main.selectedIndex);
      
      // CONTINUE resumes the same hand, and its loop plays on.
      main.onKey(-26);
      Phone.waitFor(() -> Phone.screen() == screen, 5000);
      assertArrayEquals(hand, screen.hands[0]);
      // FIRE plays the selected card, which reaches the table only if the resumed loop runs
      // update.
      screen.onKey(-26);
      Phone.waitFor(() -> screen.table[0] != -1, 2000);
      
      // Key -4 drops the thread, whose loop then returns to the main menu.
      screen.onKey(-4);
      Phone.menu("HEAD_TO_HEAD");
   }
}
