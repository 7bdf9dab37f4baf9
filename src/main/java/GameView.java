import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/* GameView
 * Game view canvas
 */
public final class GameView extends GameCanvas implements Runnable {

  public Graphics graphics;
  // Layer management
  private LayerManager layers;
  private Image blockImage = null;
  private TiledLayer board;
  private Piece currentPiece;
  private Piece nextPiece;
  private Sprite blockSprite;
  public int nextType;
  /**
   * The board is 10 columns by 18 rows, and rowCounts, the tiled layer and the layout are all
   * sized from these counts.
   */
  public int rowCount = 18;
  // App memory for functon reentry
  private MyMidlet midlet;        // Main midlet
  private Thread gameThread;      // Game thread
  private boolean initialized;    // Initialized graphics environment
  public boolean running;         // True while the game is running
  // Game modes
  public static int MODE_STRAIGHT = 1;
  public static int MODE_FORTY_LINES = 2;
  public static int MODE_TIMED = 3;
  // Game state
  public int mode;                // Game mode
  public int startLevel;          // Starting level
  public int level;               // Current level
  public int score;               // Current score
  public int linesCleared;        // Lines cleared
  public long startTime;
  public long endTime;
  public int[] rowCounts;

  // Layout variables
  public int canvasHeight;
  public int canvasWidth;
  public int labelWidth;
  public int fontHeight;
  public int rowsValueY;
  public int levelValueY;
  public int timeValueY;
  public int scoreValueY;
  public int timeLabelY;
  public int rowsLabelY;
  public int levelLabelY;
  public int scoreLabelY;
  public int panelX;
  public int valueColor;
  public int backgroundColor;
  public int topMargin;
  public int cellWidth;
  public int cellHeight;
  public int boardPixelWidth;
  public int boardPixelHeight;
  public int boardTop;
  public int boardLeft;
  public int columnCount = 10;
  public int previewHeight;
  public int previewX;
  public int previewWidth;

  // Block colors
  public static int blockTypeCount = 7;
  /**
   * Color i is drawn in image segment i + 1, which is tile i + 2, so piece type 2 is red and type
   * 8 is orange.
   */
  public static int[] blockColors = {
    // Red, Green Blue, Yellow, Cyan, Magenta, Orange
    0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xFF9F00
  };

  // Constructor
  public GameView() {
    // Passing true suppresses key events, so input is read only through getKeyStates.
    super(true);
    running = false;
    initialized = false;
    currentPiece = new Piece();
    nextPiece = new Piece();
    rowCounts = new int[rowCount];
  }

  // Create the layer manager and necessary layers
  public final void createLayers() {
    // Build the block sprite image
    blockImage = createBlockImage();
    // Create the board (tileset)
    layers = new LayerManager();
    // Tile 1 is the blank first image segment and marks an empty cell; the cell size comes from
    // computeLayout, so that must run first.
    board = new TiledLayer(columnCount, rowCount, blockImage, cellWidth, cellHeight);
    board.fillCells(0, 0, columnCount, rowCount, 1);
    board.setPosition(boardLeft, boardTop);
    blockSprite = new Sprite(blockImage, cellWidth, cellHeight);
    // Insert layers into the manager
    layers.insert(board, 0);
  } // end createLayers

  /**
   * This needs graphics to be set, and run assigns it beforehand. It returns false when the side
   * panel only fits in the small font, which is then set on graphics.
   */
  public final boolean computeLayout() {
    canvasHeight = getHeight();
    canvasWidth = getWidth();
    // Four pixels are kept free: a 208 pixel high canvas gives 11 pixel cells, a 198 pixel board
    // and a boardTop of 5.
    cellHeight = (canvasHeight - 4) / rowCount;
    boardPixelHeight = cellHeight * rowCount;
    
    // Calculate the width of the reserved right panel
      Font textFont = graphics.getFont();
    fontHeight = textFont.getHeight();
    // The panel is sized for a seven-digit score.
    labelWidth = textFont.stringWidth("9999999"); 
    // Determine the cell width
    cellWidth  = (canvasWidth - labelWidth - 6) / columnCount;   // 6 pixels are kept free
    // Compensate the label width if the label width is less than the 4 block width
    if(labelWidth < (4 * cellWidth)) {
      labelWidth = 4 * cellWidth;
      cellWidth  = (canvasWidth - labelWidth - 6) / columnCount;
    }
    boardPixelWidth = cellWidth * columnCount;
    
    // Detail layout
    int labelLineHeight = fontHeight + 1;
    panelX = boardPixelWidth + 4;
    previewX = panelX;
    previewWidth = 4 * cellWidth;
    previewHeight = 2 * cellHeight;
    boardTop = (canvasHeight - boardPixelHeight) / 2;
    boardLeft = 2;
    topMargin = 1;
    // The score label starts below the two-row preview area.
    scoreLabelY = topMargin + 1 + (2 * cellHeight);
    scoreValueY = scoreLabelY + labelLineHeight;
    timeLabelY = scoreValueY + labelLineHeight;
    timeValueY = timeLabelY + labelLineHeight;
    levelLabelY = timeValueY + labelLineHeight;
    levelValueY = levelLabelY + labelLineHeight;
    rowsLabelY = levelValueY + labelLineHeight;
    rowsValueY = rowsLabelY + labelLineHeight;
    backgroundColor = 0x4F2F1F;
    valueColor = 0x00DF6F;
    // Determine if detailed preview is possible
    if((rowsValueY + fontHeight) > canvasHeight) {
      textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = textFont.getHeight();
      labelLineHeight = fontHeight + 1;
      scoreLabelY = topMargin + 1 + (2 * cellHeight);
      scoreValueY = scoreLabelY + labelLineHeight;
      timeLabelY = scoreValueY + labelLineHeight;
      timeValueY = timeLabelY + labelLineHeight;
      levelLabelY = timeValueY + labelLineHeight;
      levelValueY = levelLabelY + labelLineHeight;
      rowsLabelY = levelValueY + labelLineHeight;
      rowsValueY = rowsLabelY + labelLineHeight;
      graphics.setFont(textFont);
      return false;
    }
    else {
      return true;
    }
  } // end computeLayout

  // Create a block image
  public final Image createBlockImage() {
    // Create the image
    Image img = Image.createImage(
      cellWidth * (blockTypeCount + 1),
      cellHeight
    );
    Graphics gl = img.getGraphics();
    int i;
    // Segment 0 is left unpainted and serves as the empty cell; segments 1 to 7 hold the colored
    // blocks.
    for(i=0; i<blockTypeCount; i++) {
      // Fill the object
      gl.setColor(blockColors[i]);
      gl.fillRect(cellWidth * (i + 1), 0, cellWidth, cellHeight);
      // Add the border
      gl.setColor(0x00000000);
      // Dark bottom and right edges against light top and left edges give each block a raised
      // look.
      gl.drawLine(cellWidth * (i + 1), cellHeight-1, cellWidth * (i + 2), cellHeight-1);
      gl.drawLine((cellWidth * (i + 2))-1, 0, (cellWidth * (i + 2))-1, cellHeight-1);
      // Add highlights
      gl.setColor(0x00999999);
      gl.drawLine(cellWidth * (i + 1), 0, cellWidth * (i + 2), 0);
      gl.drawLine(cellWidth * (i + 1), 0, cellWidth * (i + 1), cellHeight-1);
    }
    return img;
  } // end createBlockImage

  // Draw labels
  public final void drawLabels(Graphics gc) {
    gc.setColor(backgroundColor);
    gc.fillRect(0, 0, canvasWidth, canvasHeight);
    gc.setColor(0x00FFFFFF);
    int anchor = Graphics.TOP | Graphics.LEFT;
    gc.drawString("Scr",  panelX, scoreLabelY, anchor);         // Score label
    gc.drawString("Time", panelX, timeLabelY,  anchor);         // Time label
    gc.drawString("Lvl",  panelX, levelLabelY, anchor);         // Level label
    gc.drawString("Rows", panelX, rowsLabelY,  anchor);        // Row label
  } // end drawLabels
  
  // Draw the score
  public final void drawScore(Graphics gc, int score) {
    gc.setColor(backgroundColor);
    gc.fillRect(panelX, scoreValueY, canvasWidth, fontHeight);      // Score value background
    gc.setColor(valueColor);
    gc.drawString(String.valueOf(score), panelX, scoreValueY, Graphics.TOP | Graphics.LEFT);    // Score value
  } // end drawScore

  // Draw the level display
  public final void drawLevel(Graphics gc, int level) {
    gc.setColor(backgroundColor);
    gc.fillRect(panelX, levelValueY, canvasWidth, fontHeight);      // Level value background
    gc.setColor(valueColor);
    gc.drawString(String.valueOf(level), panelX, levelValueY, Graphics.TOP | Graphics.LEFT);    // Level value
  } // end drawLevel
  
  // Draw the Rows display
  public final void drawRows(Graphics gc, int rows) {
    gc.setColor(backgroundColor);
    gc.fillRect(panelX, rowsValueY, canvasWidth, fontHeight);       // Row value background
    gc.setColor(valueColor);
    gc.drawString(String.valueOf(rows), panelX, rowsValueY, Graphics.TOP | Graphics.LEFT); // Row value
  } // end drawRows

  // Draw the Time display
  public final void drawTime(Graphics gc, int minutes, int seconds) {
    // Seconds are padded to two digits, so 3 minutes 5 seconds reads 3:05.
    String ss = String.valueOf(seconds);
    if(seconds < 10) {
      ss =  "0" + ss;
    }
    String ts = minutes + ":" + ss;

    gc.setColor(backgroundColor);
    gc.fillRect(panelX, timeValueY, canvasWidth, fontHeight);       // Time value background
    gc.setColor(valueColor);
    gc.drawString(ts, panelX, timeValueY, Graphics.TOP | Graphics.LEFT);                // Time value
  } // end drawTime

  // Draw the fps display
  public final void drawFps(Graphics gc, int fps) {
    String fs = String.valueOf(fps);
    gc.setColor(backgroundColor);
    gc.fillRect(panelX, canvasHeight - fontHeight, panelX, fontHeight);
    gc.setColor(0xFF0000);
    gc.drawString(fs, canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);  // Fps value
  } // end drawFps

  // Allow other threads to start us
  public final void begin(MyMidlet mid) {
    // running starts false here, and run sets it to true once the new thread is going.
    midlet = mid;
    running = false;
    // Each game gets a new thread; the previous one ends when running goes false.
    gameThread = new Thread(this);
    gameThread.start();
  } // end begin
  
  // Draw the active piece
  public final void drawCurrentPiece(Graphics g) {
    int i;
    // Sprite frames count from 0 and tile indices from 1, so type - 1 selects the same image
    // segment the board uses for that type.
    blockSprite.setFrame(currentPiece.type - 1);
    for(i=0; i<4; i++) {
      if(currentPiece.ys[i] >= 0) {   // Otherwise we will draw off the tileset border
        blockSprite.setPosition(
          (currentPiece.xs[i] * cellWidth) + boardLeft,
          (currentPiece.ys[i] * cellHeight) + boardTop
        );
        blockSprite.paint(g);
      }
    }
  } // end DrawCurrentPiece

  // Erase the active piece by drawing the empty tile over it
  public final void eraseCurrentPiece(Graphics g) {
    int i;
    // Frame 0 is the empty cell, painted over the piece's old position before it moves.
    blockSprite.setFrame(0);
    for(i=0; i<4; i++) {
      if(currentPiece.ys[i] >= 0) {
        blockSprite.setPosition(
          (currentPiece.xs[i] * cellWidth) + boardLeft,
          (currentPiece.ys[i] * cellHeight) + boardTop
        );
        blockSprite.paint(g);
      }
    }
  } // end EraseCurrentPiece

  public final void drawNextPreview(Graphics g) {
    int i;
    // Clear area
    g.setColor(backgroundColor);
    g.fillRect(previewX, topMargin, previewWidth, previewHeight);
    // Draw block
    blockSprite.setFrame(nextPiece.type - 1);
    for(i=0; i<4; i++) {
      blockSprite.setPosition(
        previewX + (nextPiece.xs[i] * cellWidth),
        topMargin + (nextPiece.ys[i] * cellHeight)
      );
      blockSprite.paint(g);
    }
  } // end DrawNextPreview

  // Overridden thread run method
  public final void run() {
    running = true;
    setFullScreenMode(true);
    graphics = getGraphics();
    // Drawing waits until the canvas is on screen; startGame makes it current before this thread
    // starts.
    while(!isShown()) {
      Thread.yield();
    }
    int i, r;
    long lastFall;    // Piece fall time
    long lastFps;     // fps last update time
      long clockwiseStop;     
      long counterClockwiseStop;     

      int frameCount = 0;
    int totalFallTime;

    // Initialize the global row counts
    for(r=0; r<rowCount; r++) {
      rowCounts[r] = 0;
    }
    
    // Compute the layout, draw the labels and create the layers once
    computeLayout();
    drawLabels(graphics);
    if(!initialized) {
      createLayers();
      initialized = true;
    }
    // Fill the board
    board.fillCells(0, 0, columnCount, rowCount, 1);
    board.paint(graphics);
    // Reset the scorer
    score = 0;
    level = startLevel;
    linesCleared = 0;
    // Create the current piece
    currentPiece.setType(Piece.randomType());
    // This moves the new piece three columns right, putting its 4-wide box in columns 3 to 6 of
    // 10.
    currentPiece.tryMove(3, 0, board);
    nextType = Piece.randomType();
    nextPiece.setType(nextType);
    drawNextPreview(graphics);
    drawRows(graphics, (mode == MODE_FORTY_LINES) ? (40 - linesCleared) : linesCleared);
    drawLevel(graphics, level);
    int startMinutes =0;
      // Timed mode counts down from 3:00.
      if(mode == MODE_TIMED)
          startMinutes = 3;
    drawTime(graphics,startMinutes ,0);
    startTime = System.currentTimeMillis();
    lastFall = startTime;
    lastFps  = startTime;

    clockwiseStop = startTime;
      counterClockwiseStop = startTime;

    totalFallTime = 800;
    // Each start level cuts the fall interval by 13% with integer division: level 5 gives 397 ms
    // and level 9 gives 227 ms.
    for(i=0; i<startLevel; i++) {
      // Start by computing the level inflation
      totalFallTime = (totalFallTime * 870) / 1000;
    }
    // Movement restraints: frames the key has been held
    int leftLocked = 0;
    int rightLocked = 0;
    // Flush the graphics to display it
    flushGraphics();
    while(running) {
      // Always paint the current piece each frame to maintain smooth motion
      eraseCurrentPiece(graphics);

      // Perform user input actions
      int keys = getKeyStates();
      // Move left
      if((keys & LEFT_PRESSED) != 0) {
        // A held key moves on its first frame, skips the next two, then moves every frame.
        if(leftLocked < 1 || leftLocked > 2) {
          currentPiece.tryMove(-1, 0, board);
        }
        leftLocked++;
      }
      else {
        leftLocked = 0;
      }
      // Move Right
      if((keys & RIGHT_PRESSED) != 0) {
        if(rightLocked < 1 || rightLocked > 2) {
          currentPiece.tryMove(1, 0, board);
        }
        rightLocked++;
      }
      else {
        rightLocked = 0;
      }
      // Move Down
      if((keys & DOWN_PRESSED) != 0) {
        if(currentPiece.tryMove(0, 1, board)) {
          score = score + 1; // Award a single soft drop point
        }
      }
      // Rotate A
      if((keys & GAME_A_PRESSED) != 0) {
          long now =System.currentTimeMillis();
          // While held, rotation repeats at most every 200 ms; releasing sets the stop to 0, so
          // the next press rotates at once.
          if (now > clockwiseStop)
          {
            currentPiece.tryRotate(1, board);
              clockwiseStop = now + 200;
          }
      }
      else
      {
          // Keypad rotation locking
          clockwiseStop =  0;
      }

        // Rotate B
        if((keys & UP_PRESSED) != 0) {
            long now =System.currentTimeMillis();
            if (now > counterClockwiseStop)
            {
                // Up rotates counter-clockwise, while game A rotates clockwise.
                currentPiece.tryRotate(3, board);
                counterClockwiseStop  = now + 200;
            }
        }
        else
        {
            // Keypad rotation locking
            counterClockwiseStop =  0;
        }
      // Attempt to move the piece down
      if((System.currentTimeMillis() - lastFall) > totalFallTime) {
        lastFall = System.currentTimeMillis();
        // Check to see if the piece can move
        if(!currentPiece.tryMove(0, 1, board)) {
          currentPiece.place(board, rowCounts);
          // Check Lines
            int rows = clearFullRows();
          linesCleared += rows;
            // Line scores are 40, 100, 300 or 1200 times (level + 1); 2 rows at level 5 give 600.
            if (rows == 1)
                score += 40 * (level + 1);
            if (rows == 2)
                score += 100 * (level + 1);
            if (rows == 3)
                score += 300 * (level + 1);
            if (rows == 4)
                score += 1200 * (level + 1);
            // New Piece
          currentPiece.setType(nextType);
          // On failure the new piece's cells stay at their origin, but the game ends before they
          // are drawn.
          if(!currentPiece.tryMove(3, 0, board)) {
            // The piece cannot be placed on the board
            // As a result, the user has lost the game
            running = false;
          }
          if(running) {
            // Check for game end condition
            if((mode == MODE_FORTY_LINES) && (linesCleared >= 40)) {
              // You win
              running = false;
            }
            // The level rises when lines / 10 exceed the levels already gained, at most once per
            // locked piece and never past 19; starting at 5, 10 lines give level 6.
            if((mode != MODE_FORTY_LINES) && (((level - startLevel) < (linesCleared / 10)) && (level < 19))) {
              level++;
              // Handle level advances
                // approximation to multiply by .87
              totalFallTime = (totalFallTime * 870) / 1000;
            }
            nextType = Piece.randomType();
            nextPiece.setType(nextType);
            // Update the canvas
            drawNextPreview(graphics);
            drawRows(graphics, (mode == MODE_FORTY_LINES) ? (40 - linesCleared) : linesCleared);
            drawLevel(graphics, level);
            // The whole board is repainted so placed and shifted rows appear.
            board.paint(graphics);
          }
        }
      }
      if(running) {
        drawCurrentPiece(graphics);
        drawScore(graphics, score);
        long now = System.currentTimeMillis();
          // This is elapsed whole seconds; timed mode turns it into seconds left out of 180.
          int secondsLeft = (int) ((now - startTime) / 1000);
        if (mode == MODE_TIMED)
        {
            secondsLeft = 180 - secondsLeft;
            if (secondsLeft <= 0)
                running = false;
        }
        int minutes = secondsLeft/60;
        drawTime(graphics, minutes, (secondsLeft - (minutes * 60)));
        if((now - lastFps) >= 1000) {
          // Compute the average fps over the last second
          int fps = (frameCount *1000) / (int)(now - lastFps);
          lastFps = now;
          // Redraw the fps counter
          drawFps(graphics, fps);
          frameCount = 0;
        }
        else {
          // Have another frame
          frameCount++;
        }
        // Flush the graphics to display it
        flushGraphics();
        try {
          // The sleep keeps the loop below about 50 frames per second and lets other threads run.
          Thread.sleep(20);
        }
        catch(InterruptedException e) {
        }
      }
    }
      // Complete the game
    endTime = System.currentTimeMillis();
    // This runs on the game thread once the loop ends by a loss, a forty-line win or the timer.
    midlet.dispHighScoreEntry();
  } // end run

  // Clear full rows
  // Returns the number if rows cleared
  // The game rules award extra scores for more rows
  public final int clearFullRows() {
    // shift[r] ends as the number of full rows below row r, or -1 for a full row.
    int r, cr, c;
    // Create the row count shift map
    int[] shift = new int[rowCount];
    int count = 0;
    for(r=0; r<rowCount; r++) {
      // Rows are scanned top down, so each full row adds one to the drop of every non-full row
      // above it.
      if(rowCounts[r] >= columnCount) {
        if(shift[r] >= 0) {   // Avoid having two active markers
          // Advance the destination index for all rows below
          count++;
          // Mark all other rows to drop down
          for(cr=0; cr<r; cr++) {
            if(shift[cr] >= 0) {   // Don't advance out of range
              shift[cr]++;
            }
          }
        }
        shift[r] = -1;
      }
    }
    // Rows are copied bottom up, so each destination has already been moved or was full. With rows
    // 16 and 17 full, row 15 moves to 17 and row 14 to 16.
    if(count > 0) {
      // Shift the rows below
      for(r=board.getRows()-1; r>=0; r--) {
        // Check to see if the current row needs shifting
        if(shift[r] > 0) {
          // Copy the row
          rowCounts[r+shift[r]] = rowCounts[r];
          for(c=0; c<board.getColumns(); c++) {
            board.setCell(c, r+shift[r], board.getCell(c, r));
          }
        }
      }
      // Clear the top rows
      for(r=0; r<count; r++) {
        // After the shift, the top count rows hold stale copies, so they are emptied.
        rowCounts[r] = 0;
      }
          board.fillCells(0, 0, columnCount, count, 1);
    }
    // Return the count
    return count;
  } // end clearFullRows

} // end GameView class
