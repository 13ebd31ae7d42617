/*
 * Shows and stores high scores per mode. Each store keeps one record, id 1, of big-endian ints
 * written by DataOutputStream. loadScores reads it back, and submitScore merges a new score,
 * rewrites the record and shows the list. Any command on the form returns the display to the game
 * screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/**
 * The leaderboard: the best 10 scores of a mode, highest first, kept in the record store named
 * "Score" plus the mode. Back makes the game screen current again.
 */
public final class LevelScreen extends Form implements CommandListener {
	public static final int MAX_SCORES = 10;
	private Display display;
	private GameScreen screen;

	public LevelScreen(Display display, GameScreen screen) {
		super("\u79ef\u5206\u699c");
		this.display = display;
		this.screen = screen;
		addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
		setCommandListener(this);
	}

	public final void show(int mode) {
		// Reloads from the store each time, so the list follows the last submit.
		int[] scores = loadScores(mode);
		// Clears earlier items, so showing twice does not append duplicates.
		deleteAll();
		for (int i = 0; i < scores.length; i++) {
			append((new StringBuffer(String.valueOf(i + 1))).append(". ").append(scores[i]).append('\n').toString());
		}
		display.setCurrent(this);
	}

	/**
	 * Puts the score in its place by value, keeps the best 10, then shows the list.
	 */
	public final void submitScore(int mode, int score) {
		int[] scores = loadScores(mode);
		// Grows by one until it holds 10; after that the lowest score falls off.
		int[] best = new int[Math.min(scores.length + 1, MAX_SCORES)];
		int place = 0;
		// place passes every score equal to the new one, so ties keep the older first: [30, 20,
		// 10] with 20 gives place 2.
		while (place < scores.length && scores[place] >= score) {
			place++;
		}
		for (int i = 0; i < best.length; i++) {
			// Copies the top part, inserts, then shifts the rest down one: [30, 20, 10] becomes
			// [30, 20, 20, 10]; with ten scores and place 10 the new score is left out.
			best[i] = i < place ? scores[i] : i == place ? score : scores[i - 1];
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < best.length; i++) {
				out.writeInt(best[i]);
			}
			byte[] record = bytes.toByteArray();
			RecordStore recordStore = RecordStore.openRecordStore(storeName(mode), true);
			// The first submit adds the record, which takes id 1 in a new store, and setRecord
			// then writes the same bytes again.
			if (recordStore.getNumRecords() <= 0) {
				recordStore.addRecord(record, 0, record.length);
			}
			recordStore.setRecord(1, record, 0, record.length);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		show(mode);
	}

	public final void commandAction(Command command, Displayable displayable) {
		display.setCurrent(screen);
	}

	private static String storeName(int mode) {
		return (new StringBuffer("Score")).append(mode).toString();
	}

	// An empty list when there is no store yet.
	private static int[] loadScores(int mode) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(storeName(mode), false);
			byte[] record = recordStore.getRecord(1);
			recordStore.closeRecordStore();
			// Four bytes per int.
			int[] scores = new int[record.length / 4];
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			for (int i = 0; i < scores.length; i++) {
				scores[i] = in.readInt();
			}
			return scores;
		} catch (Exception exception) {
			return new int[0];
		}
	}
}
