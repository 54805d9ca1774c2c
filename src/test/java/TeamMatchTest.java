import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TeamMatchTest
{
   @Test
   public void teamMatchIsPlayedToItsEnd() throws Exception
   {
      // Seats 1 to 3 must hold a CardPlayerAi or the cast fails; seat 0 is not checked.
      TrucoScreen screen = HeadToHeadTest.playMatch(4);
      
      // Your partner sits across; each AI plays in this screen.
      for (int seat = 1; seat < 4; ++ seat)
         assertSame(screen, ((CardPlayerAi) screen.agents[seat]).game);
   }
}
