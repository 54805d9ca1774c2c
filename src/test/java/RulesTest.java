import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
* The rules, on a screen whose frames the test steps itself: you at seat 0, scripted players at the others.
*/
public class RulesTest
{
   // Card codes: rank * 4 + suit; ranks 4 5 6 7 Q J K A 2 3, suits diamonds spades hearts clubs.
   static final int FOUR_D = 0, FOUR_S = 1, FOUR_C = 3, FIVE_D = 4, SIX_S = 9, SEVEN_H = 14,
      QUEEN_D = 16, KING_D = 24, KING_S = 25, ACE_S = 29, ACE_H = 30, THREE_D = 36, THREE_C = 39;
   
   TrucoScreen screen;
   
   @Before
   public void deal() throws Exception
   {
      Phone.start();
      // startMatch deals a random hand; hand() then replaces it.
      seats(2);
      
      // The vira 4 makes the fives the manilhas. You lead the first hand.
      hand(FOUR_D, new int[] { THREE_D, KING_D, FIVE_D }, new int[] { THREE_C, SIX_S, SEVEN_H });
   }
   
   void seats(int players)
   {
      screen = new TrucoScreen();
      screen.startMatch(players, new ProgressBar());
      
      // Bare agents act only on what the test offers them.
      for (int i = 1; i < players; ++ i)
         screen.agents[i] = new TileAgent();
   }
   
   void hand(int vira, int[] mine, int[] theirs)
   {
      // Only the vira and the two hands change; the turn and playedMask stay as newHand left them.
      screen.vira = vira;
      // The deck must rank cards by the new vira too.
      TrucoScreen.deck.setVira(vira);
      System.arraycopy(mine, 0, screen.hands[0], 0, 3);
      System.arraycopy(theirs, 0, screen.hands[1], 0, 3);
      // The agent must know its new cards.
      screen.agents[1].setHand(1, screen.hands[1]);
   }
   
   void act(int seat, int action)
   {
      // Fails at once when it is not the expected seat's turn.
      assertEquals(seat, TrucoScreen.currentSeat);
      screen.agents[seat].offer(action);
      // One frame takes the offered action.
      screen.update();
   }
   
   void play(int seat, int index)
   {
      act(seat, 1 | index << 16);
   }
   
   void settle()
   {
      // Runs the pause out, so the next trick or hand has begun.
      while (screen.pause > 0)
         screen.update();
   }
   
   // Both play, in turn from the seat that leads; then the pauses run out.
   void trick(int mine, int theirs)
   {
      // The seat that leads plays first, whether that is you or the other side.
      int first = TrucoScreen.currentSeat;
      
      play(first, first == 0 ? mine : theirs);
      play(1 - first, first == 0 ? theirs : mine);
      settle();
   }
   
   // Plays the cards left in order until the hand is decided.
   void finishHand()
   {
      while (screen.state == 0)
      {
         int seat = TrucoScreen.currentSeat;
         int i = 0;
         
         // Lowest index still in the hand.
         while ((screen.playedMask[seat] & 1 << i) != 0)
            ++ i;
         play(seat, i);
         
         // Steps through the trick-over frames; the loop ends once the hand is over (state 3).
         while (screen.state == 5)
            screen.update();
      }
   }
   
   @Test
   public void trickWinner() throws Exception
   {
      // Equal threes of the two teams tie; the seat that led leads again.
      trick(0, 0);
      // Tie mark 3 in the bits of trick 0.
      assertEquals(3, TrucoScreen.markFlags & 3);
      assertEquals(1, TrucoScreen.roundPoints[0]);
      assertEquals(1, TrucoScreen.roundPoints[1]);
      assertEquals(0, TrucoScreen.currentSeat);
      
      // A face-down card is worth nothing: a six takes the trick.
      act(0, 2 | 1 << 16);
      assertEquals(KING_D | 256, screen.table[0]);
      // The face-down card leaves the top rank at -1.
      assertEquals(-1, TrucoScreen.topRank);
      assertEquals(-1, TrucoScreen.trickWinner);
      play(1, 1);
      assertEquals(1, TrucoScreen.trickWinner);
      settle();
      // A tie then a win: the six's side scores the hand's 1.
      assertEquals(1, TrucoScreen.gameScores[1]);
      
      // The vira 3 makes the fours the manilhas, over a three and ranked by suit. The other side leads.
      hand(THREE_D, new int[] { FOUR_D, FOUR_S, KING_D }, new int[] { THREE_C, FOUR_C, SIX_S });
      // Seat 1 plays THREE_C, and your FOUR_D, a manilha, takes the trick.
      trick(0, 0);
      assertEquals(1, TrucoScreen.markFlags & 3);
      assertEquals(0, TrucoScreen.currentSeat);
      // The four of clubs beats the four of spades.
      trick(1, 1);
      assertEquals(2, TrucoScreen.markFlags >> 2 & 3);
      assertEquals(1, TrucoScreen.currentSeat);
   }
   
   @Test
   public void firstTrickTakesNoFaceDownCard() throws Exception
   {
      // DOWN in trick 0 is ignored, so no card is played.
      screen.onKey(-60);
      screen.update();
      assertEquals(0, TrucoScreen.seatIndex);
      
      // FIRE plays the chosen first card.
      screen.onKey(-26);
      screen.update();
      assertEquals(1, TrucoScreen.seatIndex);
      assertEquals(THREE_D, screen.table[0]);
   }
   
   @Test
   public void handResults() throws Exception
   {
      // Won twice: the hand scores its stakes.
      hand(FOUR_D, new int[] { THREE_D, KING_D, ACE_S }, new int[] { SIX_S, SEVEN_H, KING_S });
      trick(0, 0);
      trick(2, 1);
      assertEquals(1, TrucoScreen.gameScores[0]);
      
      // A tie, then a win: the win decides.
      hand(FOUR_D, new int[] { THREE_D, KING_D, ACE_S }, new int[] { THREE_C, SEVEN_H, KING_S });
      trick(0, 0);
      trick(2, 1);
      // Scores add up across hands, since hand() only replaces the dealt cards.
      assertEquals(2, TrucoScreen.gameScores[0]);
      
      // Won, lost, tied: the first trick decides.
      hand(FOUR_D, new int[] { THREE_D, SIX_S, KING_D }, new int[] { SEVEN_H, ACE_S, KING_S });
      trick(0, 0);
      trick(1, 1);
      trick(2, 2);
      assertEquals(3, TrucoScreen.gameScores[0]);
      assertEquals(0, TrucoScreen.gameScores[1]);
      
      // Two ties: play on; the third trick decides.
      hand(FOUR_D, new int[] { THREE_D, KING_D, SIX_S }, new int[] { THREE_C, KING_S, ACE_S });
      trick(0, 0);
      trick(1, 1);
      assertEquals(2, TrucoScreen.trickIndex);
      trick(2, 2);
      assertEquals(1, TrucoScreen.gameScores[1]);
      
      // Three ties: nobody scores, and the next hand is dealt.
      hand(FOUR_D, new int[] { THREE_D, KING_D, ACE_S }, new int[] { THREE_C, KING_S, ACE_H });
      trick(0, 0);
      trick(1, 1);
      trick(2, 2);
      assertEquals(3, TrucoScreen.gameScores[0]);
      assertEquals(1, TrucoScreen.gameScores[1]);
      assertEquals(0, TrucoScreen.trickIndex);
      // The dealer alternates each hand, so seat 1 leads the sixth.
      assertEquals(1, TrucoScreen.currentSeat);
   }
   
   @Test
   public void trucoCalls() throws Exception
   {
      // Accepted: the hand is worth 3, the caller plays on and may not raise its own call.
      act(0, 3);
      assertEquals(1, screen.state);
      // Accepting raises 1 to 3 and returns the turn to seat 0, the caller.
      act(1, 4);
      assertEquals(3, TrucoScreen.stakes);
      assertEquals(0, TrucoScreen.currentSeat);
      assertFalse(screen.canCallTruco());
      // Your team made the open call, so this call is dropped.
      act(0, 3);
      assertEquals(0, screen.state);
      
      // The other side may call six; raising to nine accepts it, and running then scores six for the raiser.
      play(0, 0);
      assertTrue(screen.canCallTruco());
      // A call from play at 3 names SIX; your raise makes it 6 and calls NINE.
      act(1, 3);
      act(0, 3);
      assertEquals(6, TrucoScreen.stakes);
      // Seat 1 runs, and your team scores the 6 it raised to.
      act(1, 5);
      assertEquals(6, TrucoScreen.gameScores[0]);
      
      // Running from a truco gives the caller 1.
      settle();
      act(1, 3);
      act(0, 5);
      assertEquals(1, TrucoScreen.gameScores[1]);
      
      // Twelve cannot be raised by its answer, nor called beyond.
      settle();
      // Stakes are set directly to reach the last call.
      TrucoScreen.stakes = 9;
      act(0, 3);
      // Seat 1 answers at 9, where a raise would go past twelve.
      assertFalse(screen.canCallTruco());
      act(1, 4);
      assertEquals(12, TrucoScreen.stakes);
      play(0, 0);
      assertFalse(screen.canCallTruco());
   }
   
   @Test
   public void handOfEleven() throws Exception
   {
      // Your team has 11: you decide; running gives the other team 1.
      finishHand();
      // Set before the pause ends, so the next newHand sees 11.
      TrucoScreen.gameScores[0] = 11;
      TrucoScreen.gameScores[1] = 5;
      settle();
      assertEquals(2, screen.state);
      assertEquals(0, TrucoScreen.currentSeat);
      assertFalse(screen.canCallTruco());
      // DOWN runs: the other team goes from 5 to 6.
      screen.onKey(-60);
      screen.update();
      assertEquals(6, TrucoScreen.gameScores[1]);
      
      // Playing makes the hand worth 3, still with no truco.
      TrucoScreen.gameScores[1] = 5;
      settle();
      screen.onKey(-26);
      screen.update();
      assertEquals(0, screen.state);
      assertEquals(3, TrucoScreen.stakes);
      assertFalse(screen.canCallTruco());
      
      // The other team has 11: it decides at its own seat.
      TrucoScreen.gameScores[0] = 0;
      finishHand();
      TrucoScreen.gameScores[0] = 5;
      TrucoScreen.gameScores[1] = 11;
      settle();
      assertEquals(2, screen.state);
      assertEquals(1, TrucoScreen.currentSeat);
      // Seat 1 plays, so the hand is worth 3.
      act(1, 4);
      assertEquals(3, TrucoScreen.stakes);
      screen.agents[1].reset();
      
      // Both at 11: played for 1, with no decision and no truco.
      TrucoScreen.gameScores[1] = 0;
      finishHand();
      TrucoScreen.gameScores[0] = 11;
      TrucoScreen.gameScores[1] = 11;
      settle();
      // With both teams at 11 nobody decides, and stakes stay at 1.
      assertEquals(0, screen.state);
      assertEquals(1, TrucoScreen.stakes);
      assertFalse(screen.canCallTruco());
   }
   
   @Test
   public void matchEndsAtTwelve() throws Exception
   {
      TrucoScreen.gameScores[0] = 10;
      TrucoScreen.gameScores[1] = 10;
      hand(FOUR_D, new int[] { THREE_D, KING_D, ACE_S }, new int[] { SIX_S, SEVEN_H, KING_S });
      act(0, 3);
      act(1, 4);
      trick(0, 0);
      trick(2, 1);
      
      assertEquals(4, screen.state);
      // The match also ends above 12: 10 + 3 = 13.
      assertEquals(13, TrucoScreen.gameScores[0]);
      assertFalse(screen.isActive());
   }
   
   @Test
   public void teamTricksAndCalls() throws Exception
   {
      // Seats 0 and 2 against 1 and 3, in turn around the table.
      seats(4);
      // SIX_S + 1 is the six of hearts; QUEEN_D + 1 and + 2 are spades and hearts.
      hand(FOUR_D, new int[] { KING_D, THREE_D, SIX_S }, new int[] { SEVEN_H, THREE_C, SIX_S + 1 });
      System.arraycopy(new int[] { KING_S, ACE_S, SEVEN_H + 1 }, 0, screen.hands[2], 0, 3);
      System.arraycopy(new int[] { QUEEN_D, QUEEN_D + 1, QUEEN_D + 2 }, 0, screen.hands[3], 0, 3);
      
      // Partners' equal top cards: their team takes the trick, and the first of them leads.
      play(0, 0);
      play(1, 0);
      // cardsPlayed counts the hand's cards: 2 after two plays.
      assertEquals(2, TrucoScreen.cardsPlayed & 3);
      // Seat 2's king equals yours, so your team keeps the trick.
      play(2, 0);
      assertEquals(0, TrucoScreen.trickWinner);
      play(3, 0);
      settle();
      assertEquals(1, TrucoScreen.markFlags & 3);
      assertEquals(0, TrucoScreen.currentSeat);
      // Seat 3 plays last: cutoff 3.
      assertEquals(3, screen.agents[3].cutoff);
      
      // A call is answered by the next player of the other team: here your partner.
      play(0, 1);
      // Your team has made no call yet, so the next player, seat 2, answers.
      act(1, 3);
      assertEquals(2, TrucoScreen.currentSeat);
      act(2, 4);
      // Accepting gives the turn back to seat 1.
      assertEquals(1, TrucoScreen.currentSeat);
      
      // Equal top cards of the two teams tie the trick.
      play(1, 1);
      assertEquals(-1, TrucoScreen.trickWinner);
      
      // A raise is answered by whoever made the other team's last call: seat 1, not seat 3.
      act(2, 3);
      assertEquals(1, TrucoScreen.currentSeat);
      // Seat 1 raises to 6; seat 2 made your team's last call, so it answers.
      act(1, 3);
      assertEquals(2, TrucoScreen.currentSeat);
      act(2, 5);
      // Seat 2 runs, and the other team scores 6.
      assertEquals(6, TrucoScreen.gameScores[1]);
   }
   
   @Test
   public void partnerSignalsAndHandOfEleven() throws Exception
   {
      seats(4);
      
      // A signal goes to the signaller's partner; your partner's is shown to you as a hint.
      screen.agents[3].offer(6 | 2 << 16);
      screen.agents[2].offer(6);
      screen.update();
      assertEquals(90, screen.agents[1].bias);
      assertEquals(-5, screen.agents[0].bias);
      assertEquals(Localizer.translate("HINT0"), screen.message);
      
      // Your team has 11: each of its players knows the partner's cards, and you see your partner's.
      finishHand();
      TrucoScreen.gameScores[0] = 11;
      TrucoScreen.gameScores[1] = 0;
      settle();
      assertEquals(0, TrucoScreen.currentSeat);
      assertEquals(2, screen.state);
      // Only the seats of your team got their partner's cards.
      assertTrue(screen.agents[2].initialized);
      assertFalse(screen.agents[1].initialized);
      // You run, so the other team scores 1; the scores are then set again before the pause ends.
      screen.onKey(-60);
      screen.update();
      
      // The other team has 11: its first player after the dealer decides.
      TrucoScreen.gameScores[0] = 0;
      TrucoScreen.gameScores[1] = 11;
      settle();
      assertEquals(2, screen.state);
      // An even dealer gives dealer + 1 and an odd one dealer + 2.
      assertEquals(screen.dealer == 0 ? 1 : 3, TrucoScreen.currentSeat);
      assertTrue(screen.agents[3].initialized);
   }
}
