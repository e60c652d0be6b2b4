import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//****************************************************************
//*                         SoundManager                         *
//****************************************************************
final class SoundManager 
		implements Runnable 
{

	///////////////////////////////////////////////////////////////
	// Instance vars
	
	final int             EVENT_PREPARE = 1;
	/**
	 * Event type codes are stored in slot 0 of each event. Type 0 marks an event that was
	 * cancelled; no case in processEvents handles it.
	 */
	final int             EVENT_CLOSE   = 2;
	final int             EVENT_PLAY    = 3;
	final int             EVENT_STOP    = 4;
	final int             EVENT_PAUSE   = 5;
	final int             EVENT_RESUME  = 6;
	/**
	 * Each event takes five ints: type, d1, d2, d3, d4.
	 */
	final int             EVENT_SIZE    = 5;
	/**
	 * Each channel's ring buffer holds this many events.
	 */
	final int             QUEUE_SIZE    = 7;
	/**
	 * Channel states: none, prepared (a player exists but is not running), playing, paused.
	 */
	final int             STATE_NONE    = 0;
	final int             STATE_PREPARE = 1;
	final int             STATE_PLAY    = 2;
	final int             STATE_PAUSE   = 3;
	/**
	 * The worker thread sleeps 83 ms between passes, about 12 passes per second.
	 */
	final long            SLEEP_TIME    = 83;
	
	/**
	 * Despite its name, this holds the number of sound slots (the argument to initialize), not the
	 * number of playback channels.
	 */
	int                soundCount;

	///////////////////////////////////////////////////////////////
	// Class methods

	/**
	 * Constructor.
	 */
	SoundManager(GameWorld world)
	{
		game = world;
	}

	///////////////////////////////////////////////////////////////
	// Event arrays

	/**
	 * Event wrapping function, so it's easy to change the size of the event
	 * queue for each channel.
	 * 
	 * @param index
	 *            Input index.
	 * @return Output wrapped index.
	 */
	final int wrapIndex(int index)
	{
		// This folds any index into 0..QUEUE_SIZE-1, for example 9 -> 2 and -1 -> 6. Loops are
		// used instead of %, which would keep negative values negative.
		while(index >= QUEUE_SIZE)
		{
			index -= QUEUE_SIZE;
		}
		
		while(index < 0)
		{
			index += QUEUE_SIZE;
		}
		
		return index;
	}

	/**
	 * Event index selector.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param index
	 *            Event start index within channel.
	 * @return Output event array index.
	 */
	final int eventIndex(int channel, int index)
	{
		// Flat offset into eventQueue. For example, channel 0, slot 3 -> 0 + 3*5 = 15.
		return (channel * QUEUE_SIZE * EVENT_SIZE) + (index * EVENT_SIZE);
	}

	/**
	 * Internal event adder. Will remove any previous events in the queue so as
	 * to replace them with this new event.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param type
	 *            Event constant describing event type.
	 * @param d1
	 *            Event argument 1.
	 * @param d2
	 *            Event argument 2.
	 * @param d3
	 *            Event argument 3.
	 * @param d4
	 *            Event argument 4.
	 */
	final void addEvent(int channel, int type, int d1, int d2, int d3, int d4)
	{
		// After release the arrays are null, so events posted late are dropped here.
		if (!active)
		{
			return;
		}
		// A full queue takes no more events: the new one is dropped before it cancels any
		// pending event.
		if (queueCount[channel] >= QUEUE_SIZE)
		{
			return;
		}

		// Determine where in the event queue to place this new event. Also
		//we must remove all previous events of the same approximate
		//properties from the queue in order to replace with this current event
		int index = queueHead[channel];
		final int count = queueCount[channel];
		index = wrapIndex
		(
			index + count//Obviously, the place after the current queue is where we'll append the event
		);

		//Search for other events in the queue which we'll be overwriting and invalidate them
		int eIndex;
		// This walks backwards from the tail over every pending event. A matching PLAY or PREPARE
		// is cancelled only if its d2 (start time) is not earlier than the new one.
		for (int i = 0; i < count; ++i)
		{
			//Get an event in the queue that we haven't done anything with yet
			eIndex = eventIndex
			(
				channel, wrapIndex(index - i - 1)
			);

			// Play and prepare events are only replaced when they start no earlier
			if 
			(
				(eventQueue[eIndex + 0] == type)
				&& 
				(
					  (type != EVENT_PLAY && type != EVENT_PREPARE) 
					  || 
					  (eventQueue[eIndex + 2] >= d2)
				)
			)  
			{
				eventQueue[eIndex + 0] = 0;//Indicate that this event is no longer intended to be processed by the Sound Manager
			}
		}

		// Add the event
		index = wrapIndex
		(
			queueHead[channel] + queueCount[channel]
		);
		
		eIndex = eventIndex
		(
			channel, index
		);
		
		eventQueue[eIndex + 0] = type;
		eventQueue[eIndex + 1] = d1;
		eventQueue[eIndex + 2] = d2;
		eventQueue[eIndex + 3] = d3;
		eventQueue[eIndex + 4] = d4;
		queueCount[channel]++;
	}

	/**
	 * External event adder. Will remove any previous events in the queue so as
	 * to replace them with this new event.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param type
	 *            Event constant describing event type.
	 * @param d1
	 *            Event argument 1.
	 * @param d2
	 *            Event argument 2.
	 * @param d3
	 *            Event argument 3.
	 * @param d4
	 *            Event argument 4.
	 */
	final synchronized void postEvent(int channel, int type, int d1, int d2, int d3, int d4)
	{
		// postEvent and takeEvent share this object's monitor, so the producer and the worker
		// thread never touch the queue at the same time.
		addEvent(channel, type, d1, d2, d3, d4);
	}

	/**
	 * External event adder. Will remove any previous events in the queue so as
	 * to replace them with this new event.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param type
	 *            Event constant describing event type.
	 * @param d1
	 *            Event argument 1.
	 * @param d2
	 *            Event argument 2.
	 * @param d3
	 *            Event argument 3.
	 * @param d4
	 *            Event argument 4.
	 */
	final void queueEvent(int channel, int type, int d1, int d2, int d3, int d4)
	{
		postEvent(channel, type, d1, d2, d3, d4);
	}

	/**
	 * External event adder for events without arguments. Will remove any
	 * previous events in the queue so as to replace them with this new event.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param type
	 *            Event constant describing event type.
	 */
	final void queueEventType(int channel, int type)
	{
		queueEvent(channel, type, -1, -1, -1, -1);
	}

	/**
	 * External event getter.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param eventOut
	 *            Array for storing output event data. The elements are filled
	 *            in as such -- [type, d1, d2, d3, d4, queueCount]
	 */
	final void pollEvent(int channel, int[] eventOut)
	{
		// The count is written before the removal. A value of 0 means nothing was copied, and
		// slots 0..4 keep whatever the previous event left there.
		eventOut[EVENT_SIZE] = queueCount[channel];
		if (queueCount[channel] > 0)
		{
			int index = eventIndex(channel, queueHead[channel]);
			System.arraycopy(eventQueue, index, eventOut, 0, EVENT_SIZE);
			queueHead[channel] = wrapIndex(queueHead[channel] + 1);
			queueCount[channel]--;
		}
	}

	/**
	 * This is synchronized so it pairs with postEvent.
	 */
	final synchronized void takeEvent(int channel, int[] eventOut)
	{
		pollEvent(channel, eventOut);
	}

	final void nextEvent(int channel, int[] eventOut)
	{
		takeEvent(channel, eventOut);
	}

	///////////////////////////////////////////////////////////////
	// Functions

	/**
	 * Initializes the sound manager for use. Creates intermediate data
	 * structures. Starts thread.
	 * 
	 * @param slotCount
	 *            Number of sounds that can be stored.
	 */
	final void initialize(int slotCount)
	{
		// All per-channel arrays are sized for a single channel. Only the sound tables use slotCount.
		players = new Player[1];
		currentSound = new int[1];
		startTimes = new int[1];
		states = new int[1];
		volumes = new int[1];
		loopCounts = new int[1];
		eventQueue = new int[QUEUE_SIZE * EVENT_SIZE];
		queueHead = new int[1];
		queueCount = new int[1];
		event = new int[EVENT_SIZE+1];
		for (int i = 0; i < 1; i++)
		{
			currentSound[i] = -1;
			queueHead[i] = 0;
			queueCount[i] = 0;
		}
		soundCount = slotCount;
		sounds = new byte[soundCount][];
		soundTypes = new int[soundCount];
		masterVolume = 100;
		// active is set before the thread starts, so the first pass does not bail out.
		active = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Cleans up all data structures, including the thread. Resets.
	 */
	final void release()
	{
		if (!active)
		{
			return;
		}

		// This must come before active is cleared, because addEvent and closePlayer do nothing
		// once the manager is inactive.
		stopAll();
		for (int i = 0; i < 1; ++i)
		{
			closePlayer(i);
		}

		players = null;
		active = false;
		for (int i = 0; i < soundCount; ++i)
		{
			sounds[i] = null;
		}

		sounds = null;
		soundTypes = null;
		currentSound = null;
		startTimes = null;
		states = null;
		volumes = null;
		loopCounts = null;
		// A null thread ends the run loop after its current sleep.
		thread = null;
		eventQueue = null;
		queueHead = null;
		queueCount = null;
		event = null;
		System.gc();
	}

	final void loadSound(byte[] data, int soundIndex)
	{
		storeSound(data, soundIndex, false);
	}

	/**
	 * Loads sound data, storing it in memory.
	 * 
	 * @param data
	 *            Sound data stored as a bytearray in memory.
	 * @param soundIndex
	 *            Sound index.
	 */
	final void storeSound(byte[] data, int soundIndex, boolean release)
	{
		if (!active)
		{
			return;
		}

		// soundIndex must be below soundCount, or this throws ArrayIndexOutOfBoundsException.
		sounds[soundIndex] = data;
		soundTypes[soundIndex] = game.getSoundType(soundIndex);
	}

	/**
	 * Sound playing function. Queues a play event.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param soundIndex
	 *            Sound index.
	 * @param loops
	 *            Number of times to loop sound, 0 for endlessly looping music.
	 * @param volume
	 *            Volume to play at; nothing is queued for 0.
	 * @param startTime
	 *            Start time of the play request.
	 */
	final void enqueuePlay(int channel, int soundIndex, int loops, int volume, int startTime)
	{
		if (soundIndex < 0)
		{
			return;
		}
		else if (volume == 0)
		{
			return;
		}
		else
		{
			// The argument order is d1 = sound, d2 = startTime, d3 = volume, d4 = loops. processEvents
			// reads them back in this same layout.
			queueEvent(channel, EVENT_PLAY, soundIndex, startTime, volume, loops);
		}
	}

	/**
	 * Sound stopping function. Queues a stop event.
	 * 
	 * @param channel
	 *            Channel number.
	 */
	final void queueStop(int channel)
	{
		queueEventType(channel, EVENT_STOP);
	}

	/**
	 * Sound pausing function. Queues a pause event.
	 * 
	 * @param channel
	 *            Channel number.
	 */
	final void queuePause(int channel)
	{
		queueEventType(channel, EVENT_PAUSE);
	}

	/**
	 * Sound resuming function. Queues a resume event.
	 * 
	 * @param channel
	 *            Channel number.
	 */
	final void queueResume(int channel)
	{
		queueEventType(channel, EVENT_RESUME);
	}

	//****************************************************************
	//* Closely Tied to Java Native *
	//****************************************************************
	/**
	 * Prepares a media object for playback. Should only be called from the
	 * time-sensitive thread.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param soundIndex
	 *            Sound index.
	 * @param startTime
	 *            Start time, preference to later starting sounds.
	 */
	final void prepareSound(int channel, int soundIndex, int startTime)
	{
		// Do not change currently playing sounds of later start time
		if (states[channel] == STATE_PLAY)
			if (startTimes[channel] < startTime)
				return;
		// No changes if already playing
		if (currentSound[channel] == soundIndex)
			if (states[channel] != STATE_NONE)
				return;
		// Must stop any existing media
		closePlayer(channel);
		// Must create a player
		if (players[channel] == null)
		{
			// A slot with no data loaded leaves the channel closed, with state 0.
			if (sounds[soundIndex] == null)
				return;
			try
			{
				players[channel] = Manager.createPlayer(new ByteArrayInputStream(sounds[soundIndex]), game.getMimeType(soundTypes[soundIndex]));
			}
			catch (Exception ex)
			{
			}
		}
		if (players[channel] == null)
			return;
		// Prepare the player
		try
		{
			// Failures are swallowed, so the state below becomes prepared even when realize or
			// prefetch failed. startPlayback then tries to start the player anyway.
			players[channel].realize();
		}
		catch (Exception ex)
		{
		}
		try
		{
			players[channel].prefetch();
		}
		catch (Exception ex)
		{
		}
		// Set some channel variables
		states[channel] = STATE_PREPARE;
		currentSound[channel] = soundIndex;
	}

	/**
	 * Starts playing a media object. Should only be called from the
	 * time-sensitive thread.
	 * 
	 * @param channel
	 *            Channel number.
	 * @param soundIndex
	 *            Sound index.
	 * @param startTime
	 *            Start time, preference to later starting sounds.
	 * @param loops
	 *            Number of loops, 0 for endlessly looping music.
	 * @param volume
	 *            Base volume.
	 */
	final void startPlayback(int channel, int soundIndex, int startTime, int loops, int volume)
	{
		if (GameWorld.exiting)
		{
			return;
		}
		prepareSound(channel, soundIndex, startTime);
		// This is checked again because prepareSound can take long enough for an exit to begin in
		// the meantime.
		if (GameWorld.exiting)
		{
			return;
		}
		if (states[channel] != STATE_PREPARE)
			return;
		if (players[channel] == null)
			return;

		// Start playing
		if (loops == 0)
		{
			// -1 is the MMAPI value for looping forever.
			players[channel].setLoopCount(-1);
		}
		else
		{
			players[channel].setLoopCount(loops);
		}
		((VolumeControl) players[channel].getControl("VolumeControl")).setLevel((volume * masterVolume * 50) / 10000);
		// Start media object
		try
		{
			// Playback restarts from the beginning rather than from where a previous run stopped.
			players[channel].setMediaTime(0L);
		}
		catch (Exception ex)
		{
		}
		try
		{
			players[channel].start();
		}
		catch (Exception ex)
		{
		}

		// Set some channel variables
		states[channel] = STATE_PLAY;
		this.volumes[channel] = volume;
		loopCounts[channel] = loops;
		startTimes[channel] = startTime;
		currentSound[channel] = soundIndex;
	}

	/**
	 * Stops playing a media object. Should only be called from the
	 * time-sensitive thread.
	 * 
	 * @param channel
	 *            Channel number.
	 */
	final void stopPlayer(int channel)
	{
		// The player is kept, with state set to prepared, so a later PLAY can reuse it without
		// creating a new one.
		if (players[channel] == null)
			return;

		// Stop:
		try
		{
			players[channel].stop();
		}
		catch (Exception ex)
		{
		}
		// Set state
		states[channel] = STATE_PREPARE;

	}

	/**
	 * Pauses playing a media object. Should only be called from the
	 * time-sensitive thread.
	 * 
	 * @param channel
	 *            Channel number.
	 */
	final void pausePlayer(int channel)
	{
		// Only a playing channel can be paused; other states are left untouched.
		if (states[channel] != STATE_PLAY)
			return;
		if (players[channel] == null)
			return;

		// Stop:
		try
		{
			players[channel].stop();
		}
		catch (Exception ex)
		{
		}

		// Set state
		states[channel] = STATE_PAUSE;
	}

	/**
	 * Resumes playing a paused media object. Should only be called from the
	 * time-sensitive thread.
	 * 
	 * @param channel
	 *            Channel number.
	 */
	final void resumePlayer(int channel)
	{
		// Only a paused channel resumes, so RESUME without a prior PAUSE does nothing.
		if (states[channel] != STATE_PAUSE)
			return;
		if (players[channel] == null)
			return;

		// Continue playing from a previous time
		try
		{
			players[channel].start();
		}
		catch (Exception ex)
		{
		}
		// Set state
		states[channel] = STATE_PLAY;
	}

	/**
	 * Launches the sound manager's main thread, if it has been stopped.
	 */
	final void ensureThread()
	{
		if (thread != null && !thread.isAlive())
		{
			// A thread that has ended cannot be started again, so a new one takes its place.
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Processes all sound events in the queue in the sequence they happened.
	 */
	final void processEvents()
	{
		int i;
		if (!active)
		{
			return;
		}
		// This guard stops a second caller, such as stopAll during exit, from running a pass at
		// the same time as the worker thread.
		synchronized (this)
		{
			if (processing)
			{
				return;
			}
			processing = true;
		}

		for (i = 0; i < 1; ++i)
		{
			nextEvent(i, event);
			// An empty queue skips the stale-state check as well.
			if (event[EVENT_SIZE] <= 0)
			{
				continue;
			}
			// Check and reset state if the player is no longer playing
			if (states[i] == STATE_PLAY)
			{
				boolean isPlaying;
				try
				{
					// A sound that finished on its own still reads as playing. Dropping it to
					// prepared lets a new request replace it.
					isPlaying = isStarted(i);
				}
				catch (Exception ex)
				{
					isPlaying = false;
				}

				if (!isPlaying)
				{
					states[i] = STATE_PREPARE;
				}
			}

			while (event[EVENT_SIZE] > 0)
			{
				try
				{
					switch (event[0])
					{
						case EVENT_PREPARE:
							prepareSound(i, event[1], event[2]);
							break;
						case EVENT_CLOSE:
							closePlayer(i);
							break;
						case EVENT_PLAY:
							// event[4] is the loops and event[3] is the volume, matching the
							// layout written by enqueuePlay.
							startPlayback(i, event[1], event[2], event[4], event[3]);
							break;
						case EVENT_STOP:
							stopPlayer(i);
							break;
						case EVENT_PAUSE:
							pausePlayer(i);
							break;
						case EVENT_RESUME:
							resumePlayer(i);
							break;
					}
				}
				catch (Exception ex)
				{
					// Keep processing the remaining events
				}
				// The channel is drained completely in a single pass.
				nextEvent(i, event);
			}
		}

		processing = false;
	}

	/**
	 * Thread and Runnable's run function. This is the loop of the sound manager
	 * thread, sleeps for SLEEP_TIME after every run.
	 */
	public final void run()
	{
		while (thread != null) 
		{
			processEvents();

			try 
			{
				Thread.sleep(SLEEP_TIME);
			}
			catch (Exception e) {}
		}
	}

	//****************************************************************
	//* Very Closely Tied To Hardware *
	//****************************************************************

	/**
	 * Checks if a player is started. Note that its state may have been changed
	 * by a different thread, not necessary to return the same value at
	 * different times.
	 * 
	 * @param channel
	 *            Channel number.
	 * @return True if is really started, false if not started.
	 */
	protected final boolean isStarted(int channel)
	{
		if (!active)
		{
			return false;
		}

		// Only channel 0 exists. Any other index reports not started instead of indexing out of
		// range.
		if (channel < 1 && players[channel] != null)
		{
			if (players[channel].getState() != Player.STARTED)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
			return false;

	}

	/**
	 * Closes a player object on a channel.
	 * 
	 * @param channel
	 *            Channel number.
	 */
	final void closePlayer(int channel)
	{
		if (!active)
		{
			return;
		}

		if (players[channel] != null)
		{
			// Player object exists,close it
			try
			{
				// Stop
				try
				{
					// Each step has its own try, so a failing stop or deallocate does not prevent
					// close.
					players[channel].stop();
				}
				catch (Exception e)
				{
				}
				// Deallocate
				try
				{
					players[channel].deallocate();
				}
				catch (Exception e)
				{
				}
				// Close
				try
				{
					players[channel].close();
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
			}

			players[channel] = null;
			System.gc();
		}

		// Reset fields
		states[channel] = STATE_NONE;
		currentSound[channel] = -1;
	}

	final void stopAll()
	{
		// Queue stop for all channels
		for (int i = 0; i < 1; ++i)
		{
			queueStop(i);
		}

		// When the game is exiting, process the queued stops right away
		if (GameWorld.exiting)
		{
			// During exit the worker may never get another pass, so the queued stops run on the
			// calling thread.
			processEvents();
		}

	}

	final int getCurrentSound(int channel)
	{
		// -1 means no sound is loaded, the manager is inactive, or it has been released.
		if (!active)
		{
			return -1;
		}
		else if (currentSound != null)
		{
			return currentSound[channel];
		}

		return -1;
	}

	int[] eventQueue;
	int[] event;
	int[] queueHead;
	int[] queueCount;
	Thread thread;
	boolean active;
	boolean processing;
	GameWorld game;
	int masterVolume;
	int[] currentSound;
	Player[] players;
	int[] startTimes;
	int[] states;
	int[] volumes;
	int[] loopCounts;
	int soundTypes[];
	byte sounds[][];
}
