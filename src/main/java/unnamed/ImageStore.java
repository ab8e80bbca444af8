/*
 * Keeps the launcher's persistent state in four MIDP record stores. The data, heartbeat and
 * counter stores each hold a single record that is rewritten in place. The images store holds one
 * record per URL: a UTF string with the URL, then an int length and the bytes. Images are found by
 * a linear scan. Stores are opened on first use and cached in openStores until saveAll closes
 * them. reset deletes every record store of the suite.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The launcher's record stores: the message (as its XML), cached image bytes by URL, the
 * heartbeat times and the execution counter.
 */
public final class ImageStore {
	private static final String DATA_STORE = "data";
	private static final String IMAGE_STORE = "images";
	private static final String HEARTBEAT_STORE = "heartbeat";
	private static final String COUNTER_STORE = "counter";

	/** The launcher's default data, read on a first start */
	private static final String DEFAULT_DATA = "/default.xml";

	/** Record stores opened so far, by name */
	private static final Hashtable openStores = new Hashtable();

	private ImageStore() {
	}

	/**
	 * The true flag creates a missing store; later calls reuse the cached handle until saveAll
	 * clears the cache.
	 */
	private static synchronized RecordStore open(String name) throws RecordStoreException {
		RecordStore store = (RecordStore) openStores.get(name);
		if (store == null) {
			store = RecordStore.openRecordStore(name, true);
			openStores.put(name, store);
		}
		return store;
	}

	/** The first record of a store, null when it has none */
	private static byte[] read(String name) throws RecordStoreException {
		// With no filter or comparator the order is unspecified, but write keeps at most one
		// record in these stores, so that record is the one read.
		final RecordEnumeration records = open(name).enumerateRecords(null, null, false);
		try {
			return records.hasNextElement() ? records.nextRecord() : null;
		} finally {
			// Frees the enumeration even when reading the record throws.
			records.destroy();
		}
	}

	/** Writes the one record of a store */
	private static synchronized void write(String name, byte[] bytes) throws RecordStoreException {
		final RecordStore store = open(name);
		final RecordEnumeration records = store.enumerateRecords(null, null, false);
		try {
			// Overwrites the existing record instead of adding one, so the store never grows past
			// one record through this method.
			if (records.hasNextElement()) {
				store.setRecord(records.nextRecordId(), bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
		} finally {
			records.destroy();
		}
	}

	/** The stored message, or on a first start the default data in the jar */
	public static Message load() throws Exception {
		final byte[] bytes = read(DATA_STORE);
		// No record exists on a first start or after reset, so the jar's default XML is parsed
		// instead.
		final InputStream input = bytes != null ? new ByteArrayInputStream(bytes)
				: ImageStore.class.getResourceAsStream(DEFAULT_DATA);
		try {
			final ConfigHandler handler = new ConfigHandler();
			// Both sources use the vocabulary Message.toXmlString writes, so the stored data
			// round-trips through ConfigHandler.
			XmlParsers.create().parse(input, handler);
			return handler.message;
		} finally {
			input.close();
		}
	}

	public static void saveMessage(Message message) throws RecordStoreException {
		write(DATA_STORE, message.toXmlString().getBytes());
	}

	/** Closes every open record store, so that all written so far is committed */
	public static synchronized void saveAll() {
		// A failing close is logged and the loop goes on to the other stores.
		for (Enumeration e = openStores.elements(); e.hasMoreElements();) {
			try {
				((RecordStore) e.nextElement()).closeRecordStore();
			} catch (RecordStoreException ex) {
				ErrorLog.logError(ex);
			}
		}
		// Clears the cache even after a failed close, so the next open reopens each store.
		openStores.clear();
	}

	/** Wipes every record store of the launcher */
	public static synchronized void reset() {
		// MIDP refuses to delete an open record store, so every cached store is closed first.
		saveAll();
		// listRecordStores returns null when the suite has no stores.
		final String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i) {
			try {
				// Deletes every store of the suite, including any not named by this class.
				RecordStore.deleteRecordStore(names[i]);
			} catch (RecordStoreException ex) {
				ErrorLog.logError(ex);
			}
		}
	}

	/** Record id of the cached image for a URL, -1 when there is none */
	private static int findImage(RecordStore store, String url) throws RecordStoreException, IOException {
		final RecordEnumeration records = store.enumerateRecords(null, null, false);
		try {
			while (records.hasNextElement()) {
				final int id = records.nextRecordId();
				// Only the leading URL string is read; the image bytes after it are left unread.
				final DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				if (input.readUTF().equals(url)) {
					return id;
				}
			}
			// MIDP record ids start at 1, so -1 cannot be a real id.
			return -1;
		} finally {
			records.destroy();
		}
	}

	/** The cached bytes of an image, null when it is not cached */
	public static synchronized byte[] loadBytes(String url) throws IOException, RecordStoreException {
		final RecordStore store = open(IMAGE_STORE);
		final int id = findImage(store, url);
		if (id == -1) {
			return null;
		}
		final DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		// Skips the URL prefix to reach the length field.
		input.readUTF();
		// The length written by storeImage sizes the array; readFully throws EOFException if the
		// record is shorter.
		final byte[] bytes = new byte[input.readInt()];
		input.readFully(bytes);
		return bytes;
	}

	public static synchronized void storeImage(String url, byte[] bytes) throws RecordStoreException, IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(baos);
		// writeUTF throws UTFDataFormatException for a URL whose encoded form exceeds 65535 bytes.
		output.writeUTF(url);
		output.writeInt(bytes.length);
		output.write(bytes);
		final byte[] record = baos.toByteArray();

		final RecordStore store = open(IMAGE_STORE);
		final int id = findImage(store, url);
		// A URL already cached is replaced in place, so storing it again leaves one record.
		if (id == -1) {
			store.addRecord(record, 0, record.length);
		} else {
			store.setRecord(id, record, 0, record.length);
		}
	}

	public static synchronized void remove(String url) throws RecordStoreException, IOException {
		final RecordStore store = open(IMAGE_STORE);
		final int id = findImage(store, url);
		// An unknown URL is a no-op.
		if (id != -1) {
			store.deleteRecord(id);
		}
	}

	/** An image resource of the jar */
	public static Image loadImage(String path) throws IOException {
		// Throws IOException when no such resource exists in the jar.
		return Image.createImage(path);
	}

	public static long[] loadHeartbeatTimes() throws IOException, RecordStoreException {
		// Returns null when the times were never saved.
		final byte[] bytes = read(HEARTBEAT_STORE);
		if (bytes == null) {
			return null;
		}
		final DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
		// Layout is an int count, then one long per time; two times take 4 + 16 = 20 bytes.
		final long[] times = new long[input.readInt()];
		for (int i = 0; i < times.length; ++i) {
			times[i] = input.readLong();
		}
		return times;
	}

	public static void saveHeartbeatTimes(long[] times) throws IOException, RecordStoreException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(baos);
		output.writeInt(times.length);
		for (int i = 0; i < times.length; ++i) {
			output.writeLong(times[i]);
		}
		write(HEARTBEAT_STORE, baos.toByteArray());
	}

	public static int[] loadExecutionCounter() throws IOException, RecordStoreException {
		final byte[] bytes = read(COUNTER_STORE);
		if (bytes == null) {
			return null;
		}
		final DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
		// Same layout as the heartbeat times, with ints instead of longs.
		final int[] counter = new int[input.readInt()];
		for (int i = 0; i < counter.length; ++i) {
			counter[i] = input.readInt();
		}
		return counter;
	}

	public static void saveExecutionCounter(int[] counter) throws IOException, RecordStoreException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(baos);
		output.writeInt(counter.length);
		for (int i = 0; i < counter.length; ++i) {
			output.writeInt(counter[i]);
		}
		write(COUNTER_STORE, baos.toByteArray());
	}
}
