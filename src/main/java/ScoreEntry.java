/*
 * Holds the information for a score entry
 * Currently set up for public access and no methods
 */
public final class ScoreEntry {
  /**
   * Plain result fields with no methods; recordId starts at 1.
   */
  public int score;
  public int timeTaken;
  public int linesCleared;
  public int finalLevel;
  public int recordId = 1;

  public int mode; // Game mode
}
