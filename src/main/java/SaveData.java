/*
 * Keeps one string per named RecordStore and reads it back, plus helpers that join five ints with
 * "#" and split text on a separator. save and load open the store (creating it if absent) through
 * the static store field and close it before returning. Exceptions are swallowed, so load returns
 * null on failure and "0" for an empty store.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveData {

	private static RecordStore store = null;

	public static void save(String storeName, String data) {
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] b = data.getBytes();
			if (store.getNumRecords() < 1) {
				store.addRecord(b, 0, b.length);
				System.out.println(" if(rs.getNumRecords()<1)");
			} else {
				// Record ids start at 1, so after a single add this overwrites record 1, the one
				// load reads.
				int id = store.getNextRecordID() - 1;
				store.setRecord(id, b, 0, b.length);
				System.out.println(" else if(rs.getNumRecords()>=1)");
			}
		} catch (Exception ee) {
			System.out.println("sjdfkajs");
		}
		closeStore();
	}

	// used for closing recordstore
	private static void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception ignore) {
		}
	}

	public static String[] split(String original, String separator) {
		if (original == null) {
			return null;
		}
		Vector nodes = new Vector();
		original = original.trim();
		int index = original.indexOf(separator, 0);
		int oldIndex = 0;
		while (index != -1) {
			nodes.addElement(original.substring(oldIndex, index));
			// The next search starts one character past the match, and empty pieces are kept, so
			// "a##b" split on "#" gives a, "", b.
			oldIndex = index + 1;
			index = original.indexOf(separator, oldIndex);
		}
		// The last piece is always added, so text with no separator yields a one-element array.
		nodes.addElement(original.substring(oldIndex, original.length()));
		String[] result = new String[nodes.size()];
		nodes.copyInto(result);
		return result;
	}

	public static String load(String storeName) {
		String returnVal = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() < 1) {
				returnVal = "0";
			} else {
				byte[] b = store.getRecord(1);
				returnVal = new String(b, 0, b.length);
			}
		} catch (Exception e) {
		}
		closeStore();
		return returnVal;
	}

	public static String joinFields(int savedLevel, int level, int health, int rightAmmo, int downAmmo) {
		// For example, joinFields(1, 2, 100, 5, 3) gives "1#2#100#5#3".
		return new StringBuffer().append(Integer.toString(savedLevel)).append("#").append(Integer.toString(level))
				.append("#").append(Integer.toString(health)).append("#").append(Integer.toString(rightAmmo))
				.append("#").append(Integer.toString(downAmmo)).toString();
	}

}
