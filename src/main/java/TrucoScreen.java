import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* Battle screen: deals the hands and runs a Truco match between the user (seat 0) and the agents.
*/
public class TrucoScreen extends ThreadedScreen
{
   public static CardDeck deck;
   
   /** Number of seats: 2 (head to head) or 4 (team match). */
   public static int playerCount;
   
   /** Match points of each team (seat & 1). */
   public static int[] gameScores = new int[2];
   
   /** Value of the current hand: 1, 3, 6, 9 or 12. */
   public static int stakes;
   
   /**
    * Trick of the hand, 0 to 2; cardsPlayed counts every card of the hand.
    */
   public static int trickIndex;
   public static int cardsPlayed;
   
   /** Seat that must act now (play, answer a call or decide a hand of eleven). */
   public static int currentSeat;
   
   /** Cards already played in this trick. */
   public static int seatIndex;
   
   /** Highest decoded card of this trick, -1 before the first card. */
   public static int topRank;
   
   /** Seat holding the top card; -1 while none, or while the teams tie. */
   public static int trickWinner;
   
   /** Two bits per finished trick: team + 1 for a win, 3 for a tie. */
   public static int markFlags;
   
   /** Tricks counted for each team in this hand (a tie counts for both). */
   public static int[] roundPoints = new int[2];
   
   private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   
   /**
    * Indexed by stakes / 3 at call time: 1 gives TRUCO, 3 SIX, 6 NINE and 9 TWELVE.
    */
   private static final String[] callNames = { "TRUCO", "SIX", "NINE", "TWELVE" };
   
   // Card positions on the table, by place around it (0 you, 1 right, 2 across, 3 left).
   private static final int[] tableX = { 56, 80, 56, 32 };
   private static final int[] tableY = { 65, 50, 38, 50 };
   
   public TileAgent[] agents;
   public int[][] hands;
   public int[] playedMask;
   public int[] table;
   public int vira;
   public int dealer;
   public int leader;
   
   /**
   * 0 play, 1 answer a call, 2 decide a hand of eleven, 3 hand over, 4 match over, 5 trick over.
   */
   public int state;
   /**
    * Frames left before the next trick or hand; while it is above 0, no action is taken.
    */
   public int pause;
   
   private int handWinner;
   private int elevenTeam;
   private int callTeam;
   private int turnSeat;
   /**
    * Seat that made each team's last call in this hand, or -1.
    */
   private int[] lastCaller = new int[2];
   
   private int selected;
   public String message;
   private boolean active;
   
   /**
   * Prepares a new match.
   * @param players Number of seats, 2 or 4.
   * @param bar Progress bar of the loading screen.
   */
   public final void startMatch(int players, ProgressBar bar)
   {
      playerCount = players;
      
      deck = new CardDeck();
      deck.seed((int) System.currentTimeMillis());
      
      bar.advance(25);
      
      agents = new TileAgent[players];
      hands = new int[players][3];
      playedMask = new int[players];
      table = new int[players];
      
      // You play at seat 0; the seats of the other team are odd.
      agents[0] = new TileAgent();
      
      // A head to head match uses AiPlayer; team seats use CardPlayerAi, which gets this screen.
      for (int i = 1; i < players; ++ i)
      {
         if (players == 2)
            agents[i] = new AiPlayer();
         else
         {
            CardPlayerAi ai = new CardPlayerAi();
            ai.game = this;
            agents[i] = ai;
         }
      }
      
      gameScores[0] = gameScores[1] = 0;
      
      // The first hand is led by you.
      dealer = players - 2;
      
      // newHand moves the dealer on first: 2 seats go from 0 to 1 and 4 seats from 2 to 3, so seat
      // 0 leads either way.
      newHand();
      
      active = true;
      
      bar.advance(25);
      
      GameMIDlet.soundPlayer.playTrack(1);
   }
   
   public final boolean isActive()
   {
      return active;
   }
   
   /**
   * Tells whether the seat that must act now may call truco or raise.
   */
   public final boolean canCallTruco()
   {
      // No calls once a team has 11, and a team never raises its own call; callTeam -1 blocks
      // neither team.
      if (gameScores[0] == 11 || gameScores[1] == 11 || (currentSeat & 1) == callTeam)
         return false;
      
      // A raise while answering goes one step above the call.
      return state == 1 ? stakes < 9 : stakes < 12;
   }
   
   private static int raise(int value)
   {
      // 1, 3, 6, 9, 12: the first step adds 2, the others add 3.
      return value == 1 ? 3 : value + 3;
   }
   
   private void newHand()
   {
      dealer = (dealer + 1) % playerCount;
      
      deck.reset();
      
      for (int i = 0; i < playerCount; ++ i)
         for (int j = 0; j < 3; ++ j)
            hands[i][j] = deck.nextCard();
      
      // Turn up the vira: the next rank gives the manilhas.
      vira = deck.nextCard();
      // From here on the deck ranks cards by this vira.
      deck.setVira(vira);
      
      stakes = 1;
      trickIndex = cardsPlayed = markFlags = 0;
      roundPoints[0] = roundPoints[1] = 0;
      // No call is open, so either team may call.
      callTeam = lastCaller[0] = lastCaller[1] = -1;
      leader = (dealer + 1) % playerCount;
      selected = 0;
      message = null;
      
      for (int i = 0; i < playerCount; ++ i)
      {
         playedMask[i] = 0;
         
         agents[i].setHand(i, hands[i]);
         agents[i].reset();
         // Every agent counts the vira as a card out of play.
         agents[i].discardTile(vira);
      }
      
      // startTrick sets state 0 and the leader's turn; a hand of eleven below overrides both.
      startTrick();
      
      // Hand of eleven: the team with 11 (the other below) sees its cards and decides.
      if (gameScores[0] == 11)
         elevenTeam = gameScores[1] == 11 ? -1 : 0;
      else
         elevenTeam = gameScores[1] == 11 ? 1 : -1;
      
      if (elevenTeam != -1)
      {
         // In a team match each player of the eleven team gets its partner's hand (seat ^ 2).
         if (playerCount == 4)
            for (int i = elevenTeam; i < 4; i += 2)
               agents[i].setCandidates(hands[i ^ 2]);
         
         state = 2;
         
         // You decide for your team; else the first player of that team after the dealer.
         currentSeat = elevenTeam == 0 ? 0 : (dealer & 1) == 0 ? (dealer + 1) % playerCount : (dealer + 2) % playerCount;
         
         message = Localizer.translate("HAND_11");
      }
   }
   
   private void startTrick()
   {
      seatIndex = 0;
      topRank = trickWinner = -1;
      currentSeat = leader;
      state = 0;
      
      for (int i = 0; i < playerCount; ++ i)
      {
         table[i] = -1;
         // Play position counted from the leader: 0 for the leader, playerCount - 1 for the last
         // seat.
         agents[i].cutoff = (i - leader + playerCount) % playerCount;
      }
   }
   
   private void playCard(int action)
   {
      int seat = currentSeat;
      // The high 16 bits hold the hand index; the low bits hold 1 to play or 2 to play face down.
      int index = action >>> 16;
      int card = hands[seat][index];
      
      // 256 marks the card face down, both for decoding and for drawing.
      if ((action & 0xffff) == 2)
         card |= 256;
      
      playedMask[seat] |= 1 << index;
      table[seat] = card;
      
      // A higher card takes the trick; an equal one of the other team ties it.
      int rank = deck.decodeCard(card);
      
      if (rank > topRank)
      {
         topRank = rank;
         trickWinner = seat;
      }
      else if (rank == topRank && trickWinner != -1 && (trickWinner & 1) != (seat & 1))
         trickWinner = -1;
      
      ++ seatIndex;
      ++ cardsPlayed;
      
      for (int i = 0; i < playerCount; ++ i)
         agents[i].onTileDiscarded(card, seat);
      
      GameMIDlet.soundPlayer.playTrack(6);
      
      // Moves your choice off the card just played.
      if (seat == 0)
         select(1);
      
      if (seatIndex < playerCount)
      {
         currentSeat = (seat + 1) % playerCount;
         return;
      }
      
      // The trick is over.
      int team = trickWinner == -1 ? -1 : trickWinner & 1;
      
      if (team == -1)
      {
         // Trick n uses bits 2n and 2n+1, so a tie in trick 1 sets 3 << 2 = 12.
         markFlags |= 3 << (trickIndex << 1);
         ++ roundPoints[0];
         ++ roundPoints[1];
      }
      else
      {
         // Team 0 marks 1 and team 1 marks 2.
         markFlags |= (team + 1) << (trickIndex << 1);
         ++ roundPoints[team];
         
         // The winner leads the next trick; after a tie, the same seat leads again.
         leader = trickWinner;
      }
      
      // -2: play on, -1: nobody scores.
      handWinner = -2;
      
      // A tie then a win is 2 to 1 and decides the hand; a win then a loss is 1 to 1 and play goes
      // on.
      if (roundPoints[0] >= 2 && roundPoints[1] < 2)
         handWinner = 0;
      else if (roundPoints[1] >= 2 && roundPoints[0] < 2)
         handWinner = 1;
      else if (roundPoints[0] >= 2)
      {
         // Both teams at 2: the first trick that was not tied decides.
         for (int i = 0; i <= trickIndex && handWinner == -2; ++ i)
            if ((markFlags >> (i << 1) & 3) != 3)
               handWinner = (markFlags >> (i << 1) & 3) - 1;
         
         // Two ties after trick 1 play on; three ties score for nobody.
         if (handWinner == -2 && trickIndex == 2)
            handWinner = -1;
      }
      
      // State 5 keeps the trick on the table for 20 frames (one second at 50 ms each); update then
      // moves on.
      state = 5;
      pause = 20;
   }
   
   private void call(int seat)
   {
      // The other team answers: who made its last raise, or the next player.
      callTeam = seat & 1;
      // Kept so the other team's raise goes back to this seat.
      lastCaller[callTeam] = seat;
      
      currentSeat = lastCaller[1 - callTeam] != -1 ? lastCaller[1 - callTeam] : (seat + 1) % playerCount;
      state = 1;
      
      message = Localizer.translate(callNames[stakes / 3]) + "!";
      
      GameMIDlet.soundPlayer.playTrack(2);
   }
   
   private void endHand(int team, int points)
   {
      if (team == -1)
         message = Localizer.translate("TIED");
      else
      {
         gameScores[team] += points;
         message = Localizer.translate(team == 0 ? "US" : "THEM") + " +" + points;
         
         GameMIDlet.soundPlayer.playTrack(team == 0 ? 3 : 4);
         
         // Reaching 12 or more ends the match at once, with no pause: 10 + 3 gives 13.
         if (gameScores[team] >= 12)
         {
            state = 4;
            active = false;
            message = Localizer.translate(team == 0 ? "WE_WIN" : "THEY_WIN");
            
            if (team == 0)
               GameMIDlet.soundPlayer.playTrack(5);
            return;
         }
      }
      
      // After 40 frames update deals the next hand.
      state = 3;
      pause = 40;
   }
   
   /**
   * Runs one frame of the match.
   */
   final void update()
   {
      // A pause uses up the whole frame, so no action is read until it ends.
      if (pause > 0)
      {
         if (-- pause == 0)
         {
            // Only endHand sets state 3; any other pause ends a trick.
            if (state == 3)
               newHand();
            else if (handWinner == -2)
            {
               ++ trickIndex;
               startTrick();
            }
            else
               endHand(handWinner, stakes);
         }
         return;
      }
      
      // Hand over, match over or trick over: nothing to act on.
      if (state > 2)
         return;
      
      TileAgent agent = agents[currentSeat];
      
      // Seat 0 acts only through onKey's offer; the other seats choose according to the state.
      if (currentSeat != 0)
      {
         if (state == 0)
            agent.tickAuto();
         else if (state == 1)
            agent.tickManual();
         else
            agent.chooseAction();
      }
      
      int action = agent.take();
      
      // The other players may signal their hand to their partners.
      for (int i = 1; i < playerCount; ++ i)
      {
         if (i == currentSeat)
            continue;
         
         agents[i].onIdle();
         
         int signal = agents[i].take();
         
         // Signal 6 carries a level in the high 16 bits and goes to the partner at seat ^ 2.
         if ((signal & 0xffff) == 6)
         {
            agents[i ^ 2].setLevel(signal >> 16);
            
            if (i == 2 && GameMIDlet.hintsEnabled)
               message = Localizer.translate("HINT" + (signal >> 16));
         }
      }
      
      switch (action & 0xffff)
      {
         case 1:
         case 2:
            // Card actions outside play are dropped.
            if (state == 0)
               playCard(action);
            return;
         
         case 3:
            // No call while a hand of eleven is being decided.
            if (state != 2 && canCallTruco())
            {
               // A raise accepts the call that it answers.
               if (state == 1)
                  stakes = raise(stakes);
               else
                  turnSeat = currentSeat;
               
               call(currentSeat);
            }
            return;
         
         case 4:
            if (state == 1)
            {
               // Accepting raises the stakes and gives the turn back to the seat that was to play
               // when the call was made.
               stakes = raise(stakes);
               currentSeat = turnSeat;
               message = null;
            }
            else if (state == 2)
            {
               // Playing a hand of eleven makes it worth 3, and the leader plays first.
               stakes = 3;
               currentSeat = leader;
               message = null;
            }
            // Also reached from state 0, where it changes nothing.
            state = 0;
            return;
         
         case 5:
            // Running: the calling team scores the stakes; from a hand of eleven, the other team 1.
            if (state == 1)
               endHand(callTeam, stakes);
            else
               endHand(1 - elevenTeam, 1);
            return;
      }
   }
   
   public final void run()
   {
      Thread.yield();
      
      // The loop runs until the screen is left, which drops its thread.
      while (thread == Thread.currentThread())
      {
         manager.waitWhilePaused();
         
         long frameStart = System.currentTimeMillis();
         
         update();
         renderRegion();
         
         // Frames last 50 ms: a 12 ms frame sleeps 38 ms, and a slower one runs the next frame at
         // once.
         long delay = 50L - (System.currentTimeMillis() - frameStart);
         
         if (delay > 0)
         {
            try
            {
               Thread.sleep(delay);
            }
            catch (Exception e)
            {
            }
         }
      }
      
      // Back to the main menu: CONTINUE resumes while the match is active.
      GameMIDlet.instance.handleCommand(6, 0);
   }
   
   // Moves your card choice to the next card still in your hand.
   private void select(int step)
   {
      for (int i = 0; i < 3; ++ i)
      {
         // Adding 3 keeps a step of -1 from going negative; with no card left, three tries bring
         // the choice back to where it began.
         selected = (selected + step + 3) % 3;
         
         if ((playedMask[0] & 1 << selected) == 0)
            return;
      }
   }
   
   public final void onKey(int key)
   {
      switch (key)
      {
         case -12:
         case -4:
            // Dropping the thread ends run's loop, which then returns to the menu.
            thread = null;
            return;
         
         case -61:
         case Canvas.KEY_NUM4:
            select(-1);
            return;
         
         case -62:
         case Canvas.KEY_NUM6:
            select(1);
            return;
      }
      
      // Once the match is over only FIRE or 5 does anything, and it leaves.
      if (state == 4)
      {
         if (key == -26 || key == Canvas.KEY_NUM5)
            thread = null;
         return;
      }
      
      // Only your own turn takes an action.
      if (currentSeat != 0 || pause > 0 || state > 2)
         return;
      
      switch (key)
      {
         case -26:
         case Canvas.KEY_NUM5:
            // FIRE plays the chosen card during play, and otherwise accepts a call or plays a hand
            // of eleven.
            agents[0].offer(state == 0 ? 1 | selected << 16 : 4);
            return;
         
         case -60:
         case Canvas.KEY_NUM8:
            // Face down is not allowed in the first trick.
            if (state != 0)
               agents[0].offer(5);
            else if (trickIndex > 0)
               agents[0].offer(2 | selected << 16);
            return;
         
         case -59:
         case Canvas.KEY_NUM2:
            // UP calls or raises; update drops the call when it is not allowed.
            agents[0].offer(3);
            return;
      }
   }
   
   public final void paint(Graphics g)
   {
      g.setClip(0, 0, 130, 130);
      g.setColor(0x005e00);
      g.fillRect(0, 0, 130, 130);
      
      if (deck == null)
         return;
      
      // Match score and stakes.
      g.setFont(font);
      g.setColor(0xffffff);
      g.drawString(Localizer.translate("US") + " " + gameScores[0] + " x " + gameScores[1] + " " + Localizer.translate("THEM"), 2, 0, Graphics.TOP | Graphics.LEFT);
      g.drawString(String.valueOf(stakes), 128, 0, Graphics.TOP | Graphics.RIGHT);
      
      // Trick marks: yellow for your team, red for the other, white for a tie.
      for (int i = 0; i < 3; ++ i)
      {
         int mark = markFlags >> (i << 1) & 3;
         
         g.setColor(mark == 0 ? 0x306030 : mark == 1 ? 0xffd800 : mark == 2 ? 0xff3030 : 0xffffff);
         g.fillRect(104 + i * 8, 100, 6, 6);
      }
      
      deck.drawCard(g, 6, 92, vira, false, 0);
      
      for (int seat = 0; seat < playerCount; ++ seat)
      {
         // With 2 seats the other player sits across the table (place 2).
         int place = playerCount == 2 ? seat << 1 : seat;
         
         for (int i = 0; i < 3; ++ i)
         {
            if ((playedMask[seat] & 1 << i) != 0)
               continue;
            
            int card = hands[seat][i];
            
            // In a hand of eleven, your team sees your partner's cards.
            if (seat != 0 && !(seat == 2 && elevenTeam == 0))
               card |= 256;
            
            switch (place)
            {
               case 0:
                  // The chosen card is drawn 4 pixels higher, with flag 512.
                  if (i == selected)
                     deck.drawCard(g, 36 + i * 20, 88, card | 512, false, 0);
                  else
                     deck.drawCard(g, 36 + i * 20, 92, card, false, 0);
                  break;
               
               case 1:
                  deck.drawCard(g, 110, 38 + i * 12, card, true, 0);
                  break;
               
               case 2:
                  deck.drawCard(g, 42 + i * 14, 11, card, false, 0);
                  break;
               
               case 3:
                  deck.drawCard(g, 2, 38 + i * 12, card, true, 1);
                  break;
            }
         }
         
         if (table[seat] != -1)
            deck.drawCard(g, tableX[place], tableY[place], table[seat], (place & 1) != 0, place >> 1);
      }
      
      // The message line: a call, a question, a hint or a result.
      String line = message;
      
      // While you must answer a call or decide a hand of eleven, the question replaces the
      // message.
      if (currentSeat == 0 && pause == 0 && (state == 1 || state == 2))
         line = Localizer.translate(state == 1 ? callNames[stakes / 3] : "HAND_11") + " " + Localizer.translate("ASK");
      
      if (line != null)
      {
         g.setClip(0, 0, 130, 130);
         g.setColor(0);
         g.fillRect(0, 119, 130, 11);
         g.setColor(0xffd800);
         g.drawString(line, 65, 119, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
