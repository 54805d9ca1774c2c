/*
 * Holds a 40-card deck encoded as rank in bits 2 and up and suit in the low two bits. It shuffles
 * with its own Mersenne Twister generator, deals from the front, ranks cards against a trump rank
 * taken from the vira, and draws cards from two sprite sheets. reset must come before dealing and
 * setVira after it, since reset sets trumpRank back to -1. While trumpRank is -1 no card matches
 * it, so decodeCard gives plain ranks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardDeck {

   /**
    * After reset this holds a permutation of 0..39.
    */
   public int[] deck = new int[40];

   public int deckIndex;
   /**
    * Each of the 624 state words is held in a long masked to 32 bits. mtIndex 624 means the state
    * needs regenerating, and 625 means it was never seeded.
    */
   private long[] mtState = new long[624];
   private int mtIndex;
   private static final long[]MAG01 = {0, 0x9908b0df};

   private Image cardBack;
   private Image cardFaces;

   public int trumpRank;


   public int vira;


   public CardDeck() {
      mtIndex = 625;
      cardBack = ResourceLoader.loadImage(3, 0);
      cardFaces = ResourceLoader.loadImage(15, 0);
   }

   public final void reset() {
      for (int j = 0; j < deck.length; j++) {
         deck[j] = j;
      }
      // Each of the 200 swaps draws two positions from the low 31 bits mod 40, and a swap may pick
      // the same slot twice.
      for (int j = 0; j < 200; j++) {
         int i = (nextRandom() & 0x7fffffff) % 40;
         int k = (nextRandom() & 0x7fffffff) % 40;
         int s = deck[i];
         deck[i] = deck[k];
         deck[k] = s;
      }
      deckIndex = 0; trumpRank = vira = -1;
   }

   public final int nextCard() {
      if (deckIndex < 40) {
         return deck[deckIndex++];
      }
      // Returns -1 once all 40 cards have been dealt.
      return -1;
   }

   public final void setVira(int card) {
      trumpRank = vira = card;
      // The trump rank is the rank after the vira's, wrapping at 10. For example, vira 37 has rank
      // 9, which becomes 10 and then 0, so trumpRank is 0. Vira 5 has rank 1, so trumpRank is 2<<2
      // = 8.
      trumpRank = (trumpRank >> 2) + 1;
      trumpRank %= 10;
      trumpRank <<= 2;
   }

   public final int decodeCard(int card) {
      // Flag 256 marks a card that drawCard shows as a back, and such a card has no rank.
      if ((card&256) != 0) {
         return -1;
      }
      // Trump cards map to 10 plus suit, above every plain rank 0..9. For example, with trumpRank
      // 8, card 11 gives 13.
      if ((card&0xfc) == trumpRank) {
         return 10 + (card&3);
      }
      return card >> 2;
   }

   public final void seed(int value) {
      mtState[0] = value & 0xffffffffL;
      // Leaves mtIndex at 624, so the next nextRandom call regenerates the state before reading
      // it.
      for (mtIndex = 1; mtIndex < 624; mtIndex++ ) {
         mtState[mtIndex] = (1812433253L * (mtState[mtIndex-1]
               ^ (mtState[mtIndex-1] >> 30)) + mtIndex);
         mtState[mtIndex] &= 0xffffffffL;
      }
   }

   // Mersenne Twister style generator; seeds itself with 5489 on first use
   private int nextRandom() {
      long x;
      if (mtIndex >= 624) {
         if (mtIndex == 625) {
            seed(5489);
         }
         int kk;
         // The first 227 words mix with word kk+397, the rest wrap to kk-227, and word 623 pairs
         // with words 0 and 396.
         for (kk=0; kk < 227; kk++) {
            x = (mtState[kk] & ~0x7fffffffL) | (mtState [kk + 1] & 0x7fffffffL);
            mtState[kk] = mtState[kk+397] ^ (x >> 1) ^ MAG01[(int)(x & 1L)];
         }
         for (; kk < 623; kk++) {
            x = (mtState[kk] & ~0x7fffffffL) | (mtState [kk + 1] & 0x7fffffffL);
            mtState[kk] = mtState[kk-227] ^ (x >> 1) ^ MAG01[(int)(x & 1L)];
         }
         x = (mtState[623] & ~0x7fffffffL) | (mtState [0] & 0x7fffffffL);
         mtState[623] = mtState[396] ^ (x >> 1) ^ MAG01[(int)(x & 1L)];
         mtIndex = 0;
      }
      x = mtState[mtIndex++];
      // The output is tempered with shifts and masks before being returned.
      x ^= x >> 11;
      x ^= (x << 7) & 0x9d2c5680L;
      x ^= (x << 15) & 0xefc60000L;
      x ^= x >> 18;

      // The cast keeps only the low 32 bits.
      return (int)(x&0xffffffff);
   }

   public final void drawCard(Graphics g, int x, int y, int card, boolean horiz, int frame) {
      // Flag 512 first draws an 18x34 strip from the third column of cardBack, shifted 2 pixels
      // left and down, and then restores x and y.
      if ((card&512) != 0) {
         g.setClip(x -= 2, y += 2, 18, 34);
         g.drawImage(cardBack, x - 36, y, Graphics.TOP | Graphics.LEFT);
         x += 2; y -= 2;
      }
      if ((card&256) != 0) {
         g.setClip(x, y, 18, 26);
         g.drawImage(cardBack, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      // horiz takes column frame of the second 26-pixel row of cardBack, and otherwise column 1 of
      // the first row.
      if (horiz) {
         g.setClip(x, y, 18, 26);
         g.drawImage(cardBack, x - frame * 18, y - 26, Graphics.TOP | Graphics.LEFT);
      }
      else {
         g.setClip(x, y, 18, 26);
         g.drawImage(cardBack, x - 18, y, Graphics.TOP | Graphics.LEFT);
      }
      card&=0xff;
      g.setClip(x+2, y+2, 14, 12);
      g.drawImage(cardFaces, x+2-14*(card&3), y+2-60, Graphics.TOP | Graphics.LEFT);
      // The glyph index is (~card&1)*10 plus rank, drawn from the 14x12 cell at column index&3,
      // row index>>2. For example, card 4 (rank 1, suit 0) gives 11, which is column 3, row 2.
      frame = (~card&1)*10+(card>>2);
      g.setClip(x+2, y+12, 14, 12);
      g.drawImage(cardFaces, x+2-14*(frame&3), y+12-12*(frame>>2), Graphics.TOP | Graphics.LEFT);
   }
}
