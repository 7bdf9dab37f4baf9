import java.util.Random;

import javax.microedition.lcdui.game.TiledLayer;

/**
 * A piece is four cells in board columns and rows; cell 1 (xs[1], ys[1]) is the pivot for
 * rotation.
 */
public final class Piece {
  public int[] xs = new int[4];
  public int[] ys = new int[4];
  public int type;

  /**
   * Shared by all pieces, so every type comes from one generator.
   */
  public static Random random = new Random();

  // Construct with a random piece of a random type
  public Piece() {
    setType(randomType());
  }

  // Return a random piece type
  public static final int randomType() {
    int t = random.nextInt();
    if(t < 0) {  // In case nextInt returns negative....
      t = -t;
    }
    // Types run from 2 to 8 because the type is used directly as the board tile index, and tile 1
    // is the empty cell.
    return (t % GameView.blockTypeCount) + 2;
  }

  // Set piece type
  public final void setType(int _type) {
    // Shapes start inside a 4 by 2 box at the top left; callers shift them into place with
    // tryMove.
    type = _type;
    if(type == 2) {  // Line
      xs[0] = 0; ys[0] = 1;
      xs[1] = 1; ys[1] = 1;
      xs[2] = 2; ys[2] = 1;
      xs[3] = 3; ys[3] = 1;
    }
    if(type == 3) {  // Square
      xs[0] = 1; ys[0] = 0;
      xs[1] = 2; ys[1] = 0;
      xs[2] = 1; ys[2] = 1;
      xs[3] = 2; ys[3] = 1;
    }
    if(type == 4) {  // Reverse L
      xs[0] = 0; ys[0] = 0;
      xs[1] = 1; ys[1] = 0;
      xs[2] = 2; ys[2] = 0;
      xs[3] = 2; ys[3] = 1;
    }
    if(type == 5) {  // L
      xs[0] = 1; ys[0] = 1;
      xs[1] = 2; ys[1] = 0;
      xs[2] = 1; ys[2] = 0;
      xs[3] = 3; ys[3] = 0;
    }
    if(type == 6) {  // Z
      xs[0] = 0; ys[0] = 0;
      xs[1] = 1; ys[1] = 0;
      xs[2] = 1; ys[2] = 1;
      xs[3] = 2; ys[3] = 1;
    }
    if(type == 7) {  // S
      xs[0] = 1; ys[0] = 1;
      xs[1] = 2; ys[1] = 1;
      xs[2] = 2; ys[2] = 0;
      xs[3] = 3; ys[3] = 0;
    }
    if(type == 8) {  // T
      xs[0] = 0; ys[0] = 0;
      xs[1] = 1; ys[1] = 0;
      xs[2] = 1; ys[2] = 1;
      xs[3] = 2; ys[3] = 0;
    }
  } // end setType

  // Try to move the piece in the indicated direction.
  // Return false if the move could not be made.
  public final boolean tryMove(int dir_x, int dir_y, TiledLayer board) {
    int i;
    int[] nxs = new int[4];
    int[] nys = new int[4];
    // Try the move
    for(i=0; i<4; i++) {
      nxs[i] = xs[i] + dir_x; nys[i] = ys[i] + dir_y;
      // Row -1 is allowed so a piece can sit one row above the board; cells there are not tested
      // against the board.
      if(nys[i] < -1 || nxs[i] < 0 || nys[i] >= board.getRows() || nxs[i] >= board.getColumns()) {
        return false;
      }
      // Tile values above 1 are placed blocks.
      if(nys[i] != -1 && board.getCell(nxs[i], nys[i]) > 1) {
        return false;
      }
    }
    // Over write
    for(i=0; i<4; i++) {
      // Positions are written only after every cell has passed, so a failed move leaves the piece
      // unchanged.
      xs[i] = nxs[i]; ys[i] = nys[i];
    }
    return true;
  } // end tryMove

  // Try to rotate the piece in the indicated direction.
  // Return false if the move could not be made.
  public final boolean tryRotate(int dir, TiledLayer board) {
    // The square reports success without changing any cell.
    if(type == 3) {  // Square pieces don't rotate
      return true;
    }
    int i;
    boolean right = false;
    boolean left = false;
    int[] nxs = new int[4];
    int[] nys = new int[4];

    switch(dir) {
      default:
        return false;
      case 1: {   // clockwise rotation
        // Try the rotation
        for(i=0; i<4; i++) {
          // Offset (dx, dy) from the pivot becomes (-dy, dx); since y grows downward, a cell right
          // of the pivot moves below it.
          nys[i] = ys[1] + (xs[i] - xs[1]);
          nxs[i] = xs[1] - (ys[i] - ys[1]);
          if(nys[i] < -1) { return false; }
          if(nys[i] >= board.getRows()) { return false; }
          // Cells past a side wall are not tested here; they are retested after the one-column
          // shift below.
          if(nxs[i] < 0) { left = true; }
          else
          if(nxs[i] >= board.getColumns()) { right = true; }
          else
          if(nys[i] != -1 && board.getCell(nxs[i], nys[i]) > 1) { return false; }
        }
        break;
      }
      case 2: {   // Mirror across the anti-diagonal
        // Try the rotation
        for(i=0; i<4; i++) {
          // Offset (dx, dy) becomes (-dy, -dx).
          nys[i] = ys[1] - (xs[i] - xs[1]);
          nxs[i] = xs[1] - (ys[i] - ys[1]);
          if(nys[i] < -1) { return false; }
          if(nys[i] >= board.getRows()) { return false; }
          if(nxs[i] < 0) { left = true; }
          else
          if(nxs[i] >= board.getColumns()) { right = true; }
          else
          if(nys[i] != -1 && board.getCell(nxs[i], nys[i]) > 1) { return false; }
        }
        break;
      }
      case 3: { // counter clockwise rotation
        // Try the rotation
        for(i=0; i<4; i++) {
          // Offset (dx, dy) becomes (dy, -dx), so a cell right of the pivot moves above it.
          nys[i] = ys[1] - (xs[i] - xs[1]);
          nxs[i] = xs[1] + (ys[i] - ys[1]);
          if(nys[i] < -1) { return false; }
          if(nys[i] >= board.getRows()) { return false; }
          if(nxs[i] < 0) { left = true; }
          else
          if(nxs[i] >= board.getColumns()) { right = true; }
          else
          if(nys[i] != -1 && board.getCell(nxs[i], nys[i]) > 1) { return false; }
        }
        break;
      }
    }
    // Check if the rotation crossed the left or right boundary
    if(right) {
      for(i=0; i<4; i++) {
        // Shift over
        nxs[i]--;
        // Retest
        if(nxs[i] >= board.getColumns()) { return false; }
        if(nys[i] != -1 && board.getCell(nxs[i], nys[i]) > 1) { return false; }
      }
    }
    if(left) {
      for(i=0; i<4; i++) {
        // Shift over
        nxs[i]++;
        // Retest
        if(nxs[i] < 0) { return false; }
        if(nys[i] != -1 && board.getCell(nxs[i], nys[i]) > 1) { return false; }
      }
    }
    // Over write
    for(i=0; i<4; i++) {
      xs[i] = nxs[i]; ys[i] = nys[i];
    }
    return true;
  } // end tryRotate


  /**
   * Cells in row -1 are neither written nor counted; rowCounts[r] is the filled-cell count of row
   * r, which clearFullRows compares with the column count.
   */
  public final void place(TiledLayer board, int[] rowCounts) {
    int i;
    for(i=0; i<4; i++) {
      if(ys[i] >= 0) {
        board.setCell(xs[i], ys[i], type);
        rowCounts[ys[i]]++;
      }
    }
  } // end place
} // end Piece class
