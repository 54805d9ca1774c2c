/**
 * Picks this seat's move in a three-trick hand from shared TrucoScreen state (trickIndex, stakes,
 * topRank, game and round scores). decide either plays a tile through applyChoice or sets action
 * to 3, and decideManual sets action to 3, 4 or 5. Both read scores by team, using seat&1 for this
 * side and the flipped bit for the other. decide leaves two flags that decideManual reads first.
 * done is set when first holds or on some raises, and finished is set beside several raises.
 * estimateOutcome and estimateDiscard fill the shared buf, and slot 2 of buf is tested against
 * cutoffs between 80 and 95.
 */
public final class AiPlayer extends TileAgent {

   protected final void decide() {
      int canRaise;
      int first;
      int index;
      // score is this team's game points plus the points now at stake, and raising needs it under
      // 12. For example, 9 game points with 3 at stake gives 12, which blocks any raise in decide.
      int score = TrucoScreen.gameScores[seat&1] + TrucoScreen.stakes;
      // 1-seat&1 parses as (1-seat)&1, the other team. diff is positive when this team leads in
      // roundPoints and zero when level.
      int diff = TrucoScreen.roundPoints[seat&1] - TrucoScreen.roundPoints[1-seat&1];
     
      boolean withinCap = score < 12;  
      canRaise = GameMIDlet.battleScreen.canCallTruco() && withinCap? 1 : 0;
     
      // Each trick first works out first, then branches on cutoff. With cutoff zero the choice
      // rests only on this hand's own estimates, and otherwise it reacts to TrucoScreen.topRank.
      switch (TrucoScreen.trickIndex) {
      case 0:
         // done is only ever OR-ed here, so once set it stays true for decideManual.
         first = this.values[1] == 12? 1 : 0;
         done = done || first != 0;
         // Leading: tiles 0, 1 and 2 are tried in turn, and the first whose buf[2] clears its
         // cutoff (90, 90, then 95) is played or, gated by canRaise and chance, replaced by action
         // 3.
         if (cutoff == 0) {
            if (first != 0) {
               if (chance(30)) {
                  applyChoice(0, false);
               }
               else {
                  action = 3;
               }
            }
            else {
               estimateOutcome(0, buf);
               if (buf[2] > 90) {
                  if (canRaise != 0 && chance(50)) {
                     action = 3;
                  }
                  else {
                     applyChoice(0, false);
                  }
               }
               else {
                  estimateOutcome(1, buf);
                  if (buf[2] > 90) {
                     if (canRaise != 0 && chance(20)) {
                        action = 3;
                     }
                     else {
                        applyChoice(1, false);
                     }
                  }
                  else {
                     estimateOutcome(2, buf);
                     if (buf[2] > 95) {
                        if (canRaise != 0 && chance(20)) {
                           action = 3;
                        }
                        else {
                           applyChoice(2, false);
                        }
                     }
                     else {
                        // buf still holds tile 2's estimate here, so its slot 0 decides between
                        // tile 0 and tile 2.
                        if (buf[0] > 50) {
                           applyChoice(0, false);
                        }
                        else {
                           applyChoice(2, false);
                        }
                     }
                  }
               }
            }
         }
         else if (first != 0) {
            if (chance(50)) {
               applyChoice(0, false);
            }
            else {
               action = 3;
            }
         }
         else {
            int cmp = TrucoScreen.topRank;
            // With no index found, the hand plays tile 2 if it equals topRank. Otherwise it rarely
            // raises and sets finished, and only when topRank is 9, the one integer strictly
            // between 8 and 10. Failing both, it plays tile 0.
            if ((index = findIndex(cmp)) == -1) {
               if (this.values[2] == cmp) {
                  applyChoice(2, false);
               }
               else if (canRaise != 0 && cmp > 8 && cmp < 10 && chance(10)) {
                  finished = true;
                  action = 3;
               }
               else {
                  applyChoice(0, false);
               }
            }
            else {
               estimateOutcome(index, buf);
               int strength = buf[2];
               // The two chance calls run before canRaise is checked. Above 95 the gate is
               // chance(60), above 90 it is chance(30).
               if ((strength > 95 && chance(60) || strength > 90 && chance(30)) && canRaise != 0) {
                  action = 3;
               }
               else {
                  // An opponent topRank under 6 allows an occasional raise that also sets
                  // finished.
                  if (canRaise != 0 && TrucoScreen.topRank < 6 && chance(10)) {
                     action = 3;
                     finished = true;
                  }
                  else {
                     applyChoice(index, false);
                  }
               }
            }
         }
         break;
      case 1:
         // Ahead or level compares tile 2 with maxTileIndex(), and behind compares tile 0.
         if (diff >= 0) {
            first = this.values[2] > maxTileIndex()? 1 : 0;
         }
         else {
            first = this.values[0] > maxTileIndex()? 1 : 0;
         }
         done = done || first != 0;
         // finished is cleared when first holds, and canRaise is cleared while finished stays set.
         // Together they stop a raise that set finished from being followed by another raise.
         finished = finished && first == 0;
         canRaise = canRaise != 0 && !finished? 1 : 0;
         if (cutoff == 0) {
            if (first != 0) {
               if (canRaise != 0 && chance(80)) {
                  action = 3;
               }
               else {
                  applyChoice(0, chance(15));
               }
            }
            else if (diff < 0) {
               applyChoice(2, false);
            }
            else if (diff == 0) {
               estimateOutcome(2, buf);
               if (buf[2] > 93 && canRaise != 0 && chance(50)) {
                  action = 3;
               }
               else {
                  applyChoice(2, false);
               }
            }
            else {
               // Ahead and leading: tile 0 is tried at 85, then tile 2 at 90, and tile 0 is played
               // if neither clears.
               estimateOutcome(0, buf);
               if (buf[2] > 85) {
                  if (canRaise != 0 && chance(50)) {
                     action = 3;
                  }
                  else {
                     applyChoice(0, false);
                  }
               }
               else {
                  estimateOutcome(2, buf);
                  if (buf[2] > 90) {
                     if (canRaise != 0 && chance(30)) {
                        action = 3;
                     }
                     else {
                        applyChoice(2, false);
                     }
                  }
                  else {
                     applyChoice(0, false);
                  }
               }
            }
         }
         else if (first != 0) {
            if (canRaise != 0 && chance(90)) {
               action = 3;
            }
            else {
               if (chance(50)) {
                  applyChoice(2, false);
               }
               else {
                  applyChoice(0, chance(5));
               }
            }
         }
         else if ((index = findIndex(TrucoScreen.topRank)) == -1) {
            if (diff > 0) {
               if (this.values[2] == TrucoScreen.topRank) {
                  if (canRaise != 0 && chance(70)) {
                     action = 3;
                  }
                  else {
                     applyChoice(2, false);
                  }
               }
               else {
                  applyChoice(0, chance(15));
               }
            }
            else if (diff == 0) {
               if (this.values[2] == TrucoScreen.topRank) {
                  if (canRaise != 0 && chance(10)) {
                     action = 3;
                     finished = limits[0] < 6 || limits[1] < 6;
                  }
                  else {
                     applyChoice(2, false);
                  }
               }
               else {
                  if (canRaise != 0 && chance(50) && limits[1] < 6) {
                     action = 3;
                     finished = true;
                  }
                  else {
                     applyChoice(0, chance(15));
                  }
               }
            }
            else {
               if (canRaise != 0 && chance(30) && limits[1] < 3 && limits[0] < 6) {
                  action = 3;
                  finished = true;
               }
               else {
                  applyChoice(0, chance(15));
               }
            }

         }
         else if (diff >= 0) {
            if (canRaise != 0 && chance(90)) {
               action = 3;
               done = true;
            }
            else {
               applyChoice(index, false);
            }
         }
         else {
            applyChoice(index, false);
         }
         break;
      case 2:
         // In the last trick being ahead lets a tile 2 equal to maxTileIndex() count (>=), while
         // level or behind needs it strictly greater.
         if (diff > 0) {
            first = this.values[2] >= maxTileIndex()? 1 : 0;
         }
         else {
            first = this.values[2] > maxTileIndex()? 1 : 0;
         }

         done = done || first != 0;
         finished = finished && first == 0;
         canRaise = canRaise != 0 && !finished? 1 : 0;
         if (cutoff == 0) {
            if (first != 0) {
               // Here the raise has no chance gate: it is taken whenever canRaise allows.
               if (canRaise != 0) {
                  action = 3;
                  done = true;
               }
               else {
                  applyChoice(2, false);
               }
            }
            else {
               estimateDiscard(this.values[2], buf);
               // Ahead adds buf[1] to buf[2]. For example, buf[2] 60 and buf[1] 40 make 100 and
               // clear 95, while 60 alone would not when level or behind.
               int strength = diff <= 0? buf[2] : buf[2]+buf[1];
               if (strength > 95) {
                  if (canRaise != 0 && chance(70)) {
                     action = 3;
                  }
                  else {
                     applyChoice(2, false);
                  }
               }
               else if (canRaise != 0 && chance(30) && diff > 0) {
                  finished = true;
                  action = 3;
               }
               else {
                  applyChoice(2, false);
               }
            }
         }
         else if (TrucoScreen.topRank > this.values[2]) {
            if (canRaise != 0) {
               action = 3;
               done = true;
            }
            else {
               applyChoice(2, false);
            }
         }
         else if (TrucoScreen.topRank == this.values[2]) {
            if (diff >= 0) {
               if (canRaise != 0) {
                  action = 3;
                  done = true;
               }
               else {
                  applyChoice(2, false);
               }
            }
            else {
               estimateDiscard(TrucoScreen.topRank, buf);
               // The test groups as (topRank < 6 or (chance(20) and buf[2] < 80)) and canRaise and
               // chance(30) and stakes < 3. chance(20) is only called when topRank is 6 or more.
               if ((TrucoScreen.topRank < 6 || chance(20) && buf[2] < 80)
                     && canRaise != 0
                     && chance(30)
                     && TrucoScreen.stakes < 3) {
                  action = 3;
                  finished = true;
               }
               else {
                  applyChoice(2, false);
               }
            }
         }
         else {
            estimateDiscard(TrucoScreen.topRank, buf);
            // Same grouping as the tied case, with chance(20) in place of chance(30) as the third
            // test.
            if ((TrucoScreen.topRank < 6 || chance(20) && buf[2] < 80)
                  && canRaise != 0
                  && chance(20)
                  && TrucoScreen.stakes < 3) {
               action = 3;
               finished = true;
            }
            else {
               applyChoice(2, false);
            }
         }
      }
   }

   /**
    * decideManual answers without playing a tile, and the flags decide left are checked before any
    * estimate. done gives 3 when a raise fits and 4 otherwise, and finished gives 3 only on a
    * chance(1) check.
    */
   protected final void decideManual() {
      int adaptivity = 0;

      // maxRaise is the step the next raise could add. withinCap needs score plus that step under
      // 12 and stakes under 9. For example, stakes 1 with 8 game points gives 9 + 2 = 11, so a
      // raise is allowed.
      int maxRaise = 3;

      if (TrucoScreen.stakes == 1) {
         maxRaise = 2;
      }


      // 1+seat&1 parses as (1+seat)&1, the other team. Once that team's score plus the stakes
      // reaches 12, oppLives is false and no branch below answers 5.
      int oppScore = TrucoScreen.gameScores[1+seat&1];

      oppScore += TrucoScreen.stakes;
      int score = TrucoScreen.gameScores[seat&1];

      score += TrucoScreen.stakes;
      int diff = TrucoScreen.roundPoints[seat&1] - TrucoScreen.roundPoints[1-seat&1];


      boolean withinCap = score + maxRaise < 12 && TrucoScreen.stakes < 9;

      int canRaise = GameMIDlet.battleScreen.canCallTruco() && withinCap? 1 : 0;

      boolean oppLives = oppScore < 12;

      // Integer division sends stakes 0–2 to column 0, 3–5 to column 1 and 6–8 to column 2 of each
      // thresholds row.
      int modeIndex = TrucoScreen.stakes / 3;

      // phase keeps the low two bits of cardsPlayed and is compared with cutoff in every trick.
      int phase = TrucoScreen.cardsPlayed&3;


      int cmp;
      if (done) {
         if (canRaise != 0) {
            action = 3;
         }
         else {
            action = 4;
         }
      }
      else if (finished) {
         if (chance(1) && canRaise != 0) {
            action = 3;
         }
         else {
            action = oppLives ? 5 : 4;
         }
      }
      else {
         // best estimate over the three held tiles
         estimateOutcome(0, buf);
         cmp = buf[2];
         estimateOutcome(1, buf);
         cmp = Math.max(buf[2], cmp);
         estimateOutcome(2, buf);
         cmp = Math.max(buf[2], cmp);
         // bias shifts the best estimate before every threshold test. For example, estimates 70,
         // 85 and 60 with bias 5 give cmp 90.
         cmp += bias;

         switch (TrucoScreen.trickIndex) {
         case 0:
            if (phase == 0) {
               if (cutoff == phase) {
                  action = cmp > thresholds[0][modeIndex] || !oppLives ? 4 : 5;
               }
               else {
                  action = cmp > thresholds[1][modeIndex] || !oppLives || chance(50) ? 4 : 5;
               }
            }
            else if (cutoff == phase) {
               action = cmp > thresholds[0][modeIndex] || !oppLives ? 4 : 5;
            }
            else {
               action = cmp > thresholds[0][modeIndex] || !oppLives || chance(30) ? 4 : 5;
            }
            break;
         case 1:
            if (phase == 0) {
               if (cutoff == phase) {
                  action = cmp > thresholds[1][modeIndex] || !oppLives ? 4 : 5;
               }
               else {
                  action = cmp > thresholds[1][modeIndex] || !oppLives || (chance(50) && diff > 0) ? 4 : 5;
               }
            }
            else if (cutoff == phase) {
               if (cmp > thresholds[0][modeIndex]) {
                  // Using cmp as the chance argument makes a re-raise likelier as the estimate
                  // grows. 4 is the fallback when the check fails or raising is barred.
                  action = !chance(cmp) || canRaise == 0 ? 4 : 3;
               }
               else {
                  action = cmp < thresholds[1][modeIndex] && oppLives ? 5 : 4;
               }
            }
            else {
               if (cmp > thresholds[0][modeIndex]) {
                  action = 4;
               }
               else {
                  // cmp exactly equal to thresholds[0] fails both tests here and falls through to
                  // 4.
                  action = cmp < thresholds[0][modeIndex] && oppLives ? 5 : 4;
               }
            }

            break;
         case 2:
            if (phase == 0) {
               if (cutoff == phase) {
                  action = cmp > thresholds[1][modeIndex] || !oppLives ? 4 : 5;
               }
               else {
                  action = cmp > thresholds[1][modeIndex] || !oppLives || (chance(50) && diff > 0) ? 4 : 5;
               }
            }
            else if (cutoff == phase) {
               if (cmp > thresholds[1][modeIndex]) {
                  action = !chance(cmp) || canRaise == 0 ? 4 : 3;
               }
               else {
                  // cmp exactly equal to thresholds[1] fails both tests and answers 4.
                  action = cmp < thresholds[1][modeIndex] && oppLives ? 5 : 4;
               }
            }
            else {
               if (cmp > thresholds[0][modeIndex]) {
                  action = 4;
               }
               else {
                  action  = cmp < thresholds[0][modeIndex] && oppLives ? 5 : 4;
               }
            }
            break;

         }
      }
   }
}
