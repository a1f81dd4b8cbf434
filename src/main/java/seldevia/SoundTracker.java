package seldevia;

//
// Play back buffered audio and track the play position on the sound bar.
//
public class SoundTracker extends Thread {
	private SeldeVia         mSeldeVia;
	private Process		        mProcess;
	private Display		        mDisplay;
	private SoundBar	        mSoundBar;
	private int			        mNextFrame;
    private int                 mBufferLength;
    private boolean             mPlayAll;
	
	//
	// constructor - initialize display
	// 
	public SoundTracker(SeldeVia seldeVia, Process process, SoundBar soundBar, Display display) {
		mSeldeVia = seldeVia;
		mProcess = process;
        mDisplay = display;
		mSoundBar = soundBar;
        mBufferLength = mProcess.getBufferLength();
		mNextFrame = mProcess.getFrameCount();
		mPlayAll = mSeldeVia.getPlayAll();
	}
	
	public void run() {
		int samplesInPitch = (int)mSoundBar.getSamplesPerPixel();
		byte[] soundBytes = new byte[8];
        mProcess.drainLine();

        // pause for a little until soundbar ready                        
        synchronized(this) {
            // A 50 ms pause unless notified sooner.
            try {wait(50);} catch (InterruptedException e) {}
        }
        
		// set play start and end frames
        int startPos;
        int endPos;
        if (mPlayAll) {
            startPos = mNextFrame - mBufferLength;
            startPos = Math.max(startPos, 0);
            endPos = mNextFrame - 1;
         }
		else {
		    // Outside play-all mode it plays two seconds centred on the display frame, e.g. 88200
		    // frames at 44100 Hz, or half that in shellac mode. The start is clipped to the buffer
		    // and to 0, and the window is pulled back if it passes the newest frame, within the
		    // same limits.
		    int playRange = (int)mSeldeVia.getSampleRate();
		    if (mSeldeVia.getShellac()) playRange /= 2;
		    startPos = mDisplay.getDisplayFrame() - playRange;
            startPos = Math.max(startPos, mNextFrame - mBufferLength);
			startPos = Math.max(startPos, 0);
			endPos = startPos + 2 * playRange;
			if (endPos >= mNextFrame) {
				endPos = mNextFrame - 1;
				startPos = Math.max(endPos - 2 * playRange, Math.max(mNextFrame - mBufferLength, 0));
			}
		}
		
		// set sound playing parameters
		int playSleep = (int)(1000 * samplesInPitch / mSeldeVia.getSampleRate());
        if (mSeldeVia.getShellac()) playSleep *= 2;
		int playStart = mProcess.getFramePosition();
		// Maps the line's frame position back to a buffer frame for the marker.
		int posOffset = playStart - startPos;
		
		// play the samples
		int pos = startPos;
		int samplesLeft = samplesInPitch;
		while (pos < endPos && mSeldeVia.getStatus() == SeldeVia.PLAY) {
			int samplePos = pos;
		    pos += samplesInPitch;
		    pos = Math.min(pos, endPos);
			mProcess.playSamples(soundBytes, samplePos, pos);
			samplesLeft = mProcess.samplesRemaining();
			// The marker moves only while more than two pixels of audio are still queued.
			if (samplesLeft > 2 * samplesInPitch) {
				mSoundBar.showPosition(mProcess.getFramePosition() - posOffset, true);
			}
            synchronized(this) {
                // Holds the writer back while more than ten pixels are queued, polling every
                // playSleep ms.
                while (samplesLeft > 10 * samplesInPitch) {
                    try {
                        mSoundBar.showPosition(mProcess.getFramePosition() - posOffset, true);
                        wait(playSleep);
                    } catch (InterruptedException e) {}
                    samplesLeft = mProcess.samplesRemaining();
                }
            }
		}
        if (mSeldeVia.getStatus() == SeldeVia.PLAY) {
    		// Once everything is written, waits until playback actually reaches endPos.
    		samplesLeft = mProcess.getFramePosition() - posOffset - endPos;
            synchronized(this) {
                while (samplesLeft < 0) {
                    try {
                        mSoundBar.showPosition(mProcess.getFramePosition() - posOffset, true);
                        wait(playSleep);
                     } catch (InterruptedException e) {}
    				samplesLeft = mProcess.getFramePosition() - posOffset - endPos;
                }
            }
        }

        // move display back to pre-play position
		mSoundBar.showPosition(mDisplay.getDisplayFrame(), false);
		mSeldeVia.finishPlay();
	}
}
