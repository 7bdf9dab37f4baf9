/*
 * Keeps the top scores for each game mode and difficulty in one RMS record store and builds the
 * LCDUI forms that show them. Each record holds entryCount pairs of an int score and a UTF name,
 * best first, and a record's ID is (mode - 1) * levelCount + difficulty. loadScores fills the
 * shared scores and names arrays from one record, and isHighScore and addScore then work on those
 * arrays, with addScore writing them back through saveScores. The result form's OK command saves
 * the typed name's score and moves to the high-score screen, and the high-score form's OK moves to
 * the level picker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** 
 * Class for handling high score management.
 */
public final class HighScoreManager implements CommandListener {
    public RecordStore recordStore;
    /**
     * Shared buffer for one record's table, reloaded by each loadScores call; after showHighScores
     * it holds the last difficulty's table.
     */
    public int[] scores;
    public String[] names;
    /**
     * Also fixes the record layout, since reads and writes loop this many times, so changing it
     * makes existing records unreadable.
     */
    public int entryCount = 3;
    public Form highScoresForm;
    public Form resultForm;
    public MyMidlet midlet;
    public TextField nameField;
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public ScoreEntry state;
    public static int levelCount = 3;

    public HighScoreManager(MyMidlet midlet) {
        scores = new int[entryCount];
        names  = new String[entryCount];
        this.midlet = midlet;
        nameField = null;
        state = new ScoreEntry();
    }

    public final void commandAction(Command c, Displayable d) {
        if(d == resultForm && c == okCommand) {
            // nameField is only built for a new high score, so a plain game-over result adds
            // nothing.
            if(nameField != null) {
                addScore(state.recordId, state.score, nameField.getString());
            }
            midlet.dispHighScores(state.mode);
        }
        if(d == highScoresForm && c == okCommand) {
            midlet.dispLevelPicker();
        }
    }

    public final void showHighScores(int mode) {
        highScoresForm = new Form("HIGH SCORES");
                        
        for(int j = 1; j <= levelCount; j++) {
            // With levelCount 3, mode 2 and j 1 give record 4, and mode 3 and j 3 give record 9.
            int recordId = (mode - 1) * levelCount + j; //one record per mode and difficulty
            loadScores(recordId);

            if(j == 1)
                highScoresForm.append("Easy\n");
            else if(j == 2)
                highScoresForm.append("Medium\n");
            else if(j == 3)
                highScoresForm.append("Hard\n");
            
            for(int i = 0; i < entryCount; i++) {
                String rankStr = String.valueOf(i + 1);
                // Pads ranks below 10 to two digits, so rank 1 shows as "01".
                if(i < 9) rankStr = "0" + rankStr;
                if(mode != GameView.MODE_FORTY_LINES) {
                    highScoresForm.append(rankStr + ": " + String.valueOf(scores[i]) + " " + names[i] + "\n");
                }
                else {
                    //stored score is 1200000 minus the time taken in milliseconds
                    int secs = (1200000 - scores[i]) / 1000;
                    // A stored 900000 is 300000 ms, which is 300 seconds, so it shows as "5:00".
                    int mins = secs / 60;
                    secs = secs - (mins * 60);
                    String timeStr = String.valueOf(mins) + ":" + (secs < 10 ? "0" : "") + String.valueOf(secs);
                    highScoresForm.append(rankStr + ": " + timeStr + " " + names[i] + "\n");
                }
            }
        }

        highScoresForm.addCommand(okCommand);
        highScoresForm.setCommandListener(this);
    }

    public final void showResult() {
        // Compares against whatever table is in memory, so the record for state.recordId must
        // already be loaded.
        if(isHighScore(state.score)) {
            resultForm = new Form("NEW HIGH SCORE");
            
            if(state.mode != GameView.MODE_FORTY_LINES) {
                resultForm.append("Your Score: " + state.score + "\n");
            }
            else {
                // 125000 ms gives 125 seconds, which is 2 minutes and 5 seconds, shown as "2:05".
                int secs = state.timeTaken / 1000;
                int mins = secs / 60;
                secs = secs - (mins * 60);
                String timeStr = String.valueOf(mins) + ":" + (secs < 10 ? "0" : "") + String.valueOf(secs);
                resultForm.append("Your Time: " + timeStr + "\n");
            }
            
            resultForm.append("Rows Removed: " + state.linesCleared + "\n");
            resultForm.append("Level: " + state.finalLevel + "\n");
            // Input is limited to 12 characters, and the name is only read when OK is pressed.
            nameField = new TextField("Enter Name", "", 12, TextField.ANY);
            resultForm.append(nameField);
        }
        else {
            resultForm = new Form("GAME OVER");
            
            if(state.mode != GameView.MODE_FORTY_LINES) {
                resultForm.append("Your Score: " + state.score + "\n");
            }
            else {
                int secs = state.timeTaken / 1000;
                int mins = secs / 60;
                secs = secs - (mins * 60);
                String timeStr = String.valueOf(mins) + ":" + (secs < 10 ? "0" : "") + String.valueOf(secs);
                resultForm.append("Your Time: " + timeStr + "\n");
            }
            
            resultForm.append("Rows Removed: " + state.linesCleared + "\n");
            resultForm.append("Level: " + state.finalLevel + "\n");
        }

        resultForm.addCommand(okCommand);
        resultForm.setCommandListener(this); //pass command events to HighScoreManager.commandAction
    }

    public final int addScore(int recordId, int score, String name) {
        for (int i = 0; i < entryCount; i++) {
            // Strict comparison, so a tie does not displace an existing entry. With [300, 200,
            // 100] and 250, i is 1, 200 shifts down over 100, the table becomes [300, 250, 200]
            // and 1 is returned.
            if (score > scores[i]) {
                for (int j = entryCount - 1; j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j]  = names[j - 1];
                }
                scores[i] = score;
                names[i] = name;
                // This writes the whole in-memory table, so scores and names must already hold the
                // table for this record. Nothing is saved when the score does not place, and then
                // -1 is returned.
                saveScores(recordId);
                return i;
            }
        }
        return -1;
    }

    public static final int timeToScore(int timeTaken) {
        // A lower time gives a higher score, so times sort the same way as points; 300000 ms maps
        // to 900000.
        return 1200000 - timeTaken;
    }

    public final boolean isHighScore(int score) {
        // Matches addScore's strict comparison: a score equal to the last entry does not count.
        if (score <= scores[entryCount - 1]) return false;
        else return true;
    }

    public final void resetStore() {
        try {
            // A failed delete, such as when no store exists yet, is ignored so the store is still
            // recreated.
            RecordStore.deleteRecordStore("HighScoreData");
        }
        catch(RecordStoreException rse) {
            ;
        }
        
        try {
            recordStore = RecordStore.openRecordStore("HighScoreData", true);
            writeDefaultRecords();
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException rse) {
            Display.getDisplay(midlet).setCurrent(new Alert("Data Creation Failed!"));
        }
    }

    /**
     * Needs recordStore to be open. It adds nine records in order, and on a new store addRecord
     * gives IDs 1 to 9, which is what the ID formula relies on.
     */
    public final void writeDefaultRecords() {
        try {
            for(int k = 1; k <= levelCount; k++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dOut = new DataOutputStream(out);
                for (int i = 0; i < entryCount; i++) {
                    // For difficulty 1 this writes 12000, 8000 and 4000, and for difficulty 3 it
                    // writes 36000, 32000 and 28000.
                    dOut.writeInt(4000 * ((k - 1) * entryCount + (entryCount - i))); //score descends, rank ascends
                    dOut.writeUTF("Blocked Out");
                }
                dOut.close();
                byte[] data = out.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }
            
            for(int k = 1; k <= levelCount; k++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dOut = new DataOutputStream(out);
                for (int i = 0; i < entryCount; i++) {
                    // Writes times of 5:00, 6:00 and 7:00 as 900000, 840000 and 780000, the same
                    // for every difficulty.
                    dOut.writeInt(timeToScore(300000 + i * 60000));//time score descends, rank ascends
                    dOut.writeUTF("Blocked Out");
                }
                dOut.close();
                byte[] data = out.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }

            for(int k = 1; k <= levelCount; k++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dOut = new DataOutputStream(out);
                for (int i = 0; i < entryCount; i++) {
                    // For difficulty 1 this writes 3000, 2000 and 1000, and for difficulty 3 it
                    // writes 7000, 6000 and 5000.
                    dOut.writeInt(1000 * (2 * k - 2 + (entryCount - i))); //score descends, rank ascends
                    dOut.writeUTF("Blocked Out");
                }
                dOut.close();
                byte[] data = out.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }
        }
        catch(RecordStoreException rse) {
            Display.getDisplay(midlet).setCurrent(new Alert("Record Store Error"));
        }
        catch(IOException ioe) {
            Display.getDisplay(midlet).setCurrent(new Alert("I/O Error"));
        }
    }

    public final void saveScores(int recordId) {
        try {
            recordStore = RecordStore.openRecordStore("HighScoreData", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dOut = new DataOutputStream(out);
            for (int i = 0; i < entryCount; i++) {
                dOut.writeInt(scores[i]);
                dOut.writeUTF(names[i]);
            }
            dOut.close();
            byte[] data = out.toByteArray();

            // Fills an empty store first so that the setRecord target exists.
            if(recordStore.getNumRecords() == 0) {
                writeDefaultRecords();
            }

            // Replaces the whole record with the in-memory table.
            recordStore.setRecord(recordId, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException rse) {
            // Errors are swallowed, so a failed save leaves the store unchanged and the caller is
            // not told.
            ;
        }
        catch(IOException ioe) {
            ;
        }
    }

    public final void loadScores(int recordId) {
        try {
            recordStore = RecordStore.openRecordStore("HighScoreData", true);

            // Opening with create true can give an empty store, so defaults are written before any
            // record is read.
            if(recordStore.getNumRecords() == 0) {
                writeDefaultRecords();
            }

            byte[] data = recordStore.getRecord(recordId);
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dIn = new DataInputStream(in);
            for (int i = 0; i < entryCount; i++) {
                scores[i] = dIn.readInt();
                names[i]  = dIn.readUTF();
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            ;
        } catch (IOException ioe) {
            ;
        }
    }
}
