/*
 * Shows a paged, styled help text on a 130-pixel-square screen. load decodes the text as UTF-8.
 * layoutText then uses nextToken to split it into words, spaces and one-character markup codes,
 * wraps these into lines and pages, and stores the result as a compact byte command list plus the
 * start offset of each page. paint replays only the current page's commands, drawing words out of
 * the character array, while onKey moves between pages or returns to the help menu. The style
 * stack and scanner fields are used only during layout, and the loaded flag keeps paint away from
 * the commands until layout has finished.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends ThreadedScreen
{
   public int marginX = 10;
   public int marginY = 10;
   
   /**
    * Field initializers run in order, so these use the margins above: 130 - 2 × 10 = 110 pixels
    * each way.
    */
   public int textWidth = 130 - (marginX << 1);
   public int textHeight = 130 - (marginY << 1);
   
   /**
    * Cleared at the start of load and set at the end of layoutText; paint draws text only while it
    * is set. Being volatile, the change is seen by whichever thread calls paint.
    */
   private volatile boolean loaded = false;
   
   private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private Font currentFont;
   
   private int textColor;
   private Image iconImage;
   private int spaceWidth;
   /**
    * Tab stops are eight bold-font spaces apart, whatever style is current.
    */
   private static final int tabWidth = boldFont.charWidth(' ') * 8;
   
   /**
    * The whole help text; draw commands point into it by offset and length.
    */
   private char[] chars;
   
   private int pageCount;
   private int currentPage;
   /**
    * The offset in commands where each page begins, so a text can have at most 30 pages.
    */
   private int[] pageStart = new int[30];
   /**
    * A byte program built by layoutText and replayed by paint (see paint for the formats); every
    * page ends with -1.
    */
   private byte[] commands;
   
   private int stackTop;
   /**
    * The style stack. stack[0] holds the base style 0, and each markup push ORs one flag into the
    * top. It holds eight entries, so markup can nest at most seven deep, and every pop must match
    * an earlier push.
    */
   private int[] stack = new int[8];
   
   /**
    * Scanner state for nextToken. The current token spans chars[scanPos, scanPos + scanLen).
    * pushedChar is the last token code returned, and it is replayed once when pushedBack is set.
    */
   private int scanPos;
   private int scanLen;
   private boolean pushedBack;
   private int pushedChar;
   
   public HelpScreen()
   {
      iconImage = ResourceLoader.loadImage(14, 0);
   }
   
   /**
    * Bit 1 selects the bold font. Bits 4 and 2 select text colours, with 4 winning when both are
    * set; otherwise the text is white. Bits 8 and 16 are alignment flags that only layoutText
    * reads. For example, style 5 gives the bold font in the bit-4 colour. spaceWidth follows the
    * chosen font.
    */
   private void applyStyle(int style)
   {
      if ((style & 1) == 0)
         currentFont = plainFont;
      else
         currentFont = boldFont;
      
      if ((style & 4) != 0)
         textColor = 0xffd800;
      else if ((style & 2) != 0)
         textColor = 0x6fe2ff;
      else
         textColor = 0xffffff;
      
      spaceWidth = currentFont.charWidth(' ');
   }
   
   /**
    * Joins two stored bytes into an unsigned 16-bit value; the masks undo Java's sign extension of
    * bytes. For example, high 1 and low (byte) 0xF4, which reads as -12, give 0x100 | 0xF4 = 500.
    */
   private static final int makeShort(int high, int low)
   {
      return ((high << 8) & 0xff00) | (low & 0x00ff);
   }
   
   /**
    * The commands are: -1 ends the page; -2 h h starts a new line and moves down by the 16-bit
    * height; 0 w w moves right (the alignment padding); 1 h h moves down; 2 o o n w w draws n
    * characters from offset o, then advances by w; 3 s applies style s; 4 draws the inline icon; 5
    * adds one space; 6 jumps to the next tab stop.
    */
   public final void paint(Graphics g)
   {
      // Clear the background.
      g.setClip(0, 0, 130, 130);
      
      g.setColor(0x5e00);
      g.fillRect(0, 0, 130, 130);
      
      int cursorX = 0;
      int cursorY = 0;
      
      // The icon image is a sheet of 12-pixel cells: each clip opens a 12×12 window, and the
      // image's position picks the cell. In the window at (53,118), drawing the image at (41,94)
      // shows the sheet's cell at (12,24) on the first page, and drawing it at (41,106) shows the
      // cell at (12,12) on other pages. The window at (65,118) does the same for the last page
      // with the cells at (0,24) and (0,12).
      g.setClip(53, 118, 12, 12);
      
      if (currentPage == 0)
      {
         cursorX = 41;
         cursorY = 94;
         g.drawImage(iconImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
         cursorX = 41;
         cursorY = 106;
         
         g.drawImage(iconImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
      }
      
      g.setClip(65, 118, 12, 12);
      
      if (currentPage == pageCount - 1)
      {
         cursorX = 65;
         cursorY = 94;
         g.drawImage(iconImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
         cursorX = 65;
         cursorY = 106;
         
         g.drawImage(iconImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
      }
      
      // The sheet's cell at (12,36) is drawn on every page.
      g.setClip(118, 118, 12, 12);
      
      cursorX = 106;
      cursorY = 82;
      g.drawImage(iconImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);

      // Without loaded text only the background and the icons are drawn, for example when the help
      // resource was missing.
      if (!loaded) return;
      
      // Iterate through the list of commands, drawing the text of the current page.
      cursorX = marginX;
      cursorY = marginY;
      
      // The full clip must be restored, because the last icon window would otherwise limit the
      // text.
      g.setClip(0, 0, 130, 130);
      
      // Font and colour are set only by style commands. layoutText starts every page with one, so
      // a page paints the same whichever page was shown before it.
      int i = pageStart[currentPage];
      
      while (commands[i] != -1)
      {
         switch (commands[i])
         {
            // New line.
            case -2:
               cursorX = marginX;
               
               // Read the height of the line.
               cursorY += makeShort(commands[i + 1], commands[i + 2]);
               
               i += 3;
               break;
            
            // Skip space.
            case 0:
               // Read the width of the space.
               cursorX += makeShort(commands[i + 1], commands[i + 2]);
               
               i += 3;
               break;
            
            // Vertical space.
            case 1:
               // Read the height of the space.
               cursorY += makeShort(commands[i + 1], commands[i + 2]);
               
               i += 3;
               break;
            
            // Draw string.
            case 2:
               g.drawChars(chars, makeShort(commands[i + 1], commands[i + 2]), commands[i + 3],
                  cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
               
               // Move cursor.
               cursorX += makeShort(commands[i + 4], commands[i + 5]);
               
               i += 6;
               break;
            
            // Change style.
            case 3:
               applyStyle(commands[i + 1]);
               
               g.setFont(currentFont);
               g.setColor(textColor);
               
               i += 2;
               break;
            
            // Draw image.
            case 4:
               // Drawing the sheet 36 pixels higher inside a 12×12 window at the cursor shows its
               // cell at (0,36). The full clip is then restored for the text that follows.
               g.setClip(cursorX, cursorY, 12, 12);
               g.drawImage(iconImage, cursorX, cursorY - 36, Graphics.TOP | Graphics.LEFT);
               
               g.setClip(0, 0, 130, 130);
               
               // Move cursor.
               cursorX += 12;
               
               i += 1;
               break;
            
            // Draw a one-space space.
            case 5:
               cursorX += spaceWidth;
               
               i += 1;
               break;
            
            // Move the cursor X to the next tab stop.
            case 6:
               // Rounds up to the next stop counted from the margin, so the cursor always moves
               // forward. With marginX 10 and a tabWidth of 24, cursorX 40 gives (30 + 24) / 24 =
               // 2 and lands on 58, while cursorX 10 lands on 34.
               int index = (cursorX - marginX + tabWidth) / tabWidth;
               
               cursorX = marginX + index * tabWidth;
               
               i += 1;
               break;
         }
      }
   }
   
   private void setText(StringBuffer content)
   {
      // Create an array of characters for the text.
      chars = new char[content.length()];
      
      // Copy the characters from the string buffer to the array.
      content.getChars(0, content.length(), chars, 0);
      
      // Perform the layout.
      layoutText();
      
      // Reset the current page for the new text.
      currentPage = 0;
   }
   
   /**
    * Reads the whole stream as UTF-8 in chunks of 1024 characters; available() only sets the
    * buffer's starting capacity. A null stream clears the commands and leaves loaded false, so
    * paint shows no text.
    */
   public final void load(InputStream is) throws IOException
   {
      // Cleared first so paint stops reading the old commands while they are rebuilt.
      loaded = false;
      
      if (is == null)
      {
         commands = null;
         return;
      }
      
      Reader charSource = new InputStreamReader(is, "UTF-8");
      
      char[] buffer = new char[1024];
      int read;
      
      StringBuffer content = new StringBuffer(is.available());
      
      do
      {
         // Read the next chunk of text.
         read = charSource.read(buffer);
         
         // read returns -1 at the end of the stream.
         if (read <= 0) break;
         
         // Add the next chunk of text to the string buffer.
         content.append(buffer, 0, read);
      }
      while (read > 0);
      
      setText(content);
   }
   
   /**
    * The style is applied at once, so any word measured after a push uses the new font.
    */
   private void pushState(int style)
   {
      applyStyle(style);
      stack[stackTop] = style;
      stackTop ++;
   }
   
   private int popState()
   {
      stackTop --;
      return stack[stackTop];
   }
   
   /**
    * Needs at least one entry; layoutText keeps the base style at index 0.
    */
   private int peekState()
   {
      return stack[stackTop - 1];
   }
   
   /**
    * These characters each form a one-character token. Codes 1–6 are markup, tab, form feed (12)
    * and carriage return (13) control layout, 27 pops a style, and space separates words. All
    * other characters belong to words.
    */
   private static boolean isSpace(char c)
   {
      return ((c >= 1 && c <= 6) || c == '\t' || c == '\f' || c == '\r' || c == 27 || c == ' ');
   }
   
   /**
    * Returns 0 for a word, the character's own code for a one-character token, or -1 at the end.
    * It first steps past the previous token, and a pushback replays the same code without moving.
    * For "ab cd" it returns 0 (scanPos 0, scanLen 2), then 32, then 0 (scanPos 3, scanLen 2), then
    * -1.
    */
   private int nextToken()
   {
      if (pushedBack)
      {
         pushedBack = false;
         return pushedChar;
      }
      
      scanPos += scanLen;
      
      int position = scanPos;
      
      // If the end of the string has not been reached, fetch the next token.
      if (position < chars.length)
      {
         // If the first character is a space, return it.
         if (isSpace(chars[position]))
         {
            scanLen = 1;
            pushedChar = chars[position];
            return chars[position];
         }
         
         while (position < chars.length)
         {
            if (isSpace(chars[position]))
               break;
            
            position ++;
         }
         
         scanLen = position - scanPos;
         pushedChar = 0;
         return 0;
      }
      
      pushedChar = -1;
      return -1;
   }
   
   /**
    * A state machine over token codes: 12 starts a page, 13 ends a line, 14 starts a line, and the
    * other cases consume text tokens. Because nextToken returns a character's own code, a form
    * feed in the text leads straight to a page break and a carriage return to a line break. Code
    * 14 is never a one-character token, so the line-start state is reached only from inside this
    * method.
    */
   private void layoutText()
   {
      scanPos = 0;
      scanLen = 0;
      
      // Sized at six bytes per text character, the length of one draw command, plus three.
      commands = new byte[chars.length * 6 + 3];
      
      int cursorX = 0;
      int cursorY = 0;
      int lineWidth;
      int lineHeight = 0;
      
      pageCount = 0;
      
      // The base style 0 sits at stack[0]; the markup must never pop it.
      stackTop = 1;
      stack[0] = 0;
      
      applyStyle(0);
      
      int commandCount = 0;
      // Starting in the page state makes the first real token open page 0 at offset 0.
      int token = 12;
      
      // Save a pointer to the range of the current line.
      int lineStart = 0;
      
      // Pending line alignment and style change flags.
      boolean centerLine = false;
      boolean styleChanged = false;
      boolean rightAlignLine = false;
      
      pushedBack = false;
      
      while (token != -1)
      {
         switch (token)
         {
            case 12:
               token = nextToken();
               
               switch (token)
               {
                  case 12:
                     // Skip repeated page breaks.
                     break;
                  
                  case -1:
                     // End of text reached.
                     break;
                  
                  case 13:
                     // Handled as a line break.
                     break;
                     
                  // The token that ended the search for page content is pushed back, so it becomes
                  // the first token of the new page.
                  default:
                     // Emit a page break.
                     pushedBack = true;
                     
                     // Terminate the previous page.
                     if (commandCount != 0)
                     {
                        commands[commandCount] = -1;
                        commandCount ++;
                     }
                     
                     pageStart[pageCount] = commandCount;
                     
                     pageCount ++;
                     
                     cursorX = marginX;
                     cursorY = marginY;
                     
                     commands[commandCount] = 3;
                     commandCount ++;
                     
                     // Each page begins with the current style, which paint needs in order to set
                     // its font and colour.
                     commands[commandCount] = (byte) peekState();
                     commandCount ++;
                     
                     token = 14;
                     break;
               }
               
               break;
            
            // The slot reserved at lineStart is filled in now that the line's width is known. With
            // textWidth 110 and the line ending at cursorX 70, centring writes (110 - 70) >> 1 =
            // 20 and right alignment writes 40. Left-aligned lines have no slot and are left
            // alone.
            case 13:
               // Align the finished line by filling in its spacing command.
               if (!centerLine && (peekState() & 8) == 0)
               {
                  if (rightAlignLine || (peekState() & 16) != 0)
                  {
                     cursorX = textWidth - cursorX;
                     commands[lineStart + 1] = (byte) ((cursorX >> 8) & 0xff);
                     commands[lineStart + 2] = (byte) (cursorX & 0xff);
                  }
               }
               else
               {
                  cursorX = (textWidth - cursorX) >> 1;
                  commands[lineStart + 1] = (byte) ((cursorX >> 8) & 0xff);
                  commands[lineStart + 2] = (byte) (cursorX & 0xff);
               }
               
               centerLine = false;
               rightAlignLine = false;
               
               // A line that would reach textHeight sends control to the page state instead. For
               // example, with cursorY 95 and lineHeight 15 the sum is not below 110. The -2
               // command carries the finished line's height, which paint adds before drawing the
               // next line.
               if (cursorY + lineHeight < textHeight)
               {
                  cursorX = marginX;
                  cursorY += lineHeight;
                  
                  // Insert a new line command with the height of the finished line.
                  commands[commandCount] = -2;
                  commandCount ++;
                  
                  commands[commandCount] = (byte) ((lineHeight >> 8) & 0xff);
                  commandCount ++;
                  commands[commandCount] = (byte) (lineHeight & 0xff);
                  commandCount ++;
                  
                  token = 14;
               }
               else
                  token = 12;
               
               break;
            
            case 14:
               // The line height starts at the current font's height and grows in the word case if
               // a taller font appears later on the line.
               lineHeight = currentFont.getHeight();
               
               lineStart = commandCount;
               
               // Don't insert the spacing command if the line won't be aligned.
               if ((peekState() & 24) != 0)
               {
                  // Only lines with centring (8) or right alignment (16) active get this
                  // three-byte 0 command as a slot. It skips nothing until the line ends and fills
                  // it in.
                  commands[commandCount] = 0;
                  commandCount ++;
                  commands[commandCount] = 0;
                  commandCount ++;
                  commands[commandCount] = 0;
                  commandCount ++;
               }

               token = nextToken();
               break;
               
            case 0:
               // Without the cursorX == marginX test, a word wider than the line would end line
               // after line without ever being placed.
               int wordWidth = currentFont.charsWidth(chars, scanPos, scanLen);
               
               // Check if the line is full. A word wider than a whole line goes alone on its line.
               if (cursorX + wordWidth < textWidth || cursorX == marginX)
               {
                  cursorX += wordWidth;
                  
                  // Set the font style for the next set of characters.
                  if (styleChanged)
                  {
                     // Style changes are written only just before the next word. Several pushes or
                     // pops in a row therefore yield one style command, and a change made at a
                     // line end carries over to the next line.
                     commands[commandCount] = 3;
                     commandCount ++;
                     
                     commands[commandCount] = (byte) peekState();
                     commandCount ++;
                     
                     lineHeight = Math.max(currentFont.getHeight(), lineHeight);
                     styleChanged = false;
                  }
                  
                  commands[commandCount] = 2;
                  commandCount ++;
                  
                  // The offset takes two bytes and the length one, so offsets reach 65535 and
                  // lengths are stored modulo 256.
                  commands[commandCount] = (byte) ((scanPos >> 8) & 0xff);
                  commandCount ++;
                  commands[commandCount] = (byte) (scanPos & 0xff);
                  commandCount ++;
                  
                  commands[commandCount] = (byte) (scanLen & 0xff);
                  commandCount ++;
                  
                  commands[commandCount] = (byte) ((wordWidth >> 8) & 0xff);
                  commandCount ++;
                  commands[commandCount] = (byte) (wordWidth & 0xff);
                  commandCount ++;
               }
               else
               {
                  // The word is pushed back and measured again at the start of the next line.
                  pushedBack = true;
                  token = 13;
                  break;
               }
               
               token = nextToken();
               break;
            
            // A space that does not fit is dropped rather than pushed back, so the wrapped line
            // does not begin with it.
            case 32:
               // Check if there is space on the line.
               if ((cursorX += spaceWidth) < textWidth)
               {
                  // Emit one-space space command.
                  commands[commandCount] = 5;
                  commandCount ++;
                  token = nextToken();
               }
               else
               {
                  cursorX -= spaceWidth;
                  token = 13;
               }
               
               break;
               
            case 4:
               // Check if there is space on the line.
               if ((cursorX += 12) < textWidth)
               {
                  commands[commandCount] = 4;
                  commandCount ++;
                  token = nextToken();
               }
               else
               {
                  // An icon that does not fit is pushed back and placed at the start of the next
                  // line.
                  pushedBack = true;
                  token = 13;
               }
               
               break;
            
            // Centring pushes a style with bit 8. On an empty line the slot is reserved here,
            // because the line start ran before the bit was set. Otherwise the current line ends
            // first, and the next line start reserves the slot because bit 8 is now active.
            case 5:
               pushState(peekState() | 8);
               
               // Reserve a spacing command if the line is still empty.
               if (cursorX == marginX)
               {
                  lineStart = commandCount;
                  commands[commandCount] = 0;
                  commandCount ++;
                  commands[commandCount] = 0;
                  commandCount ++;
                  commands[commandCount] = 0;
                  commandCount ++;
                  
                  token = nextToken();
               }
               else
                  token = 13;
               
               break;
            
            // Works like centring, with bit 16 for right alignment.
            case 6:
               pushState(peekState() | 16);
               
               // Reserve a spacing command if the line is still empty.
               if (cursorX == marginX)
               {
                  lineStart = commandCount;
                  commands[commandCount] = 0;
                  commandCount ++;
                  commands[commandCount] = 0;
                  commandCount ++;
                  commands[commandCount] = 0;
                  commandCount ++;
                  
                  token = nextToken();
               }
               else
                  token = 13;
               
               break;
            
            // Markup codes 1, 2 and 3 push the bold bit (1) and the colour bits 4 and 2 on top of
            // the current style, so nested markup combines. The font changes at once through
            // pushState, but the style command waits for the next word.
            case 1:
               pushState(peekState() | 1);
               
               token = nextToken();
               styleChanged = true;
               break;
            
            case 2:
               pushState(peekState() | 4);
               
               token = nextToken();
               styleChanged = true;
               break;
            
            case 3:
               pushState(peekState() | 2);
               token = nextToken();
               styleChanged = true;
               break;
            
            // The index rounds up to the next stop, as in paint. A stop at or past textWidth ends
            // the line instead, and the tab is dropped.
            case 9:
               // Tab. Skip to the next indentation level.
               int tabIndex = (cursorX - marginX + tabWidth) / tabWidth;
               
               cursorX = tabIndex * tabWidth;
               
               if (cursorX < textWidth)
               {
                  commands[commandCount] = 6;
                  commandCount ++;
                  
                  token = nextToken();
               }
               else
                  token = 13;
               
               break;
            
            // Ending centring or right alignment finishes the current line with a one-off flag.
            // Without it, the line-end state would no longer see the bit, because the popped style
            // has gone.
            case 27:
               // Escape sequence: pop the current style from the stack.
               int previousStyle = peekState();
               
               popState();
               
               // If the centering has ended, close the line so it gets centered.
               if (((peekState() ^ previousStyle) & 8) != 0)
               {
                  token = 13;
                  centerLine = true;
                  break;
               }
               
               // If the right alignment has ended, close the line so it gets aligned.
               if (((peekState() ^ previousStyle) & 16) != 0)
               {
                  token = 13;
                  rightAlignLine = true;
                  break;
               }
               
               // Emit a state change command before the next word.
               styleChanged = true;
               
               token = nextToken();
               break;
            
            default:
               token = nextToken();
               break;
         }
      }
      
      // Closes the last page; pageCount holds the number of pages opened.
      commands[commandCount] = -1;
      
      // The text has been loaded successfully.
      loaded = true;
   }
   
   /**
    * The two page keys move one page at a time within 0 to pageCount - 1 and repaint. The three
    * back codes run action 4, which reopens the help menu.
    */
   public final void onKey(int key)
   {
      switch (key)
      {
         case -60:
         case Canvas.KEY_NUM8:
            if (currentPage < pageCount - 1)
            {
               currentPage ++;
               refresh();
            }
            break;
         
         case -59:
         case Canvas.KEY_NUM2:
            if (currentPage > 0)
            {
               currentPage --;
               refresh();
            }
            break;
         
         case -26:
         case -12:
         case -4:
            GameMIDlet.instance.handleCommand(4, 0);
            break;
      }
   }
}
