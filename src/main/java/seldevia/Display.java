/*
 * Shows a sound buffer as two waveform bands (left channel on top, right at the bottom) with a
 * progress and status strip between them, and lets the user mark a span of samples to repair with
 * the mouse and arrow keys. The sample, change-flag, repaired-value and selection arrays are
 * shared with the processing code: each info array holds the selection as [0] first frame and [1]
 * one past the last, and this class changes those arrays in place. Mouse presses and keys go
 * through adjustSelection to selectionChanged, which moves an edge, rebuilds the repaired values
 * with repairData and repaints. paintPanel then draws the samples, the selection, the change marks
 * and the repaired values over them. setSoundBar and setProcessData must run before the waveform
 * is shown, because resetDisplay, setHorizontalScale and paintPanel use mSoundBar and mProcess.
 */
package seldevia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final public class Display extends Panel implements MouseListener
// routines for display of sound and processing data
{
   /**
    * Values of mActiveState. OFF makes mousePressed ignore clicks, and ON accepts a click when
    * nothing is selected yet. LEFT and RIGHT record which channel band a press hit. The FIRST_ and
    * NEXT_ values say which edge the arrow keys move: FIRST is the start of a channel's selection
    * and NEXT is its end.
    */
   public static final int OFF = 0;
   public static final int ON = 1;
   public static final int LEFT = 2;
   public static final int RIGHT = 3;
   public static final int BOTH = 4;
   public static final int FIRST_LEFT = 5;
   public static final int NEXT_LEFT = 6;
   public static final int FIRST_RIGHT = 7;
   public static final int NEXT_RIGHT = 8;

   /**
    * These arrays are static, so every Display instance shares the arrays passed to the most
    * recent constructor call. Sample and change arrays are indexed as a ring through mBufferMask.
    * The fixed arrays hold repaired values indexed from the selection start, so fixed[i] belongs
    * to frame info[0] + i. In mChanges, bit 1 flags the left channel and bit 2 flags the right
    * one, or the second interleaved point in shellac mode.
    */
   private static int[] mLsamples;
   private static int[] mRsamples;
   private static byte[] mChanges;
   private static int[] mLfixed;
   private static int[] mRfixed;
   private static int[] mLinfo;
   private static int[] mRinfo;

   /**
    * Colours for the selection background, the red change ticks and the progress bar.
    */
   private static Color mHiLight = new Color(220, 220, 220);
   private static Color mLightRed = new Color(236, 160, 160);
   private static Color mProgressColor = new Color(160, 160, 236);

   private SeldeVia mSeldeVia;
   private Process mProcess;
   private SoundBar mSoundBar;

   private Image mBufferImage;
   private Graphics mBufferGraphics = null;
   // panel and sub-panels:
   private int mWidth = 0;
   /**
    * Together with mWidth, this is the panel size seen at the last paint; a mismatch makes
    * paintPanel recompute the band geometry and rebuild the image.
    */
   private int mHeight = 0;
   /**
    * The left band runs from mLeftTop to mLeftBottom with its zero line at mLeftAxis, and the
    * right band mirrors it at the bottom. The strip between mLeftBottom and mRightTop holds the
    * progress bar and the status text.
    */
   private int mLeftTop;
   private int mLeftAxis;
   private int mLeftBottom;
   private int mRightTop;
   private int mRightAxis;
   private int mRightBottom;
   // drawing parameters:
   private int mAmplitude;
   /**
    * The pixel height that the peak of the visible samples maps to; it is smaller than mAmplitude,
    * so louder samples still have room before clamping.
    */
   private int mLimit;
   /**
    * Frames per pixel column. In shellac mode each frame gives two interleaved points, so a pixel
    * covers half as many frames.
    */
   private int mHorizontalScale = 1;
   // internal buffer data:
   private int mBufferLength;
   /**
    * Frame positions are ANDed with this mask to index the sample and change arrays.
    */
   private int mBufferMask;
   /**
    * mStereo is true only when the data is neither mono nor shellac. In shellac mode both channels
    * are drawn as one interleaved trace in the left band.
    */
   private boolean mStereo = true;
   private boolean mShellac;
   /**
    * Filter state handed to Utilities.filterStep for each shellac point; it carries over from one
    * point to the next and between paints.
    */
   private int[] mFilter = new int[10];
   // display data:
   private int mDisplayFrame;
   private int mDisplayLength;
   /**
    * Selection starts saved by the last Fix, which processUndoButton passes to undoSamples.
    * setManualRepair and a pause reset them to zero.
    */
   private int mFirstFixedLeft;
   private int mFirstFixedRight;
   /**
    * Time text from IOStream.frameTime, possibly followed by a repair rate such as " - (1/2100)".
    */
   private String mTime = "";
   // progress data:
   private boolean mProgressMode;
   /**
    * Fraction of the progress bar width to fill, normally 0 to 1.
    */
   private double mProgressFract;
   private boolean mStatsMode;
   /**
    * Stats shown at the end of processing; mTotal of zero is displayed as "Aborted".
    */
   private int mTotal;
   private int mLeft;
   private int mRight;
   // selection data:
   private boolean mAtPause;
   /**
    * The quick-start step, which only rises (see setStage); while it is below 5, paint shows the
    * quick-start text instead of the waveform.
    */
   private int mStage = 1;
   private int mActiveState;
   /**
    * While true, the next edge move on that channel collapses the selection to an empty span at
    * the new edge instead of stretching it. adjustSelection clears the flag after the first move.
    */
   private boolean mFirstClickL;
   private boolean mFirstClickR;

   /**
    * The first frame at the left edge. It uses mDisplayLength from the last paint, so it is stale
    * until the panel has been painted at its current size and scale.
    */
   public int getDisplayOffset()
   {
      return mDisplayFrame - mDisplayLength / 2;
   }

   public int getDisplayLength()
   {
      return mDisplayLength;
   }

   public int getDisplayFrame()
   {
      return mDisplayFrame;
   }

   public void setDisplayFrame(int frame)
   {
      mDisplayFrame = frame;
   }

   /**
    * Math.max keeps the stage from going back: a call with 2 after 3 leaves it at 3.
    */
   public void setStage(int stage)  // for Quick Start help
   {
      mStage = Math.max(stage, mStage);
   }

   /**
    * Stores the array references themselves, so later changes by either side are seen by both. The
    * panel starts in progress mode with selection OFF until setDisplayData enables it.
    */
   public Display(SeldeVia seldeVia, int[] lsamples, int[] rsamples, byte[] changes,
      int[] lfixed, int[] rfixed, int[] linfo, int[] rinfo)
   {
      mSeldeVia = seldeVia;
      setBackground(Color.white);

      mLsamples = lsamples;
      mRsamples = rsamples;
      mChanges = changes;
      mLfixed = lfixed;
      mRfixed = rfixed;
      mLinfo = linfo;
      mRinfo = rinfo;

      mProgressMode = true;
      mActiveState = OFF;
      mFirstClickL = true;
      mFirstClickR = true;
      mProgressFract = 0.;
      mStatsMode = false;

      addMouseListener(this);
   }

   public void setSoundBar(SoundBar soundbar)
   {
      mSoundBar = soundbar;
   }

   /**
    * Must run before the waveform is drawn, since paintPanel, setHorizontalScale and the selection
    * code call mProcess. mono or shellac each switch off the right-channel band.
    */
   public void setProcessData(Process process, int bufferLength, int bufferMask,
      boolean mono, boolean shellac)
   {
      mProcess = process;
      mBufferLength = bufferLength;
      mBufferMask = bufferMask;
      mStereo = !mono && !shellac;
      mShellac = shellac;
   }

   // routines for mouse operations:

   public void mouseEntered(MouseEvent e)
   {
   }

   public void mouseExited(MouseEvent e)
   {
   }

   public void mouseReleased(MouseEvent e)
   {
   }

   public void mouseClicked(MouseEvent e)
   {
   }

   /**
    * A press with state ON first resets both first-click flags, so it starts a fresh selection.
    * The band is chosen by y: above mLeftBottom means left, and below mRightTop in stereo means
    * right. Otherwise mActiveState keeps its value, and the branches below act only if it is
    * already LEFT or RIGHT.
    */
   public void mousePressed(MouseEvent e)
   {
   // mouse selection of samples:

      if (mActiveState == ON)
      {
         mFirstClickL = true;
         mFirstClickR = true;
         mSeldeVia.enableFix();
      }
      if (mActiveState != OFF)
      {
         if (e.getPoint().y < mLeftBottom)
            // left channel active
         {
            mActiveState = LEFT;
         }
         else if (mStereo && e.getPoint().y > mRightTop)
            // right channel active
         {
            mActiveState = RIGHT;
         }

         // Converts the x pixel to a frame. For example, with frame 10000, length 800 and scale 1,
         // the offset is 9600 and x = 100 gives 9700. In shellac mode with scale 2 the length is
         // 800 and x = 100 adds 100 * 2 / 2 = 100.
         int pos = mDisplayFrame - mDisplayLength / 2;
         if (mShellac)
         {
            pos += e.getPoint().x * mHorizontalScale / 2;
         }
         else
         {
            pos += e.getPoint().x * mHorizontalScale;
         }

         boolean shift = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
         boolean cntrl = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
         boolean lButton = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
         boolean rButton = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
         // Shift-click undoes a repair, but only within 10 pixels of a band's top or bottom edge,
         // where the red change ticks are drawn. A failed undo only beeps.
         if (shift)
         {
         // undo samples
            if (mHorizontalScale > 1 && mSeldeVia.getShowUndoAlert())
            {  // generate warning about reliability
               Alert alrt = new Alert(mSeldeVia,
                  "Undo will not work reliably at higher scale settings", true);
               if ((alrt.getDialogResponse() & Alert.DONT_SHOW) != 0)
               {
                  mSeldeVia.setShowUndoAlert(false);
               }
            }

            if (mActiveState == LEFT && (e.getPoint().y < mLeftTop + 10
               || e.getPoint().y > mLeftBottom - 10))
            {
               boolean undoFound;
               if (mShellac)
               {
                  // In shellac mode the same frame is passed for both channels; otherwise the
                  // channel not clicked gets 0.
                  undoFound = mProcess.undoSamples(pos, pos);
               }
               else
               {
                  undoFound = mProcess.undoSamples(pos, 0);
               }
               if (undoFound)
               {
                  mSeldeVia.enableFix();
                  setManualRepair(false);
                  mSoundBar.refresh(true);
               }
               else
               {
                  Toolkit.getDefaultToolkit().beep();
               }
            }
            if (mActiveState == RIGHT && (e.getPoint().y < mRightTop + 10
               || e.getPoint().y > mRightBottom - 10))
            {
               boolean undoFound = mProcess.undoSamples(0, pos);
               if (undoFound)
               {
                  mSeldeVia.enableFix();
                  setManualRepair(false);
                  mSoundBar.refresh(true);
               }
               else
               {
                  Toolkit.getDefaultToolkit().beep();
               }
            }
         }

         else if (!cntrl && lButton)
         {
         // left button only
            if (mActiveState == LEFT)
            {
               if (mShellac)
               {
                  adjustSelection(FIRST_LEFT, 2 * (pos - mLinfo[0]));
               }
               else
               {
                  adjustSelection(FIRST_LEFT, pos - mLinfo[0]);
               }
            }
            if (mActiveState == RIGHT)
            {
               adjustSelection(FIRST_RIGHT, pos - mRinfo[0]);
            }
         }

         else if (rButton || cntrl && lButton)
         {
         // right button (or equivalent) only
            if (mActiveState == LEFT)
            {
               if (mShellac)
               {
                  adjustSelection(NEXT_LEFT, 2 * (pos - mLinfo[1]));
               }
               else
               {
                  adjustSelection(NEXT_LEFT, pos - mLinfo[1]);
               }
            }
            if (mActiveState == RIGHT)
            {
               adjustSelection(NEXT_RIGHT, pos - mRinfo[1]);
            }
         }
      }
   }

   /**
    * Returns false only for a left or right arrow when no edge can be moved: the state is not a
    * FIRST_ or NEXT_ value, or neither channel has a selection and no first click is pending. Any
    * other key returns true, even when nothing changes.
    */
   public boolean processKeyPressed(KeyEvent e)
   // receives all keyboard input for selection of samples
   {
   // moves end of selection:

      if (e.getKeyCode() == KeyEvent.VK_LEFT)
      // <- key pressed
      {
         // Each arrow press moves the active edge by one point through adjustSelection.
         // selectionChanged beeps and keeps the edge when the move would leave the allowed range.
         if ((mActiveState == FIRST_LEFT || mActiveState == NEXT_LEFT) &&
            (mLinfo[1] > mLinfo[0] || mRinfo[1] > mRinfo[0] || mFirstClickL))
         {
         // left channel active
            adjustSelection(mActiveState, -1);
         }
         else if ((mActiveState == FIRST_RIGHT || mActiveState == NEXT_RIGHT) &&
            (mLinfo[1] > mLinfo[0] || mRinfo[1] > mRinfo[0] || mFirstClickR))
         {
         // right channel active
            adjustSelection(mActiveState, -1);
         }
         else
         {
         // invalid state
            return false;
         }
      }

      if (e.getKeyCode() == KeyEvent.VK_RIGHT)
      // -> key pressed
      {
         if ((mActiveState == FIRST_LEFT || mActiveState == NEXT_LEFT) &&
            (mLinfo[1] > mLinfo[0] || mRinfo[1] > mRinfo[0] || mFirstClickL))
         {
         // left channel active
            adjustSelection(mActiveState, 1);
         }
         else if ((mActiveState == FIRST_RIGHT || mActiveState == NEXT_RIGHT) &&
            (mLinfo[1] > mLinfo[0] || mRinfo[1] > mRinfo[0] || mFirstClickR))
         {
         // right channel active
            adjustSelection(mActiveState, 1);
         }
         else
         {
         // invalid state
            return false;
         }
      }

   // moves beginning of selection:

      if (e.getKeyCode() == KeyEvent.VK_DOWN &&
         (mActiveState == FIRST_LEFT || mActiveState == NEXT_LEFT ||
         mActiveState == FIRST_RIGHT || mActiveState == NEXT_RIGHT))
      // down key pressed
      {
         // The down key steps the active edge through start-left, end-left, start-right, end-right
         // and back to start-left, skipping edges of empty selections. If FIRST_LEFT has no left
         // selection in mono, it stays unchanged.
         boolean leftActive = mLinfo[1] > mLinfo[0];
         boolean rightActive = mRinfo[1] > mRinfo[0] && mStereo;

         if (mActiveState == FIRST_LEFT)
         {
            if (leftActive)
            {
               mActiveState = NEXT_LEFT;
            }
            else if (mStereo)
            {
               mActiveState = FIRST_RIGHT;
            }
         }
         else if (mActiveState == NEXT_LEFT)
         {
            if (rightActive)
            {
               mActiveState = FIRST_RIGHT;
            }
            else
            {
               mActiveState = FIRST_LEFT;
            }
         }
         else if (mActiveState == FIRST_RIGHT)
         {
            if (rightActive)
            {
               mActiveState = NEXT_RIGHT;
            }
            else
            {
               mActiveState = FIRST_LEFT;
            }
         }
         else if (mActiveState == NEXT_RIGHT)
         {
            if (leftActive)
            {
               mActiveState = FIRST_LEFT;
            }
            else
            {
               mActiveState = FIRST_RIGHT;
            }
         }
         repaint();
      }

      if (e.getKeyCode() == KeyEvent.VK_UP &&
         (mActiveState == FIRST_LEFT || mActiveState == NEXT_LEFT ||
         mActiveState == FIRST_RIGHT || mActiveState == NEXT_RIGHT))
      // up key pressed
      {
         // The up key walks the same cycle as the down key in reverse. For example, with both
         // channels selected, FIRST_LEFT goes to NEXT_RIGHT.
         boolean leftActive = mLinfo[1] > mLinfo[0];
         boolean rightActive = mRinfo[1] > mRinfo[0] && mStereo;

         if (mActiveState == FIRST_LEFT)
         {
            if (rightActive)
            {
               mActiveState = NEXT_RIGHT;
            }
            else
            {
               mActiveState = NEXT_LEFT;
            }
         }
         else if (mActiveState == NEXT_LEFT)
         {
            if (leftActive)
            {
               mActiveState = FIRST_LEFT;
            }
            else if (mStereo)
            {
               mActiveState = FIRST_RIGHT;
            }
         }
         else if (mActiveState == FIRST_RIGHT)
         {
            if (leftActive)
            {
               mActiveState = NEXT_LEFT;
            }
            else
            {
               mActiveState = NEXT_RIGHT;
            }
         }
         else if (mActiveState == NEXT_RIGHT)
         {
            if (rightActive)
            {
               mActiveState = FIRST_RIGHT;
            }
            else
            {
               mActiveState = FIRST_LEFT;
            }
         }
         repaint();
      }

      return true;
   }

   /**
    * Centres the view on the selection start (the earlier start when both channels are selected),
    * or on mLinfo[0] at a pause. With no selection the centre is left as it is. Clearing the
    * first-click flags keeps the existing span so its edges can be stretched. setDisplayData then
    * sets mActiveState again from the selections.
    */
   public void setManualRepair(boolean atPause)
   // set up selection parameters for manual repair mode
   {
      if (atPause)
      // at pause
      {
         mDisplayFrame = mLinfo[0];
      }
      else if (mLinfo[1] > mLinfo[0] && mRinfo[1] > mRinfo[0])
      // click in both channels:
      {
         mDisplayFrame = Math.min(mLinfo[0], mRinfo[0]);
      }
      else if (mLinfo[1] > mLinfo[0])
      // click in left channel only:
      {
         mDisplayFrame = mLinfo[0];
      }
      else if (mRinfo[1] > mRinfo[0])
      // click in right channel only:
      {
         mDisplayFrame = mRinfo[0];
      }

      mActiveState = OFF;
      mFirstClickL = false;
      mFirstClickR = false;
      mFirstFixedLeft = 0;
      mFirstFixedRight = 0;

      setDisplayData(mDisplayFrame, atPause);
   }

   /**
    * At a pause every selection collapses to an empty span at frame, and both first-click flags
    * are set again.
    */
   public void setDisplayData(int frame, boolean atPause)
   // set up display parameters for manual repair mode
   {
      if (atPause)
      {
      // at pause:

         mLinfo[0] = frame;
         mLinfo[1] = frame;
         mRinfo[0] = frame;
         mRinfo[1] = frame;
         mFirstFixedLeft = 0;
         mFirstFixedRight = 0;
         mActiveState = OFF;
         mFirstClickL = true;
         mFirstClickR = true;
      }
      mDisplayFrame = frame;
      mAtPause = atPause;

      // In shellac mode the frame is doubled, matching the two interleaved points per frame used
      // elsewhere.
      if (mSeldeVia.getShellac())
      {
         mTime = IOStream.frameTime(2 * frame);
      }
      else
      {
         mTime = IOStream.frameTime(frame);
      }

      // Repaired values are rebuilt only when the selection is non-empty, starts past frame 0 and
      // info[2] is nonzero. The Fix action is enabled for any non-empty selection that starts past
      // 0.
      if (mLinfo[1] > mLinfo[0] && mLinfo[0] != 0)
      {
      // left channel to be repaired
         if (mLinfo[2] != 0)
         {
            repairData(mLsamples, mLinfo, mLfixed);
         }
         mSeldeVia.enableFix();
      }
      if (mRinfo[1] > mRinfo[0] && mRinfo[0] != 0)
      {
      // right channel to be repaired
         if (mRinfo[2] != 0)
         {
            repairData(mRsamples, mRinfo, mRfixed);
         }
         mSeldeVia.enableFix();
      }

      mProgressMode = false;
      // The left start becomes the active edge when the left channel has a selection, otherwise
      // the right start. With no selection the state is ON, so the next mouse press starts one.
      if (mLinfo[1] > mLinfo[0])
      {
         mActiveState = FIRST_LEFT;
      }
      else if (mRinfo[1] > mRinfo[0])
      {
         mActiveState = FIRST_RIGHT;
      }
      else
      {
         mActiveState = ON;
      }

      repaint();
   }

   /**
    * Without a process the scale is only stored. Otherwise minFrame is the lowest centre that
    * keeps the left edge inside the buffered data: half the view in frames (halved again in
    * shellac mode) plus the oldest frame still held. For example, scale 4, width 800, 100000
    * frames and a buffer of 65536 give 1600 + 34464 = 36064.
    */
   public void setHorizontalScale(int hs)
   // set horizontal scale factor
   {
      if (mProcess == null)
      {
         mHorizontalScale = hs;
         return;
      }

      int minFrame = hs * mWidth / 2;
      if (mShellac)
      {
      // for interleaved data in shellac mode
         minFrame /= 2;
      }
      minFrame += mProcess.getFrameCount() - mProcess.getBufferLength();

      mHorizontalScale = hs;
      if (mDisplayFrame < minFrame)
      {
         setDisplayData(minFrame, false);
      }
      else
      {
         repaint();
      }
      mSoundBar.showPosition(mDisplayFrame, false);
   }

   /**
    * A negative autoRepair allows a selection of any size. Otherwise both channel selections must
    * be at most autoRepair frames, or the method returns false without doing anything.
    */
   public boolean processFixButton(int autoRepair)
   {
      if (autoRepair < 0 || mLinfo[1] - mLinfo[0] <= autoRepair &&
         mRinfo[1] - mRinfo[0] <= autoRepair)
      {
      // repair allowed:

         int ff = mDisplayFrame - mDisplayLength / 2 + 4 * mHorizontalScale;
         // The visible frame range, inset by 4 pixels' worth of frames on each side. For example,
         // frame 10000, length 800 and scale 1 give 9604 to 10396. Each channel must be empty or
         // overlap this range for the repair to go ahead.
         int lf = mDisplayFrame + mDisplayLength / 2 - 4 * mHorizontalScale;

         if ((mLinfo[1] <= mLinfo[0] ||
            mLinfo[0] <= lf && mLinfo[1] >= ff) &&
            (mRinfo[1] <= mRinfo[0] ||
            mRinfo[0] <= lf && mRinfo[1] >= ff))
         {
         // repair visible in display
            if (mLinfo[1] > mLinfo[0])
            {
               // Saves the starts so that processUndoButton can undo this fix; a channel with no
               // selection keeps its previous value.
               mFirstFixedLeft = mLinfo[0];
            }
            if (mRinfo[1] > mRinfo[0])
            {
               mFirstFixedRight = mRinfo[0];
            }
            mProcess.fixSamples();

            setDisplayData(mDisplayFrame, false);
            mSoundBar.refresh(true);
            return true;
         }

         else
         // sample area being changed is not visible
         {
            Toolkit.getDefaultToolkit().beep();
            // When the repair would be off screen, the user may abandon it: the OK answer
            // ("Abandon") collapses the selection through the pause path of setDisplayData. Either
            // answer returns false.
            Alert alrt = new Alert(mSeldeVia,
               "Abandon obscured repair in progress?", "No", "Abandon");
            if ((alrt.getDialogResponse() & Alert.OK) != 0)
            {
               setDisplayData(mDisplayFrame, true);
            }
         }
      }

      return false;
   }

   public void processUndoButton()
   {
      // Uses the starts saved by the last fix, or zero after setManualRepair or a pause.
      // setManualRepair then re-centres the view and resets the selection state.
      mProcess.undoSamples(mFirstFixedLeft, mFirstFixedRight);
      mSeldeVia.enableFix();
      setManualRepair(false);
      mSoundBar.refresh(true);
   }

   /**
    * mProgressFract is frame / totalLoop; for example, 50000 of 200000 fills a quarter of the bar.
    * The panel is painted at once through getGraphics rather than by scheduling a repaint.
    */
   public void showProgress(int frame, int totalFrames, int totalLoop, int leftFixes,
      int rightFixes)
   // display progress at frame during automatic repair
   {
      mProgressMode = true;
      mProgressFract = frame;
      mProgressFract /= totalLoop;

      if (frame < totalFrames)
      {
         if (mShellac)
         {
            mTime = IOStream.frameTime(2 * frame);
         }
         else
         {
            mTime = IOStream.frameTime(frame);
         }
         // The rate is "1/N", where N is frames per fix rounded to the nearest integer, with the
         // frame count capped at the buffer length. For example, 44100 frames with 21 left fixes
         // gives 1/2100. Shellac mode uses twice the frame count over the sum of both channels'
         // fixes.
         frame = Math.min(frame, mBufferLength);

         if (mShellac)
         {
            if (leftFixes + rightFixes != 0)
            {
               mTime = mTime + " - (1/" + (int)(2. * frame / (leftFixes + rightFixes)
                  + .5) + ")";
            }
         }
         else if (!mStereo)
         {
            if (leftFixes != 0)
            {
               mTime = mTime + " - (1/" + (int)(1. * frame / leftFixes + .5) + ")";
            }
         }
         else if (leftFixes != 0 && rightFixes != 0)
         {
            mTime = mTime + " - (1/" + (int)(1. * frame / leftFixes + .5) +
               ", 1/" + (int)(1. * frame / rightFixes + .5) + ")";
         }
         else if (leftFixes != 0 && rightFixes == 0)
         {
            mTime = mTime + " - (1/" + (int)(1. * frame / leftFixes + .5) +
               ", - )";
         }
         else if (leftFixes == 0 && rightFixes != 0)
         {
            mTime = mTime + " - ( - , 1/" + (int)(1. * frame / rightFixes + .5) +
               ")";
         }
      }
      else
      {
         if (mShellac)
         {
            mTime = IOStream.frameTime(2 * totalFrames);
         }
         else
         {
            mTime = IOStream.frameTime(totalFrames);
         }
      }

      Graphics g = getGraphics();
      paintPanel(g);
      g.dispose();
   }

   /**
    * On the first call an image of the panel size is created. If memory runs out the error is
    * swallowed and mBufferGraphics stays null, so the next call tries again. The view centre
    * becomes frameCount - bufferOffset from the process. mSoundBar must already be set.
    */
   public void resetDisplay(boolean resetProgress)
   {
      if (mBufferGraphics == null)
      {
      // first call to panel
         try
         {
            mBufferImage = createImage(getSize().width, getSize().height);
            mBufferGraphics = mBufferImage.getGraphics();
         }
         catch (OutOfMemoryError e)
         {
         }
         repaint();
      }

      if (resetProgress)
      // start of processing
      {
         mProgressMode = true;
         mProgressFract = 0.;
      }
      if (mProcess == null)
      {
         mDisplayFrame = 0;
      }
      else
      {
         mDisplayFrame = mProcess.getFrameCount() - mProcess.getBufferOffset();
      }
      mStatsMode = false;
      mActiveState = OFF;
      mFirstClickL = true;
      mFirstClickR = true;
      repaint();
      mSoundBar.refresh(true);
   }

   /**
    * Stats are drawn by the next paint only: paintPanel then switches stats mode off and resets
    * mStereo and mShellac. setProcessData must therefore run again before the next file.
    */
   public void showStats(int total, int left, int right)
   // show stats at end of processing
   {
      mProgressMode = false;
      mStatsMode = true;
      mTotal = total;
      mLeft = left;
      mRight = right;
      repaint();
   }

   public void paint(Graphics g)
   // override of Panel paint()
   {
      // Stages 1 to 4 show the quick-start text; once the stage reaches 5 the waveform panel is
      // painted.
      if (mStage < 5)
         // processing not yet started; show quick start
      {
         paintQuickStart(g);
      }
      else
      {
         invalidate();
         paintPanel(g);
      }
   }

   private void paintQuickStart(Graphics g)
   // draw panel display for start up
   {
      g.setColor(SeldeVia.fillColor);
      g.fillRect(0, 0, getSize().width, getSize().height);

      g.setColor(Color.black);
      g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);

      g.setColor(Color.darkGray);
      g.drawString("Quick Start - for more information, see the manual " +
         mSeldeVia.getManString() + ".", 50, 25);

      // The current step is drawn in blue and later steps in black. Finished steps keep the colour
      // already set, which is dark gray. For example, stage 3 draws steps 1 and 2 in dark gray,
      // step 3 in blue and step 4 in black.
      if (mStage == 1)
      {
         g.setColor(Color.blue);
      }
      g.drawString("1: To start processing, click the \"Select\" button or press \"S\" " +
         "on the keyboard.",
         35, 50);

      if (mStage < 2)
      {
         g.setColor(Color.black);
      }
      else if (mStage == 2)
      {
         g.setColor(Color.blue);
      }
      g.drawString(
         "2: When the \"Select sound file to process\" dialog appears, choose and open " +
         "the file to be processed.",
         35, 70);

      if (mStage < 3)
      {
         g.setColor(Color.black);
      }
      else if (mStage == 3)
      {
         g.setColor(Color.blue);
      }
      g.drawString(
         "3: Using the \"Name new sound file\" dialog, set the name and location for " +
         "the new file, then save.",
         35, 90);

      if (mStage < 4)
      {
         g.setColor(Color.black);
      }
      else if (mStage == 4)
      {
         g.setColor(Color.blue);
      }
      g.drawString(
         "4: Click \"Start\", or press \"S\", to commence (after adjusting the settings " +
         "and options, if desired).", 35, 110);

      g.setColor(Color.darkGray);
      g.drawString(
         "To use the installed default settings, click the \"Settings\" button.", 50, 135);
      g.drawString(
         "For semi-automatic or manual operation, move the \"Auto Declick\" slider to " +
         "the left.", 50, 155);
      g.drawString(
         "For stereo files of mono source material, check the \"Mono\" box.", 50, 175);
      g.drawString(
         "Files in mono format are processed automatically to mono format.", 50, 195);
   }

   /**
    * Draws in order: background, mode label, selection highlight, axes, change ticks, samples,
    * repaired values in blue, then the progress strip and text, and finally the borders. Later
    * items draw over earlier ones.
    */
   private void paintPanel(Graphics g)
   {
      double rScale = 0.;
      int leftDb = 0;
      int rightDb = 0;

      if (mWidth != getSize().width || mHeight != getSize().height)
      {
         mWidth = getSize().width;
         mHeight = getSize().height;

         g.setColor(getBackground());
         g.fillRect(0, 0, mWidth, mHeight);

         // Example for a height of 200: the amplitude is 181 / 4 = 45 and the limit is 182 / 6 =
         // 30. The left band is 0 to 90 with its axis at 45, and the right band is 109 to 199 with
         // its axis at 154.
         mAmplitude = (mHeight - 19) / 4;
         mLimit = (mHeight - 18) / 6;
         mLeftTop = 0;
         mLeftAxis = mAmplitude;
         mLeftBottom = 2 * mAmplitude;
         mRightTop = mHeight - 2 * mAmplitude - 1;
         mRightAxis = mHeight - mAmplitude - 1;
         mRightBottom = mHeight - 1;

         try
         {
            if (mBufferGraphics != null)
               mBufferGraphics.dispose();
            // The image is rebuilt at the new size; if memory runs out it stays as before.
            mBufferImage = createImage(mWidth, mHeight);
            mBufferGraphics = mBufferImage.getGraphics();
         }
         catch (OutOfMemoryError e)
         {
         }
      }

      if (mShellac)
      {
         // With width 800 and scale 2, the view spans 1600 frames, or 800 in shellac mode.
         mDisplayLength = mWidth * mHorizontalScale / 2;
      }
      else
      {
         mDisplayLength = mWidth * mHorizontalScale;
      }
      int currOffset = mDisplayFrame - mDisplayLength / 2;

   // fill background and draw channel separators:

      g.setColor(getBackground());
      g.fillRect(0, 0, mWidth, mHeight);

      // In mono and shellac modes the right band carries no samples, so it shows the mode name
      // instead.
      if (!mStatsMode)
      {
         if (mShellac)
         {
            g.setColor(Color.red);
            int sw = g.getFontMetrics().stringWidth("Shellac (78) Mode");
            g.drawString("Shellac (78) Mode", (mWidth - sw) / 2, mRightAxis - mAmplitude / 3);
         }
         else if (!mStereo)
         {
            g.setColor(Color.red);
            int sw = g.getFontMetrics().stringWidth("Mono Mode");
            g.drawString("Mono Mode", (mWidth - sw) / 2, mRightAxis - mAmplitude / 3);
         }
      }

      // The waveform is drawn only outside progress mode and once a process is set.
      if (!mProgressMode && mProcess != null)
      {
      // draw selection area:

         int displayLength = mProcess.getFrameCount() - currOffset;
         displayLength = Math.min(displayLength, mDisplayLength);
         if (mShellac)  // interleaved data
         {
            displayLength *= 2;
         }

         g.setColor(mHiLight);
         int ix1;
         int ix2;
         if (mShellac)
         {
            // In shellac mode, the two channels' starts add up to exactly the interleaved index
            // set by selectionChanged. For example, right start 9700 and left start 9701 sum to
            // 19401. Dividing by the scale gives the pixel.
            ix1 = Math.max((mLinfo[0] + mRinfo[0] - 2 * currOffset) / mHorizontalScale, 0);
            ix2 = Math.min(mLinfo[1] + mRinfo[1] - 2 * currOffset, displayLength) /
               mHorizontalScale;
         }
         else
         {
            ix1 = Math.max((mLinfo[0] - currOffset) / mHorizontalScale, 0);
            ix2 = Math.min(mLinfo[1] - currOffset, displayLength) / mHorizontalScale;
         }
         g.fillRect(ix1, mLeftTop + 1, ix2 - ix1, 2 * mAmplitude - 1);
         g.setColor(Color.gray);
         // A gray line marks the active edge: the start for FIRST_ states and at a pause, the end
         // for NEXT_ states.
         if (mActiveState == FIRST_LEFT || mAtPause)
            // before start of selection
         {
            g.drawLine(ix1, mLeftTop, ix1, mLeftBottom);
         }
         if (mActiveState == NEXT_LEFT)
            // after end of selection
         {
            g.drawLine(ix2, mLeftTop, ix2, mLeftBottom);
         }

         if (mStereo)
         {
            g.setColor(mHiLight);
            ix1 = Math.max((mRinfo[0] - currOffset) / mHorizontalScale, 0);
            ix2 = Math.min(mRinfo[1] - currOffset, displayLength) / mHorizontalScale;
            g.fillRect(ix1, mRightTop + 1, ix2 - ix1, 2 * mAmplitude - 1);
            g.setColor(Color.gray);
            if (mActiveState == FIRST_RIGHT || mAtPause)
               // before start of selection
            {
               g.drawLine(ix1, mRightTop, ix1, mRightBottom);
            }
            if (mActiveState == NEXT_RIGHT)
               // after end of selection
            {
               g.drawLine(ix2, mRightTop, ix2, mRightBottom);
            }
         }

         g.setColor(Color.darkGray);
         g.drawLine(0, mLeftAxis, mWidth - 1, mLeftAxis);
         g.drawLine(0, mRightAxis, mWidth - 1, mRightAxis);

         g.setColor(mLightRed);
         // Walks interleaved or sample positions from the view start. Flag bit 1 draws a 10-pixel
         // red tick at the top and bottom of the left band. Bit 2 goes on the next interleaved
         // point in the same band in shellac mode, or into the right band in stereo.
         int ix = mHorizontalScale - 1;
         int iOff = currOffset - 1;
         while (ix < displayLength - mHorizontalScale)
         {
            ix++;
            iOff++;
            ix1 = ix / mHorizontalScale;

            if ((mChanges[iOff & mBufferMask] & 1) != 0)
            {
               g.drawLine(ix1, mLeftTop + 1, ix1, mLeftTop + 10);
               g.drawLine(ix1, mLeftBottom - 1, ix1, mLeftBottom - 10);
            }

            if (mShellac)
            {
               ix++;
               ix1 = ix / mHorizontalScale;
               if ((mChanges[iOff & mBufferMask] & 2) != 0)
               {
                  g.drawLine(ix1, mLeftTop + 1, ix1, mLeftTop + 10);
                  g.drawLine(ix1, mLeftBottom - 1, ix1, mLeftBottom - 10);
               }
            }
            else if (mStereo && (mChanges[iOff & mBufferMask] & 2) != 0)
            {
               g.drawLine(ix1, mRightTop + 1, ix1, mRightTop + 10);
               g.drawLine(ix1, mRightBottom - 1, ix1, mRightBottom - 10);
            }
         }

         // With auto scale, the visible peak is mapped to mLimit pixels and shown in dB as
         // -round(8.686 * ln(32768 / peak)), which is 20·log10. For example, a peak of 16384 gives
         // -6. Manual scale inverts this: -6 dB gives a peak of about 16400.
         double lScale;
         if (mSeldeVia.getAutoScale())
         {
            double lPeak;
            if (mShellac)
            {
               // Halved back to frames because findPeak walks frames, not interleaved points.
               lPeak = findPeak(mLsamples, mLfixed, mLinfo, currOffset, displayLength / 2);
            }
            else
            {
               lPeak = findPeak(mLsamples, mLfixed, mLinfo, currOffset, displayLength);
            }
            lScale = mLimit / lPeak;
            leftDb = -(int)(8.686 * Math.log(32768. / lPeak) + .5);
            mSeldeVia.setLeftScale(leftDb);

            if (mStereo)
            {
               double rPeak = findPeak(mRsamples, mRfixed, mRinfo, currOffset, displayLength);
               rScale = mLimit / rPeak;
               rightDb = -(int)(8.686 * Math.log(32768. / rPeak) + .5);
               mSeldeVia.setRightScale(rightDb);
            }
         }
         else
         {
            leftDb = mSeldeVia.getLeftScale();
            double lPeak = Math.exp(leftDb / 8.686) * 32768.;
            lScale = mLimit / lPeak;

            if (mStereo)
            {
               rightDb = mSeldeVia.getRightScale();
               double rPeak = Math.exp(rightDb / 8.686) * 32768.;
               rScale = mLimit / rPeak;
            }
         }

         // draw the samples:

         g.setColor(Color.darkGray);
         ix = 0;
         // Each step joins the previous point to the next, clamped to ±mLeftAxis, which equals
         // mAmplitude, the half height of either band. The trace turns red at the selection start,
         // so the original samples being replaced show in red, and turns dark gray again at the
         // end.
         int i2 = mLsamples[currOffset & mBufferMask];
         if (mShellac)
         {
            // Shellac samples are passed through the filter before scaling.
            i2 = Utilities.filterStep(i2, mFilter);
         }
         i2 = Math.max(Math.min((int)(lScale * i2), mLeftAxis), -mLeftAxis);
         ix2 = 0;
         iOff = currOffset;
         while (ix < displayLength)
         {
            ix++;
            iOff++;
            int i1 = i2;
            i2 = mLsamples[iOff & mBufferMask];
            if (mShellac)
            {
               i2 = Utilities.filterStep(i2, mFilter);
            }
            i2 = Math.max(Math.min((int)(lScale * i2), mLeftAxis), -mLeftAxis);
            ix1 = ix2;
            ix2 = ix / mHorizontalScale;

            if (iOff == mLinfo[0])
            {
               g.setColor(Color.red);
            }
            if (!mShellac && iOff == mLinfo[1])
            {
               g.setColor(Color.darkGray);
            }

            g.drawLine(ix1, mLeftAxis - i1, ix2, mLeftAxis - i2);

            // In shellac mode the right sample of the same frame is drawn as the next point of the
            // same trace, one position further along.
            if (mShellac)
            {
               ix++;
               i1 = i2;
               i2 = mRsamples[iOff & mBufferMask];
               if (mShellac)
               {
                  i2 = Utilities.filterStep(i2, mFilter);
               }
               i2 = Math.max(Math.min((int)(lScale * i2), mLeftAxis), -mLeftAxis);
               ix1 = ix2;
               ix2 = ix / mHorizontalScale;

               if (iOff == mRinfo[1])
               {
                  g.setColor(Color.darkGray);
               }
               g.drawLine(ix1, mLeftAxis - i1, ix2, mLeftAxis - i2);

               if (iOff == mLinfo[1])
               {
                  g.setColor(Color.darkGray);
               }
            }
         }

         g.setColor(Color.darkGray);
         if (mStereo)
         {
            ix = 0;
            i2 = Math.max(Math.min((int)(rScale * mRsamples[currOffset & mBufferMask]),
               mLeftAxis), -mLeftAxis);
            ix2 = 0;
            iOff = currOffset;
            while (ix < displayLength)
            {
               ix++;
               iOff++;
               int i1 = i2;
               i2 = Math.max(Math.min((int)(rScale * mRsamples[iOff & mBufferMask]),
                  mLeftAxis), -mLeftAxis);
               ix1 = ix2;
               ix2 = ix / mHorizontalScale;

               if (iOff == mRinfo[0])
               {
                  g.setColor(Color.red);
               }
               if (iOff == mRinfo[1])
               {
                  g.setColor(Color.darkGray);
               }
               g.drawLine(ix1, mRightAxis - i1, ix2, mRightAxis - i2);
            }
         }

         // Repaired values are drawn in blue over the original samples.
         if (mShellac)
         {
            if (mLinfo[1] - mLinfo[0] > 0 || mRinfo[1] - mRinfo[0] > 0)
            {
            // draw fixed samples:

               g.setColor(Color.blue);
               int il = 0;
               int ir = 0;
               int i1;
               boolean nextLeft;

               // The merged repaired trace starts with the channel whose interleaved start index
               // is lower. It then alternates between mLfixed and mRfixed for as many points as
               // both selections hold together.
               if (2 * mLinfo[0] < 2 * mRinfo[0] + 1)
               {
                  i2 = Math.max(Math.min((int)(lScale * mLfixed[0]), mLeftAxis), -mLeftAxis);
                  il++;
                  nextLeft = false;
               }
               else
               {
                  i2 = Math.max(Math.min((int)(lScale * mRfixed[0]), mLeftAxis), -mLeftAxis);
                  ir++;
                  nextLeft = true;
               }

               // The x position comes from the interleaved index (the sum of the two starts) plus
               // the step count, divided by the scale.
               ix2 = (mLinfo[0] + mRinfo[0] - 2 * currOffset) / mHorizontalScale;
               for (ix = 1; ix < mLinfo[1] - mLinfo[0] + mRinfo[1] - mRinfo[0]; ix++)
               {
                  i1 = i2;
                  if (nextLeft)
                  {
                     i2 = Math.max(Math.min((int)(lScale * mLfixed[il++]), mLeftAxis), -mLeftAxis);
                     nextLeft = false;
                  }
                  else
                  {
                     i2 = Math.max(Math.min((int)(lScale * mRfixed[ir++]), mLeftAxis), -mLeftAxis);
                     nextLeft = true;
                  }
                  ix1 = ix2;
                  ix2 = (mLinfo[0] + mRinfo[0] + ix - 2 * currOffset)
                     / mHorizontalScale;

                  g.drawLine(ix1, mLeftAxis - i1, ix2, mLeftAxis - i2);
               }
            }
         }

         else  // not shellac mode
         {
            if (mLinfo[1] - mLinfo[0] > 0)
            {
               g.setColor(Color.blue);
               i2 = Math.max(Math.min((int)(lScale * mLfixed[0]), mLeftAxis), -mLeftAxis);
               // Repaired value i belongs to frame mLinfo[0] + i; the right channel below works
               // the same way.
               ix2 = (mLinfo[0] - currOffset) / mHorizontalScale;
               for (int i = 1; i < mLinfo[1] - mLinfo[0]; i++)
               {
                  int i1 = i2;
                  i2 = Math.max(Math.min((int)(lScale * mLfixed[i]), mLeftAxis), -mLeftAxis);
                  ix1 = ix2;
                  ix2 = (mLinfo[0] + i - currOffset) / mHorizontalScale;
                  g.drawLine(ix1, mLeftAxis - i1, ix2, mLeftAxis - i2);
               }
            }
            if (mStereo && mRinfo[1] - mRinfo[0] > 0)
            {
               g.setColor(Color.blue);
               i2 = Math.max(Math.min((int)(rScale * mRfixed[0]), mLeftAxis), -mLeftAxis);
               ix2 = (mRinfo[0] - currOffset) / mHorizontalScale;
               for (int i = 1; i < mRinfo[1] - mRinfo[0]; i++)
               {
                  int i1 = i2;
                  i2 = Math.max(Math.min((int)(rScale * mRfixed[i]), mLeftAxis), -mLeftAxis);
                  ix1 = ix2;
                  ix2 = (mRinfo[0] + i - currOffset) / mHorizontalScale;
                  g.drawLine(ix1, mRightAxis - i1, ix2, mRightAxis - i2);
               }
            }
         }
      }

      // show any time message and progress bar at bottom:

      int wd = g.getFontMetrics().stringWidth(mTime);

      if (mProgressMode)
      {
         g.setColor(getBackground());
         g.fillRect(mWidth - wd - 10, mLeftBottom + 1, wd, mRightTop - mLeftBottom - 1);
      }

      g.setColor(mProgressColor);
      // The bar fills (width - 3) * fraction pixels, for example 200 pixels for a width of 803 at
      // 0.25. It is also drawn outside progress mode, using the last fraction.
      g.fillRect(1, mLeftBottom + 1, (int)((mWidth - 3) * mProgressFract),
         mRightTop - mLeftBottom - 1);

      if (mProgressMode)
      {
         g.setColor(Color.black);
         g.drawString(mTime, mWidth - wd - 10, mRightTop - 4);
      }

      if (!mProgressMode && !mStatsMode)
      // no process in operation:
      {
         g.setColor(Color.black);
         int xpos = 5;
         int ypos = (mLeftBottom + mRightTop) / 2 + 6;

         // The "paused" text is shown on one paint only, because mAtPause is cleared here.
         if (mAtPause)
         {
            mAtPause = false;
            g.drawString("Time: " + mTime + " - paused", xpos, ypos);
         }
         else if (mLinfo[1] == mLinfo[0] && mRinfo[1] == mRinfo[0])
         {
            g.drawString("Time: " + mTime, xpos, ypos);
         }
         else if (mStereo)
         {
            g.drawString(
               "Time: " + mTime + " - samples to fix: " +
               (mLinfo[1] - mLinfo[0]) + " (left) " +
               (mRinfo[1] - mRinfo[0]) + " (right)", xpos, ypos);
         }
         else if (mShellac)
         {
            g.drawString(
               "Time: " + mTime + " - samples to fix: " +
               (mLinfo[1] - mLinfo[0] + mRinfo[1] - mRinfo[0]), xpos, ypos);
         }
         else
         {
            g.drawString(
               "Time: " + mTime + " - samples to fix: " +
               (mLinfo[1] - mLinfo[0]), xpos, ypos);
         }
      }

      if (mStatsMode)
      {
         g.setColor(Color.black);
         int xpos = 5;
         int ypos = (mLeftBottom + mRightTop) / 2 + 6;

         // Rates are total samples per repair, rounded: for example, 441000 with 21 left repairs
         // gives 1/21000.
         if (mTotal == 0)
         {
            g.drawString("Aborted", xpos, ypos);
         }
         else
         {
            if (mStereo)
            {
               if (mLeft == 0 && mRight == 0)
               {
                  g.drawString(
                     "Total samples: " + mTotal + " - repaired: " +
                     mLeft + " (left) " + mRight + " (right)", xpos, ypos);
               }
               else if (mRight == 0 && mLeft != 0)
               {
                  g.drawString(
                     "Total samples: " + mTotal + " - repaired: " +
                     mLeft + " (left) " + mRight + " (right) - (1/" + (int)(1. * mTotal /
                     mLeft + .5) + ", - )", xpos, ypos);
               }
               else if (mRight != 0 && mLeft == 0)
               {
                  g.drawString(
                     "Total samples: " + mTotal + " - repaired: " +
                     mLeft + " (left) " + mRight + " (right) - ( - , 1/" +
                     (int)(1. * mTotal / mRight + .5) + ")", xpos, ypos);
               }
               else
               {
                  g.drawString(
                     "Total samples: " + mTotal + " - repaired: " +
                     mLeft + " (left) " + mRight + " (right) - (1/" +
                     (int)(1. * mTotal / mLeft + .5) + ", 1/" +
                     (int)(1. * mTotal / mRight + .5) + ")", xpos, ypos);
               }
            }
            else if (mShellac)
            {
               if (mLeft + mRight == 0)
               {
                  g.drawString("Total samples: " + mTotal, xpos, ypos);
               }
               else
               {
                  g.drawString(
                     "Total samples: " + mTotal + " - repaired: " +
                     mLeft + " - (1/" + (int)(1. * mTotal /
                     mLeft + .5) + ")", xpos, ypos);
               }
            }
            else
            {
               if (mLeft == 0)
               {
                  g.drawString("Total samples: " + mTotal, xpos, ypos);
               }
               else
               {
                  g.drawString(
                     "Total samples: " + mTotal + " - repaired: " +
                     mLeft + " - (1/" + (int)(1. * mTotal /
                     mLeft + .5) + ")", xpos, ypos);
               }
            }
         }

         // Resets the mode flags after the stats are drawn once, so the stats are not shown again
         // on later paints.
         mStereo = true;
         mShellac = false;
         mStatsMode = false;
      }

      // draw graphics boundaries:

      g.setColor(Color.black);
      // The borders and axes are drawn last, so they sit on top of the samples.
      g.drawRect(0, 0, mWidth - 1, mHeight - 1);
      g.drawLine(0, mLeftBottom, mWidth - 1, mLeftBottom);
      g.drawLine(0, mRightTop, mWidth - 1, mRightTop);

      g.setColor(Color.darkGray);
      g.drawLine(0, mLeftAxis, mWidth - 1, mLeftAxis);
      g.drawLine(0, mRightAxis, mWidth - 1, mRightAxis);
   }

   /**
    * Left edges in shellac mode use the interleaved version, which changes both channels' info
    * arrays; all other edges change one channel. Clearing the first-click flag means only the
    * first move collapses the selection.
    */
   private void adjustSelection(int activeState, int increment)
   // adjust selection for mouse click or arrow keys
   {
      mActiveState = activeState;
      if (activeState == FIRST_LEFT)
      {
         if (mShellac)
         {
            selectionChanged(increment, true, mFirstClickL,
               mLsamples, mLfixed, mLinfo, mRsamples, mRfixed, mRinfo);
         }
         else
         {
            selectionChanged(increment, true, mFirstClickL,
               mLsamples, mLfixed, mLinfo);
         }
         mFirstClickL = false;
      }
      if (activeState == NEXT_LEFT)
      {
         if (mShellac)
         {
            selectionChanged(increment, false, mFirstClickL,
               mLsamples, mLfixed, mLinfo, mRsamples, mRfixed, mRinfo);
         }
         else
         {
            selectionChanged(increment, false, mFirstClickL,
               mLsamples, mLfixed, mLinfo);
         }
         mFirstClickL = false;
      }
      if (activeState == FIRST_RIGHT)
      {
         selectionChanged(increment, true, mFirstClickR,
            mRsamples, mRfixed, mRinfo);
         mFirstClickR = false;
      }
      if (activeState == NEXT_RIGHT)
      {
         selectionChanged(increment, false, mFirstClickR,
            mRsamples, mRfixed, mRinfo);
         mFirstClickR = false;
      }
   }

   /**
    * The edge must stay strictly between minFirst and maxLast, and the span may not exceed
    * MAX_REPAIR. For example, offset 9600, scale 1 and length 800 give minFirst 9602 and maxLast
    * at most 10398. A rejected move beeps and leaves info unchanged.
    */
   private void selectionChanged(int increment, boolean firstBad, boolean firstClick,
      int[] data, int[] fixed, int[] info)
   // for single channel selection change
   {
      int currOffset = mDisplayFrame - mDisplayLength / 2;
      int minFirst = Math.max(currOffset + 2 * mHorizontalScale, 256);
      int maxLast = Math.min(currOffset + mDisplayLength - 2 * mHorizontalScale,
         mProcess.getFrameCount() - Utilities.MAX_SAMPLE);

      if (firstBad)
      {
      // change beginning of selection:

         if (info[0] + increment > minFirst && info[0] + increment < maxLast &&
            info[1] - info[0] - increment <= Utilities.MAX_REPAIR)
         {
            info[0] += increment;
            // On a first click, or when the start passes the end, the end snaps to the start,
            // leaving an empty span at the new point.
            if (info[0] > info[1] || firstClick)
            {
               info[1] = info[0];
            }
            repairData(data, info, fixed);
            repaint();
         }
         else
         {
            Toolkit.getDefaultToolkit().beep();
         }
      }

      else  // change end of selection
      {
         if (info[1] + increment > minFirst && info[1] + increment < maxLast &&
            info[1] + increment - info[0] <= Utilities.MAX_REPAIR)
         {
            info[1] += increment;
            if (info[0] > info[1] || firstClick)
            {
               // The same snapping applies when the end is moved below the start, or on a first
               // click.
               info[0] = info[1];
            }
            repairData(data, info, fixed);
            repaint();
         }
         else
         {
            Toolkit.getDefaultToolkit().beep();
         }
      }
   }

   /**
    * Works in interleaved indexes: 2 * frame for left samples and 2 * frame + 1 for right ones.
    * Both bounds are doubled to match. fb is the first selected index and ng the end index, taken
    * from whichever channels have a selection. With none, both are 2 * rinfo[0].
    */
   private void selectionChanged(int increment, boolean firstBad, boolean firstClick,
      int[] ldata, int[] lfixed, int[] linfo, int[] rdata, int[] rfixed, int[] rinfo)
   // for interleaved (shellac) selection change
   {
      int currOffset = mDisplayFrame - mDisplayLength / 2;
      int minFirst = 2 * Math.max(currOffset + 1, 256);
      int maxLast = 2 * Math.min(currOffset + mDisplayLength - 1,
         mProcess.getFrameCount() - Utilities.MAX_SAMPLE);

      int fb;
      int ng;
      if (linfo[1] > linfo[0] && rinfo[1] > rinfo[0])
      // click in both channels:
      {
         fb = Math.min(2 * linfo[0], 2 * rinfo[0] + 1);
         ng = Math.min(2 * linfo[1], 2 * rinfo[1] + 1);
      }
      else if (linfo[1] > linfo[0])
      // click in left channel only:
      {
         fb = 2 * linfo[0];
         ng = 2 * linfo[1] - 1;
      }
      else if (rinfo[1] > rinfo[0])
      // click in right channel only:
      {
         fb = 2 * rinfo[0] + 1;
         ng = 2 * rinfo[1];
      }
      else
      {
         fb = 2 * rinfo[0];
         ng = fb;
      }

      if (firstBad)
      // changing beginning of selection
      {
         // The same range, length and snapping rules as the single-channel version, applied to
         // interleaved indexes.
         if (fb + increment > minFirst && fb + increment < maxLast &&
            ng - fb - increment <= Utilities.MAX_REPAIR)
         {
            fb += increment;
            if (fb > ng || firstClick)
            {
               ng = fb;
            }
         }
         else
         {
            Toolkit.getDefaultToolkit().beep();
            return;
         }
      }
      else
      // changing end of selection
      {
         if (ng + increment > minFirst && ng + increment < maxLast &&
            ng + increment - fb <= Utilities.MAX_REPAIR)
         {
            ng += increment;
            if (fb > ng || firstClick)
            {
               fb = ng;
            }
         }
         else
         {
            Toolkit.getDefaultToolkit().beep();
            return;
         }
      }

      // Converts back to frames. For example, an odd fb of 19401 gives right start 9700 and left
      // start 9701, while an even ng of 19410 gives both ends 9705. Both channels then get their
      // repaired values rebuilt.
      if (2 * (fb / 2) == fb)
      {
      // left begins
         linfo[0] = fb / 2;
         rinfo[0] = linfo[0];
      }
      else
      // right begins
      {
         rinfo[0] = fb / 2;
         linfo[0] = rinfo[0] + 1;
      }

      if (2 * (ng / 2) != ng)
      {
      // left ends
         rinfo[1] = ng / 2;
         linfo[1] = rinfo[1] + 1;
      }
      else
      // right ends
      {
         linfo[1] = ng / 2;
         rinfo[1] = linfo[1];
      }

      repairData(ldata, linfo, lfixed);
      repairData(rdata, rinfo, rfixed);

      repaint();
   }

   /**
    * fixed is first overwritten with the first MAX_REPAIR_DATA entries of data, so both arrays
    * need at least that many entries. Utilities.repairData then receives all three arrays.
    */
   private void repairData(int[] data, int[] info, int[] fixed)
   // repair channel data
   {
      for (int i = 0; i < Utilities.MAX_REPAIR_DATA; i++)
      {
         fixed[i] = data[i];
      }
      Utilities.repairData(data, info, fixed);
   }

   /**
    * Returns the largest absolute value over the displayed frames, taking repaired values inside
    * the selection and ring-buffer samples outside it.
    */
   private double findPeak(int[] data, int[] fixed, int[] info, int currOffset,
      int displayLength)
   {
      double peak = 1.;
      for (int i = 0; i < displayLength; i++)
      {
         int i1 = i + currOffset;
         if (i1 >= info[0] && i1 < info[1])
         {
         // in repaired region
            int i2 = i1 - info[0];
            // This loop acts as a single if: after one assignment the peak equals the value, so
            // the condition fails.
            while (Math.abs(fixed[i2]) > peak && peak < 32768.)
            {
               peak = Math.abs(fixed[i2]);
            }
         }
         else
         {
         // outside repaired region
            int i2 = i1 & mBufferMask;
            while (Math.abs(data[i2]) > peak && peak < 32768.)
            {
               peak = Math.abs(data[i2]);
            }
         }
         // Stops once the peak passes 32000, since the scale would barely change further.
         if (peak > 32000.)
         // near full scale; stop searching
         {
            break;
         }
      }
      // Never returns less than 32, so the scale is at most mLimit / 32. For example, a limit of
      // 30 gives 0.94 for near-silent audio.
      return Math.max(peak, 32.);
   }
}
