/*
 * Builds the three implicit menus and sends each selection to the right screen. The main menu sets
 * the game mode on the shared GameView and opens the difficulty list, the difficulty list sets the
 * start level and starts a game or shows scores, and the options list resets the score store. When
 * a game ends, the game thread calls dispHighScoreEntry, which copies the results into hs.state,
 * works out a record id and shows the result form. activedisplayable records the current screen so
 * that startApp can show it again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/* MyMidlet
 * The main MIDlet application
 */
public class MyMidlet extends MIDlet implements CommandListener {
  /**
   * A single GameView is built here and reused for every game; begin starts a new thread on it
   * each time.
   */
  public GameView game = new GameView();
  public List menulist = new List("Legal Drop Blocks", List.IMPLICIT);
    public List optionslist;
    public List levelpicker;
  public Displayable activedisplayable;
  public HighScoreManager hs;
  public Command exitCommand;

  public MyMidlet() {
    // Create the main menu
    menulist.append("Goin' Straight", null);
    menulist.append("40 Lashes", null);
    menulist.append("In A Rush - 03:00", null);
    menulist.append("Options", null);
    menulist.append("Exit", null);
    menulist.setCommandListener(this);
        levelpicker =new List("Select Difficulty", List.IMPLICIT);
        levelpicker.append("Level 0 - Easy", null);
        levelpicker.append("Level 5 - Medium", null);
        levelpicker.append("Level 9 - Hard", null);
        levelpicker.append("High Scores", null);
        levelpicker.append("Cancel", null);
        levelpicker.setCommandListener(this);
        optionslist = new List("Options", List.IMPLICIT);
        optionslist.append("Reset High Scores", null);
        optionslist.append("Back", null);
        optionslist.setCommandListener(this);
    exitCommand = new Command("Exit", Command.EXIT, 1);
    // The Exit command is attached only to the game canvas, so it is reachable only while a game
    // is on screen.
    game.addCommand(exitCommand);
    game.setCommandListener(this);
    activedisplayable = menulist;

    // Create the high score handling stuff
    hs = new HighScoreManager(this);
  }
  
  // Command handler
  public void commandAction(Command c, Displayable s) {
        // All lists and the canvas share this listener, so each block compares the source s to
        // find which screen fired; implicit lists report a selection as SELECT_COMMAND.
        if(s == menulist && c == List.SELECT_COMMAND)
          switch(menulist.getSelectedIndex())
          {
            case 0:   // "Goin' Straight"
              // The mode is set before the level picker opens because both the High Scores entry
              // and the later record id read game.mode.
              game.mode = GameView.MODE_STRAIGHT;
              Display.getDisplay(this).setCurrent(levelpicker);
              break;
            case 1:   // "40 Lashes"
              game.mode = GameView.MODE_FORTY_LINES;
              Display.getDisplay(this).setCurrent(levelpicker);
              break;
            case 2:   // "In A Rush"
              game.mode = GameView.MODE_TIMED;
              Display.getDisplay(this).setCurrent(levelpicker); 
              break;
            case 3:
                Display.getDisplay(this).setCurrent(optionslist);
                break;
            case 4:   // "Exit"
              /*
                The proper MIDlet termination sequence is:
                1) Stop any execution.
                2) Release any other objects that may be holding system resources.
                3) Call MIDlet.notifyDestroyed().
              */
              Display.getDisplay(this).setCurrent(null);
              // The screen is cleared and destroyApp runs before notifyDestroyed tells the
              // platform the MIDlet has ended.
              destroyApp(true);
              notifyDestroyed();
              break;
          }
        if (s == levelpicker && c == List.SELECT_COMMAND)
          {
            switch(levelpicker.getSelectedIndex())
            {
                case 0:
                  // The start levels 0, 5 and 9 must match the values that dispHighScoreEntry
                  // tests when it picks the record index.
                  game.startLevel=0;
                  startGame();
                  break;
                case 1:
                  game.startLevel=5;
                  startGame();
                  break;
                case 2:
                  game.startLevel=9;
                  startGame();
                  break;
                case 3:
                  // Shows the scores for the mode last chosen on the main menu.
                  dispHighScores(game.mode);
                  break;
                case 4:
                  Display.getDisplay(this).setCurrent(menulist);
                  break;
            }
          }
        if (s == optionslist && c == List.SELECT_COMMAND)
          {
              switch(optionslist.getSelectedIndex())
              {
                  case 0:
                    hs.resetStore();
                    break;
                  case 1:
                    Display.getDisplay(this).setCurrent(menulist);
                    break;
              }
          }
        if(s == game && c == exitCommand) {
          Display.getDisplay(this).setCurrent(null);
          destroyApp(true);
          notifyDestroyed();
        }
    } // end commandAction

  // Display the main menu
  public void dispMenu() {
    activedisplayable = menulist;
    Display.getDisplay(this).setCurrent(activedisplayable);
  }

        public void dispLevelPicker()
        {
            activedisplayable = levelpicker;
            Display.getDisplay(this).setCurrent(activedisplayable);
        }
  
    // Display the high score entry
  
  
  public void dispHighScoreEntry() {
    // Elapsed game time in milliseconds, taken from the start and end times the game thread
    // recorded.
    hs.state.timeTaken  = (int)(game.endTime - game.startTime); // Calculate time taken
    if (game.mode != GameView.MODE_FORTY_LINES) {
      // Copy the score for display
      hs.state.score      = game.score;
    }
    else {
      // In forty-line mode a finished run is scored from its time alone, and a run that ends short
      // of 40 lines is stored as -1.
      if (game.linesCleared >= 40) {
        // Calculate a score for comparison
        hs.state.score      = HighScoreManager.timeToScore(hs.state.timeTaken);
      }
      else {
        // Failed - low score no matter what we did
        hs.state.score      = -1;
      }
    }
    hs.state.linesCleared = game.linesCleared;
    hs.state.finalLevel   = game.level;
    hs.state.mode = game.mode;

    // Maps start level 0, 5 and 9 to index 1, 2 and 3; any other start level falls back to 1.
    int levelIndex=1;
        if (game.startLevel==5)
            levelIndex=2;
        if (game.startLevel==9)
            levelIndex=3;

    // Each mode owns a block of levelCount record ids. For example, mode 2 with start level 5
    // gives levelCount + 2.
    hs.state.recordId = (game.mode - 1) * HighScoreManager.levelCount + levelIndex;
    hs.loadScores(hs.state.recordId);

    // Display the result
    hs.showResult();
    activedisplayable = hs.resultForm;
    Display.getDisplay(this).setCurrent(activedisplayable);
  }
  
  // Display the scores for a mode
  public void dispHighScores(int mode) {
    hs.showHighScores(mode);
    activedisplayable = hs.highScoresForm;
    Display.getDisplay(this).setCurrent(activedisplayable);
  }
  
  // Begin a game
  public void startGame() {
    // The canvas is made current before begin, because run yields in a loop until the canvas
    // reports it is shown.
    Display.getDisplay(this).setCurrent(game);
    game.begin(this);
    activedisplayable = game;
  } // end startGame
  
  // Application lifecycle functions required by J2ME
  public void startApp() {
    // On first start this shows the main menu; after a pause it shows whatever screen was last
    // recorded.
    Display.getDisplay(this).setCurrent(activedisplayable);
  }  
  public void pauseApp() {}
  public void destroyApp(boolean unconditional) {}  
} // end MyMidlet class
