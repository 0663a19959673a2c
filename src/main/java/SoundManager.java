/*
 * Plays numbered MIDI or WAV resources through one MIDP Player per index and tracks a current MIDI
 * index and a current WAV index. The constructor allocates the player slots, loads or creates the
 * two-record "GameEffect" store, and publishes the instance that later calls need. play passes a
 * request to enqueue, which waits while busy, stores the index and loop flag in shared fields, and
 * starts a thread. That thread's run takes the request, stops what is playing, prepares the player
 * and starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {

	private static boolean soundEnabled = true;
	private static Player[] players;
	private static int wavIndex = -1;
	private static int midiIndex = -1;
	private static int pendingIndex;
	private static boolean pendingLoop;
	private static byte[] pendingKinds;
	private static boolean busy = false;
	private static SoundManager instance;

	/**
	 * instance is set last, yet createPlayer and the thread that enqueue starts both use it, so no
	 * sound can be requested until construction has finished.
	 */
	protected SoundManager(short count, Display display) {
		players = new Player[count];
		pendingKinds = new byte[count];
		loadSettings();
		instance = this;
	}

	// kind 0 loads "/<index>.mid", kind 1 loads "/<index>.wav"
	private static void createPlayer(int index, byte kind) {
		// Any failure, including a missing resource, is swallowed and leaves players[index] as it
		// was; run checks for null afterwards.
		try {
			switch (kind) {
			case 0:
				players[index] = Manager.createPlayer(instance.getClass()
						.getResourceAsStream("/" + index + ".mid"), "audio/midi");
				return;
			case 1:
				players[index] = Manager.createPlayer(instance.getClass()
						.getResourceAsStream("/" + index + ".wav"), "audio/x-wav");
				break;
			}
		} catch (Exception e) {
		}
	}

	private static void stopPlayer(Player player) throws Exception {
		if (player != null && player.getState() != Player.CLOSED) {
			player.stop();
		}
	}

	private static void deallocatePlayer(Player player) throws Exception {
		if (player != null && player.getState() != Player.CLOSED) {
			player.deallocate();
		}
	}

	public static synchronized void play(int index, boolean loop) {
		if (soundEnabled) {
			// Requests made here always use kind 0, the MIDI path, and nothing is queued while
			// sound is off.
			enqueue(index, loop, (byte) 0);
		}

	}

	// Waits until the previous request was picked up, then starts playback on a new thread
	private static synchronized void enqueue(int index, boolean loop, byte kind) {
		if (soundEnabled) {
			try {
				// This wait holds the class lock. run clears busy before stopAll needs that lock
				// for stopIndex, so the loop can end.
				while (busy) {
					Thread.sleep(100L);
				}

				busy = true;
				pendingLoop = loop;
				pendingIndex = index;
				// index must lie within the player count given to the constructor.
				pendingKinds[index] = kind;
				(new Thread(instance)).start();
			} catch (Exception e) {
			}

		}
	}

	private static synchronized void stopIndex(int index) {
		try {
			switch (pendingKinds[index]) {
			case 0:
				// A player is stopped only if its index is the one currently tracked for its kind;
				// other loaded players are left as they are.
				if (midiIndex == index) {
					stopPlayer(players[midiIndex]);
				}
				break;
			case 1:
				if (wavIndex == index) {
					stopPlayer(players[wavIndex]);
				}
				break;
			}
		} catch (Exception e) {
		}

	}

	public static void stopAll() {
		for (int index = 0; index < players.length; ++index) {
			if (players[index] != null) {
				stopIndex(index);
			}
		}

	}

	private static void loadSettings() {
		if (OptionStore.exists("GameEffect")) {
			// Record 1 holds the sound switch and record 2 the effect switch, each a single byte
			// where nonzero means on. On first run both records are created with the value 1.
			byte[] soundRecord = OptionStore.readRecord("GameEffect", 1);
			byte[] effectRecord = OptionStore.readRecord("GameEffect", 2);
			setSoundEnabled(soundRecord[0] != 0);
			saveEffectSetting(effectRecord[0] != 0);
		} else {
			OptionStore.createStore("GameEffect");
			OptionStore.addRecord("GameEffect", new byte[] { 1 });
			OptionStore.addRecord("GameEffect", new byte[] { 1 });
		}

	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enabled) {
		// The new value is written to the store before it takes effect, and switching sound off
		// also stops every loaded player.
		OptionStore.writeRecord("GameEffect", 1, new byte[] { (byte) (enabled ? 1 : 0) });
		soundEnabled = enabled;
		if (!enabled) {
			stopAll();
		}

	}

	private static void saveEffectSetting(boolean enabled) {
		OptionStore.writeRecord("GameEffect", 2, new byte[] { (byte) (enabled ? 1 : 0) });
	}

	public final synchronized void run() {
		// The request is picked up before busy is cleared, so the next one can't overwrite it
		int index = pendingIndex;
		boolean loop = pendingLoop;
		try {
			busy = false;
			stopAll();
			// Either kind stops and deallocates both the current WAV player and the previous MIDI
			// player, then clears the other kind's index. Afterwards only the new index is
			// tracked.
			switch (pendingKinds[index]) {
			case 0:
				if (wavIndex != -1) {
					stopPlayer(players[wavIndex]);
					deallocatePlayer(players[wavIndex]);
					wavIndex = -1;
				}

				if (midiIndex != -1) {
					stopPlayer(players[midiIndex]);
					deallocatePlayer(players[midiIndex]);
				}

				midiIndex = index;
				break;
			case 1:
				if (wavIndex != -1) {
					stopPlayer(players[wavIndex]);
					deallocatePlayer(players[wavIndex]);
				}

				if (midiIndex != -1) {
					stopPlayer(players[midiIndex]);
					deallocatePlayer(players[midiIndex]);
					midiIndex = -1;
				}

				wavIndex = index;
			}

			// A slot is rebuilt when it is empty or closed; if that fails, the request ends
			// without playing anything.
			if (players[index] == null
					|| players[index].getState() == Player.CLOSED) {
				createPlayer(index, pendingKinds[index]);
			}

			if (players[index] == null) {
				return;
			}

			if (players[index].getState() != Player.PREFETCHED) {
				players[index].prefetch();
			}

			if (loop) {
				players[index].setLoopCount(-1);
			} else {
				players[index].setLoopCount(1);
			}

			players[index].start();
		} catch (Exception e) {
		}

	}
}
