/*
 * Removes clicks and crackle from 16-bit audio on its own thread. run() sets up power-of-two ring
 * buffers, then repeatedly calls processSlice(), which advances one frame at a time through
 * processOneSample() and scans an excitation signal with sliding windows to find bad patches. The
 * stages lag the newest input by fixed amounts: excitation blocks are built about 512 frames
 * behind, click detection runs mBufferOffset (normally 4096) behind, the Kalman de-crackler 8448
 * behind, audio preview 8513 behind, and file output a whole buffer behind. A detected patch goes
 * through analyzeBadSamples() and processBadSamples(), which either applies it through
 * fixSamples() or blocks in lock() until unLock(). While the thread is blocked, undoSamples() and
 * playSamples() can revert or replay ranges. Ranges are passed in the shared mLinfo/mRinfo arrays
 * as half-open frame ranges [info[0], info[1]), and bits 1 and 2 of mChanges mark changed left and
 * right samples.
 */
package seldevia;

import java.util.Date;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public
final class Process extends Thread
{
   /**
    * Length of the static original-sample arrays and the ring length used in normal mode; Shellac
    * mode uses 262144, so both fit. The caller's sample and change arrays must hold at least
    * mBufferLength entries, because run() clears that many.
    */
   public static final int MAX_BUFFER_LENGTH = 524288;
   // Buffer and filter lengths etc. all work properly as powers of two so >> and
   // other bit operations can be used for efficiency.

   static private int   BUFFER_OFFSET   = 4096;      // Must be > AR Order for Kalman filter
   /**
    * Excitation ring length; excitation for frame f lives at f & FILTER_MASK, so it lines up with
    * the sample rings by frame number.
    */
   static private int   FILTER_LENGTH   = 16384;     // Excitation buffer - < Buffer length!
   static private int   FILTER_MASK     = FILTER_LENGTH - 1;
   static private int   BLOCK_LENGTH    = 256;
   /**
    * Operator precedence gives (255 & 0x7fffffff) | 0x80000000 = 0x800000FF, so x & BLOCK_MASK is
    * zero only for non-negative multiples of 256: -512 & BLOCK_MASK is 0x80000000 and never
    * matches, while 512 matches.
    */
   static private int   BLOCK_MASK      = BLOCK_LENGTH - 1 & 0x7fffffff | 0x80000000;    // Ensure positive number
   static private int   LPC_LENGTH      = 10;
   static private int   TOTAL_LENGTH    = 2 * BLOCK_LENGTH;
   /**
    * 10 * 16384 / 256 = 640 slots: LPC_LENGTH coefficients for each of the 64 blocks the
    * excitation ring spans, block k stored from 10 * k mod 640.
    */
   static private int   COEFF_LENGTH    = LPC_LENGTH * FILTER_LENGTH / BLOCK_LENGTH;
   static private int   KALMAN_LENGTH   = 64;  // Must be power of 2
   static private int   KALMAN_MASK     = KALMAN_LENGTH - 1;
   /**
    * Requested line buffer size in bytes; samplesRemaining uses the size actually granted.
    */
   static private int   SOUND_BUFFER_LENGTH = 220000;
   /**
    * 2*4096 + 256 + 64 + 1 = 8513 frames, so audio preview trails the Kalman stage (8448 behind)
    * by its 64-slot window plus one frame and plays samples after their write-back.
    */
   static private int   SOUND_DELAY     = 2*BUFFER_OFFSET + BLOCK_LENGTH + KALMAN_LENGTH + 1;
   /**
    * Used both as the progress interval in frames and as the byte size of mSoundBytes; 20000 is a
    * multiple of 4 and 8, so the 4- or 8-byte writes of loadAudioBuffer land exactly on the
    * equality test in processOneSample.
    */
   static private int   PROGRESS_FREQUENCY = 20000;
   /**
    * Sample rings supplied by the caller and rebound by each constructor call; they are static, so
    * all instances share them. They are indexed by frame & mBufferMask.
    */
   static private int[] mLsamples;
   static private int[] mRsamples;
   /**
    * Per-frame flags: bit 1 means the left sample was changed and bit 2 the right;
    * processOneSample clears them when a new frame enters the slot.
    */
   static private byte[] mChanges;
   /**
    * Replacement values for the current range, index 0 matching frame info[0]; undoSamples refills
    * them with the samples it removes.
    */
   static private int[] mLfixed;
   static private int[] mRfixed;
   /**
    * info[0] is the first frame, info[1] the end (exclusive), and a nonzero info[2] makes
    * processBadSamples call Utilities.repairData before applying.
    */
   static private int[] mLinfo;
   static private int[] mRinfo;

   /**
    * Unmodified input, truncated to short, kept for undoSamples and for the "input" and
    * "difference" playback choices.
    */
   static private short[] mLoriginal = new short[MAX_BUFFER_LENGTH];
   static private short[] mRoriginal = new short[MAX_BUFFER_LENGTH];
   static private int[]  mLexcitation = new int[FILTER_LENGTH];
   static private int[]  mRexcitation = new int[FILTER_LENGTH];
   /**
    * Coefficient ring written per block by processOneSample and repairExcitation and read by the
    * Kalman stage at block boundaries.
    */
   static private double[]  mLReflectionCoeffs = new double[COEFF_LENGTH];
   static private double[]  mRReflectionCoeffs = new double[COEFF_LENGTH];
   static private double[]  mLKalmanCoeffs = new double[LPC_LENGTH];
   static private double[]  mRKalmanCoeffs = new double[LPC_LENGTH];
   /**
    * Kalman state is a 64-slot ring indexed by frame & KALMAN_MASK; the P arrays hold a 64x64
    * covariance stored as P[row * 64 + col], rows and columns also being ring slots.
    */
   static private double[]  mLKalmanState = new double[KALMAN_LENGTH];
   static private double[]  mRKalmanState = new double[KALMAN_LENGTH];
   static private double[]  mLKalmanP = new double[KALMAN_LENGTH * KALMAN_LENGTH];
   static private double[]  mRKalmanP = new double[KALMAN_LENGTH * KALMAN_LENGTH];

   /**
    * Scratch buffers shared by processOneSample and repairExcitation; each call fills and consumes
    * them before returning.
    */
   static private double[] wk1 = new double[TOTAL_LENGTH];
   static private double[] wk2 = new double[TOTAL_LENGTH];
   static private double[] wcof = new double[LPC_LENGTH];
   static private double[] wdata = new double[TOTAL_LENGTH];
   /**
    * Preview bytes are collected here and written to the line once PROGRESS_FREQUENCY bytes are
    * ready; the end beep also uses its first four bytes.
    */
   static private byte[] mSoundBytes = new byte[PROGRESS_FREQUENCY];

   private SeldeVia mSeldeVia;
   private IOStream mIOStream;
   private Display mDisplay;
   private SoundBar mSoundBar;
   private int mLeftFixes;
   private int mTotalLeftFixes;
   private int mRightFixes;
   private int mTotalRightFixes;
   private boolean mProcessing;
   /**
    * Set by lock() and cleared by unLock(); the processing thread waits on this object while it is
    * true.
    */
   private boolean mLock;
   private int mBufferLength;
   private int mBufferMask;
   private int mNumberOfFrames;
   private boolean mMonoIn;
   private boolean mMonoProcess;
   private boolean mShellac;
   private boolean mExtraFrame;
   private int mLoopTotal;
   private int mFrameCount;
   private int mSoundCount;
   private int mExcitCount;
   private int mExcitLimit;
   private double mKalmanLambda;
   private int mKalmanCount;
   private int mKalmanLimit;
   private double mLKalmanAverage;
   private double mRKalmanAverage;
   /**
    * Per-channel Kalman counters: [0] counts down the steps left in a repair run (11 after a bad
    * sample), [1] counts steps in the run, [2] scores outliers (+10 each, -1 per good sample,
    * reset to -10 at each block).
    */
   private int[] mLKalmanCount = new int[3];
   private int[] mRKalmanCount = new int[3];
   /**
    * Filter state for Utilities.filterStep; file output and audio preview keep separate states,
    * and each state is fed left then right in turn.
    */
   private int[] mOutputFilter = new int[10];
   private int[] mSoundFilter = new int[10];
   /**
    * Earliest frame repaired since the last rescan; mNumberOfFrames serves as "none yet", so
    * Math.min picks up any real repair.
    */
   private int mLastRepair;
   private int mProgressCount;
   private int mNextProgressDisplay;
   private long mSleepTime;
   private int mSoundBarCount;
   /**
    * How far detection lags input; greater than BUFFER_OFFSET only while a rescan is catching up.
    */
   private int mBufferOffset;
   private boolean mRescan;
   private int mBufferPos;
   private boolean mCacheInited;
   /**
    * Detection window (mWnd) and shoulder (mShld) lengths, set from sensitivity on each slice.
    */
   private int mWnd, mShld;
   /**
    * Running window sums over the excitation: B is the shoulder before the window, peak is the sum
    * of squares inside it, F is the shoulder after it.
    */
   private int mLpeak, mLBaverage, mLFaverage;
   private int mRpeak, mRBaverage, mRFaverage;
   private AudioFormat mFormat;
   private DataLine.Info mDataLineInfo;
   private SourceDataLine mLine;
   private boolean mSoundStarted;
   private int mSoundBufferSize;
   private int mSoundBufferPos;
   /**
    * -1 means not yet at the end; set to 10 at end of file and counted down one per slice.
    */
   private int mFinalPauseCount;

   public Process(SeldeVia cf, IOStream io, Display disp, SoundBar sb,
                  int[] lsamples, int[] rsamples, byte[] changes, int[] lfixed, int[] rfixed,
                  int[] linfo, int[] rinfo)
   {
      mSeldeVia = cf;
      mIOStream = io;
      mDisplay  = disp;
      mSoundBar = sb;
      mLsamples = lsamples;
      mRsamples = rsamples;
      mChanges  = changes;
      mLfixed = lfixed;
      mRfixed = rfixed;
      mLinfo = linfo;
      mRinfo = rinfo;
      // 16-bit signed big-endian stereo at the input rate, matching the 4-byte frames built by
      // loadAudioBuffer.
      mFormat = new AudioFormat(mIOStream.getSampleRate(), 16, 2, true, true);
      mDataLineInfo = new DataLine.Info(SourceDataLine.class, mFormat);
      try
      {
         mLine = (SourceDataLine) AudioSystem.getLine(mDataLineInfo);
      }
      catch (LineUnavailableException ex)
      {
         new Alert(mSeldeVia, "Can't get audio output line", false);
         mLine = null;
      }
      try
      {
         mLine.open(mFormat, SOUND_BUFFER_LENGTH);  // Ensures buffer has fixed length
      }
      catch (LineUnavailableException ex)
      {
         new Alert(mSeldeVia, "Can't open audio output line", false);
      }
      // The granted buffer size in bytes, which samplesRemaining compares against available().
      mSoundBufferSize = mLine.getBufferSize();
      mSoundStarted = false;
      mSoundBufferPos = 0;
      mFinalPauseCount = -1;
   }

   public int getBufferLength() {return mBufferLength;}

   public int getBufferMask() {return mBufferMask;}

   public int getFrameCount() {return mFrameCount;}

   public int getBufferOffset() {return mBufferOffset;}

   public int getSoundDelay() {return SOUND_DELAY;}

   public void drainLine()
   {
      if (mSoundStarted)
      {
         mLine.drain();
      }
   }

   /**
    * Bytes written but not yet played, divided by bytes per processed frame: 4 normally, 8 in
    * Shellac mode, where each processed frame becomes two stereo output frames.
    */
   public int samplesRemaining()
   {
      if (mSoundStarted)
      {
         if (mShellac)
         {
            return (mSoundBufferSize - mLine.available()) / 8;
         }
         else
         {
            return (mSoundBufferSize - mLine.available()) / 4;
         }
      }
      else
      {
         return 0;
      }
   }

   public int getFramePosition()
   {
      if (mSoundStarted)
      {
         if (mShellac)
         {
            // The line counts output frames, and Shellac emits two per processed frame, so halving
            // gives processed frames.
            return mLine.getFramePosition() / 2;
         }
         else
         {
            return mLine.getFramePosition();
         }
      }
      else
      {
         return 0;
      }
   }

   /**
    * Sets up mode, buffers and counters, then loops over processSlice() until it clears
    * mProcessing, pacing the thread and letting queued audio play before closing the line.
    */
   public void run()
   {
      // Initialisation
      mDisplay.setStage(5);
      mMonoIn = mIOStream.getChannels() == 1;
      mShellac = mSeldeVia.getShellac();
      mMonoProcess = mSeldeVia.getMono() && !mShellac;  // The mono option is ignored for Shellac!!
      mNumberOfFrames = mIOStream.getNumberOfFrames();
      if (mShellac)
      {
         // For example, 1001 input frames give mExtraFrame true and 500 processed frames;
         // processSlice later writes one padding pair.
         mExtraFrame = mNumberOfFrames != 2 * (mNumberOfFrames / 2);
         mNumberOfFrames /= 2;  // Two input frames per processed frame
         mBufferLength = 262144;
         mKalmanLambda = 0.996;
         // The average is an exponentially weighted sum whose steady value is mean excitation / (1
         // - lambda), so 200 / 0.004 = 50000 starts it as if the mean were 200; normal mode starts
         // at 10 / 0.002 = 5000.
         mLKalmanAverage= 200.0 / (1.0 - mKalmanLambda);  // Not too sensitive for Shellac
      }
      else
      {
         mBufferLength = MAX_BUFFER_LENGTH;
         mExtraFrame = false;
         mKalmanLambda = 0.998;
         mLKalmanAverage = 10.0 / (1.0 - mKalmanLambda);  // Sensitive for normal processing
      }
      mBufferMask = mBufferLength - 1;
      mRKalmanAverage = mLKalmanAverage;
      mDisplay.setProcessData(this, mBufferLength, mBufferMask, mMonoProcess, mShellac);
      mSoundBar.setProcessData(this, mBufferLength, mBufferMask, mMonoProcess || mShellac);
      Utilities.setBufferData(mBufferLength, mBufferMask);
      // Starting at four fifths of the period makes the first sound bar refresh come after one
      // fifth of the usual count.
      mSoundBarCount = 4*mSoundBar.getSoundBarFrequency()/5;
      mBufferOffset = BUFFER_OFFSET;
      mRescan = true;
      mBufferPos = mBufferLength - 1;
      mProgressCount = 0;
      mNextProgressDisplay = PROGRESS_FREQUENCY;
      // Start processing
      mProcessing = true;
      mFrameCount = 0;
      // Each stage counter starts negative by its lag, so each reaches frame 0 only once enough
      // input has been read: audio after 8513 frames, excitation after 512, Kalman after 8448.
      mSoundCount = -SOUND_DELAY;
      mExcitCount = -2*BLOCK_LENGTH;
      mExcitLimit = mNumberOfFrames;
      mKalmanCount = -2*BUFFER_OFFSET - BLOCK_LENGTH;
      // The extra 64 steps push the last samples out of the Kalman state window so they get
      // written back.
      mKalmanLimit = mNumberOfFrames + KALMAN_LENGTH;
      mLeftFixes = 0;
      mTotalLeftFixes = 0;
      mRightFixes = 0;
      mTotalRightFixes = 0;
      mLastRepair = mNumberOfFrames;
      mCacheInited = false;
      // Initialize buffers and counts
      for (int i = 0; i < mBufferLength; ++i)
      {
         mLoriginal[i] = 0;
         mRoriginal[i] = 0;
         mLsamples[i] = 0;
         mRsamples[i] = 0;
         mChanges[i] = 0;
      }
      for (int i = 0; i < FILTER_LENGTH; ++i)
      {
         mLexcitation[i] = 0;
         mRexcitation[i] = 0;
      }
      for (int i = 0; i < KALMAN_LENGTH; ++i)
      {
         mLKalmanState[i] = 0.0;
         mRKalmanState[i] = 0.0;
      }
      for (int i = 0; i < KALMAN_LENGTH * KALMAN_LENGTH; ++i)
      {
         mLKalmanP[i] = 0.0;
         mRKalmanP[i] = 0.0;
      }
      for (int i = 0; i < 3; ++i)
      {
         mLKalmanCount[i] = 0;
         mRKalmanCount[i] = 0;
      }
      for (int i = 0; i < 10; ++i)
      {
         mOutputFilter[i] = 0;
         mSoundFilter[i] = 0;
      }
      clearInfo(0);  // Reset repair info
      // Main processing loop
      mLoopTotal = mNumberOfFrames + mBufferLength;
      mSleepTime = new Date().getTime();
      while (mProcessing)
      {
         if (mSeldeVia.getNoSound())
         {
            // Discards queued preview audio so the no-sound setting takes effect without waiting
            // for the line to drain.
            mLine.flush();
         }
         processSlice();
         // mSleepTime moves forward 2000 ms per sleep, so roughly every two seconds the thread
         // sleeps 10 ms; if it falls behind the clock, each slice sleeps until it catches up.
         if (new Date().getTime() > mSleepTime)
         {
            mSleepTime += 2000;
            try
            {
               Thread.sleep(10);
            }
            catch(InterruptedException ex)
            {}
         }
         else
         {
            yield();
         }
         // Waits in 40 ms steps until the line has room for five full preview writes, so
         // line.write in processOneSample rarely blocks.
         while (mLine.available() < 5 * PROGRESS_FREQUENCY)
         {
            try
            {
               Thread.sleep(PROGRESS_FREQUENCY / 500);
            }
            catch(InterruptedException ex)
            {}
         }
         if (mFrameCount > mNumberOfFrames + BUFFER_OFFSET)  // Past end of input: let queued sound play out
         {
            while (samplesRemaining() > 0)
            {
               try
               {
                  Thread.sleep(100);
               }
               catch(InterruptedException ex)
               {}
            }
         }
         // During the final pause each slice adds 100 ms, so the ten counted-down slices keep the
         // end audible for about a second.
         if (mFinalPauseCount > 0)
         {
            try
            {
               Thread.sleep(100);
            }
            catch(InterruptedException ex)
            {}
         }
      }
      // Drain before close so queued preview audio finishes playing.
      mLine.drain();
      mLine.stop();
      mLine.close();
      mSeldeVia.setTitle(mSeldeVia.getTitle() + " finished");
   }

   /**
    * Clears the ranges to empty at the current frame and wakes the thread blocked in lock(); it
    * must be called from another thread, because the processing thread is the one waiting.
    */
   synchronized public void unLock()
   {
      // This allows the file to continue processing after it has
      // been paused for a manual repair
      clearInfo(mFrameCount);  // Reset repair info
      mLock = false;
      notify();
   }

   /**
    * Copies mLfixed/mRfixed into the sample rings over each non-empty range, flags the samples,
    * counts newly changed ones, and rebuilds the excitation over the range so detection sees the
    * repaired signal.
    */
   public void fixSamples()
   {
      if (mLinfo[1] > mLinfo[0])
      {
         int pos= mLinfo[0] & mBufferMask;
         for (int i = 0; i < mLinfo[1] - mLinfo[0]; ++i)
         {
            mLsamples[pos] = mLfixed[i];
            if (mMonoProcess)
            {
               mRsamples[pos] = mLfixed[i];
            }
            // Only samples not already flagged raise the pending count, so repairing an
            // overlapping range twice does not count a sample twice.
            if ((mChanges[pos] & 1) == 0)
            {
               ++mLeftFixes;
            }
            mChanges[pos] |= 1;
            ++pos;
            // Wraps the ring index; the range may cross the end of the buffer.
            pos &= mBufferMask;
         }
         repairExcitation(mLsamples, mLinfo, mLexcitation, mLReflectionCoeffs);
         // Remember the earliest repair position
         if (mBufferOffset == BUFFER_OFFSET)
         {
            mLastRepair = Math.min(mLastRepair, mLinfo[0]);
         }
      }
      // Collapsing the range to empty marks it as applied.
      mLinfo[1] = mLinfo[0];
      if (mRinfo[1] > mRinfo[0])
      {
         int pos= mRinfo[0] & mBufferMask;
         for (int i = 0; i < mRinfo[1] - mRinfo[0]; ++i)
         {
            mRsamples[pos] = mRfixed[i];
            if ((mChanges[pos] & 2) == 0)
            {
               ++mRightFixes;
            }
            mChanges[pos] |= 2;
            ++pos;
            pos &= mBufferMask;
         }
         repairExcitation(mRsamples, mRinfo, mRexcitation, mRReflectionCoeffs);
         // Remember the earliest repair position
         if (mBufferOffset == BUFFER_OFFSET)
         {
            mLastRepair = Math.min(mLastRepair, mRinfo[0]);
         }
      }
      mRinfo[1] = mRinfo[0];
   }

   /**
    * Finds the repaired run containing each given frame (0 or less skips a channel), restores the
    * originals, saves the replaced values in the fixed arrays, and returns whether anything was
    * undone.
    */
   public boolean undoSamples(int leftPos, int rightPos)
   {
      boolean undoFound = false;
      if (leftPos > 0)
      {
         findRepair(leftPos, 1, mLinfo);
      }
      if (rightPos > 0)
      {
         findRepair(rightPos, 2, mRinfo);
      }
      if (mShellac)
      {
         // After these four checks R0 <= L0 <= R0+1 and R1 <= L1 <= R1+1. Example: L=[100,110),
         // R=[95,105) become L=[96,110), R=[95,109).
         if (mRinfo[0] < mLinfo[0] - 1)
         {
            mLinfo[0] = mRinfo[0] + 1;
         }
         if (mLinfo[0] < mRinfo[0])
         {
            mRinfo[0] = mLinfo[0];
         }
         if (mRinfo[1] > mLinfo[1])
         {
            mLinfo[1] = mRinfo[1];
         }
         if (mLinfo[1] > mRinfo[1] + 1)
         {
            mRinfo[1] = mLinfo[1] - 1;
         }
      }
      if (leftPos > 0 && mLinfo[1] > mLinfo[0])
      {
         undoFound = true;
         // The whole range was flagged by findRepair, so its length is what was counted into
         // mLeftFixes.
         mLeftFixes -= mLinfo[1] - mLinfo[0];
         int outIdx = 0;
         int pos = mLinfo[0] & mBufferMask;
         for (int i = mLinfo[0]; i < mLinfo[1]; ++i)
         {
            // Saves the repaired values before overwriting them, so a later fixSamples with these
            // ranges can reapply them.
            mLfixed[outIdx++] = mLsamples[pos];
            mLsamples[pos] = mLoriginal[pos];
            if (mMonoProcess)
            {
               mRsamples[pos] = mLsamples[pos];
            }
            // Clears bit 1 and keeps only the right flag.
            mChanges[pos] &= 2;
            ++pos;
            pos &= mBufferMask;
         }
         repairExcitation(mLsamples, mLinfo, mLexcitation, mLReflectionCoeffs);
      }
      if (rightPos > 0 && mRinfo[1] > mRinfo[0])
      {
         undoFound = true;
         mRightFixes -= mRinfo[1] - mRinfo[0];
         int outIdx = 0;
         int pos = mRinfo[0] & mBufferMask;
         for (int i = mRinfo[0]; i < mRinfo[1]; ++i)
         {
            mRfixed[outIdx++] = mRsamples[pos];
            mRsamples[pos] = mRoriginal[pos];
            mChanges[pos] &= 1;
            ++pos;
            pos &= mBufferMask;
         }
         repairExcitation(mRsamples, mRinfo, mRexcitation, mRReflectionCoeffs);
      }
      return undoFound;
   }

   /**
    * Writes frames first..next-1 to the line one at a time, choosing input, input minus processed,
    * or processed samples; soundBytes must hold 4 bytes, or 8 in Shellac mode.
    */
   public void playSamples(byte[] soundBytes, int first, int next)
   {
      if (!mSoundStarted)
      {
         mLine.start();
         mSoundStarted = true;
      }
      int i1;
      int n;
      for (int i = first; i < next; ++i)
      {
         i1 = i & mBufferMask;
         if (mSeldeVia.getSoundIn())
         {
            n = loadAudioBuffer(soundBytes, 0, mLoriginal[i1], mRoriginal[i1]);
         }
         else if (mSeldeVia.getSoundDiff())
         {
            n = loadAudioBuffer(soundBytes, 0, mLoriginal[i1] - mLsamples[i1], mRoriginal[i1] - mRsamples[i1]);
         }
         else
         {
            n = loadAudioBuffer(soundBytes, 0, mLsamples[i1], mRsamples[i1]);
         }
         mLine.write(soundBytes, 0, n);
      }
   }

// Private methods

   private void findRepair(int pos, int channel, int[] info)
   {
      // Sets info to the run of frames around pos whose channel bit is set, as [first, end); if
      // pos is not flagged the range is empty at pos.
      int mask;
      if (channel == 1)
      {
         mask = 1;
      }
      else
      {
         mask = 2;
      }

      info[0] = pos;
      info[1] = pos;

      // Frames older than one buffer length have been overwritten in the ring, so the backward
      // search stops there.
      int imin = Math.max(mFrameCount - mBufferLength, 0);  // Can't look before the oldest frame in buffer
      if ((mChanges[info[0] & mBufferMask] & mask) != 0)
      {
         while (((mChanges[info[0] & mBufferMask] & mask) != 0) && info[0] > imin)
         {
            --info[0];
         }
         // Example: bits set on 100..104 and pos 102: the backward loop stops at 99, this gives
         // 100, the forward loop stops at 105, so info = [100,105).
         ++info[0];  // We've gone one too far
         while (((mChanges[info[1] & mBufferMask] & mask) != 0) && info[1] < mFrameCount)
         {
            ++info[1];
         }
      }
   }

   /**
    * Advances frames and detects bad patches until a slice boundary, a pause, a manual repair or
    * the end; patch state lives in locals, so a patch still open at a break is abandoned.
    */
   private void processSlice()
   {
      boolean leftSampleGood = true;
      boolean rightSampleGood = true;
      boolean leftBadPatch = false;
      boolean rightBadPatch = false;
      boolean leftSamplesFixed = true;
      boolean rightSamplesFixed = true;
      int firstBadLeft = 0;
      int lastBadLeft = 0;
      int firstBadRight = 0;
      int lastBadRight = 0;
      int fbl = 0;
      int fbr = 0;
      int lbl = 0;
      int lbr = 0;

      int soundBarFrequency = mSoundBar.getSoundBarFrequency();
      int sensitivity = mSeldeVia.getSensitivity();
      // Check for no repairs
      boolean noRepairs = sensitivity == 0;

      // Set averaging window parameters according to sensitivity
      mWnd = 6+sensitivity/15;
      mShld = 100+sensitivity/3;
      // Example sensitivity 50: mWnd 9, mShld 116, threshold 6 - 0.042*50 = 3.9, srchFactor
      // 0.0336, detFactor 0.0336^2 * 9 = 0.0102.
      double threshold = 6-(0.052-0.0002*sensitivity)*sensitivity;
      double srchFactor = threshold / mShld;
      // detFactor*B^2 = mWnd*(threshold*B/mShld)^2, so comparing the peak sum of squares with it
      // asks whether the window's RMS exceeds threshold times the mean of the back shoulder.
      double detFactor = srchFactor*srchFactor*mWnd;
      if (mProgressCount > mNextProgressDisplay)
      {
         mNextProgressDisplay += PROGRESS_FREQUENCY;
         if (mFrameCount <= mLoopTotal)
         {
            mDisplay.showProgress(mProgressCount, mNumberOfFrames, mLoopTotal, mLeftFixes, mRightFixes);
         }
      }

      // The loop ends by break in most cases; reaching mLoopTotal means the whole file has been
      // written.
      while (mFrameCount < mLoopTotal)  // Main loop
      {
         // If all fixes are applied and enough delay added, adjust bufferOffset
         // delay needed before applying changes is determined by earliest outstanding fix
         if (mRescan && leftSamplesFixed && rightSamplesFixed &&
             mFrameCount - mLastRepair > 2 * BUFFER_OFFSET)
         {
            // Moves detection back to LPC_LENGTH before the earliest repair. Example: frame 20000,
            // last repair 11000: 9000 > 8192, so the offset becomes 9010 and detection restarts at
            // 10990, then catches up over 4914 iterations.
            mBufferOffset = mFrameCount - mLastRepair + LPC_LENGTH;
            mLastRepair = mNumberOfFrames;
            mCacheInited = false;
            // Switch off rescanning once past the end of the file
            if (mFrameCount > mNumberOfFrames)
            {
               // With the "none" value mNumberOfFrames in mLastRepair, this block can also fire
               // once mFrameCount passes mNumberOfFrames + 8192.
               mRescan = false;
            }
         }

         // Operations on sample before (during) processing
         if (mBufferOffset > BUFFER_OFFSET)
         {
            // No new frame is read, but mFrameCount - mBufferOffset still advances by one, like a
            // normal step, so the running sums below stay valid.
            --mBufferOffset;
         }
         else
         {
            processOneSample();
         }

         // Window layout around p = mFrameCount - mBufferOffset: back shoulder (p-mWnd-mShld,
         // p-mWnd], peak (p-mWnd, p], forward shoulder (p, p+mShld]; FILTER_LENGTH keeps the value
         // positive before masking.
         int startIdx = mFrameCount + FILTER_LENGTH - mBufferOffset - mShld - mWnd;
         int midIdx = startIdx + mShld;
         int peakIdx = midIdx + mWnd;
         int endIdx = peakIdx + mShld;
         if (noRepairs)
         {
            mCacheInited = false;
         }
         else
         {
            // Each window moved by exactly one frame, so one element leaves each sum and one
            // enters.
            if (mCacheInited)
            {
               startIdx &= FILTER_MASK;
               midIdx &= FILTER_MASK;
               peakIdx &= FILTER_MASK;
               endIdx &= FILTER_MASK;
               mLBaverage -= mLexcitation[startIdx];
               mLBaverage += mLexcitation[midIdx];
               mLpeak -= mLexcitation[midIdx] * mLexcitation[midIdx];
               mLpeak += mLexcitation[peakIdx] * mLexcitation[peakIdx];
               mLFaverage -= mLexcitation[peakIdx];
               mLFaverage += mLexcitation[endIdx];
               mRBaverage -= mRexcitation[startIdx];
               mRBaverage += mRexcitation[midIdx];
               mRpeak -= mRexcitation[midIdx] * mRexcitation[midIdx];
               mRpeak += mRexcitation[peakIdx] * mRexcitation[peakIdx];
               mRFaverage -= mRexcitation[peakIdx];
               mRFaverage += mRexcitation[endIdx];
            }
            else
            {
               // Full recompute after any invalidation, such as excitation rewritten by
               // repairExcitation, a rescan reset or no-repair mode.
               mCacheInited = true;
               mLBaverage = 0;
               mLpeak = 0;
               mLFaverage = 0;
               mRBaverage = 0;
               mRpeak = 0;
               mRFaverage = 0;
               for (int j = startIdx + 1; j <= midIdx; ++j)
               {
                  int idx = j & FILTER_MASK;
                  mLBaverage += mLexcitation[idx];
                  mRBaverage += mRexcitation[idx];
               }
               for (int j = midIdx + 1; j <= peakIdx; ++j)
               {
                  int idx = j & FILTER_MASK;
                  mLpeak += mLexcitation[idx] * mLexcitation[idx];
                  mRpeak += mRexcitation[idx] * mRexcitation[idx];
               }
               for (int j = peakIdx + 1; j <= endIdx; ++j)
               {
                  int idx = j & FILTER_MASK;
                  mLFaverage += mLexcitation[idx];
                  mRFaverage += mRexcitation[idx];
               }
            }
         }
         if (mSeldeVia.getStatus() == SeldeVia.PAUSED)
         {
            // The empty ranges tell the caller where the pause happened; processBadSamples(true)
            // then blocks until unLock().
            mLinfo[0] = mFrameCount - mBufferOffset;  // Empty repair at the current position
            mLinfo[1] = mLinfo[0];
            mRinfo[0] = mFrameCount - mBufferOffset;
            mRinfo[1] = mRinfo[0];
            processBadSamples(true);  // Hand over to manual repair at a pause
            break;
         }
         if (mSeldeVia.getStatus() == SeldeVia.ABORT)
         {
            // Clears the buffers and jumps mFrameCount to the end, so the loop exits and the
            // end-of-file block closes the files.
            for (int i = 0; i < mBufferLength; ++i)
            {
               mLsamples[i] = 0;
               mRsamples[i] = 0;
               mChanges[i] = 0;
            }
            mLinfo[1] = mLinfo[0];
            mRinfo[1] = mRinfo[0];
            mFrameCount = mLoopTotal;

         }
         if (!noRepairs)
         {
            // A back shoulder summing to less than its length (mean below 1) always counts as
            // good, so near-silent passages are not flagged.
            leftSampleGood = mLBaverage < mShld || mLpeak < detFactor * mLBaverage * mLBaverage;
            rightSampleGood = mMonoProcess || mRBaverage < mShld || mRpeak < detFactor * mRBaverage * mRBaverage;
         }
         if (mBufferOffset == BUFFER_OFFSET)
         {
            ++mProgressCount;
            if (mProgressCount > mNextProgressDisplay &&
                leftSampleGood && rightSampleGood && leftSamplesFixed && rightSamplesFixed)
            {
               // Breaks only when no patch is pending, so the locals holding patch state are not
               // lost.
               break;  // Interruptable by main thread and distribute CPU time across threads
            }
            // Check for end of file
            if (mFrameCount == mNumberOfFrames + 2 * BUFFER_OFFSET)
            {
               // Two offsets past the end, detection has covered the whole file.
               mSoundBarCount = soundBarFrequency;  // Force refresh
               mProgressCount += PROGRESS_FREQUENCY;  // To ensure progress display
               mFinalPauseCount = 10;               // Extend pause so end of play can be heard
               break;
            }
            // Pause at end to allow replay
            if (mFinalPauseCount > 0)
            {
               --mFinalPauseCount;
               break;
            }
            // Check for sound bar
            ++mSoundBarCount;
            // Refresh count runs only at the normal offset, so rescans do not refresh the sound
            // bar.
            if (mSoundBarCount > soundBarFrequency)
            {
               mSoundBar.refresh(false);
               mSoundBarCount = 0;
            }
         }
         if (noRepairs)
         {
            continue;
         }
         // Find good samples for AR generation
         if (!leftSampleGood && !leftBadPatch)
         {
            // Starts a patch only when nothing is pending, so a second bad sample extends the
            // current patch.
            if (leftSamplesFixed)
            {
               // Extend bad patch back (+1 because we don't want to average the
               // bad sample itself in, though it doesn't make much difference)
               firstBadLeft = mFrameCount - mBufferOffset - mWnd;
               // Scans up to 2*mWnd frames from p-mWnd for the first excitation above threshold
               // times the back mean; firstBad stops one frame before it, or at p+mWnd if none is
               // found.
               int idx = firstBadLeft;
               for (int i = 0; i < 2 * mWnd; ++i)
               {
                  ++idx;
                  idx &= FILTER_MASK;
                  if (mLexcitation[idx] > srchFactor * mLBaverage)
                  {
                     break;
                  }
                  ++firstBadLeft;
               }
               leftBadPatch = true;
               leftSamplesFixed = false;
            }
            else
            {
               // A channel whose patch is pending but closed reopens only while the other
               // channel's patch is open, so both patches close together.
               if (rightBadPatch)
               {
                  leftBadPatch = true;
               }
            }
         }
         if (!rightSampleGood && !rightBadPatch)
         {
            if (rightSamplesFixed)
            {
               // Extend bad patch back (+1 because we don't want to average the
               // bad sample itself in, though it doesn't make much difference)
               firstBadRight = mFrameCount - mBufferOffset - mWnd;
               int idx = firstBadRight;
               for (int i = 0; i < 2 * mWnd; ++i)
               {
                  ++idx;
                  idx &= FILTER_MASK;
                  if (mRexcitation[idx] > srchFactor * mRBaverage)
                  {
                     break;
                  }
                  ++firstBadRight;
               }
               rightBadPatch = true;
               rightSamplesFixed = false;
            }
            else
            {
               if (leftBadPatch)
               {
                  rightBadPatch = true;
               }
            }
         }
         if (leftBadPatch)
         {
            // A patch closes on the first good sample or once it passes 256 frames.
            if (leftSampleGood || mFrameCount - mBufferOffset > firstBadLeft + BLOCK_LENGTH)
            {
               leftBadPatch = false;
               lastBadLeft = mFrameCount - mBufferOffset;
            }
         }
         if (rightBadPatch)
         {
            if (rightSampleGood || mFrameCount - mBufferOffset > firstBadRight + BLOCK_LENGTH)
            {
               rightBadPatch = false;
               lastBadRight = mFrameCount - mBufferOffset;
            }
         }
         // Nothing to analyze until a patch is pending and (next check) every open patch has
         // closed.
         if (leftSamplesFixed && rightSamplesFixed)
         {
            continue;
         }
         // Predict back from end of bad patch for shoulder
         if (rightBadPatch || leftBadPatch)
         {
            continue;
         }
         if (firstBadLeft > 0)
         {
            // Searches back from mWnd past the patch end, at most 2*mWnd frames, for the last
            // excitation above threshold times the forward mean; lastBad ends one past it.
            lbl = Math.max(firstBadLeft + 1, lastBadLeft) + mWnd;
            fbl = Math.max(firstBadLeft + 1, lbl - 2 * mWnd);
            int idx = lbl;
            lastBadLeft = lbl;
            for (int i = lbl; i > fbl; --i)
            {
               --idx;
               // Addition binds tighter than &, so this is (idx + FILTER_LENGTH) & FILTER_MASK, as
               // on the right channel.
               idx = idx + FILTER_LENGTH & FILTER_MASK;
               if (mLexcitation[idx] > srchFactor * mLFaverage)
               {
                  break;
               }
               --lastBadLeft;
            }
         }
         if (firstBadRight > 0)
         {
            lbr = Math.max(firstBadRight + 1, lastBadRight) + mWnd;
            fbr = Math.max(firstBadRight + 1, lbr - 2 * mWnd);
            int idx = lbr;
            lastBadRight = lbr;
            for (int i = lbr; i > fbr; --i)
            {
               --idx;
               idx = (idx + FILTER_LENGTH) & FILTER_MASK;
               if (mRexcitation[idx] > srchFactor * mRFaverage)
               {
                  break;
               }
               --lastBadRight;
            }
         }
         if (mShellac)
         {
            // Shellac channels hold consecutive samples of one stream, so a patch on one side is
            // analyzed on the other too.
            if (leftSamplesFixed && !rightSamplesFixed)
            {
               firstBadLeft = firstBadRight;
               lastBadLeft = lastBadRight;
               leftSamplesFixed = false;
            }
            else if (!leftSamplesFixed && rightSamplesFixed)
            {
               firstBadRight = firstBadLeft;
               lastBadRight = lastBadLeft;
               rightSamplesFixed = false;
            }
         }
         if (!leftSamplesFixed)
         {
            analyzeBadSamples(mLsamples, firstBadLeft, lastBadLeft, threshold, mLinfo, mLfixed, 1);
         }
         else
         {
            // An empty range at p for a channel with no patch.
            mLinfo[0] = mFrameCount - mBufferOffset;
            mLinfo[1] = mLinfo[0];
         }
         if (!rightSamplesFixed)
         {
            analyzeBadSamples(mRsamples, firstBadRight, lastBadRight, threshold, mRinfo, mRfixed, 2);
         }
         else
         {
            mRinfo[0] = mFrameCount - mBufferOffset;
            mRinfo[1] = mRinfo[0];
         }
         leftSamplesFixed = true;
         rightSamplesFixed = true;
         // Analysis found nothing to replace on either side.
         if (mLinfo[1] <= mLinfo[0] && mRinfo[1] <= mRinfo[0])
         {
            continue;
         }

         // Zero means no pending patch for the end refinement above.
         firstBadLeft = 0;
         firstBadRight = 0;
         if (mShellac)
         {
            // Fix left first, then right with extra offset of +- 1 - we
            // will need to compare the two to perform the filtering sweep.
            if (mRinfo[0] < mLinfo[0] - 1)
            {
               mLinfo[0] = mRinfo[0] + 1;
               mLinfo[2] = 1;
            }
            if (mLinfo[0] < mRinfo[0])
            {
               mRinfo[0] = mLinfo[0];
               mRinfo[2] = 1;
            }
            if (mRinfo[1] > mLinfo[1])
            {
               mLinfo[1] = mRinfo[1];
               mLinfo[2] = 1;
            }
            if (mLinfo[1] > mRinfo[1] + 1)
            {
                  mRinfo[1] = mLinfo[1] - 1;
                  mRinfo[2] = 1;
            }
         }
         // A true return means the thread waited for a manual repair, so the slice ends and run()
         // resumes with fresh patch state.
         if (mLinfo[0] > 0 && mRinfo[0] > 0 && processBadSamples(false))
         {
            break;
         }
      } // end of main processing loop

      if (mFrameCount == mLoopTotal)
      {
         mProcessing = false;
         mSoundBufferPos = 0;
         // The padding pair restores an odd input count: 1001 input frames give 500 processed
         // frames, 1000 written pairs, then this one.
         if (mExtraFrame)
         {
            mIOStream.writeShortPair(0, 0);  // Pad odd frame
         }
         if (mShellac)
         {
            mSeldeVia.closeSoundFiles(2 * mNumberOfFrames, mTotalLeftFixes + mTotalRightFixes, 0);
         }
         else
         {
            mSeldeVia.closeSoundFiles(mNumberOfFrames, mTotalLeftFixes, mTotalRightFixes);
         }
      }
   }

   /**
    * Advances one frame: queues preview audio, writes the frame leaving the ring, reads the next
    * frame, rebuilds excitation at block boundaries, and runs one Kalman de-crackle step.
    */
   private void processOneSample()
   {
      int smpl, smpr, smpnl = 0, smpnr = 0, tmp;
      int ptr, i, coeffIdx, rCoeffIdx, srcIdx, pos, stateIdx;
      int sampleIdx, avgIdx, prevIdx, nextIdx;
      double sampleOut;
      boolean leftOutlier = false;
      boolean rightOutlier = false;

      tmp=mSeldeVia.getDeCrackle();
      boolean deCrackle = tmp > 0;
      // Example de-crackle 50 at lambda 0.998: 3.9 * 0.002 = 0.0078, squared times 3 = 0.000183;
      // with a mean excitation of 10 the average is about 5000, so the test limit is 3 * 39^2 =
      // 4563 on the three-sample energy.
      double kalFactor = 6.0 - (0.052 - 0.0002 * tmp) * tmp;
      kalFactor *= 1.0 - mKalmanLambda;  // Scale for forgetting factor
      kalFactor = kalFactor * kalFactor * 3.0;
      // The average exceeds 1/(1 - lambda) only if the mean excitation exceeds about 1, which
      // keeps silence from being tested.
      double minKalmanAmplitude=1.0/(1.0 - mKalmanLambda);

      // Audio output
      if (mSoundCount >= 0 && mSoundCount < mNumberOfFrames)
      {
         // With none of the three sources selected, no bytes are queued for this frame.
         if (mSeldeVia.getSoundOut())
         {
            mSoundBufferPos=loadAudioBuffer(mSoundBytes, mSoundBufferPos, mLsamples[mSoundCount & mBufferMask],
            mRsamples[mSoundCount & mBufferMask]);
         }
         else
         {
            if (mSeldeVia.getSoundIn())
            {
               mSoundBufferPos=loadAudioBuffer(mSoundBytes, mSoundBufferPos, mLoriginal[mSoundCount & mBufferMask],
               mRoriginal[mSoundCount & mBufferMask]);
            }
            else
            {
               if (mSeldeVia.getSoundDiff())
               {
                  mSoundBufferPos=loadAudioBuffer(mSoundBytes, mSoundBufferPos, mLoriginal[mSoundCount & mBufferMask] - mLsamples[mSoundCount & mBufferMask],
                  mRoriginal[mSoundCount & mBufferMask] - mRsamples[mSoundCount & mBufferMask]);
               }
            }
         }
         // An equality test works because 20000 is a multiple of both 4 and 8.
         if (mSoundBufferPos == PROGRESS_FREQUENCY)
         {
            if (!mSoundStarted)
            {
               mLine.start();
               mSoundStarted = true;
            }
            mLine.write(mSoundBytes, 0, mSoundBufferPos);  // Will stall if buffer full - don't use yield!!
            mSoundBufferPos = 0;
         }
      }

      // Output in progress
      mBufferPos = mFrameCount & mBufferMask;
      if (mFrameCount >= mBufferLength)  // Disregard initialising junk
      {
         smpl = mLsamples[mBufferPos];  // Handle mono processing later
         smpr = mRsamples[mBufferPos];
         if (!mShellac)
         {
            mIOStream.writeShortPair(smpl, smpr);
         }
         else
         {
            // Left and right, filtered through one shared state, become two consecutive mono
            // output frames, restoring the input frame count.
            smpl = Utilities.filterStep(smpl, mOutputFilter);
            mIOStream.writeShortPair(smpl, smpl);
            smpr = Utilities.filterStep(smpr, mOutputFilter);
            mIOStream.writeShortPair(smpr, smpr);
         }
         // The frame leaves the ring, so its repairs move from pending to total.
         if ((mChanges[mBufferPos] & 1) != 0)
         {
            --mLeftFixes;
            ++mTotalLeftFixes;
         }
         if ((mChanges[mBufferPos] & 2) != 0)
         {
            --mRightFixes;
            ++mTotalRightFixes;
         }
      }
      if (mFrameCount < mNumberOfFrames)  // Get the next sample if not closing
      {
         smpl = mIOStream.readShort();
         if (mMonoIn)
         {
            smpr = smpl;
         }
         else
         {
            smpr = mIOStream.readShort();
         }
         // Shellac mode consumes two input frames per processed frame.
         if (mShellac)
         {
            // Two input frames per processed frame
            smpnl = mIOStream.readShort();
            if (mMonoIn)
            {
               smpnr = smpnl;
            }
            else
            {
               smpnr = mIOStream.readShort();
            }
         }
      }
      else  // Lead in for beep if requested
      {
         // Past the end, zeros keep the delayed stages moving until everything has been written.
         smpl = smpr = smpnl = smpnr = 0;
         if (mSeldeVia.getBeep() && mSoundCount == mNumberOfFrames) // Play an "end" beep
         {
            if (!mSoundStarted)
            {
               mLine.start();
            }
            else
            {
               mLine.drain();  // Wait until preceeding sound has finished
            }
            // One second of frames: tmp holds the sample rate, and each iteration writes one
            // 4-byte frame with the same big-endian value on both channels.
            tmp = mIOStream.getSampleRate();
            for (i = 0; i < tmp; ++i)
            {
               smpl = (int)(4000.0*Math.sin(i*15000.0/tmp) + 1000.0*Math.sin(i*30000.0/1.5));
               mSoundBytes[0] = (byte)(smpl >> 8);
               mSoundBytes[1] = ((byte) smpl);
               mSoundBytes[2] = mSoundBytes[0];
               mSoundBytes[3] = mSoundBytes[1];
               mLine.write(mSoundBytes, 0, 4);  // This will stall if buffer full - don't use yield!!
            }
         }
      }

      if (mMonoProcess)
      {
        smpl = (smpl + smpr) / 2;
        smpr = smpl;
      }
      else
      {
         if (mShellac)
         {
            // In Shellac mode, "left" and "right" end up as two time-consecutive mono samples.
            smpl = (smpl + smpr) / 2;  // Perform crude comb filtering so left and right come out similar
            smpr = (smpnl + smpnr) / 2;
         }
      }
      mLsamples[mBufferPos] = smpl;
      mLoriginal[mBufferPos] = (short) smpl;
      mRsamples[mBufferPos] = smpr;
      mRoriginal[mBufferPos] = (short) smpr;
      // A new frame overwrites the slot, so its old flags no longer apply.
      mChanges[mBufferPos] = 0;       // Not repaired yet

      // Update counters and indices
      ++mFrameCount;
      ++mSoundCount;
      ++mExcitCount;
      ++mKalmanCount;

      // Re-calculate the AR coefficients at the statistics block size
      // BUT don't bother past end of file
      if (((mExcitCount & BLOCK_MASK) == 0) && mExcitCount < mExcitLimit)
      {
         // Left
         ptr = (mFrameCount - 5 * BLOCK_LENGTH / 2 + mBufferLength) & mBufferMask;  // Two blocks ending half a block back
         // Example at mFrameCount 1024: the window is frames 384..895, excitation is written for
         // 512..767, and coefficients go to slot 20 (block 2).
         for (i = 0; i < TOTAL_LENGTH; ++i)
         {
            wdata[i] = mLsamples[ptr];
            ++ptr;
            ptr &= mBufferMask;
         }
         // Returns through wk1, wk2 and wcof; the code below reads the middle 256 entries of wk1
         // and wk2 and the LPC_LENGTH values of wcof.
         Utilities.generateExcitation(wdata, 0, TOTAL_LENGTH, LPC_LENGTH, wk1, wk2, wcof);
         // Uses central 1/2 of data
         ptr = (mFrameCount - 2 * BLOCK_LENGTH + FILTER_LENGTH) & FILTER_MASK;
         srcIdx = BLOCK_LENGTH / 2;
         for (i = 0; i < BLOCK_LENGTH; ++i)
         {
            // Each frame's excitation is the larger magnitude of the two outputs, truncated to
            // int.
            mLexcitation[ptr] = (int) Math.max(Math.abs(wk1[srcIdx]), Math.abs(wk2[srcIdx]));
            ++ptr;
            ptr &= FILTER_MASK;
            ++srcIdx;
         }
         // Copy the AR coefficients
         ptr = (LPC_LENGTH * (mFrameCount - 2 * BLOCK_LENGTH) / BLOCK_LENGTH) % COEFF_LENGTH;
         for (i = 0; i < LPC_LENGTH; ++i)
         {
            mLReflectionCoeffs[ptr++] = wcof[i];
         }

         if (!mMonoProcess)
         {
            // Right
            ptr = (mFrameCount - 5 * BLOCK_LENGTH / 2 + mBufferLength) & mBufferMask;  // Two blocks ending half a block back
            for (i = 0; i < TOTAL_LENGTH; ++i)
            {
               wdata[i] = mRsamples[ptr];
               ++ptr;
               ptr &= mBufferMask;
            }
            Utilities.generateExcitation(wdata, 0, TOTAL_LENGTH, LPC_LENGTH, wk1, wk2, wcof);
            ptr = (mFrameCount - 2 * BLOCK_LENGTH + FILTER_LENGTH) & FILTER_MASK;
            srcIdx = BLOCK_LENGTH / 2;
            for (i = 0; i < BLOCK_LENGTH; ++i)
            {
               mRexcitation[ptr] = (int)Math.max(Math.abs(wk1[srcIdx]), Math.abs(wk2[srcIdx]));
               ++ptr;
               ptr &= FILTER_MASK;
               ++srcIdx;
            }
            // Copy the AR coefficients to right
            ptr = (LPC_LENGTH * (mFrameCount - 2 * BLOCK_LENGTH) / BLOCK_LENGTH) % COEFF_LENGTH;
            for (i = 0; i < LPC_LENGTH; ++i)
            {
               mRReflectionCoeffs[ptr++] = wcof[i];
            }
         }
      } // End of new excitation statistics block

      if (mKalmanCount >= 0 && mKalmanCount < mKalmanLimit)
      {
         // Calculate the AR coefficients for a new excitation statistics block
         // but not past end of file
         if ((mKalmanCount & BLOCK_MASK) == 0)
         {
            // mKalmanCount is a multiple of 256 here, so this is 10 * block number mod 640, the
            // slot the excitation stage filled for that block about 8000 frames earlier.
            coeffIdx = LPC_LENGTH * mKalmanCount / BLOCK_LENGTH % COEFF_LENGTH;
            rCoeffIdx = coeffIdx;
            for (i = 0; i < LPC_LENGTH; ++i)
            {
               mLKalmanCoeffs[i] = mLReflectionCoeffs[coeffIdx++];
            }
            Utilities.burgCoeff(LPC_LENGTH, mLKalmanCoeffs);
            // Restarts the outlier score at each block boundary.
            mLKalmanCount[2] = -10;
            if (!mMonoProcess)
            {
               for (i = 0; i < LPC_LENGTH; ++i)
               {
                  mRKalmanCoeffs[i] = mRReflectionCoeffs[rCoeffIdx++];
               }
               Utilities.burgCoeff(LPC_LENGTH, mRKalmanCoeffs);
               mRKalmanCount[2] = -10;
            }
         }
         // The slot for this frame still holds frame mKalmanCount-64, which is written back before
         // being reused.
         stateIdx = mKalmanCount & KALMAN_MASK;
         // Write back the sample leaving the Kalman state window
         if (mKalmanCount >= KALMAN_LENGTH)
         {
            pos = (mKalmanCount - KALMAN_LENGTH) & mBufferMask;
            sampleOut = mLKalmanState[stateIdx];
            // Fast rounding
            if (sampleOut >= 0.0)
            {
               // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
               tmp = (int)(sampleOut + 0.5);
            }
            else
            {
               tmp = (int)(sampleOut - 0.5);
            }
            if (tmp != mLsamples[pos])
            {
               if ((mChanges[pos] & 1) == 0)
               {
                  ++mLeftFixes;
               }
               mChanges[pos] |= 1;
            }
            mLsamples[pos] = tmp;
            if (!mMonoProcess)
            {
               sampleOut = mRKalmanState[stateIdx];
               // Fast rounding
               if (sampleOut >= 0.0)
               {
                  tmp = (int)(sampleOut + 0.5);
               }
               else
               {
                  tmp = (int)(sampleOut - 0.5);
               }
            }
            // In mono mode, tmp still holds the rounded left value here, so the right slot
            // receives it.
            if (tmp != mRsamples[pos])
            {
               if ((mChanges[pos] & 2) == 0)
               {
                  ++mRightFixes;
               }
               mChanges[pos] |= 2;
            }
            mRsamples[pos] = tmp;
         }

         // Can now add current sample to state vector
         sampleIdx = mKalmanCount & mBufferMask;
         avgIdx = mKalmanCount & FILTER_MASK;
         prevIdx = (mKalmanCount - 1) & FILTER_MASK;
         nextIdx = (mKalmanCount + 1) & FILTER_MASK;
         // Sum of squared excitation at the previous, current and next frames.
         tmp = mLexcitation[prevIdx]*mLexcitation[prevIdx]
         + mLexcitation[nextIdx]*mLexcitation[nextIdx]
         +  mLexcitation[avgIdx]*mLexcitation[avgIdx];

         // Outlier detection for left
         mLKalmanState[stateIdx] = mLsamples[sampleIdx];
         // Exponentially weighted sum of excitation; about mean / (1 - lambda) at steady state.
         mLKalmanAverage = mKalmanLambda*mLKalmanAverage + mLexcitation[avgIdx];
         if (mLKalmanAverage > minKalmanAmplitude && tmp > kalFactor*mLKalmanAverage*mLKalmanAverage){
            leftOutlier= true;
            mLKalmanCount[2] += 10;
         }
         else
         {
            leftOutlier= false;
            --mLKalmanCount[2];
         }
         if (!mMonoProcess)
         {
            // Right too only if different
            mRKalmanState[stateIdx] = mRsamples[sampleIdx];
            mRKalmanAverage = mKalmanLambda*mRKalmanAverage + mRexcitation[avgIdx];
            tmp = mRexcitation[prevIdx]*mRexcitation[prevIdx]
            + mRexcitation[nextIdx]*mRexcitation[nextIdx]
            + mRexcitation[avgIdx]*mRexcitation[avgIdx];
            if (mRKalmanAverage > minKalmanAmplitude && tmp > kalFactor*mRKalmanAverage*mRKalmanAverage){
               rightOutlier= true;
               mRKalmanCount[2] += 10;
            }
            else
            {
               rightOutlier= false;
               --mRKalmanCount[2];
            }
            // Both channels get the OR of the two flags, so both run the same repair.
            if (mShellac)
            {
                  // Treat Shellac left and right samples as a single stream
                  rightOutlier = leftOutlier |= rightOutlier;
            }
         }
         // A bad sample is treated as unknown and the run countdown restarts at 11; without
         // de-crackle no run starts.
         if (leftOutlier && deCrackle)
         {
            kalmanStep(true, mLKalmanCount, stateIdx, mLKalmanState, mLKalmanP, mLKalmanCoeffs);
         }
         else
         {
            // After an outlier, updates continue for ten more good samples; the eleventh brings
            // the countdown to 0.
            if (mLKalmanCount[0] > 0)
            {
               kalmanStep(false, mLKalmanCount, stateIdx, mLKalmanState, mLKalmanP, mLKalmanCoeffs);
               // Add 'stretch' of samples that are good for AR if all previous good and bad length > LPC_LENGTH
               if (mLKalmanCount[0] == 0 && mLKalmanCount[2] > 0)
               {
                  // When a run ends with a positive score, excitation for the last LPC_LENGTH
                  // frames is rebuilt from the de-crackled samples.
                  mLinfo[0] = mKalmanCount - LPC_LENGTH;
                  mLinfo[1] = mKalmanCount;
                  repairExcitation(mLsamples, mLinfo, mLexcitation, mLReflectionCoeffs);
                  // Re-calibrate Burg coeffs
                  coeffIdx = (mKalmanCount - BLOCK_LENGTH + 1) / BLOCK_LENGTH;
                  // Example: mKalmanCount 600 gives (600 - 255) / 256 = 1, so slot 10.
                  coeffIdx = LPC_LENGTH * coeffIdx % COEFF_LENGTH;
                  for (i = 0; i < LPC_LENGTH; ++i)
                  {
                     mLKalmanCoeffs[i] = mLReflectionCoeffs[coeffIdx++];
                  }
                  Utilities.burgCoeff(LPC_LENGTH, mLKalmanCoeffs);
                  mLKalmanCount[2] = -10;
               }
            }
         }

         if (!mMonoProcess)
         {
            // Right too only if different
            if (rightOutlier && deCrackle)
            {
               kalmanStep(true, mRKalmanCount, stateIdx, mRKalmanState, mRKalmanP, mRKalmanCoeffs);
            }
            else
            {
               if (mRKalmanCount[0] > 0)
               {
                  kalmanStep(false, mRKalmanCount, stateIdx, mRKalmanState, mRKalmanP, mRKalmanCoeffs);
                  // Add 'stretch' of samples when good for AR if all previous good and bad length > LPC_LENGTH
                  if (mRKalmanCount[0] == 0 && mRKalmanCount[2] > 0)
                  {
                     mRinfo[0] = mKalmanCount - LPC_LENGTH;
                     mRinfo[1] = mKalmanCount;
                     repairExcitation(mRsamples, mRinfo, mRexcitation, mRReflectionCoeffs);
                     // Re-calibrate Burg coeffs
                     coeffIdx = (mKalmanCount - BLOCK_LENGTH + 1) / BLOCK_LENGTH;
                     coeffIdx = LPC_LENGTH * coeffIdx % COEFF_LENGTH;
                     for (i = 0; i < LPC_LENGTH; ++i)
                     {
                        mRKalmanCoeffs[i] = mRReflectionCoeffs[coeffIdx++];
                     }
                     Utilities.burgCoeff(LPC_LENGTH, mRKalmanCoeffs);
                     mRKalmanCount[2] = -10;
                  }
               }
            }
         }

      }  // End of Kalman filter block
   }  // of processOneSample()

   /**
    * Writes big-endian 16-bit samples at pos and returns the next free position: 4 bytes normally,
    * 8 in Shellac mode, where each sample is filtered and duplicated into a stereo frame.
    */
   private int loadAudioBuffer(byte[] soundBytes, int pos, int smpl, int smpr)
   {
      int bufferPos = pos;
      if (!mShellac)  // Output left then right
      {
         soundBytes[bufferPos++] = ((byte)(smpl >> 8));
         soundBytes[bufferPos++] = ((byte)(smpl));
         soundBytes[bufferPos++] = ((byte)(smpr >> 8));
         soundBytes[bufferPos++] = ((byte)(smpr));
      }
      else           // Output each input left and right
      {
         smpl = Utilities.filterStep(smpl, mSoundFilter);
         soundBytes[bufferPos++] = ((byte)(smpl >> 8));
         soundBytes[bufferPos++] = ((byte)(smpl));
         soundBytes[bufferPos++] = ((byte)(smpl >> 8));
         soundBytes[bufferPos++] = ((byte)(smpl));
         smpr = Utilities.filterStep(smpr, mSoundFilter);
         soundBytes[bufferPos++] = ((byte)(smpr >> 8));
         soundBytes[bufferPos++] = ((byte)(smpr));
         soundBytes[bufferPos++] = ((byte)(smpr >> 8));
         soundBytes[bufferPos++] = ((byte)(smpr));
      }
      return bufferPos;
   }

   private void analyzeBadSamples(int[] samples, int firstBad, int lastBad, double threshold,
                                  int[] info, int[] fixed, int channel)
   {
      int[] tempinfo = new int[2];
      if (mShellac)
      {
         // Shellac mode analyzes with order LPC_LENGTH and half the window, normal mode with order
         // 2*LPC_LENGTH and the full window; the end passed is lastBad + 1.
         Utilities.analyzeData(samples, firstBad, lastBad + 1, LPC_LENGTH, mWnd / 2, threshold, info, fixed);
      }
      else
      {
         Utilities.analyzeData(samples, firstBad, lastBad + 1, 2 * LPC_LENGTH, mWnd, threshold, info, fixed);
      }
      if (info[1] > info[0])
      {
         // Broaden the search in case already partially checked
         findRepair(info[0], channel, tempinfo);
         // Merges an adjacent run that is already repaired when the total stays under MAX_REPAIR.
         // Example: new [1000,1010) inside repaired [990,1005) becomes [990,1010), and info[2] is
         // set.
         if (tempinfo[0] < info[0] && info[1] - tempinfo[0] < Utilities.MAX_REPAIR)
         {
            info[0] = tempinfo[0];
            info[2] = 1;
         }
         findRepair(info[1] - 1, channel, tempinfo);
         if (tempinfo[1] > info[1] && tempinfo[1] - info[0] < Utilities.MAX_REPAIR)
         {
            info[1] = tempinfo[1];
            info[2] = 1;
         }
      }
   }

   /**
    * Decides between manual and automatic repair by range size; manual repair blocks in lock() and
    * returns true, while automatic repair applies the ranges and returns false.
    */
   private boolean processBadSamples(boolean atPause)
   {
      int autoRepair = mSeldeVia.getAutoRepair();
      boolean manualRepair = false;
      if (mShellac)
      {
         // Shellac mode compares the combined length of both channels, normal mode each channel on
         // its own.
         manualRepair = mLinfo[1] - mLinfo[0] + mRinfo[1] - mRinfo[0] > autoRepair;
      }
      else
      {
         manualRepair= mLinfo[1] - mLinfo[0] > autoRepair || mRinfo[1] - mRinfo[0] > autoRepair;
      }
      // A negative autoRepair never hands over to manual repair except at a pause.
      if (atPause || autoRepair >= 0 && manualRepair)
      {
         mSoundBarCount = 0;
         mSeldeVia.manualRepair(atPause);
         lock();
         return true;
      }
      else  // Fix size is okay to auto-repair
      {
         if (mLinfo[1] > mLinfo[0])
         {
            // Only widened ranges are passed to Utilities.repairData; otherwise the fixed arrays
            // are applied as they stand.
            if (mLinfo[2] != 0)
            {
               Utilities.repairData(mLsamples, mLinfo, mLfixed);
            }
         }
         else
         {
            mLinfo[1] = mLinfo[0];
         }
         if (mRinfo[1] > mRinfo[0])
         {
            if (mRinfo[2] != 0)
            {
               Utilities.repairData(mRsamples, mRinfo, mRfixed);
            }
         }
         else
         {
            mRinfo[1] = mRinfo[0];
         }
         if (mLinfo[1] > mLinfo[0] || mRinfo[1] > mRinfo[0])
         {
            fixSamples();
         }
         // Resets both ranges to empty at the current frame for the next patch.
         clearInfo(mFrameCount);  // Reset repair info
         return false;
      }
   }

   /**
    * Recomputes excitation and coefficients for every block touching the range, so detection and
    * the Kalman stage see the changed samples.
    */
   private void repairExcitation(int[] samples, int[] info, int[] excitation, double[] coeffs)
   {
      // If repair too near beginning ignore it, otherwise we might mess up the fixes
      if (info[0] < mFrameCount - FILTER_LENGTH + BLOCK_LENGTH)
      {
         return;
      }
      mCacheInited = false;  // Kick off cache refresh
      // Example [1000,1010): n1 = 872/256*256 = 768, n2 = 1393/256*256 = 1280, so blocks starting
      // at 768 and 1024 are redone.
      int n1 = (info[0] - BLOCK_LENGTH / 2) / BLOCK_LENGTH * BLOCK_LENGTH;
      int n2 = (info[1] + 3 * BLOCK_LENGTH / 2 - 1) / BLOCK_LENGTH * BLOCK_LENGTH;
      int nblk = (n2 - n1) / (BLOCK_LENGTH);
      for (int n = 0; n < nblk; ++n)
      {
         // The window starts half a block early, as in processOneSample, so offset 128 in the
         // window is the block's first frame.
         int ptr = (n1 + n * BLOCK_LENGTH - BLOCK_LENGTH / 2) & mBufferMask;  // 2 blocks centred on sample to repair
         for (int i = 0; i < TOTAL_LENGTH; ++i)
         {
            wdata[i] = samples[ptr];
            ++ptr;
            ptr &= mBufferMask;
         }
         Utilities.generateExcitation(wdata, 0, TOTAL_LENGTH, LPC_LENGTH, wk1, wk2, wcof);
         // Uses central (new) 1/2 of data
         ptr = (n1 + n * BLOCK_LENGTH) & FILTER_MASK;
         int srcIdx = BLOCK_LENGTH / 2;
         for (int i = 0; i < BLOCK_LENGTH; ++i)
         {
            excitation[ptr] = (int) Math.max(Math.abs(wk1[srcIdx]), Math.abs(wk2[srcIdx]));
            ++ptr;
            ptr &= FILTER_MASK;
            ++srcIdx;
         }
         // Copy the AR coefficients
         int coeffIdx = LPC_LENGTH * (n1 / BLOCK_LENGTH + n) % COEFF_LENGTH;
         // Slot 10 * block number mod 640, matching where processOneSample stored the block.
         for (int i = 0; i < LPC_LENGTH; ++i)
         {
            coeffs[coeffIdx++] = wcof[i];
         }
      }
   }

   /**
    * One Kalman step on the 64-slot state ring for the frame in slot inRow: a bad sample is
    * replaced by its AR prediction and its covariance is added; a good sample corrects the past
    * estimates in the run and fixes its own value.
    */
   private void kalmanStep(boolean badSample, int[] count, int inRow, double[] kalmanState, double[] kalmanP, double[] arCoeffs)
   {
      double[] rcoeffs = new double[KALMAN_LENGTH];
      double[] rncoeffs = new double[KALMAN_LENGTH];
      int    newCount, mini, len, pos, pos2;
      double innov, rho;
      boolean kalOut = false;

      // Update Kalman filter and associate variables:
      // badSample iff sample is bad, count is the necessary info and inRow
      // is the location in the statevector/covariance matrix of the current sample

      if (badSample)
      {
         // Restarts the countdown at 11, so ten good samples follow before the run closes.
         newCount = LPC_LENGTH + 1;  // LPC_LENGTH is unknowns, +1 not required (currently bad)
      }
      else
      {
         newCount = count[0] - 1;
      }
      // Limits work to the run's slots: the current one and up to 63 before it (count[1] of them).
      mini = Math.max(1, KALMAN_LENGTH - count[1]);  // add history up to KALMAN_LENGTH
      if (newCount > 0)
      {
         // Kalman processing required
         // Step 1: Prediction
         innov = kalmanState[inRow];
         // innov = observed - sum of arCoeffs[m-1] * state[inRow - m] for m = 1..10; the next line
         // leaves the prediction in the slot.
         pos = (inRow - LPC_LENGTH + KALMAN_LENGTH) & KALMAN_MASK;
         pos2 = LPC_LENGTH;
         for (int j = 0; j < LPC_LENGTH; ++j)
         {
            --pos2;
            innov -= arCoeffs[pos2]*kalmanState[pos];
            ++pos;
            pos &= KALMAN_MASK;
         }
         // Calculate the cached values of P columns for speed
         // and calculate the observation variance estimate: rho
         kalmanState[inRow] -= innov;
         // Only the last len slots of the run carry covariance, so only they add to P times the AR
         // vector.
         len = Math.min(LPC_LENGTH, count[1]);
         // rcoeffs[i & 63] is the covariance of slot inRow+i with the prediction; i = 64 is inRow
         // itself.
         for (int i = mini; i <= KALMAN_LENGTH; ++i)
         {
            double accum = 0;
            int rowOffset = ((inRow + i) & KALMAN_MASK) * KALMAN_LENGTH;
            pos = (inRow - len + KALMAN_LENGTH) & KALMAN_MASK;
            pos2 = len;
            for (int j = 0; j < len; ++j)
            {
               --pos2;
               accum += arCoeffs[pos2]*kalmanP[pos+rowOffset];
               ++pos;
               pos &= KALMAN_MASK;
            }
            rcoeffs[i & KALMAN_MASK] = accum;
         }
         // rho = 1 + a^T P a, the prediction variance with unit noise, which also becomes the
         // current slot's own variance.
         rho = 1;
         pos = KALMAN_LENGTH;
         for (int j = 0; j < len; ++j)
         {
            rho += arCoeffs[j]*rcoeffs[--pos];
         }
         rcoeffs[0] = rho;
         rho = 1 / rho;
         // rncoeffs is the gain rcoeffs / rho.
         pos = mini - 1;
         for (int j = mini; j <= KALMAN_LENGTH; ++j)
         {
            ++pos;
            pos &= KALMAN_MASK;
            rncoeffs[pos] = rho * rcoeffs[pos];
         }
         // Now update error covariance matrix
         if (badSample)
         {
            // For a bad sample the observation is ignored: the prediction's covariances become row
            // and column inRow of P.
            pos = inRow + mini- 1;
            pos2 = mini - 1;
            for (int i = mini; i <= KALMAN_LENGTH; ++i)
            {
               ++pos;
               pos &= KALMAN_MASK;
               ++pos2;
               pos2 &= KALMAN_MASK;
               kalmanP[inRow + pos * KALMAN_LENGTH] = rcoeffs[pos2];
               kalmanP[pos + inRow * KALMAN_LENGTH] = rcoeffs[pos2];
            }
         }
         else
         {
            // For a good sample P loses r r^T / rho over the earlier slots, then row inRow is
            // zeroed because the sample is now known.
            pos = inRow + mini - 1;
            for (int i = mini; i < KALMAN_LENGTH; ++i)
            {
               ++pos;
               pos &= KALMAN_MASK;
               int i1 = pos;
               pos2 = inRow + mini - 1;
               for (int j = mini; j < KALMAN_LENGTH; ++j)
               {
                  ++pos2;
                  pos2 &= KALMAN_MASK;
                  int j1 = pos2;
                  int elemIdx = i1 + j1 * KALMAN_LENGTH;
                  kalmanP[elemIdx] -= rcoeffs[i]*rncoeffs[j];
               }
            }
            // Zero column and symetric row inRow
            pos = inRow + mini - 1;
            pos2 = mini - 1;
            for (int i = mini; i <= KALMAN_LENGTH; ++i)
            {
               ++pos;
               pos &= KALMAN_MASK;
               ++pos2;
               pos2 &= KALMAN_MASK;
               // At pos = inRow the gain is 1, so the slot returns to prediction + innov, the
               // observed value.
               kalmanP[inRow + pos * KALMAN_LENGTH] = 0.0;
               kalmanP[pos + inRow * KALMAN_LENGTH] = 0.0;
               // Correct state before zeroing row
               kalmanState[pos] += innov * rncoeffs[pos2];
            }
         }
      }
      else  // No Kalman processing required, zero the covariance matrix
      {
         // The run has ended: the run's part of P is zeroed and the state is left as it is.
         pos = inRow + mini - 1;
         for (int i = mini; i <= KALMAN_LENGTH; ++i)
         {
            ++pos;
            pos &= KALMAN_MASK;
            pos2 = inRow + mini - 1;
            for (int j = mini; j <= KALMAN_LENGTH; ++j)
            {
               ++pos2;
               pos2 &= KALMAN_MASK;
               int i1 = pos, j1 = pos2;
               int elemIdx = i1 + j1 * KALMAN_LENGTH;
               kalmanP[elemIdx] = 0.0;
            }
         }
      }
      // Update counters
      count[0] = newCount;
      // count[1] restarts with each run, which sets mini on the next step.
      if (newCount == 0)
      {
         count[1] = 0;
      }
      else
      {
         ++count[1];
      }
   }

   /**
    * Blocks the processing thread until unLock() clears mLock; an interrupt ends the wait and
    * processing continues.
    */
   synchronized private void lock()
   {
      try
      {
         mLock = true;
         while (mLock)
         {
            wait();
         }
         mLock = false;
      }
      catch (InterruptedException e)
      {}
   }

   /**
    * Empty ranges at frame; info[2] is left as it is.
    */
   private void clearInfo(int frame)
   {
      mLinfo[0] = frame;
      mLinfo[1] = frame;
      mRinfo[0] = frame;
      mRinfo[1] = frame;
   }
}
