/*
 * Reads class-path resources and keeps small settings in MIDP record stores. Each store method
 * opens the named store, does one operation and closes it again. Every exception is caught, so a
 * failed write leaves nothing behind and a failed read gives null. getOption combines exists and
 * readRecord to turn the first byte of record 1 into an int.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Resources from the class path and small settings kept in record stores, one store per name.
 * Record ids start at 1, as RecordStore numbers them.
 */
public final class OptionStore {

	// Returns a stream over the resource, or null when it is missing
	public static DataInputStream openResource(String name) {
		InputStream stream = OptionStore.class.getResourceAsStream(name);
		return stream == null ? null : new DataInputStream(stream);
	}

	public static boolean exists(String store) {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet has no stores at all, hence the guard in
		// the loop condition.
		for (int index = 0; names != null && index < names.length; ++index) {
			if (names[index].equals(store)) {
				return true;
			}
		}
		return false;
	}

	public static void createStore(String store) {
		try {
			// Opening with true creates the store if needed, and closing at once keeps the open
			// count balanced.
			RecordStore.openRecordStore(store, true).closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void addRecord(String store, byte[] data) {
		try {
			RecordStore records = RecordStore.openRecordStore(store, true);
			// Records get ids in order, so the first record added to a new store is record 1, the
			// one getOption reads.
			records.addRecord(data, 0, data.length);
			records.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static byte[] readRecord(String store, int id) {
		try {
			// Opening with false makes a missing store throw, which ends up as null.
			RecordStore records = RecordStore.openRecordStore(store, false);
			byte[] data = records.getRecord(id);
			records.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeRecord(String store, int id, byte[] data) {
		try {
			RecordStore records = RecordStore.openRecordStore(store, true);
			// setRecord replaces an existing id only; an id not yet added throws and the write is
			// dropped.
			records.setRecord(id, data, 0, data.length);
			records.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// The first byte of record 1 of the store, 0 when the store doesn't exist
	public static int getOption(String store) {
		if (!exists(store)) {
			return 0;
		}
		byte[] data = readRecord(store, 1);
		// The byte is sign-extended, so a stored (byte) 200 comes back as -56; a record of {1}
		// gives 1.
		return data == null ? 0 : data[0];
	}
}
