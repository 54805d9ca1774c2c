/*
 * Computer player for a three-card trick game. Each frame it counts down a random delay and then
 * hands an encoded action to another thread. counts[] tracks how many copies of each of 14 ranks
 * are still unseen: reset() fills it, and discardTile, setCandidates and onTileDiscarded subtract
 * cards as they become known. computeOdds turns those counts into lose/tie/win percentages, which
 * estimateDiscard, estimateOutcome and estimateTriple combine with round state read from static
 * TrucoScreen fields. decide() and decideManual() must set action, often through applyChoice, and
 * offer()/take() pass it across threads under this object's monitor. discardTile reads the hand
 * stored by setHand.
 */
import java.util.Random;

public class TileAgent {
    /**
     * Set only by setHand; while it is false, offer() may block on an untaken value and take()
     * wakes it.
     */
    public boolean ready = false;
    /**
     * Zero means nothing is pending, since take() resets it to 0 after reading.
     */
    private int pendingValue;      // value handed from offer() to take()
    public int seat;      // player seat index
    public int[] tiles;  // hand of card values (3 cards)

    // Sorted order and ranked values of hand tiles (used for strategic comparisons).
    protected int[] sortedIdx = new int[3];   // tile indices sorted by rank (ascending)
    /**
     * Kept ascending in step with sortedIdx; applyChoice removes a played card by duplicating a
     * neighbour, so all three slots stay filled and ordered.
     */
    protected int[] values = new int[3];       // rank values of the sorted hand tiles

    protected static final int[][] thresholds = {{87, 90, 93, 95, 99}, {85, 87, 90, 93, 95}};

    // Frame countdown: set to a random delay, the agent acts when it reaches 1.
    protected int stage;
    protected int action;          // selected action code

    // Highest seat position at which the hand card itself is evaluated
    // instead of the rank of the last played card.
    protected int cutoff;
    protected static Random random;  // shared Random instance
    protected boolean initialized;  // true once the candidate cards have been set

    protected int lastRank;       // rank of the last card played by this agent
    /**
     * Indexed by TrucoScreen.trickIndex and raised only by cards from seats of the other parity;
     * reset() sets every entry to -1.
     */
    protected int[] limits = new int[3];     // highest opposing rank seen per trick (-1 = none)

    protected boolean finished;
    protected boolean done;
    /**
     * reset() puts 4 in ranks 0-9 and 1 in ranks 10-13, 44 cards in all, and every card seen
     * afterwards subtracts one.
     */
    protected int[] counts = new int[14];        // count of each rank not yet seen (0-13)
    protected int[] buf = new int[3];          // scratch buffer for probability calculations

    static {
        TileAgent.random = new Random();
    }

    /**
     * Must run before discardTile, which decodes tiles[0] to tiles[2].
     */
    public final void setHand(final int seat, final int[] cards) {
        this.seat = seat;
        this.tiles = cards;
        this.ready = true;
    }

    /**
     * Waits at most once, and only when not ready and an earlier value has not been taken; the new
     * value then replaces whatever is pending.
     */
    public final synchronized void offer(final int value) {
        if (!this.ready && this.pendingValue != 0) {
            try {
                this.wait();
            } catch (Exception ex) {}
        }
        this.pendingValue = value;
    }

    /**
     * Returns 0 when nothing was offered, and notifies a thread waiting in offer() only while not
     * ready.
     */
    public final synchronized int take() {
        final int pendingValue = this.pendingValue;
        this.pendingValue = 0;
        if (!this.ready) {
            this.notify();
        }
        return pendingValue;
    }

    /**
     * Empty here; tickAuto presets action to -1 before calling it and throws Error if it is still
     * -1 afterwards.
     */
    protected void decide() {
    }

    protected void decideManual() {
    }

    public void onIdle() {
    }

    /**
     * Refills counts for a new hand and clears per-hand play state; initialized goes false so
     * onTileDiscarded counts every other seat's cards again.
     */
    public final void reset() {
        for (int i = 0; i < 10; ++i) {
            this.counts[i] = 4;
        }
        this.counts[10] = this.counts[11] = this.counts[12] = this.counts[13] = 1;
        this.stage = 0;
        this.initialized = false;
        this.lastRank = -1;
        this.limits[0] = this.limits[1] = this.limits[2] = -1;
    }

    /**
     * The low byte of vira shifted right by 2 gives its rank index, e.g. 0x24 gives 9.
     */
    public final void discardTile(final int vira) {
        final int rankIndex = (vira & 0xFF) >> 2;
        --this.counts[rankIndex];
        // The rank after the turned card wraps modulo 10, so rank 9 zeroes rank 0; ranks 10-13 are
        // never zeroed here.
        this.counts[(rankIndex + 1) % 10] = 0;
        --this.counts[TrucoScreen.deck.decodeCard(this.tiles[0])];
        --this.counts[TrucoScreen.deck.decodeCard(this.tiles[1])];
        --this.counts[TrucoScreen.deck.decodeCard(this.tiles[2])];
        // Three compare-and-swaps sort the indices by rank ascending: ranks {7,2,5} become
        // sortedIdx [1,0,2], then [1,2,0], giving ranks 2,5,7.
        this.sortedIdx[0] = 0;
        this.sortedIdx[1] = 1;
        this.sortedIdx[2] = 2;
        if (TrucoScreen.deck.decodeCard(this.tiles[this.sortedIdx[0]]) > TrucoScreen.deck.decodeCard(this.tiles[this.sortedIdx[1]])) {
            final int swap = this.sortedIdx[0];
            this.sortedIdx[0] = this.sortedIdx[1];
            this.sortedIdx[1] = swap;
        }
        if (TrucoScreen.deck.decodeCard(this.tiles[this.sortedIdx[1]]) > TrucoScreen.deck.decodeCard(this.tiles[this.sortedIdx[2]])) {
            final int swap = this.sortedIdx[1];
            this.sortedIdx[1] = this.sortedIdx[2];
            this.sortedIdx[2] = swap;
        }
        if (TrucoScreen.deck.decodeCard(this.tiles[this.sortedIdx[0]]) > TrucoScreen.deck.decodeCard(this.tiles[this.sortedIdx[1]])) {
            final int swap = this.sortedIdx[0];
            this.sortedIdx[0] = this.sortedIdx[1];
            this.sortedIdx[1] = swap;
        }
        // Filled after sorting, so values[i] is the rank of cardAt(i).
        for (int i = 0; i < this.tiles.length; ++i) {
            this.values[i] = TrucoScreen.deck.decodeCard(this.cardAt(i));
        }
        // bias is cleared here, so setLevel must be called after discardTile to take effect.
        this.finished = false;
        this.done = false;
        this.bias = 0;
        this.chosen = false;
    }

    protected int[] candidates;   // merged candidate card list (6 elements)
    protected int[] origIndex; // original position of each candidate (hand or incoming card)
    protected int[] candidateScores;  // rank values of candidates[] (parallel array)

    /**
     * Removes the three given cards from counts and merges them with the hand; origIndex 0-2 mark
     * hand tiles and 3-5 mark partnerCards entries.
     */
    public final void setCandidates(final int[] partnerCards) {
        --this.counts[TrucoScreen.deck.decodeCard(partnerCards[0])];
        --this.counts[TrucoScreen.deck.decodeCard(partnerCards[1])];
        --this.counts[TrucoScreen.deck.decodeCard(partnerCards[2])];
        this.candidates = new int[6];
        this.origIndex = new int[6];
        this.candidateScores = new int[6];
        this.candidates[0] = this.tiles[0];
        this.candidates[1] = this.tiles[1];
        this.candidates[2] = this.tiles[2];
        this.candidates[3] = partnerCards[0];
        this.candidates[4] = partnerCards[1];
        this.candidates[5] = partnerCards[2];
        for (int i = 0; i < 6; ++i) {
            this.candidateScores[i] = TrucoScreen.deck.decodeCard(this.candidates[i]);
            this.origIndex[i] = i;
        }
        // Selection sort into descending score, swapping all three parallel arrays together so
        // each score and origin stays with its card.
        for (int j = 0; j < this.candidates.length - 1; ++j) {
            int best = j;
            for (int k = j + 1; k < this.candidates.length; ++k) {
                if (this.candidateScores[best] < this.candidateScores[k]) {
                    best = k;
                }
            }
            if (best != j) {
                int swap = this.candidates[j];
                this.candidates[j] = this.candidates[best];
                this.candidates[best] = swap;
                swap = this.origIndex[j];
                this.origIndex[j] = this.origIndex[best];
                this.origIndex[best] = swap;
                swap = this.candidateScores[j];
                this.candidateScores[j] = this.candidateScores[best];
                this.candidateScores[best] = swap;
            }
        }
        this.initialized = true;
    }

    /**
     * Updates the unseen counts when another seat plays; the agent's own plays are ignored because
     * discardTile already removed its hand.
     */
    public final void onTileDiscarded(final int card, final int fromSeat) {
        if (fromSeat == this.seat) {
            return;
        }
        final int rank = TrucoScreen.deck.decodeCard(card);
        // Cards with bit 0x100 set are never counted; once setCandidates has run, cards from seats
        // of the same parity are skipped because those were already subtracted there.
        if ((card & 0x100) == 0x0 && ((fromSeat & 0x1) != (this.seat & 0x1) || !this.initialized)) {
            --this.counts[rank];
            if ((fromSeat & 0x1) != (this.seat & 0x1)) {
                this.limits[TrucoScreen.trickIndex] = Math.max(this.limits[TrucoScreen.trickIndex], rank);
            }
        }
        this.chosen = false;
        this.bias = 0;
    }

    /**
     * A missing card (-1) is rated as a certain loss, with odds laid out as {lose, tie, win}.
     */
    protected final void estimateSingle(final int card, final int[] odds) {
        if (card == -1) {
            odds[0] = 100;
            odds[1] = (odds[2] = 0);
            return;
        }
        this.estimateDiscard(TrucoScreen.deck.decodeCard(card), odds);
    }

    /**
     * Chooses how to rate the rank from the seat's position: first to play, or already winning the
     * trick, uses the raw counts.
     */
    protected final void estimateDiscard(final int rank, final int[] odds) {
        if (rank == -1) {
            odds[1] = (odds[2] = 0);
            odds[0] = 100;
            return;
        }
        if (TrucoScreen.seatIndex == 0) {
            this.computeOdds(rank, odds);
        } else if (TrucoScreen.trickWinner == this.seat) {
            this.computeOdds(rank, odds);
        } else if (TrucoScreen.seatIndex == TrucoScreen.playerCount - 1) {
            if (rank == TrucoScreen.topRank) {
                odds[1] = 100;
                odds[2] = (odds[0] = 0);
            } else if (rank > TrucoScreen.topRank) {
                odds[2] = 100;
                odds[1] = (odds[0] = 0);
            } else if (TrucoScreen.trickWinner == -1) {
                odds[1] = 100;
                odds[2] = (odds[0] = 0);
            } else if ((TrucoScreen.trickWinner & 0x1) == (this.seat & 0x1)) {
                odds[2] = 100;
                odds[1] = (odds[0] = 0);
            } else {
                odds[1] = (odds[2] = 0);
                odds[0] = 100;
            }
        } else if (TrucoScreen.trickWinner == -1) {
            if (rank > TrucoScreen.topRank) {
                this.computeOdds(rank, odds);
            } else {
                this.computeOdds(TrucoScreen.topRank, odds);
                odds[1] += odds[2];
                odds[2] = 0;
            }
        } else if ((TrucoScreen.trickWinner & 0x1) == (this.seat & 0x1)) {
            if (rank > TrucoScreen.topRank) {
                this.computeOdds(rank, odds);
            } else {
                this.computeOdds(TrucoScreen.topRank, odds);
            }
        } else if (rank < TrucoScreen.topRank) {
            odds[1] = (odds[2] = 0);
            odds[0] = 100;
        } else if (rank == TrucoScreen.topRank) {
            odds[1] = 100;
            odds[2] = (odds[0] = 0);
        } else {
            this.computeOdds(TrucoScreen.topRank, odds);
        }
    }

    /**
     * Example after reset() with rank 5: lower 20, equal 4, higher 20, total 44, giving win 45,
     * tie 9 and lose 46. Lose takes the rounding remainder.
     */
    protected final void computeOdds(final int rank, final int[] odds) {
        int higher = 0;
        int equal = 0;
        int lower = 0;
        for (int i = 0; i < this.counts.length; ++i) {
            if (i < rank) {
                lower += this.counts[i];
            } else if (rank == i) {
                equal += this.counts[i];
            } else {
                higher += this.counts[i];
            }
        }
        // If every count is zero, total is 0 and the division throws ArithmeticException.
        final int total = higher + equal + lower;
        odds[2] = lower * 100 / total;
        odds[1] = equal * 100 / total;
        odds[0] = 100 - odds[2] - odds[1];
    }

    /**
     * Removes slot index from the sorted view while keeping it ascending: playing slot 0 from
     * [a,b,c] leaves [b,b,c], and playing slot 2 leaves [a,a,b]. If slots 0 and 1 already hold one
     * card, both take slot 2.
     */
    protected final void applyChoice(final int index, final boolean faceDown) {
        final int tileIndex = this.sortedIdx[index];
        this.lastRank = this.values[index];
        switch (index) {
            case 0: {
                if (this.sortedIdx[0] != this.sortedIdx[1]) {
                    this.sortedIdx[0] = this.sortedIdx[1];
                    this.values[0] = this.values[1];
                    break;
                }
                this.sortedIdx[0] = this.sortedIdx[2];
                this.sortedIdx[1] = this.sortedIdx[2];
                this.values[0] = this.values[2];
                this.values[1] = this.values[2];
                break;
            }
            case 1: {
                if (this.sortedIdx[0] != this.sortedIdx[1]) {
                    this.sortedIdx[1] = this.sortedIdx[0];
                    this.values[1] = this.values[0];
                    break;
                }
                this.sortedIdx[0] = this.sortedIdx[2];
                this.sortedIdx[1] = this.sortedIdx[2];
                this.values[0] = this.values[2];
                this.values[1] = this.values[2];
                break;
            }
            case 2: {
                this.sortedIdx[2] = this.sortedIdx[1];
                this.sortedIdx[1] = this.sortedIdx[0];
                this.values[2] = this.values[1];
                this.values[1] = this.values[0];
                break;
            }
        }
        if (faceDown) {
            this.action = 2;
        } else {
            this.action = 1;
        }
        // The low bits hold 1 for a face-up play or 2 for face-down, and the tile's hand position
        // sits from bit 16 up, e.g. tile 2 face-down gives 0x20002.
        this.action |= tileIndex << 16;
    }

    protected final int cardAt(final int index) {
        return this.tiles[this.sortedIdx[index]];
    }

    /**
     * Scales the low 16 random bits to 0-100, so the result is true with about percent/100
     * probability.
     */
    protected static boolean chance(final int percent) {
        return ((TileAgent.random.nextInt() & 0xFFFF) * 100) / 65535 < percent;
    }

    /**
     * Because values is ascending, returns the lowest slot that beats rank, or -1 when none does.
     */
    protected final int findIndex(final int rank) {
        if (this.values[0] > rank) {
            return 0;
        }
        if (this.values[1] > rank) {
            return 1;
        }
        if (this.values[2] > rank) {
            return 2;
        }
        return -1;
    }

    /**
     * Starting from 0 with a random add of 0, one call sets stage 20, the next 19 calls count down
     * to 1, and the 21st call decides and offers.
     */
    public final void tickAuto() {
        if (this.stage == 0) {
            this.stage = 20 + (TileAgent.random.nextInt() & 0x3);
            return;
        } else if (this.stage == 1) {
            this.action = -1;
            this.decide();
            if (this.action == -1) {
                throw new Error("Undefined action!");
            }
            this.offer(this.action);
            this.stage = 0;
            return;
        }
        --this.stage;
    }

    /**
     * Same countdown as tickAuto, but even seats wait 50-65 frames and odd seats 20-35.
     */
    public final void tickManual() {
        if (this.stage == 0) {
            if ((this.seat & 0x1) == 0x0) {
                this.stage = 50 + (TileAgent.random.nextInt() & 0xF);
            } else {
                this.stage = 20 + (TileAgent.random.nextInt() & 0xF);
            }
            return;
        } else if (this.stage == 1) {
            this.action = -1;
            this.decideManual();
            if (this.action == -1) {
                throw new Error("Undefined action!");
            }
            this.offer(this.action);
            this.stage = 0;
            return;
        }
        --this.stage;
    }

    /**
     * Reset to 0 by discardTile and onTileDiscarded.
     */
    protected int bias;  // adjustment chosen by setLevel()
    protected boolean chosen;
    /**
     * Levels other than 0, 1 or 2 leave bias unchanged.
     */
    public final void setLevel(final int level) {
        switch (level) {
            case 0: {
                this.bias = -5;
                break;
            }
            case 1: {
                this.bias = 10;
                break;
            }
            case 2: {
                this.bias = 90;
                break;
            }
        }
    }

    /**
     * Shares stage with the tick methods: the first call rates the hand and sets stage 1, and the
     * next call offers the result.
     */
    public final void chooseAction() {
        if (this.stage == 0) {
            this.stage = 1;
            int best;
            if (TrucoScreen.playerCount == 4) {
                this.estimateTriple(this.buf);
                best = this.buf[2];
            } else {
                this.estimateOutcome(2, this.buf);
                final int max = this.buf[2];
                this.estimateOutcome(1, this.buf);
                final int max2 = Math.max(max, this.buf[2]);
                this.estimateOutcome(0, this.buf);
                best = Math.max(max2, this.buf[2]);
            }
            // The best win percentage must exceed 90 to choose 4; exactly 90 gives 5.
            if (best > 90) {
                this.action = 4;
            } else {
                this.action = 5;
            }
        } else if (this.stage == 1) {
            this.offer(this.action);
            this.stage = 0;
        } else {
            --this.stage;
        }
    }

    /**
     * Rates playing slot index now, returning {lose, tie, win} for the whole round over three
     * tricks.
     */
    protected final void estimateOutcome(final int index, final int[] odds) {
        final int[] array2 = new int[3];
        final int[][] array3 = new int[3][3];
        // Builds the order of slots to play in each trick, with -1 for tricks already finished;
        // after one card is played, slots 0 and 2 hold the two remaining cards.
        switch (TrucoScreen.trickIndex) {
            case 0: {
                switch (index) {
                    case 0: {
                        array2[0] = 0;
                        array2[1] = 2;
                        array2[2] = 1;
                        break;
                    }
                    case 1: {
                        array2[0] = 1;
                        array2[1] = 2;
                        array2[2] = 0;
                        break;
                    }
                    case 2: {
                        array2[0] = 2;
                        array2[1] = 1;
                        array2[2] = 0;
                        break;
                    }
                }
                break;
            }
            case 1: {
                array2[0] = -1;
                if (index == 0 || index == 1) {
                    array2[1] = 0;
                    array2[2] = 2;
                    break;
                }
                array2[1] = 2;
                array2[2] = 0;
                break;
            }
            case 2: {
                array2[0] = -1;
                array2[1] = -1;
                array2[2] = 2;
                break;
            }
        }
        for (int i = 0; i < 3; ++i) {
            if (array2[i] == -1) {
                int mark;
                // Two bits per finished trick: 3 means a tie, otherwise the high bit names the
                // winning team, which is compared with this seat's parity.
                if ((mark = (TrucoScreen.markFlags >> 2 * i & 0x3)) == 3) {
                    array3[i][0] = 0;
                    array3[i][1] = 100;
                    array3[i][2] = 0;
                } else {
                    final int team = mark >> 1;
                    array3[i][1] = 0;
                    if (team == (this.seat & 0x1)) {
                        array3[i][0] = 0;
                        array3[i][2] = 100;
                    } else {
                        array3[i][0] = 100;
                        array3[i][2] = 0;
                    }
                }
            } else if (i == TrucoScreen.trickIndex) {
                // Seats up to cutoff rate the planned card; later seats rate lastRank, the card
                // already played.
                if (TrucoScreen.seatIndex <= this.cutoff) {
                    this.estimateSingle(this.cardAt(array2[i]), array3[i]);
                } else {
                    this.estimateDiscard(this.lastRank, array3[i]);
                }
            } else {
                this.computeOdds(this.values[array2[i]], array3[i]);
            }
        }
        // Win covers these cases: win then win or tie; tie then win; win, lose, then win or tie;
        // tie, tie, then win; lose, win, then win. With 50% win and 50% lose per trick this gives
        // 25 + 12 = 37.
        odds[1] = array3[0][1] * array3[1][1] * array3[2][1] / 10000;
        odds[2] = (array3[0][2] * (array3[1][2] + array3[1][1]) + array3[0][1] * array3[1][2]) / 100 + (array3[0][2] * array3[1][0] * (array3[2][2] + array3[2][1]) + array3[0][1] * array3[1][1] * array3[2][2] + array3[0][0] * array3[1][2] * array3[2][2]) / 10000;
        odds[0] = 100 - odds[2] - odds[1];
    }

    /**
     * Rates the six merged candidates with the same three-trick formula as estimateOutcome.
     */
    private void estimateTriple(final int[] odds) {
        final int[] array2 = new int[3];
        final int[][] array3 = new int[3][3];
        // A second-best candidate score of 12 is treated as a certain win.
        if (this.candidateScores[1] == 12) {
            odds[0] = 0;
            odds[1] = 0;
            odds[2] = 100;
            return;
        }
        // With candidates sorted descending, the plan plays the third-best card first, then the
        // best, then the second-best.
        array2[0] = 2;
        array2[1] = 0;
        array2[2] = 1;
        array3[0][2] = 90;
        array3[0][1] = 0;
        array3[0][0] = 10;
        array3[1][2] = 100;
        array3[1][1] = 0;
        array3[1][0] = 0;
        array3[2][2] = 0;
        array3[2][1] = 10;
        array3[2][0] = 90;
        for (int i = 0; i < 3; ++i) {
            this.computeOdds(this.candidateScores[array2[i]], array3[i]);
        }
        odds[1] = array3[0][1] * array3[1][1] * array3[2][1] / 10000;
        odds[2] = (array3[0][2] * (array3[1][2] + array3[1][1]) + array3[0][1] * array3[1][2]) / 100 + (array3[0][2] * array3[1][0] * (array3[2][2] + array3[2][1]) + array3[0][1] * array3[1][1] * array3[2][2] + array3[0][0] * array3[1][2] * array3[2][2]) / 10000;
        odds[0] = 100 - odds[2] - odds[1];
    }

    /**
     * Returns the highest rank still unseen, or -1 when all counts are zero.
     */
    protected final int maxTileIndex() {
        int n;
        for (n = 13; n > -1 && this.counts[n] == 0; --n) {}
        return n;
    }
}
