/**
 * Chooses moves for one seat in a card game, either by writing a numeric code into the inherited
 * action field or by passing a card index to applyChoice. decideManual answers with action 3, 4 or
 * 5. It takes the best of three estimateOutcome results, adds bias, and compares the sum against a
 * thresholds table whose column depends on the current stakes. decide picks a card or action 3
 * from the trick number, the agent's cutoff and its card values. Both methods read the shared game
 * state and reuse the inherited buf array, so each estimate is read out before the next call fills
 * it. decide sets the done and finished flags, decideManual checks them first, and onIdle makes
 * one offer and then sets chosen so it does not repeat.
 */
public final class CardPlayerAi extends TileAgent {
    
    /**
     * The battle screen this agent plays in.
     */
    public TrucoScreen game;
    
    /**
     * Chooses the action from the best estimated outcome of the hand.
     */
    protected final void decideManual() {
        int maxRaise;
        int oppScore;

        // Stakes of 1 leave a headroom of 2 and any other stakes a headroom of 3; incAllowed adds
        // this to score before comparing with 12.
        maxRaise = game.stakes == 1 ? 2 : 3;
        // The team index is the low bit of the seat, so (seat + 1) & 1 is the other team: seat 2
        // has own index 0 and opponent index 1. oppScore is the opponent's total if the current
        // stakes were added to it.
        oppScore = game.gameScores[(seat + 1) & 1] + game.stakes;
        int score = game.gameScores[seat & 1] + game.stakes;
        // Positive when the own team leads in roundPoints, negative when behind, zero when level.
        int diff = game.roundPoints[seat & 1] - game.roundPoints[(seat + 1) & 1];
        // Example: 8 points at stakes 1 give score 9, and 9 + 2 = 11 < 12 passes. The same 8
        // points at stakes 3 give 11, and 11 + 3 = 14 fails. The stakes cap of 9 and canCallTruco
        // on the global battleScreen must also pass.
        boolean incAllowed = GameMIDlet.battleScreen.canCallTruco() && score + maxRaise < 12 &&
        		game.stakes < 9;
        // Every branch below that sets action 5 requires this, either directly or because the
        // competing test contains !enemyLow.
        boolean enemyLow = oppScore < 12;
        // Integer division turns stakes into a thresholds column: stakes 1 or 2 give 0, 3 gives 1,
        // 6 gives 2 and 9 gives 3.
        int metric = game.stakes / 3;
        // Keeps the low two bits, so phase is 0 to 3: 5 cards played give phase 1, and 8 give
        // phase 0.
        int phase = game.cardsPlayed & 0x03;

        // When decide has set done, no estimate is made: the result is action 3 if raising is
        // still allowed, otherwise action 4.
        if (done) {
        	if(incAllowed) {
        		action = 3;
        		return;
        	}
        	
            action = 4;
            return;
        }
        
        // With finished set, action 3 needs both chance(1) and incAllowed; otherwise the result is
        // action 5 if enemyLow holds, else action 4.
        if (finished) {
            if (chance(1) && incAllowed) {
                action = 3;
                return;
            }
            
            if (enemyLow) {
            	action = 5;
            	
            	return;
            }
            
            action = 4;
            
            return;
        }
        
        // e1 becomes the highest buf[2] over card indices 0, 1 and 2. Because buf is shared, each
        // value is copied out before the next estimateOutcome call.
        estimateOutcome(0, buf);

        int e1 = buf[2];

        estimateOutcome(1, buf);
        
        e1 = Math.max(buf[2], e1);
        
        estimateOutcome(2, buf);
        
        e1 = Math.max(buf[2], e1);

        // bias shifts the combined estimate before every threshold comparison. A positive bias
        // makes the action 3 tests easier to pass and the action 5 tests harder.
        e1 += bias;
        
        // phase is masked to 0..3 and every inner case returns, so control never passes from one
        // trickIndex case into the next. A trickIndex outside 0..2 leaves action unchanged.
        switch (game.trickIndex) {
        case 0:
            switch (phase) {
            case 0:
            case 1:
                // When cutoff equals phase, the choice between actions 5 and 4 rests on the
                // thresholds alone; otherwise a random gate is added.
                if (cutoff == phase) {
                    // Uses row 0 of thresholds with the stakes column. An e1 equal to the
                    // threshold still counts as low because the test is <=.
                    if (e1 <= thresholds[0][metric] && enemyLow) {
                        action = 5;
                        
                        return;
                    }
                    
                    action = 4;
                    
                    return;
                }
                
                // Off the cutoff, phases 0 and 1 compare against row 1 and choose action 5 only
                // when chance(50) fails.
                if (e1 <= thresholds[1][metric] && enemyLow &&
                        !chance(50)) {
                    action = 5;
                    
                    return;
                }
                
                action = 4;
                
                return;
            // Phase 2 uses row 0 on both paths. Off the cutoff, action 5 needs chance(40) to fail;
            // phase 3 below uses chance(30).
            case 2:
                if (cutoff == phase) {
                    if (e1 <= thresholds[0][metric] && enemyLow) {
                        action = 5;
                        
                        return;
                    }
                    
                    action = 4;
                    
                    return;
                }
                
                if (e1 <= thresholds[0][metric] && enemyLow &&
                        !chance(40)) {
                    action = 5;
                    
                    return;
                }
                
                action = 4;
                
                return;
            case 3:
                if (cutoff == phase) {
                    if (e1 <= thresholds[0][metric] && enemyLow) {
                        action = 5;
                        
                        return;
                    }
                    
                    action = 4;
                    
                    return;
                }
                
                if (e1 <= thresholds[0][metric] && enemyLow &&
                        !chance(30)) {
                    action = 5;
                    
                    return;
                }
                
                action = 4;
                
                return;
            }
        // On the second trick, phase 0 still chooses only between actions 5 and 4, while phases 1
        // to 3 can also pick action 3 on the cutoff.
        case 1:
            switch (phase) {
            case 0:
                if (cutoff == phase) {
                    if (e1 <= thresholds[1][metric] && enemyLow) {
                        action = 5;
                        
                        return;
                    }
                    
                    action = 4;
                    
                    return;
                }
                
                // && binds tighter than ||, so this requires a low e1, enemyLow, and either
                // chance(50) failing or the own team leading in round points. A lead skips the
                // random gate.
                if (e1 <= thresholds[1][metric] &&
                		enemyLow &&
                		(!chance(50) ||
                				diff > 0)) {
                    action = 5;
                    
                    return;
                }
                
                action = 4;
                
                return;
            case 1:
            case 2:
                if (cutoff == phase) {
                    // A high estimate is also passed to chance: e1 of 80 calls chance(80). If that
                    // call or incAllowed fails, the result is action 4.
                    if (e1 > thresholds[0][metric]) {
                        if (chance(e1) && incAllowed) {
                            action = 3;
                            
                            return;
                        }
                        
                        action = 4;
                        
                        return;
                    }
                    
                    // Parsed as (chance(e1) && diff > 0) || !enemyLow. A lead plus a passed chance
                    // gives action 4, as does an opponent already at 12 with the stakes; anything
                    // else gives action 5.
                    if (chance(e1) && diff > 0 || !enemyLow) {
                        action = 4;
                        
                        return;
                    }
                    
                    action = 5;
                    
                    return;
                }
                
                // Off the cutoff, a high estimate gives only action 4; action 3 is chosen only on
                // the cutoff phase.
                if (e1 > thresholds[0][metric]) {
                    action = 4;
                            
                    return;
                }

                if (chance(e1) && diff > 0 ||
                		!enemyLow) {
                    action = 4;
                    
                    return;
                }
                
                action = 5;
                
                return;
            case 3:
                if (cutoff == phase) {
                    if (e1 > thresholds[0][metric]) {
                        if (chance(e1) && incAllowed) {
                            action = 3;
                            
                            return;
                        }
                        
                        action = 4;
                        
                        return;
                    }
                    
                    // Row 1 with a strict <, so an e1 exactly equal to thresholds[1][metric] ends
                    // in action 4.
                    if (e1 < thresholds[1][metric] &&
                    		enemyLow) {
                        action = 5;
                        
                        return;
                    }
                    
                    action = 4;
                    
                    return;
                }
                
                if (e1 > thresholds[0][metric]) {
                    action = 4;
                            
                    return;
                }
                
                // Both tests here use row 0, so an e1 equal to thresholds[0][metric] passes
                // neither and falls through to action 4.
                if (e1 < thresholds[0][metric] &&
                		enemyLow) {
                    action = 5;
                    
                    return;
                }
                
                action = 4;
                
                return;
            }
        // The third trick mirrors the second, except that the phase 3 cutoff test for action 3
        // uses row 1 instead of row 0.
        case 2:
            switch (phase) {
            case 0:
                if (cutoff == phase) {
                    if (e1 <= thresholds[1][metric] && enemyLow) {
                        action = 5;
                        
                        return;
                    }
                    
                    action = 4;
                    
                    return;
                }
                
                if (e1 <= thresholds[1][metric] && enemyLow &&
                        (!chance(50) || diff > 0)) {
                    action = 5;
                    
                    return;
                }
                
                action = 4;
                
                return;
            case 1:
            case 2:
                if (cutoff == phase) {
                    if (e1 > thresholds[0][metric]) {
                        if (chance(e1) && incAllowed) {
                            action = 3;
                            
                            return;
                        }
                        
                        action = 4;
                        
                        return;
                    }
                    
                    if (chance(e1) && diff > 0 || !enemyLow) {
                        action = 4;
                        
                        return;
                    }
                    
                    action = 5;
                    
                    return;
                }
                
                if (e1 > thresholds[0][metric]) {
                    action = 4;
                    
                    return;
                }

                if (chance(e1) && diff > 0 || !enemyLow) {
                    action = 4;
                    
                    return;
                }
                
                action = 5;
                
                return;
            case 3:
                if (cutoff == phase) {
                    // Row 1 decides both the raise here and the action 5 test below; an e1 equal
                    // to it goes to action 4.
                    if (e1 > thresholds[1][metric]) {
                        if (chance(e1) && incAllowed) {
                            action = 3;
                            
                            return;
                        }
                        
                        action = 4;
                        
                        return;
                    }
                    
                    if (e1 < thresholds[1][metric] && enemyLow) {
                        action = 5;
                        
                        return;
                    }
                    
                    action = 4;
                    
                    return;
                }
                
                if (e1 > thresholds[0][metric]) {
                    action = 4;
                            
                    return;
                }
                
                if (e1 < thresholds[0][metric] && enemyLow) {
                    action = 5;
                    
                    return;
                }
                
                action = 4;
                
                return;
            }
        }
    }    
    
    /**
     * Picks a card to play, or sets action 3 to raise the stakes.
     */
    protected final void decide() {
        // Holds the trick-specific test that feeds done and selects the first branch of each
        // cutoff case.
        boolean result;

        // Unlike decideManual, no headroom is added here, and raising also requires topRank to be
        // below maxTileIndex().
        int score = game.gameScores[seat & 1] + game.stakes;
        int diff = game.roundPoints[seat & 1] - game.roundPoints[(seat + 1) & 1];
        boolean incAllowed = GameMIDlet.battleScreen.canCallTruco()
                           && score < 12 && game.topRank < maxTileIndex();

        // The first two trick cases end with a return after their inner switch, reached only when
        // cutoff is outside 0..3. Other trickIndex values leave action untouched.
        switch (game.trickIndex) {
        case 0:
            /*
             * Check whether the second card has rank 12.
             */
            result = values[1] == 12;
            // This method only ORs done or sets it true and never clears it, so a passing test
            // stays visible to decideManual.
            done |= result;
            
            switch (cutoff) {
            // On the first trick at cutoff 0 with result set, card 0 is played at chance(70);
            // otherwise a raise is possible at chance(30), else card 1.
            case 0:
                if (result) {
                    if (chance(70)) {
                        applyChoice(0, false);
                        
                        return;
                    }
                    
                    if (incAllowed && chance(30)) {
                        action = 3;
                        
                        return;
                    }

                    applyChoice(1, false);
                    
                    return;
                }
                // Cards 0, 1 and 2 are tested in order against bars of 90, 90 and 95 on buf[2].
                // The first card that passes is played, or is replaced by a raise.
                estimateOutcome(0, buf);

                if (buf[2] > 90) {
                    if (incAllowed && chance(50)) {
                        action = 3;

                        return; 
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }

                estimateOutcome(1, buf);
                
                if (buf[2] > 90) {
                    if (incAllowed && chance(20)) {
                        action = 3; 
                        
                        return;
                    }
                    
                    applyChoice(1, false);
                    
                    return;
                }

                estimateOutcome(2, buf);
                
                if (buf[2] > 95) {
                    if (incAllowed && chance(20)) {
                        action = 3;
                        
                        return; 
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }

                // buf still holds the estimate for card 2 here, and its buf[0] decides between
                // card 0 and card 2.
                if (buf[0] > 50) {
                    applyChoice(0, false);
                    
                    return;
                }
                
                applyChoice(2, false);
                
                return;
            case 1:
                if (result) {
                    if (chance(70)) {
                        applyChoice(0, false);
                        
                        return;
                    }
                    
                    if (incAllowed && chance(30)) {
                        action = 3;
                        
                        return;
                    }
                    
                    applyChoice(1, false);
                    
                    return;
                }
                
                // A findIndex result of -1 plays card 0. Index 0 plays card 0 at chance(70), else
                // card 1 at chance(50), else card 2. Index 1 skips the first test, so it gives
                // card 1 at chance(50) or card 2. Index 2 gives card 2.
                int index = findIndex(game.topRank);
                
                if (index == -1) {
                    applyChoice(0, false);
                    
                    return;
                } else if (chance(70) && index == 0) {
                    applyChoice(0, false);
                    
                    return;
                } else if (chance(50) && index <= 1) {
                    applyChoice(1, false);
                    
                    return;
                } else {
                    applyChoice(2, false);
                    
                    return;
                }
            case 2:
                // With result set at cutoff 2, card 0 is kept at chance(90), higher than the 70
                // used at cutoffs 0 and 1.
                if (result) {
                    if (chance(90)) {
                        applyChoice(0, false);
                        
                        return;
                    }
                    
                    if (incAllowed && chance(30)) {
                        action = 3;
                        
                        return;
                    }
                    
                    applyChoice(1, false);
                    
                    return;
                }
                
                index = findIndex(game.topRank);
                System.out.println("Card p3 " + index);
                
                // With no index, card 2 is played only if its value equals topRank and the trick
                // is unclaimed or held by the other team. Teams are compared by the low bit of the
                // seat, as with scores.
                if (index == -1) {
                    if (game.topRank ==
                            values[2] &&
                            (game.trickWinner == -1 ||
                            (game.trickWinner & 1) != (seat & 1))) {
                        applyChoice(2, false);
                        
                        return;
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                } else {
                    // With no trick winner yet, the discard estimates of cards 0, 1 and 2 are
                    // checked against 50, 80 and 90, each only if index allows that card. If none
                    // passes, card 1 is played at chance(70), else card 0.
                    if (game.trickWinner == -1) {
                        estimateDiscard(values[0], buf);
                        
                        if (buf[2] > 50 && index == 0) {
                            applyChoice(0, false);
                            
                            return;
                        }
                        
                        estimateDiscard(values[1], buf);
                        
                        if (buf[2] > 80 && index <= 1) {
                            applyChoice(1, false);
                            
                            return;
                        }
                        
                        estimateDiscard(values[2], buf);
                        
                        if (buf[2] > 90 && index <= 2) {
                            applyChoice(2, false);
                            
                            return;
                        }
                        
                        if (chance(70)) {
                            applyChoice(1, false);
                            
                            return;
                        }
                        
                        applyChoice(0, false);
                        
                        return;
                    } else if ((game.trickWinner & 1) == (seat & 1)) {
                        // Own team holds the trick. Card 0 is played when topRank's discard
                        // estimate exceeds 85; otherwise index walks upward until a card reaches
                        // 85 or index hits 2. Example: if index 0 estimates 70 it moves to 1, and
                        // if card 1 estimates 88 the loop stops and card 1 is played.
                        estimateDiscard(game.topRank, buf);

                        if (buf[2] > 85) {
                            applyChoice(0, false);
                            
                            return;
                        }
                        estimateDiscard(values[index], buf);
                        while (index < 2 && buf[2] < 85) {
                            index ++;
                            estimateDiscard(values[index], buf);
                        }
                        
                        applyChoice(index, false);
                        
                        return;
                    } else {
                        // Opponent holds the trick: the same upward walk with a lower bar of 80.
                        // index stops at 2, so values[index] stays in range.
                        estimateDiscard(values[index], buf);
                        while (index < 2 && buf[2] < 80) {
                            index ++;
                            estimateDiscard(values[index], buf);
                        }
                        
                        applyChoice(index, false);
                        
                        return;
                    }
                }
            case 3:
                if (result) {
                    // At cutoff 3 with result set, a raise comes first at chance(80) when allowed,
                    // then card 0 at chance(80), else card 2.
                    if (chance(80) && incAllowed) {
                        action = 3;
                        
                        return;
                    }
                    
                    if (chance(80)) {
                        applyChoice(0, false);
                        
                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                index = findIndex(game.topRank);
                System.out.println("Card p4" + index);
                
                if (index == -1) {
                    if (game.topRank ==
                            values[2] &&
                            (game.trickWinner == -1 ||
                            (game.trickWinner & 1) != (seat & 1))) {
                        applyChoice(2, false);
                        
                        return;
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }
                
                // Against an unclaimed or opponent-held trick, a raise needs topRank below 6 and
                // chance(buf[2]) on the index card's estimate; otherwise that card is played. If
                // the own team holds the trick, card 0 is played.
                if (game.trickWinner == -1 ||
                        (game.trickWinner & 1) != (seat & 1)) {
                    estimateOutcome(index, buf);
                    
                    if (game.topRank < 6 && incAllowed &&
                            chance(buf[2])) {
                        action = 3;
                        
                        return;
                    }
                    
                    applyChoice(index, false);
                    
                    return;
                }
                
                applyChoice(0, false);
                
                return;
            }
            return;
        case 1:
            // When ahead in round points, card 2 is tested; otherwise card 0. Each must be
            // strictly above maxTileIndex(), while the third trick uses >= for card 2.
            result = diff > 0 ? values[2] > maxTileIndex() :
                              values[0] > maxTileIndex();
            done |= result;
            // outcome is the larger buf[0] of cards 2 and 0, not the buf[2] read elsewhere;
            // reaching 98 blocks raises through can.
            estimateOutcome(2, buf);
            int outcome = buf[0];
            estimateOutcome(0, buf);
            outcome = Math.max(buf[0], outcome);
            // A passing result clears finished, which lets can allow a raise again.
            finished &= !result;
            // Every raise in this trick checks can, and several of them set finished, which makes
            // can false on later calls.
            boolean can = incAllowed && !finished && outcome < 98;
            
            switch (cutoff) {
            case 0:
                if (result) {
                    if (chance(50)) {
                        // A card 0 value below 6 is played with false; otherwise the second
                        // argument is diff >= 0.
                        if (values[0] < 6) {
                            applyChoice(0, false);
                            
                            return;
                        }
                        
                        applyChoice(0, diff >= 0);
                        
                        return;
                    }
                    
                    if (can) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }
                
                // When behind in round points, card 2 is played without a raise. When level, a
                // raise needs card 2's estimate above 95, can and chance(50).
                if (diff < 0) {
                    applyChoice(2, false);

                    return;
                }
                
                if (diff == 0) {
                    estimateOutcome(2, buf);
                    if (buf[2] > 95 && can && chance(50)) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                // When ahead, card 0 above 85 and then card 2 above 90 are tried; either may be
                // replaced by a raise at chance(50) or chance(30). If neither passes, card 0 is
                // played.
                estimateOutcome(0, buf);
                if (buf[2] > 85) {
                    if (can && chance(50)) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }
                
                estimateOutcome(2, buf);
                if (buf[2] > 90) {
                    if (can && chance(30)) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                applyChoice(0, false);
                
                return;
            case 1:
                if (result) {
                    // Parsed as chance(50) || (topRank > 6 && chance(90)); chance(90) is only
                    // called when the first chance fails and topRank exceeds 6.
                    if (chance(50) || game.topRank > 6 && chance(90)) {
                        if (values[0] < 6) {
                            applyChoice(0, false);
                        
                            return;
                        }
                    
                        applyChoice(0, chance(15));
                    
                        return;
                    }
                    
                    if (can) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }
                
                // Declared here and reused by the later cases of this switch, each of which
                // assigns it before reading.
                int index = findIndex(game.topRank);
                if (index == -1) {
                    // When level in round points and card 2 equals topRank, card 2 is played;
                    // otherwise card 0, with chance(10) as the flag.
                    if (diff == 0 && values[2] == game.topRank) {
                        applyChoice(2, false);
                        
                        return;
                    }
                    
                    applyChoice(0, chance(10));
                    
                    return;
                }

                // The discard bar is 90 when behind and 85 when level. When ahead, estimateOutcome
                // must exceed 90 and a raise is possible. Failing a bar plays card 2.
                if (diff < 0) {
                    estimateDiscard(values[index], buf);
                    if (buf[2] > 90) {
                        applyChoice(index, false);
                        
                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                if (diff == 0) {
                    estimateDiscard(values[index], buf);
                    if (buf[2] > 85) {
                        applyChoice(index, false);
                        
                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                estimateOutcome(index, buf);
                if (buf[2] > 90) {
                    if (can && chance(50)) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(index, false);
                    
                    return;
                }
                
                applyChoice(2, false);
                
                return;
            case 2:
                if (result) {
                    if (chance(40) || game.topRank > 6 && chance(90)) {
                        if (values[0] < 6) {
                            applyChoice(0, false);
                        
                            return;
                        }
                    
                        applyChoice(0, diff >= 0);
                    
                        return;
                    }
                    
                    if (can) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }
                
                index = findIndex(game.topRank);
                if (index == -1) {
                    if (game.trickWinner != -1 &&
                            (game.trickWinner & 1) == (seat & 1)) {
                        // Own team holds the trick with no index. A raise, marking finished, needs
                        // topRank's discard estimate above 90 or both limits below 6, together
                        // with can, diff >= 0 and chance(50).
                        estimateDiscard(game.topRank, buf);
                        if ((buf[2] > 90 || (limits[0] < 6 && limits[1] < 6)) &&
                                can && diff >= 0 && chance(50)) {
                            action = 3;

                            finished = true;
                            
                            return;
                        }
                        
                        applyChoice(0, chance(5));
                        
                        return;
                    } else if (diff == 0 && values[2] == game.topRank) {
                        applyChoice(2, false);
                        
                        return;
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }
                
                if (game.trickWinner != -1 && (game.trickWinner & 1) == (seat & 1)) {
                    if (diff >= 0) {
                        // Parsed as (both limits below 6 || values[index] > 8) && can. finished
                        // records whether the raising card was below 8: a value of 5 sets it and 9
                        // clears it. A value of exactly 8 can only get here through limits, and
                        // leaves it false.
                        if ((limits[0] < 6 && limits[1] < 6 || values[index] > 8) && can) {
                            action = 3;
                            
                            finished = values[index] < 8;
                            
                            return;
                        }

                        estimateDiscard(values[index], buf);
                        if (buf[2] > 85) {
                            applyChoice(index, false);
                            
                            return;
                        }
                    
                        applyChoice(2, false);
                    
                        return;
                    }
                    
                    estimateDiscard(game.topRank, buf);
                    if (buf[2] > 90) {
                        applyChoice(0, false);
                        
                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                if (diff >= 0) {
                    // Against an unclaimed or opponent-held trick, the limits test is replaced by
                    // topRank < 6, with the same finished rule.
                    if ((game.topRank < 6 || values[index] > 8) && can) {
                        action = 3;

                        finished = values[index] < 8;
                    
                        return;
                    }
                    
                    estimateDiscard(values[index], buf);
                    if (buf[2] > 85) {
                        applyChoice(index, false);
                        
                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                // When behind, the index card is played only if its discard estimate exceeds 95.
                estimateDiscard(values[index], buf);
                if (buf[2] > 95) {
                    applyChoice(index, false);
                    
                    return;
                }
                
                applyChoice(2, false);
                
                return;
            case 3:
                if (result) {
                    if (chance(30) || game.topRank > 6 && chance(90)) {
                        if (values[0] < 6) {
                            applyChoice(0, false);
                        
                            return;
                        }
                    
                        applyChoice(0, diff >= 0);
                    
                        return;
                    }
                    
                    if (can) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }
                
                index = findIndex(game.topRank);
                if (index == -1) {
                    // With no index and the opponent holding the trick: when not behind, a raise
                    // comes at chance(35) if limits[1] < 6, else card 2 if it equals topRank, else
                    // card 0. When behind, card 2 is played.
                    if (game.trickWinner != -1 &&
                            (game.trickWinner & 1) != (seat & 1)) {
                        if (diff >= 0) {
                            if (limits[1] < 6 && can && chance(35)) {
                                action = 3;

                                finished = true;
                            
                                return;
                            } else if (values[2] == game.topRank) {
                                applyChoice(2, false);
                                
                                return;
                            }
                            
                            // If finished is already set, the flag is true and chance(15) is not
                            // called.
                            applyChoice(0, finished || chance(15));
                            
                            return;
                        }
                            
                        applyChoice(2, false);
                        
                        return;
                    } else if (game.trickWinner == -1) {
                        if (diff > 0) {
                            applyChoice(0, false);
                            
                            return;
                        } else if (diff == 0) {
                            if (limits[0] < 6 && limits[1] < 6 && can && chance(25)) {
                                action = 3;

                                finished = true;
                                
                                return;
                            } else if (values[2] == game.topRank) {
                                applyChoice(2, false);
                                
                                return;
                            }
                            
                            applyChoice(0, chance(5));
                            
                            return;
                        } else if (limits[0] < 6 && limits[1] < 6 && can && chance(5)) {
                            action = 3;

                            finished = true;
                            
                            return;
                        }
                    }
                    
                    applyChoice(0, false);
                    
                    return;
                }
                
                // With an index, when ahead, an opponent-held trick and can give a raise that sets
                // done, so decideManual answers straight from done on its next call; otherwise the
                // index card is played.
                if (diff > 0) {
                    if (game.trickWinner != -1 && (game.trickWinner & 1) != (seat & 1)) {
                        if (can) {
                            action = 3;

                            done = true;

                            return;
                        }
                    }
                    
                    applyChoice(index, false);
                    
                    return;
                } else if (diff == 0) {
                    if (game.trickWinner != -1 &&
                            (game.trickWinner & 1) == (seat & 1)) {
                        applyChoice(index, false);
                        
                        return;
                    } else if (can) {
                        action = 3;

                        done = true;

                        return;
                    }
                    
                    applyChoice(index, false);
                    
                    return;
                } else if (can && chance(10)) {
                    action = 3;

                    finished = true;
                            
                    return;
                } else if (game.trickWinner != -1 &&
                        (game.trickWinner & 1) != (seat & 1)) {
                    applyChoice(index, false);
                    
                    return;
                }
                
                applyChoice(0, false);
                
                return;
            }
            return;
        case 2:
            // On the third trick, >= lets card 2 equal to maxTileIndex() pass when ahead, where
            // the second trick needs more. outcome here comes from card 2 alone.
            result = diff > 0 ? values[2] >= maxTileIndex() :
                              values[0] > maxTileIndex();
            done |= result;
            estimateOutcome(2, buf);
            outcome = buf[0];
            finished &= !result;
            can = incAllowed && !finished && outcome < 98;
            
            // Every card played on this trick is card 2; the cases only decide whether a raise
            // replaces it.
            switch (cutoff) {
            case 0:
                if (result) {
                    if (can) {
                        action = 3;

                        return;
                    }

                    applyChoice(2, false);

                    return;
                }
                
                // Card 2's discard estimate is computed before the standing check. When behind it
                // is ignored; when level a raise needs above 97, and when ahead above 90, both
                // with can.
                estimateDiscard(values[2], buf);
                
                if (diff < 0) {
                    applyChoice(2, false);

                    return;
                }
                
                if (diff == 0) {
                    if (buf[2] > 97 && can) {
                        action = 3;
                        
                        return;
                    }

                    applyChoice(2, false);
                    
                    return;
                }
                
                if (buf[2] > 90 && can) {
                    action = 3;

                    return;
                }
                
                applyChoice(2, false);
                
                return;
            case 1:
                if (result) {
                    if (can) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                // Card 2 below topRank: when not behind, a raise at chance(30) that marks finished
                // needs topRank's buf[0], not buf[2], above 50. Otherwise card 2 is played with
                // chance(10) as the flag.
                if (values[2] < game.topRank) {
                    estimateDiscard(game.topRank, buf);
                    
                    if (diff >= 0) {
                        if (buf[0] > 50 && can && chance(30)) {
                            action = 3;

                            finished = true;

                            return;
                        }

                        applyChoice(2, chance(10));

                        return;
                    }
                    
                    applyChoice(2, chance(10));
                    
                    return;
                }
                
                // Card 2 at or above topRank: when not behind, a raise needs an estimate above 90.
                estimateDiscard(values[2], buf);
                if (diff >= 0) {
                    if (buf[2] > 90 && can) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                applyChoice(2, false);
                
                return;
            case 2:
                if (result) {
                    if (can) {
                        action = 3;

                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                if (values[2] < game.topRank) {
                    // Card 2 below topRank. When the own team holds the trick, a raise at
                    // chance(10) needs topRank above 9 and sets no flag. When the trick is
                    // unclaimed or held by the opponent, it needs topRank below 5 and sets
                    // finished.
                    if (game.trickWinner != -1 && (game.trickWinner & 1) == (seat & 1)) {
                        if (diff >= 0)  {
                            if (game.topRank > 9 && can && chance(10)) {
                                action = 3;

                                return;
                            }
                            
                            applyChoice(2, false);
                            
                            return;
                        }
                        
                        applyChoice(2, false);
                        
                        return;
                    }
                    
                    if (diff >= 0) {
                        if (game.topRank < 5 && can && chance(10)) {
                            action = 3;

                            finished = true;

                            return;
                        }
                        
                        applyChoice(2, false);
                        
                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                } else if (game.trickWinner != -1 && (game.trickWinner & 1) == (seat & 1)) {
                    estimateDiscard(values[2], buf);
                    if (buf[2] > 90 && can) {
                        action = 3;

                        return;
                    } else if (buf[2] > 80 && can && chance(60)) {
                        action = 3;
                    
                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                estimateDiscard(values[2], buf);
                if (buf[2] > 95 && can) {
                    action = 3;

                    return;
                } else if (buf[2] > 80 && can && chance(40)) {
                    action = 3;
                    
                    return;
                }
                
                applyChoice(2, false);
                
                return;
            case 3:
                // If the own team holds the trick, or the trick is unclaimed while ahead, card 2
                // is played without a raise.
                if ((game.trickWinner != -1 && (game.trickWinner & 1) == (seat & 1)) ||
                        (game.trickWinner == -1 && diff > 0)) {
                    applyChoice(2, false);
                    
                    return;
                }
                
                if (values[2] < game.topRank) {
                    // Card 2 below topRank and the trick unclaimed: when level, a raise at
                    // chance(40) sets done; when behind, a raise at chance(30) needs topRank under
                    // 6 and sets finished. Opponent-held tricks need chance(10).
                    if (game.trickWinner == -1) {
                        if (diff == 0) {
                            if (can && chance(40)) {
                                action = 3;

                                done = true;
                            
                                return;
                            }
                            
                            applyChoice(2, false);
                            
                            return;
                        }
                        
                        if (game.topRank < 6 && can && chance(30)) {
                            action = 3;

                            finished = true;

                            return;
                        }
                        
                        applyChoice(2, false);
                        
                        return;
                    }
                    
                    if (game.topRank < 6 && can && chance(10)) {
                        action = 3;
    
                        finished = true;

                        return;
                    }
                    
                    applyChoice(2, false);
                    
                    return;
                }
                
                // Reaching here means the own team does not hold the trick and card 2 is not below
                // topRank, so a raise happens whenever can allows, setting done.
                if (can) {
                    action = 3;

                    done = true;
                
                    return;
                }
                
                applyChoice(2, false);
                
                return;
            }
        }
    }    
    
    /**
     * Makes a one-time offer based on the best estimated outcome of the hand.
     */
    public final void onIdle() {
        // Runs only while chosen is false, and only when currentSeat is not greater than this
        // seat.
        if (!chosen &&
        		game.currentSeat <= seat) {
            // Takes the best buf[2] over cards 2, 1 and 0, each read out before buf is refilled.
            estimateOutcome(2, buf);
            int outcome = buf[2];
            estimateOutcome(1, buf);
            outcome = Math.max(outcome, buf[2]);
            estimateOutcome(0, buf);
            outcome = Math.max(outcome, buf[2]);
            
            // Three bands make different offers: above 98, above 90, and below 50. An estimate of
            // exactly 98 falls in the middle band, and 50 to 90 inclusive makes none. For example,
            // 6 | 2 << 16 is 131078 and 6 | 1 << 16 is 65542, both sharing the low value 6.
            if (outcome > 98) {
                offer(6 | 2 << 16);
            } else if (outcome > 90) {
                offer(6 | 1 << 16);
            } else if (outcome < 50) {
                offer(6);
            }
            
            // Set even when no offer was made, so a middle-band estimate also ends further offers.
            chosen = true;
        }
    }

}
