/*
 * Drives MyMidlet through its main menu, difficulty picker, game canvas, options and high-score
 * forms in a windowless MicroEmulator, checking screens, scores, record-store contents and piece
 * movement. Before each test, start() launches the MIDlet and keeps it and its GameView, and
 * stopGame() clears the running flag and waits for the game loop to finish. Helpers pick list
 * entries by handing SELECT_COMMAND straight to the MIDlet, hold keys through the emulator's key
 * access, and poll with waitFor, since screens and game state are checked by polling rather than
 * by callbacks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Runs the real MyMidlet in MicroEmulator with no window, as the host starts it, one new
 * MIDlet and record store a test.
 */
public class MyMidletTest {
  MyMidlet midlet;
  GameView game;

  @Before
  public void start() {
    Headless.main(new String[] {"--appclassloader", "system", "MyMidlet"});
    midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
    // Every test and stopGame work on this one GameView instance.
    game = midlet.game;
  }

  // A game left running would go on calling its MIDlet beside the next test's
  @After
  public void stopGame() throws Exception {
    game.running = false;
    // Waiting is skipped when no game started or the MIDlet has already exited (J11, J12), because
    // then endTime may never be set.
    if(game.startTime != 0 && MIDletBridge.getCurrentMIDlet() == midlet) {
      waitFor(() -> game.endTime != 0);
      Thread.sleep(50);
    }
  }

  // J1
  @Test
  public void startShowsTheMainMenu() throws Exception {
    waitFor(() -> current() == midlet.menulist);
    assertEquals("Legal Drop Blocks", midlet.menulist.getTitle());
    // Indexes 0 to 2 are the modes, which is why play() selects mode - 1.
    String[] entries = {"Goin' Straight", "40 Lashes", "In A Rush - 03:00", "Options", "Exit"};
    assertEquals(entries.length, midlet.menulist.size());
    for(int i = 0; i < entries.length; i++) {
      assertEquals(entries[i], midlet.menulist.getString(i));
    }
  }

  // J2
  @Test
  public void eachModeIsSetAndTheDifficultiesShown() throws Exception {
    int[] modes = {GameView.MODE_STRAIGHT, GameView.MODE_FORTY_LINES, GameView.MODE_TIMED};
    for(int i = 0; i < modes.length; i++) {
      select(midlet.menulist, i);
      assertEquals(modes[i], game.mode);
      waitFor(() -> current() == midlet.levelpicker);
      assertEquals("Select Difficulty", midlet.levelpicker.getTitle());
      // In the picker, entry 4 goes back to the menu, entry 3 opens high scores (J9), and entries
      // 0 to 2 are difficulties.
      select(midlet.levelpicker, 4);
      waitFor(() -> current() == midlet.menulist);
    }
  }

  // J3
  @Test
  public void aDifficultyStartsTheGameAtItsLevel() throws Exception {
    play(GameView.MODE_STRAIGHT, 1);
    // Difficulty index 1 starts at level 5.
    assertEquals(5, game.level);
    assertTrue(current() == game);
  }

  // J4, and the first game after start draws on the screen's own buffer
  @Test
  public void theFirstGameDrawsItsPanelAndAPieceMovedLeftAndDown() throws Exception {
    play(GameView.MODE_STRAIGHT, 2);
    hold(GameCanvas.LEFT_PRESSED | GameCanvas.DOWN_PRESSED);
    // Left plus down presses each piece against the left wall and drops it; four cells across the
    // two bottom rows means at least one piece has landed.
    waitFor(() -> game.rowCounts[game.rowCount - 1] + game.rowCounts[game.rowCount - 2] >= 4);
    hold(0);
    assertTrue(game.score > 0);
    Thread.sleep(100);
    // The game is painted into an off-screen image so single pixels can be read with getRGB.
    Image frame = Image.createImage(game.getWidth(), game.getHeight());
    game.paint(frame.getGraphics());
    // The rightmost column at half height must show the side panel colour.
    assertEquals(0x4F2F1F, pixel(frame, game.canvasWidth - 1, game.canvasHeight / 2));
    // Centre of the bottom-left board cell; the second probe below is the cell directly above it.
    int x = game.boardLeft + game.cellWidth / 2;
    int y = game.boardTop + game.boardPixelHeight - game.cellHeight / 2;
    // Every piece pushed to the wall fills column 0 in one of the two bottom rows
    assertTrue(pixel(frame, x, y) != 0xFFFFFF || pixel(frame, x, y - game.cellHeight) != 0xFFFFFF);
  }

  // J5
  @Test
  public void goinStraightRunsUntilTheBoardTopsOut() throws Exception {
    play(GameView.MODE_STRAIGHT, 2);
    // Holding down drops every piece at once until the stack reaches the top.
    hold(GameCanvas.DOWN_PRESSED);
    Form result = result();
    assertEquals("GAME OVER", result.getTitle());
    assertEquals(game.score, midlet.hs.state.score);
    assertTrue(text(result).contains("Your Score: " + game.score));
  }

  // J6: the table shows the same whole seconds as the result
  @Test
  public void fortyLashesWinIsRankedByItsTime() throws Exception {
    play(GameView.MODE_FORTY_LINES, 2);
    // Next placement clears two rows, bringing linesCleared from 38 to 40, which ends this mode.
    clearTwoRowsAfter(38);
    // Moving the start back 126.4 seconds makes the recorded time at least 2:06.
    game.startTime -= 126400;
    Form result = result();
    assertEquals(40, game.linesCleared);
    assertEquals(9, midlet.hs.state.finalLevel);
    assertEquals(HighScoreManager.timeToScore(midlet.hs.state.timeTaken), midlet.hs.state.score);
    assertEquals("NEW HIGH SCORE", result.getTitle());
    int secs = midlet.hs.state.timeTaken / 1000;
    // For example, a timeTaken of 128500 gives secs 128 and the string 2:08, the same whole-second
    // format the table uses.
    String time = (secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60);
    assertTrue(text(result).contains("Your Time: " + time));
    midlet.hs.nameField.setString("WIN");
    midlet.hs.commandAction(HighScoreManager.okCommand, result);
    waitFor(() -> current() == midlet.hs.highScoresForm);
    // Rank 01 shows the time went above every default entry in that table.
    assertTrue(text(midlet.hs.highScoresForm).contains("01: " + time + " WIN"));
  }

  @Test
  public void fortyLashesToppedOutScoresMinusOne() throws Exception {
    play(GameView.MODE_FORTY_LINES, 2);
    hold(GameCanvas.DOWN_PRESSED);
    assertEquals("GAME OVER", result().getTitle());
    // A topped-out run has no finishing time, so -1 is stored instead of a time-based score.
    assertEquals(-1, midlet.hs.state.score);
  }

  // J7
  @Test
  public void inARushEndsAtThreeMinutes() throws Exception {
    play(GameView.MODE_TIMED, 2);
    // Pushing the start back three minutes puts the game past its limit at once.
    game.startTime -= 180000;
    result();
    // The recorded time stays under 181 seconds, so the game ended within a second of the limit.
    assertTrue(midlet.hs.state.timeTaken < 181000);
    assertEquals(game.score, midlet.hs.state.score);
  }

  // J8
  @Test
  public void aScoreThatBeatsTheTableTakesAName() throws Exception {
    play(GameView.MODE_STRAIGHT, 0);
    // The final score is at least 5000, since dropping pieces only adds to it.
    game.score = 5000;
    hold(GameCanvas.DOWN_PRESSED);
    Form result = result();
    assertEquals("NEW HIGH SCORE", result.getTitle());
    assertEquals("Enter Name", midlet.hs.nameField.getLabel());
    midlet.hs.nameField.setString("ANN");
    midlet.hs.commandAction(HighScoreManager.okCommand, result);
    waitFor(() -> current() == midlet.hs.highScoresForm);
    String tables = text(midlet.hs.highScoresForm);
    // The new entry lands third, straight after the default 8000 entry.
    assertTrue(tables.contains("02: 8000 Blocked Out\n03: " + game.score + " ANN"));
  }

  // J9
  @Test
  public void highScoresShowTheChosenModesTables() throws Exception {
    select(midlet.menulist, 1);
    select(midlet.levelpicker, 3);
    waitFor(() -> current() == midlet.hs.highScoresForm);
    String tables = text(midlet.hs.highScoresForm);
    // Time tables rank shorter times first, so the defaults run 5:00, 6:00, 7:00.
    assertTrue(tables.startsWith("Easy\n01: 5:00 Blocked Out\n02: 6:00 Blocked Out\n03: 7:00 Blocked Out\n"));
    assertTrue(tables.contains("Medium\n") && tables.contains("Hard\n"));
    // OK on the table returns to the difficulty picker, not to the main menu.
    midlet.hs.commandAction(HighScoreManager.okCommand, midlet.hs.highScoresForm);
    waitFor(() -> current() == midlet.levelpicker);
  }

  // J10
  @Test
  public void resetPutsTheTablesBack() throws Exception {
    midlet.hs.loadScores(1);
    // A top score is written first so the reset has something to undo.
    midlet.hs.addScore(1, 50000, "TOP");
    select(midlet.menulist, 3);
    waitFor(() -> current() == midlet.optionslist);
    select(midlet.optionslist, 0);
    // A second reset straight after must still delete the store
    select(midlet.optionslist, 0);
    // Opening with createIfNecessary false throws if the store is gone, so this also checks that
    // the reset rebuilt it.
    assertEquals(9, RecordStore.openRecordStore("HighScoreData", false).getNumRecords());
    midlet.hs.loadScores(1);
    // The top entry is back to its default 12000.
    assertEquals(12000, midlet.hs.scores[0]);
    assertEquals("Blocked Out", midlet.hs.names[0]);
    select(midlet.optionslist, 1);
    waitFor(() -> current() == midlet.menulist);
  }

  // J11
  @Test
  public void exitInTheMenuEndsTheMidlet() throws Exception {
    // After exit, stopGame sees another current MIDlet and does not wait.
    select(midlet.menulist, 4);
    waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MyMidlet));
  }

  // J12
  @Test
  public void exitDuringAGameEndsTheMidlet() throws Exception {
    play(GameView.MODE_STRAIGHT, 0);
    assertEquals("Exit", midlet.exitCommand.getLabel());
    // The command goes in through the display access, as if pressed on the game canvas.
    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(midlet.exitCommand, game);
    waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MyMidlet));
  }

  // J13
  @Test
  public void resumingShowsTheRecordedScreen() throws Exception {
    // The high-score form is shown first, then the menu is set directly; resuming must bring back
    // the high-score form, not the menu last set.
    midlet.dispHighScores(GameView.MODE_TIMED);
    Display.getDisplay(midlet).setCurrent(midlet.menulist);
    waitFor(() -> current() == midlet.menulist);
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    waitFor(() -> current() == midlet.hs.highScoresForm);
  }

  @Test
  public void linesScoreByLevelAndTenRowsRaiseIt() throws Exception {
    play(GameView.MODE_STRAIGHT, 2);
    // Two more rows bring linesCleared from 8 to 10, which lifts difficulty 2's game to level 10.
    clearTwoRowsAfter(8);
    waitFor(() -> game.level == 10);
    assertEquals(10, game.linesCleared);
    assertEquals(100 * 10, game.score);
  }

  @Test
  public void clearFullRowsDropsTheRowsAboveEachFullRow() throws Exception {
    play(GameView.MODE_STRAIGHT, 2);
    // The loop is stopped and its result form awaited so nothing else touches rowCounts during the
    // direct call.
    game.running = false;
    result();
    int[] counts = new int[game.rowCount];
    // Rows 17 and 15 are full. Removing 17 drops 16, 15, 14 and 13 by one; removing the old 15,
    // now at 16, drops the rest again, leaving 3, 5, 7 in rows 17, 16, 15.
    counts[17] = 10; counts[16] = 3; counts[15] = 10; counts[14] = 5; counts[13] = 7;
    System.arraycopy(counts, 0, game.rowCounts, 0, counts.length);
    assertEquals(2, game.clearFullRows());
    assertEquals(3, game.rowCounts[17]);
    assertEquals(5, game.rowCounts[16]);
    assertEquals(7, game.rowCounts[15]);
    assertEquals(0, game.rowCounts[1]);
  }

  @Test
  public void aNewScoreLandsInRankOrderAndATieGoesBelow() throws Exception {
    HighScoreManager hs = midlet.hs;
    hs.loadScores(1);
    assertFalse(hs.isHighScore(4000));
    // A tie goes below the existing 8000, at index 2; a score too low to rank returns -1.
    assertEquals(2, hs.addScore(1, 8000, "TIE"));
    assertEquals(-1, hs.addScore(1, 100, "LOW"));
    // Reloading shows both changes reached the record store.
    hs.loadScores(1);
    assertEquals("Blocked Out", hs.names[1]);
    assertEquals("TIE", hs.names[2]);
    assertEquals(8000, hs.scores[2]);
  }

  @Test
  public void piecesStopAtTheWallsAndAtPlacedBlocks() {
    // Pieces are tested on a bare board, with no emulator game involved.
    TiledLayer board = board();
    Piece line = new Piece();
    line.setType(2);    // columns 0 to 3 in row 1
    assertFalse(line.tryMove(-1, 0, board));
    assertEquals(0, line.xs[0]);
    // Six steps right puts the line in columns 6 to 9, against the right wall.
    assertTrue(line.tryMove(6, 0, board));
    assertFalse(line.tryMove(1, 0, board));
    // A block under the line's right end stops it moving down.
    board.setCell(9, 2, 2);
    assertFalse(line.tryMove(0, 1, board));
    int[] rowCounts = new int[18];
    line.place(board, rowCounts);
    // place counts cells per row as well as setting tiles; the tile written here is 2.
    assertEquals(4, rowCounts[1]);
    assertEquals(2, board.getCell(6, 1));
  }

  @Test
  public void rotationsTurnAboutThePivotAndShiftOneColumnOffAWall() {
    TiledLayer board = board();
    Piece line = new Piece();
    line.setType(2);
    // After this the line stands in column 1, rows 0 to 3.
    assertTrue(line.tryRotate(1, board));    // clockwise: the right end goes down
    assertEquals(1, line.xs[3]);
    assertEquals(3, line.ys[3]);
    assertTrue(line.tryMove(-1, 0, board));
    assertFalse(line.tryRotate(1, board));   // would need two columns off the wall
    assertEquals(3, line.ys[3]);
    // Near the wall the line turns only if a shift of one column makes room, and it ends in row 1,
    // columns 0 to 3.
    assertTrue(line.tryRotate(3, board));    // counter-clockwise, shifted one column
    assertEquals(0, line.xs[0]);
    assertEquals(3, line.xs[3]);
    assertEquals(1, line.ys[3]);
    board.setCell(1, 3, 2);
    // A failed rotation leaves the cells as they were.
    assertFalse(line.tryRotate(1, board));
    assertEquals(1, line.ys[3]);
    Piece square = new Piece();
    square.setType(3);
    // The square rotates successfully and its first cell ends at column 1, row 0.
    assertTrue(square.tryRotate(1, board));
    assertEquals(1, square.xs[0]);
    assertEquals(0, square.ys[0]);
  }

  Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  void select(List list, int index) {
    list.setSelectedIndex(index, true);
    // The handler is called directly, not through the display's event queue.
    midlet.commandAction(List.SELECT_COMMAND, list);
  }

  // Picks the mode in the main menu and the difficulty, then waits for the game to start
  void play(int mode, int difficulty) throws Exception {
    select(midlet.menulist, mode - 1);
    select(midlet.levelpicker, difficulty);
    // A non-zero startTime means the game loop has begun.
    waitFor(() -> game.startTime != 0);
  }

  // The two bottom rows count as full, so the next piece placed clears them
  void clearTwoRowsAfter(int linesCleared) {
    game.linesCleared = linesCleared;
    // Only the counts are changed; the board's tiles stay as they are.
    game.rowCounts[game.rowCount - 1] = game.columnCount;
    game.rowCounts[game.rowCount - 2] = game.columnCount;
  }

  void hold(int keys) {
    // The bits are what the canvas reads from getKeyStates; 0 releases every key.
    MIDletBridge.getGameCanvasKeyAccess(game).setActualKeyState(game, keys);
  }

  Form result() throws Exception {
    // The null check stops a null form from matching a null current screen before the result
    // exists.
    waitFor(() -> midlet.hs.resultForm != null && current() == midlet.hs.resultForm);
    return midlet.hs.resultForm;
  }

  /**
   * Only StringItem text is joined; other items, such as the name field, are skipped.
   */
  static String text(Form form) {
    StringBuilder text = new StringBuilder();
    for(int i = 0; i < form.size(); i++) {
      Item item = form.get(i);
      if(item instanceof StringItem) {
        text.append(((StringItem) item).getText());
      }
    }
    return text.toString();
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops alpha so results compare with plain RGB values.
    return rgb[0] & 0xFFFFFF;
  }

  static TiledLayer board() {
    // Ten columns by 18 rows, with a blank 16x2 image split into 2x2 tiles, giving eight tile
    // indexes.
    return new TiledLayer(10, 18, Image.createImage(16, 2), 2, 2);
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // Polls every 10 ms, up to 3000 times (about 30 seconds), before failing.
    for(int i = 0; i < 3000; i++) {
      if(condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("timed out");
  }
}
