/*
 * Main AWT window of a tool that detects and repairs clicks and crackle in sound files. At startup
 * it reads a binary preferences file, then shows either a registration form or the full control
 * interface. It acts as its own layout manager and as the listener for every button, slider,
 * checkbox and key. Those events drive a small state machine held in mStatus, which opens files,
 * starts a Process, pauses it for manual repair, plays sound and aborts. Static sample buffers are
 * created once and passed by reference to Display, SoundBar and Process, so all three work on the
 * same arrays. Quitting writes the settings back in the same field order that readData expects.
 */
package seldevia;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registers itself as layout manager and as listener, so component positions and every control
 * event are handled in this one class.
 */
public class SeldeVia extends Frame implements ChangeListener, ActionListener, ItemListener, KeyListener, LayoutManager
{
  /**
   * Written into the preferences file; readData compares the stored value against 28 to choose
   * between the older and current field layouts.
   */
  public static final int BUILD = 28;

  /**
   * processActionButton and keyPressed branch on these values; handleQuit exits without asking
   * only in NOT_STARTED or NO_FILE, and processAbortButton acts only outside those two.
   */
  public static final int NOT_STARTED = 0;		//  No pause - startup
  public static final int NO_FILE = 1;			//  No pause - file closed
  public static final int FILE_OPEN = 2;		//  No pause - file open
  public static final int SEARCHING = 3;		//  No pause - searching
  public static final int PAUSED = 4;			//  Paused for FFT - searching
  public static final int WAITING_RESPONSE = 5; //  Paused for manual repair
  public static final int PLAY = 6;				//  Paused for play
  public static final int ABORT = 7;			//  Paused for abort

  /**
   * Shared background for the frame, sliders and checkboxes so the controls blend with the painted
   * panel boxes.
   */
  public static final Color fillColor = new Color(224, 224, 224);

  /**
   * Allocated once per run and handed to Display, SoundBar and each new Process, so every
   * component reads and writes the same sample and change data.
   */
  private static int[] mLsamples = new int[Process.MAX_BUFFER_LENGTH];
  private static int[] mRsamples = new int[Process.MAX_BUFFER_LENGTH];
  private static byte[] mChanges = new byte[Process.MAX_BUFFER_LENGTH];

  /**
   * Also shared by reference with Display and Process; their contents are filled outside this
   * class.
   */
  private static int[] mLfixed = new int[Utilities.MAX_REPAIR_DATA];
  private static int[] mRfixed = new int[Utilities.MAX_REPAIR_DATA];
  /**
   * Element 1 greater than element 0 is what processAcceptButton and processFixButton treat as a
   * selected range; resuming copies element 0 into element 1 to clear that selection.
   */
  private static int[] mLinfo = new int[3];
  private static int[] mRinfo = new int[3];

  //  These stored in preferences
  protected String mOwner;
  /**
   * Compared with encode(mOwner) to decide whether the copy counts as registered; readData starts
   * it at -1 before the file is read.
   */
  protected long mOwnerCode;
  /**
   * Index, 0 to 2, of the slot in mUserCodes that the next unrecognised user name overwrites,
   * cycling round.
   */
  protected int mUserSequence;
  protected long mNewUserCode;
  /**
   * Encoded operating-system user names, up to three, which calculateDaysToGo checks against the
   * current user.
   */
  protected long[] mUserCodes = new long[3];
  /**
   * Millisecond timestamp of the first trial run; -1 means none recorded, and calculateDaysToGo
   * then starts the trial.
   */
  protected long mFirstTime = -1;

  /**
   * Suffix for the main window title, set either to the owner name or to the trial days left.
   */
  private String mRegisteredTo;

  private Button mContinueButton;
  private Button mRegisterButton;
  private Label mRegLabel1;
  private Label mRegLabel2;
  private Label mRegLabel3;
  private Label mNameLabel;
  private Label mCodeLabel;
  private TextField mNameField;
  private TextField mCodeField;

  /**
   * Last painted frame size; paint clears the whole frame only when this changes.
   */
  private int mWidth = 0;
  private int mHeight = 0;

  /**
   * One of the state constants above.
   */
  private int mStatus;
  /**
   * Raised while setLeftScale or setRightScale move a slider from code, so stateChanged does not
   * treat the move as a user action and switch auto scale off.
   */
  private boolean mResetScale = false;
  /**
   * True while the Fix button is labelled Undo, meaning the last fix can be reverted.
   */
  private boolean mCanUndo;
  /**
   * Mono checkbox state saved when a single-channel file forces mono on, restored by
   * closeSoundFiles.
   */
  private boolean mMonoLatent;

  //  These stored in user settings
  protected Vector mUserSettings;
  /**
   * Sliders for this, mAutoRepair and mDeCrackle run 0 to 100.
   */
  protected int mSensitivity;
  /**
   * At the slider maximum it means repair all, and getAutoRepair reports -1.
   */
  protected int mAutoRepair;
  protected boolean mNoSound;
  protected boolean mSoundOut;
  protected boolean mSoundIn;
  protected boolean mSoundDiff;
  protected boolean mAppendCR;
  protected boolean mMono;
  protected boolean mShellac;
  /**
   * Exponent for the horizontal scale: setHorizontalScale uses 2 to this power, and the slider
   * runs 0 to 8.
   */
  protected int mScale;

  //  These stored in user settings
  protected boolean mShowMonoAlert;
  protected boolean mShowFinishAlert;
  protected boolean mShowUpdateAlert;		//  Stored in preferences
  protected boolean mShowUndoAlert;		//  Stored in preferences

  //  These stored in preferences
  protected int mDeCrackle;
  /**
   * Window bounds restored by createInterface and written back by writeData from the live frame.
   */
  protected int mLastLeft;
  protected int mLastTop;
  protected int mLastWidth;
  protected int mLastHeight;
  protected boolean mBeep;

  /**
   * layoutContainer and paint do nothing until createInterface sets this, because the controls
   * they touch are still null before then.
   */
  private boolean mSetupComplete = false;
  private SoundBar mSoundBar;
  private Display mDisplay;
  private Process mProcess;
  private IOStream mIOStream;

  private Button mActionButton;
  private Button mAcceptButton;
  private Button mFixButton;
  private Button mPlayButton;
  private Button mAbortButton;
  private Button mSettingsButton;
  private Button mFwdButton;
  private Button mBckButton;
  private Checkbox mNoSoundCkbx;
  private Label mNoSoundLabel;
  private Checkbox mSoundOutCkbx;
  private Label mSoundOutLabel;
  private Checkbox mSoundInCkbx;
  private Label mSoundInLabel;
  private Checkbox mSoundDiffCkbx;
  private Label mSoundDiffLabel;
  private Label mPlayShortLabel;
  private Checkbox mPlayShortCkbx;
  private Label mPlayAllLabel;
  private Checkbox mPlayAllCkbx;
  private Checkbox mAppendCRCkbx;
  private Label mAppendCRLabel;
  private Checkbox mBeepCkbx;
  private Label mBeepLabel;
  private Checkbox mMonoCkbx;
  private Label mMonoLabel;
  private Checkbox mShellacCkbx;
  private Label mShellacLabel;
  private Checkbox mAutoScaleCkbx;
  private JSlider mSensitivityControl;
  private JSlider mAutoRepairControl;
  private JSlider mDeCrackleControl;
  private Label mSensitivityLabel;
  private Label mAutoRepairLabel;
  private Label mDeCrackleLabel;
  private JSlider mScaleControl;
  private JSlider mLeftScaleControl;
  private JSlider mRightScaleControl;
  private Label mScaleLabel;
  private Label mLeftScaleLabel;
  private Label mRightScaleLabel;

  /**
   * Decides between the main interface and the registration form from the day count that readData
   * derives.
   */
  public SeldeVia()
  {
    //  Setup window
    setLayout(this);
    setBackground(fillColor);
    // Creating the native peer first makes real insets available to the window-size defaults
    // computed in readData and setDefaults.
    addNotify();
    addWindowListener(new QuitListener(this));

    new Utilities();  //  Fills the weighting table that click repair reads
    mUserSettings = new Vector();
    // Applies the LP preset and all other defaults but leaves window bounds to readData, so a
    // missing or short preferences file still leaves valid values.
    setDefaults(true, false, true, false);

    // -1 means registered; 16 means a first run; 0 means the trial has run out.
    int daysToGo = readData();
    if (daysToGo == -1 || daysToGo > 16)
      createInterface();
    else
      displayLicence(daysToGo);
  }

  //****************************************************************
  //  Present status
  //****************************************************************
  public int getUserSettingsCount()
  {
    return mUserSettings.size();
  }

  /**
   * Elements are UserSetting objects, added by readData and saveUserSetting.
   */
  public Object getUserSettingsAt(int i)
  {
    return mUserSettings.elementAt(i);
  }

  public Display getDisplay()
  {
    return mDisplay;
  }

  public double getSampleRate()
  {
    return mIOStream.getSampleRate();
  }

  public int getStatus()
  {
    return mStatus;
  }

  public int getSensitivity()
  {
    return mSensitivity;
  }

  /**
   * The slider maximum is reported as -1, the same value processFixButton passes for a manual fix;
   * any other position is returned as it stands.
   */
  public int getAutoRepair()
  {
    if (mAutoRepair == mAutoRepairControl.getMaximum())
      return -1;
    else
      return mAutoRepair;
  }

  public int getDeCrackle()
  {
    return mDeCrackle;
  }

  /**
   * Vertical scale sliders run 0 to 60 with 0dB at 60, so subtracting 60 gives decibels: slider
   * value 48 gives -12.
   */
  public int getLeftScale()
  {
    return mLeftScaleControl.getValue() - 60;
  }

  public int getRightScale()
  {
    return mRightScaleControl.getValue() - 60;
  }

  public boolean getAutoScale()
  {
    return mAutoScaleCkbx.getState();
  }

  //****************************************************************
  //  Present selected options
  //****************************************************************

  public boolean getNoSound()
  {
    return mNoSound;
  }

  public boolean getSoundDiff()
  {
    return mSoundDiff;
  }

  public boolean getSoundOut()
  {
    return mSoundOut;
  }

  public boolean getSoundIn()
  {
    return mSoundIn;
  }

  public boolean getPlayAll()
  {
    return mPlayAllCkbx.getState();
  }

  public boolean getAppendCR()
  {
    return mAppendCR;
  }

  public boolean getBeep()
  {
    return mBeep;
  }

  public boolean getMono()
  {
    return mMono;
  }

  public boolean getShellac()
  {
    return mShellac;
  }

  public String getManString()
  {
    return "(Start>Programs>SeldeVia on Windows)";
  }

  /**
   * The license configuration file is looked up in the process working directory, the same place
   * as the preferences file.
   */
  public String getLicenseDirectory()
  {
    return System.getProperty("user.dir");
  }

  /**
   * Both finder-data methods do nothing here.
   */
  public void getFinderData(File inFile)
  {
    //  Finder data is Macintosh specific
  }

  public void setFinderData(File outFile)
  {
    //  Finder data is Macintosh specific
  }

  //****************************************************************
  //  Retrieve and set alert preferences
  //****************************************************************

  public boolean getShowMonoAlert()
  {
    return mShowMonoAlert;
  }

  public void setShowMonoAlert(boolean value)
  {
    mShowMonoAlert = value;
  }

  public boolean getShowUpdateAlert()
  {
    return mShowUpdateAlert;
  }

  public void setShowUpdateAlert(boolean value)
  {
    mShowUpdateAlert = value;
  }

  public boolean getShowUndoAlert()
  {
    return mShowUndoAlert;
  }

  public void setShowUndoAlert(boolean value)
  {
    mShowUndoAlert = value;
  }

  //****************************************************************
  //  Layout functions
  //****************************************************************
  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
  }

  /**
   * Size is always set explicitly with setSize, so the layout reports no preferred or minimum
   * size.
   */
  public Dimension preferredLayoutSize(Container target)
  {
    return new Dimension (0, 0);
  }

  public Dimension minimumLayoutSize(Container target)
  {
    return new Dimension (0, 0);
  }

  /**
   * Places every component in absolute pixels inside the insets. Fixed pixel bands are kept for
   * the sound bar above and the control panels below, and the display and sliders take the rest.
   * For an 800 by 440 content area the display is 225 high, each of the six main buttons is 76
   * wide and each repair slider is 147 wide.
   */
  public void layoutContainer(Container target)
  {
    if (!mSetupComplete)
      return;

    // The graphics context serves only to measure label text and is released straight away.
    Graphics g = getGraphics();
    FontMetrics fm = g.getFontMetrics();
    g.dispose();
    int wd = getSize().width;
    int ht = getSize().height;
    int it = getInsets().top;
    int ib = getInsets().bottom;
    int il = getInsets().left;
    int ir = getInsets().right;
    wd = wd - il - ir;
    ht = ht - it - ib;
    // 215 pixels of height go to the sound bar strip and the two rows of control panels.
    int dht = ht - 215;
    // Six buttons share the width left after 340 pixels of margins, spacing and the right-hand
    // sound panel.
    int bwd = (wd - 340) / 6;
    int bsp = 10;
    int csp = 5;
    // Three repair sliders share the width left after the right-hand options panel, less 3 pixels
    // each for spacing.
    int cwd = (wd - 350) / 3 - 3;
    int sw;

    //  Panels
    mSoundBar.setBounds(15 + il, 10 + it, wd - 65, 53);
    // The sound bar and display stop 50 pixels short of the right edge, leaving a column for these
    // scroll buttons and the two scale sliders.
    mFwdButton.setBounds(wd + il - 35, 14 + it, 20, 20);
    mBckButton.setBounds(wd + il - 35, 38 + it, 20, 20);
    mDisplay.setBounds(15 + il, 69 + it, wd - 65, dht);
    // The two vertical scale sliders split the display height between left and right channels,
    // with the auto-scale checkbox between them.
    mLeftScaleControl.setBounds(wd + il - 33, it + 82, 20, dht / 2 - 22);
    mLeftScaleLabel.setBounds(wd + il - 47, it + 64, 50, 17);
    mRightScaleControl.setBounds(wd + il - 33, (dht / 2) + 79 + it, 20, dht / 2 - 22);
    mRightScaleLabel.setBounds(wd + il - 47, dht + 57 + it, 50, 17);
    mAutoScaleCkbx.setBounds(wd + il - 33, (dht / 2) + it + 60, 18, 17);

    //  Main control buttons
    mActionButton.setBounds(17 + bsp + il, ht + it - 115, bwd, 22);
    // Buttons advance by one button width plus a 10 pixel gap each.
    mAcceptButton.setBounds(17 + bwd + 2 * bsp + il, ht + it - 115, bwd, 22);
    mFixButton.setBounds(17 + 2 * bwd +  3 * bsp + il, ht + it - 115, bwd, 22);
    mPlayButton.setBounds(17 + 3 * bwd + 4 * bsp + il, ht + it - 115, bwd, 22);
    mAbortButton.setBounds(17 + 4 * bwd + 5 * bsp + il, ht + it - 115, bwd, 22);
    mSettingsButton.setBounds(17 + 5 * bwd + 6 * bsp + il, ht + it - 115, bwd, 22);

    //  Detection and repair controls
    sw = fm.stringWidth(mSensitivityLabel.getText()) + 12;
    // Each label is sized from its text plus 12 pixels and centred under its slider, the centre
    // being the slider's left edge plus half its width.
    mSensitivityControl.setBounds(31 + il, ht + it - 57, cwd, 20);
    mSensitivityLabel.setBounds(35 + cwd / 2 + il - sw / 2, ht + it - 35, sw, 17);
    sw = fm.stringWidth(mAutoRepairLabel.getText()) + 12;
    mAutoRepairControl.setBounds(31 + (cwd + csp) + il, ht + it - 57, cwd, 20);
    mAutoRepairLabel.setBounds(37 + 3 * cwd / 2 + csp + il - sw /2, ht + it - 35, sw, 17);
    sw = fm.stringWidth(mDeCrackleLabel.getText()) + 12;
    mDeCrackleControl.setBounds(31 + 2 * (cwd + csp) + il, ht + it - 57, cwd, 20);
    mDeCrackleLabel.setBounds(37 + 5 * cwd / 2 + 2 * csp + il - sw /2, ht + it - 35, sw, 17);

    //  Sound checkboxes and labels
    sw = fm.stringWidth(mSoundOutLabel.getText()) + 6;
    // Checkboxes are anchored at fixed offsets from the right edge, and each label sits
    // immediately to its left, sized from its text.
    mSoundOutCkbx.setBounds(wd + il - 38, ht + it - 120, 18, 18);
    mSoundOutLabel.setBounds(wd + il - 38 - sw, ht + it - 120, sw, 17);
    sw = fm.stringWidth(mSoundInLabel.getText()) + 6;
    mSoundInCkbx.setBounds(wd + il - 93, ht + it - 120, 18, 18);
    mSoundInLabel.setBounds(wd + il - 93 - sw, ht + it - 120, sw, 17);
    sw = fm.stringWidth(mSoundDiffLabel.getText()) + 6;
    mSoundDiffCkbx.setBounds(wd + il - 137, ht + it - 120, 18, 18);
    mSoundDiffLabel.setBounds(wd + il - 137 - sw, ht + it - 120, sw, 17);
    sw = fm.stringWidth(mNoSoundLabel.getText()) + 6;
    mNoSoundCkbx.setBounds(wd + il - 205, ht + it - 120, 18, 18);
    mNoSoundLabel.setBounds(wd + il - 205 - sw, ht + it - 120, sw, 17);
    sw = fm.stringWidth(mPlayShortLabel.getText()) + 6;
    mPlayShortCkbx.setBounds(wd + il - 93, ht + it - 100, 18, 18);
    mPlayShortLabel.setBounds(wd + il - 93 - sw, ht + it - 100, sw, 17);
    sw = fm.stringWidth(mPlayAllLabel.getText()) + 6;
    mPlayAllCkbx.setBounds(wd + il - 38, ht + it - 100, 18, 18);
    mPlayAllLabel.setBounds(wd + il - 38 - sw, ht + it - 100, sw, 17);

    //  Option checkboxes and labels
    sw = fm.stringWidth(mMonoLabel.getText()) + 6;
    // Mono and Shellac share a column, one above the other.
    mMonoCkbx.setBounds(wd + il - 238, ht + it - 55, 18, 18);
    mMonoLabel.setBounds(wd + il - 238 - sw, ht + it - 55, sw, 17);
    sw = fm.stringWidth(mShellacLabel.getText()) + 6;
    mShellacCkbx.setBounds(wd + il - 238, ht + it - 35, 18, 18);
    mShellacLabel.setBounds(wd + il - 238 - sw, ht + it - 35, sw, 17);
    sw = fm.stringWidth(mBeepLabel.getText()) + 6;
    mBeepCkbx.setBounds(wd + il - 155, ht + it - 55, 18, 18);
    mBeepLabel.setBounds(wd + il - 155 - sw, ht + it - 55, sw, 17);
    sw = fm.stringWidth(mAppendCRLabel.getText()) + 6;
    mAppendCRCkbx.setBounds(wd + il - 38, ht + it - 55, 18, 18);
    mAppendCRLabel.setBounds(wd + il - 38 - sw, ht + it - 55, sw, 17);
    // Width is measured on fixed sample text rather than the live label, so the label keeps one
    // width as the scale changes.
    sw = fm.stringWidth("Scale 512:1") + 6;
    mScaleControl.setBounds(wd + il - 115, ht + it - 35, 95, 20);
    mScaleLabel.setBounds(wd + il - 115 - sw, ht + it - 35, sw, 17);
  }

  /**
   * Draws four titled group boxes around the control panels, each a gray rectangle whose top edge
   * is broken where the title sits.
   */
  public void paint(Graphics g)
  {
    // A full clear happens only on a size change, so ordinary repaints do not blank the frame.
    if (mWidth != getSize().width || mHeight != getSize().height)
    {
      mWidth = getSize().width;
      mHeight = getSize().height;
      g.setClip(0, 0, mWidth, mHeight);
      g.clearRect(0, 0, mWidth, mHeight);
    }

    // Positions here use the same inset-relative coordinates as layoutContainer, so boxes and
    // controls stay aligned.
    if (mSetupComplete)
    {
      int ht = mHeight;
      int wd = mWidth;
      int it = getInsets().top;
      int ib = getInsets().bottom;
      int il = getInsets().left;
      int ir = getInsets().right;
      FontMetrics fm = g.getFontMetrics();
      wd = wd - il - ir;
      ht = ht - it - ib;

      int sw = fm.stringWidth("Main Controls");
      // Blanks the gap in the top border behind the title before the text is drawn.
      g.clearRect(24 + il, ht + it - 140, sw + 10, 20);
      g.setColor(Color.black);
      g.drawString("Main Controls", 26 + il, ht + it - 126);
      g.setColor(Color.gray);
      g.drawLine(15 + il, ht + it - 130, 20 + il, ht + it - 130);
      g.drawLine(30 + sw + il, ht + it - 130, il + wd - 255, ht + it - 130);
      g.drawLine(15 + il, ht + it - 130, 15 + il, ht + it - 80);
      g.drawLine(il + wd - 255, ht + it - 130, il + wd - 255, ht + it - 80);
      g.drawLine(15 + il, ht + it - 80, il + wd - 255, ht + it - 80);

      sw = fm.stringWidth("Detection & Repair");
      g.clearRect(24 + il, ht + it - 75, sw + 10, 20);
      g.setColor(Color.black);
      g.drawString("Detection & Repair", 26 + il, ht + it - 61);
      g.setColor(Color.gray);
      g.drawLine(15 + il, ht + it - 65, 22 + il, ht + it - 65);
      g.drawLine(30 + sw + il, ht + it - 65, il + wd - 215, ht + it - 65);
      g.drawLine(15 + il, ht + it - 65, 15 + il, ht + it - 15);
      g.drawLine(il + wd - 215, ht + it - 65, il + wd - 215, ht + it - 15);
      g.drawLine(15 + il, ht + it - 15, il + wd - 215, ht + it - 15);

      sw = fm.stringWidth("Sound");
      g.clearRect(il + wd - 233, ht + it - 140, sw + 10, 20);
      g.setColor(Color.black);
      g.drawString("Sound", il + wd - 231, ht + it - 126);
      g.setColor(Color.gray);
      g.drawLine(il + wd - 240, ht + it - 130, il + wd - 235, ht + it - 130);
      g.drawLine(il + wd - 225 + sw, ht + it - 130, il + wd - 15, ht + it - 130);
      g.drawLine(il + wd - 240, ht + it - 130, il + wd - 240, ht + it - 80);
      g.drawLine(il + wd - 15, ht + it - 130, il + wd - 15, ht + it - 80);
      g.drawLine(il + wd - 240, ht + it - 80, il + wd - 15, ht + it - 80);

      sw = fm.stringWidth("Options");
      g.clearRect(il + wd - 193, ht + it - 75, sw + 10, 20);
      g.setColor(Color.black);
      g.drawString("Options", il + wd - 191, ht + it - 61);
      g.setColor(Color.gray);
      g.drawLine(il + wd - 200, ht + it - 65, il + wd - 195, ht + it - 65);
      g.drawLine(il + wd - 185 + sw, ht + it - 65, il + wd - 15, ht + it - 65);
      g.drawLine(il + wd - 200, ht + it - 65, il + wd - 200, ht + it - 15);
      g.drawLine(il + wd - 15, ht + it - 65, il + wd - 15, ht + it - 15);
      g.drawLine(il + wd - 200, ht + it - 15, il + wd - 15, ht + it - 15);

      // Container painting draws lightweight children such as the JSliders, which would otherwise
      // not appear after the custom drawing.
      super.paint(g);
    }
  }

  //****************************************************************
  //  External controls
  //****************************************************************

  public void setLeftScale(int value)
  {
    // The flag brackets the setValue call so the resulting stateChanged event keeps auto scale on.
    mResetScale = true;
    mLeftScaleControl.setValue(value + 60);
    mLeftScaleLabel.setText(value + "dB");
    mResetScale = false;
  }

  public void setRightScale(int value)
  {
    mResetScale = true;
    mRightScaleControl.setValue(value + 60);
    mRightScaleLabel.setText(value + "dB");
    mResetScale = false;
  }

  /**
   * Returns the Fix/Undo button to its Fix state, so no undo is offered for earlier work.
   */
  public void enableFix()
  {
    mFixButton.setLabel("Fix");
    mCanUndo = false;
  }

  //****************************************************************
  //  Actions
  //****************************************************************

  public void actionPerformed(ActionEvent event)
  {
    // Each source is tested on its own; an event has one source, so at most one branch runs.
    if (event.getSource() == mActionButton)
      processActionButton();

    if (event.getSource() == mAcceptButton)
      processAcceptButton();

    // -1 asks Display for a manual fix instead of an automatic repair count.
    if (event.getSource() == mFixButton)
      processFixButton(-1);

    if (event.getSource() == mPlayButton)
      processPlayButton();

    if (event.getSource() == mAbortButton)
      processAbortButton();

    if (event.getSource() == mSettingsButton)
      processSettingsButton();

    if (event.getSource() == mFwdButton)
      mSoundBar.processScrollButton(1);

    if (event.getSource() == mBckButton)
      mSoundBar.processScrollButton(-1);

    // Continuing the trial goes straight to the main interface without touching registration
    // fields.
    if (event.getSource() == mContinueButton)
    {
      hideLicence();
      createInterface();
    }

    if (event.getSource() == mRegisterButton)
    {
      // Only a successful check sets the title owner text and leaves the form.
      if (processRegistration())
      {
        hideLicence();
        mRegisteredTo = "Registered to " + mOwner;
        createInterface();
      }
    }
  }

  /**
   * Each slider stores its value in the matching field and refreshes its label. Focus then goes
   * back to the display, whose key listener is this frame, so keyboard shortcuts keep working
   * after a slider is used.
   */
  public void stateChanged(ChangeEvent event)
  {
    if (event.getSource() == mSensitivityControl)
    {
      mSensitivity = mSensitivityControl.getValue();
      setSensitivityLabel();
      // Sensitivity only changes the stored field and label here.
      mDisplay.requestFocus();
    }

    if (event.getSource() == mAutoRepairControl)
    {
      mAutoRepair = mAutoRepairControl.getValue();
      setAutoRepairLabel();
      // Repair is re-run only while waiting for a manual decision, and only after the drag ends,
      // so intermediate slider positions do not each trigger a repair.
      if (mStatus == WAITING_RESPONSE && !mAutoRepairControl.getValueIsAdjusting())
        mDisplay.processFixButton(mAutoRepair);
      mDisplay.requestFocus();
    }

    if (event.getSource() == mDeCrackleControl)
    {
      mDeCrackle = mDeCrackleControl.getValue();
      setDeCrackleLabel();
      mDisplay.requestFocus();
    }

    if (event.getSource() == mScaleControl)
    {
      mScale = mScaleControl.getValue();
      setHorizontalScale();
      mDisplay.requestFocus();
    }

    if (event.getSource() == mLeftScaleControl)
    {
      // A user moving the slider turns auto scale off; if it was already off and a repair is on
      // screen, the display is redrawn at the new scale.
      if (!mResetScale)
      {
        if (mAutoScaleCkbx.getState())
          mAutoScaleCkbx.setState(false);
        else if (mStatus == WAITING_RESPONSE)
          mDisplay.repaint();
        mLeftScaleLabel.setText((mLeftScaleControl.getValue() - 60) + "dB");
      }
      mDisplay.requestFocus();
    }

    if (event.getSource() == mRightScaleControl)
    {
      if (!mResetScale)
      {
        if (mAutoScaleCkbx.getState())
          mAutoScaleCkbx.setState(false);
        else if (mStatus == WAITING_RESPONSE)
          mDisplay.repaint();
        mRightScaleLabel.setText((mRightScaleControl.getValue() - 60) + "dB");
      }
      mDisplay.requestFocus();
    }
  }

  /**
   * Boolean options are copied from their checkboxes into fields; the sound and play-length groups
   * keep exactly one box ticked.
   */
  public void itemStateChanged(ItemEvent event)
  {
    if (event.getSource() == mAutoScaleCkbx)
      mDisplay.repaint();

    if (event.getSource() == mBeepCkbx)
      mBeep = mBeepCkbx.getState();

    if (event.getSource() == mAppendCRCkbx)
      mAppendCR = mAppendCRCkbx.getState();

    // The four sound checkboxes behave as a radio group. Ticking a second box clears all flags and
    // sets only the clicked one. Unticking the only ticked box leaves all four boxes false, so the
    // flags stay as they were and the boxes are reset from them, which re-ticks the same box.
    if (event.getSource() == mNoSoundCkbx || event.getSource() == mSoundDiffCkbx || event.getSource() == mSoundInCkbx || event.getSource() == mSoundOutCkbx)
    {
      if (mNoSoundCkbx.getState() || mSoundDiffCkbx.getState() || mSoundInCkbx.getState() || mSoundOutCkbx.getState())
      {
        mNoSound = false;
        mSoundDiff = false;
        mSoundOut = false;
        mSoundIn = false;
        if (event.getSource() == mNoSoundCkbx)
          mNoSound = true;
        if (event.getSource() == mSoundDiffCkbx)
          mSoundDiff = true;
        if (event.getSource() == mSoundOutCkbx)
          mSoundOut = true;
        if (event.getSource() == mSoundInCkbx)
          mSoundIn = true;
      }
      // Boxes are always rewritten from the flags, so box states and fields never disagree.
      mNoSoundCkbx.setState(mNoSound);
      mSoundDiffCkbx.setState(mSoundDiff);
      mSoundOutCkbx.setState(mSoundOut);
      mSoundInCkbx.setState(mSoundIn);
    }

    // Short and All form a pair: unticking Short picks All, and ticking Short picks short play.
    if (event.getSource() == mPlayShortCkbx)
      setPlayLength(!mPlayShortCkbx.getState());

    // Passing Short's state means ticking All, while Short is ticked, selects all, and unticking
    // All falls back to short play.
    if (event.getSource() == mPlayAllCkbx)
      setPlayLength(mPlayShortCkbx.getState());

    // Shellac implies mono, so clearing Mono also clears Shellac.
    if (event.getSource() == mMonoCkbx)
    {
      mMono = mMonoCkbx.getState();
      if (!mMono)
      {
        mShellac = false;
        mShellacCkbx.setState(mShellac);
      }
    }

    // Ticking Shellac forces Mono on to match.
    if (event.getSource() == mShellacCkbx)
    {
      mShellac = mShellacCkbx.getState();
      if (mShellac)
      {
        mMono = true;
        mMonoCkbx.setState(mMono);
      }
    }
  }

  public void keyReleased(KeyEvent e)
  {
  }

  public void keyTyped(KeyEvent e)
  {
  }

  /**
   * Maps letters from the key text and arrow keys to the same actions as the buttons.
   */
  public void keyPressed(KeyEvent e)
  {
    // The key text is compared as a string, so letter checks rely on the platform text for the key
    // code.
    String kt = KeyEvent.getKeyText(e.getKeyCode());

    // The first matching branch wins, so the play and stop checks come before the action-button
    // checks that share the same letters.
    if ((kt.equals("p") || kt.equals("P")) && (mStatus == PAUSED || mStatus == WAITING_RESPONSE))
      processPlayButton();
    else if ((kt.equals("s") || kt.equals("S")) && mStatus == PLAY)
      processPlayButton();
    else if (kt.equals("s") || (kt.equals("S") && mStatus == NOT_STARTED))
      processActionButton();
    else if (kt.equals("s") || (kt.equals("S") && mStatus == NO_FILE))
      processActionButton();
    else if (kt.equals("s") || (kt.equals("S") && mStatus == FILE_OPEN))
      processActionButton();
    else if (kt.equals("p") || (kt.equals("P") && mStatus == SEARCHING))
      processActionButton();
    else if (kt.equals("r") || (kt.equals("R") && (mStatus == PAUSED || mStatus == WAITING_RESPONSE)))
      processActionButton();
    else if ((kt.equals("a") || kt.equals("A")) && mStatus == WAITING_RESPONSE)
      processAcceptButton();
    else if ((kt.equals("f") || kt.equals("F")) && mStatus == WAITING_RESPONSE && !mCanUndo)
      processFixButton(-1);
    else if ((kt.equals("u") || kt.equals("U")) && mStatus == WAITING_RESPONSE && mCanUndo)
      processFixButton(-1);
    else if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN ||
             e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_LEFT)
    {
      // Arrow keys go to the display first; the sound bar gets them only when the display returns
      // false.
      if (! mDisplay.processKeyPressed(e))
        mSoundBar.processKeyPressed(e);
    }
    else if (kt.equals("l") || kt.equals("L"))
      setPlayLength(!mPlayAllCkbx.getState());
  }

  //****************************************************************
  //  Pause for manual repair
  //****************************************************************

  public void manualRepair(boolean atPause)
  {
    // An abort already under way is not replaced by the waiting state.
    if (mStatus == ABORT)
      return;
    mStatus = WAITING_RESPONSE;
    mDisplay.setManualRepair(atPause);
    mSoundBar.refresh(true);
    mActionButton.setLabel("Resume");
  }

  //****************************************************************
  //  Close files once processing has finished or been aborted
  //****************************************************************

  public void closeSoundFiles(int stat1, int stat2, int stat3)
  {
    // Closing resets the display and sound bar before statistics are shown, so the statistics are
    // not wiped.
    mIOStream.closeSoundFiles();
    mDisplay.resetDisplay(true);
    mSoundBar.reset();

    // After an abort the statistics are shown as zeros.
    if (mStatus != ABORT)
      mDisplay.showStats(stat1, stat2, stat3);
    else
      mDisplay.showStats(0, 0, 0);

    mStatus = NO_FILE;
    mActionButton.setLabel("Select");
    mMonoCkbx.setEnabled(true);
    mShellacCkbx.setEnabled(true);
    // For a single-channel file the mono choice saved when it was opened is restored, unless
    // Shellac is ticked, which needs mono on.
    if (mIOStream.getChannels() == 1 && !mShellacCkbx.getState())
    {
      mMono = mMonoLatent;
      mMonoCkbx.setState(mMonoLatent);
    }
    mActionButton.requestFocus();

    // The alert's DONT_SHOW bit turns this message off for as long as the flag is saved.
    if (mShowFinishAlert)
    {
      Alert alrt = new Alert(this, "Finished - click \"Select\" or press \"S\" for next job", true);
      if ((alrt.getDialogResponse() & Alert.DONT_SHOW) != 0)
        mShowFinishAlert = false;
    }
  }

  //****************************************************************
  //  Handle window quit
  //****************************************************************

  public void handleQuit()
  {
    // Records whether quitting paused a running search, so cancelling can resume it.
    boolean didPause = false;

    //  Write preferences file
    if (mSetupComplete)
      writeData();

    // Preferences are written above before this check, so they are saved even when the user then
    // cancels the quit.
    if (mStatus != NOT_STARTED && mStatus != NO_FILE)
    {
      // A running search is paused first; processActionButton moves SEARCHING to PAUSED.
      if (mStatus == SEARCHING)
      {
        processActionButton();
        didPause = true;
      }

      Alert alrt = new Alert(this, "This will leave the output file unuseable", "Don't Quit", "Quit");
      if ((alrt.getDialogResponse() & Alert.CANCEL) != 0)
      {
        // Calling processActionButton again from PAUSED resumes the search.
        if (didPause)
          processActionButton();
        return;
      }
    }

    System.exit(0);
  }

  //****************************************************************
  //  Auxiliary functions
  //****************************************************************

  public void setPlayLength(boolean playAll)
  {
    // The two checkboxes are always set to opposite states.
    mPlayAllCkbx.setState(playAll);
    mPlayShortCkbx.setState(!playAll);
  }

  /**
   * Leaves PLAY for the manual-repair waiting state and resets the button label.
   */
  public void finishPlay()
  {
    mStatus = WAITING_RESPONSE;
    mPlayButton.setLabel("Play");
    repaint();
  }

  /**
   * Only the fields are assigned here; no slider or checkbox is updated by this method.
   */
  public void applyUserSetting(UserSetting uset)
  {
    mSensitivity = uset.getSensitivity();
    mAutoRepair = uset.getAutoRepair();
    mDeCrackle = uset.getDeCrackle();
    mMono = uset.getMono();
    mShellac = uset.getShellac();
    mNoSound = uset.getNoSound();
    mSoundDiff = uset.getSoundDiff();
    mSoundOut = uset.getSoundOut();
    mSoundIn = uset.getSoundIn();
    mBeep = uset.getBeep();
    mAppendCR = uset.getAppendCR();
    mScale = uset.getScale();
    mShowMonoAlert = uset.getShowMonoAlert();
    mShowFinishAlert = uset.getShowFinishAlert();
  }

  /**
   * Takes a snapshot of the current fields under the given name; no check is made for an existing
   * setting with the same name.
   */
  public UserSetting saveUserSetting(String name)
  {
    UserSetting uset = new UserSetting(name);
    uset.updateSetting(mSensitivity, mAutoRepair, mDeCrackle, mMono, mShellac, mNoSound, mSoundDiff, mSoundOut, mSoundIn, mBeep, mAppendCR, mScale, mShowMonoAlert, mShowFinishAlert);
    mUserSettings.addElement(uset);
    return uset;
  }

  public void updateUserSetting(UserSetting uset)
  {
    uset.updateSetting(mSensitivity, mAutoRepair, mDeCrackle, mMono, mShellac, mNoSound, mSoundDiff, mSoundOut, mSoundIn, mBeep, mAppendCR, mScale, mShowMonoAlert, mShowFinishAlert);
  }

  /**
   * Removes the first element equal to the argument, if any.
   */
  public void removeUserSetting(UserSetting uset)
  {
    mUserSettings.removeElement(uset);
  }

  //****************************************************************
  //  Internal Functions
  //****************************************************************

  //  Prompt for and process registration
  private void displayLicence(int daysToGo)
  {
    // Builds the form with absolute bounds; layoutContainer ignores it because mSetupComplete is
    // still false.
    mRegLabel1 = new Label("Please enter registered name and license code, which may be");
    add(mRegLabel1); mRegLabel1.setBounds(40, 40, 400, 20);
    mRegLabel2 = new Label("obtained from http://www.kagi.com/seldevia, for $US25.");
    add(mRegLabel2); mRegLabel2.setBounds(40, 65, 400, 20);
    // 16 marks a first run, a positive count a trial under way, and 0 an expired trial.
    if (daysToGo == 16)
      mRegLabel3 = new Label("Otherwise commence 15 day fully functional trial period.");
    else if (daysToGo > 0)
      mRegLabel3 = new Label("Otherwise continue 15 day trial - " + daysToGo + " days to go.");
    else
      mRegLabel3 = new Label("Sorry, the 15 day trial period has elapsed.");
    add(mRegLabel3); mRegLabel3.setBounds(40, 90, 400, 20);

    mNameLabel = new Label("Registered Name:");
    add(mNameLabel); mNameLabel.setBounds(50, 130, 130, 20);
    mNameField = new TextField();
    add(mNameField); mNameField.setBounds(180, 130, 235, 20);

    mCodeLabel = new Label("Registration Code:");
    add(mCodeLabel); mCodeLabel.setBounds(50, 160, 130, 20);
    mCodeField = new TextField();
    add(mCodeField); mCodeField.setBounds(180, 160, 235, 20);

    // Only a first run resets settings and window bounds to defaults.
    if (daysToGo == 16)
    {
      mContinueButton = createButton("Commence Trial");
      setDefaults(true, false, true, true);
    }
    else
      mContinueButton = createButton("Continue Trial");
    mContinueButton.setBounds(70, 205, 140, 20);
    // With no days left only Register stays enabled.
    if (daysToGo == 0)
      mContinueButton.setEnabled(false);

    mRegisterButton = createButton("Register");
    mRegisterButton.setBounds(250, 205, 140, 20);

    setSize(460, 255);
    setLocation(60, 30);
    setTitle("SeldeVia 1.0: Registration");
    setResizable(false);
    setVisible(true);
  }

  /**
   * Returns true only when the encoded owner name equals mOwnerCode, which a successful check sets
   * just before the comparison.
   */
  private boolean processRegistration()
  {
    // An empty name is rejected before encode is called, which cannot take an empty string.
    mOwner = mNameField.getText();
    if (mOwner.length() == 0)
    {
      new Alert(this, "Enter the registered name", false);
      return false;
    }

    // The seed is the first ten letters and digits of the name, uppercased and repeated if needed;
    // it must match the seed decoded from the code.
    String seed = generateSeed(mOwner, 10);
    long code = encode(mOwner);

    try
    {
      String kagiCode = mCodeField.getText();
      if (kagiCode.length() > 0)
      {
        // The configuration string comes from the license file and is null when that file cannot
        // be read or fails its check.
        String config = getLicenceConfiguration();
        if (config != null)
        {
          DecodeRegCode decodeCode = new DecodeRegCode(false, config);
          decodeCode.decode(kagiCode);
          if (!decodeCode.isRegCodeValid())
            new Alert(this, "Not a valid registration code for SeldeVia", false);
          else if (!seed.equals(decodeCode.getUserSeed()))
            new Alert(this, "Not the registered user for this registration code", false);
          else
          {
            // Setting the owner code to the same encoding makes the final comparison succeed; the
            // current user is encoded as well.
            mOwnerCode = encode(mOwner);
            mNewUserCode = encode(System.getProperty("user.name"));
          }
        }
        else
          code = code + 1;
      }
      else
        new Alert(this, "Enter a registration code for SeldeVia", false);
    }
    catch (NumberFormatException e)
    {
      // Clears the stored owner code before the comparison below.
      mOwnerCode = 0;
    }
    // When no configuration was found, code was increased by one just before, which makes this
    // comparison fail.
    return (code == mOwnerCode);
  }

  /**
   * Hides the frame and parks every form component at a zero-size spot off screen instead of
   * removing it; createInterface shows the frame again.
   */
  private void hideLicence()
  {
    setVisible(false);

    mRegLabel1.setBounds(-50, -50, 0, 0);
    mRegLabel2.setBounds(-50, -50, 0, 0);
    mRegLabel3.setBounds(-50, -50, 0, 0);
    mNameLabel.setBounds(-50, -50, 0, 0);
    mNameField.setBounds(-50, -50, 0, 0);
    mCodeLabel.setBounds(-50, -50, 0, 0);
    mCodeField.setBounds(-50, -50, 0, 0);
    mContinueButton.setBounds(-50, -50, 0, 0);
    mRegisterButton.setBounds(-50, -50, 0, 0);
  }

  //  Create interface
  private void createInterface()
  {
    // Display must exist before setHorizontalScale and the label setters below are called, since
    // they update it.
    mIOStream = new IOStream(this);
    // The static buffers are passed in so Display sees the same data as SoundBar and Process.
    mDisplay = new Display(this, mLsamples, mRsamples, mChanges, mLfixed, mRfixed, mLinfo, mRinfo);
    // This frame listens for keys on each focusable child, so shortcuts work wherever focus lies.
    mDisplay.addKeyListener(this);
    add(mDisplay);
    mSoundBar = new SoundBar(this, mDisplay, mLsamples, mRsamples, mChanges);
    mSoundBar.addKeyListener(this);
    add(mSoundBar);
    // Display and sound bar refer to each other, so this link can only be made once both exist.
    mDisplay.setSoundBar(mSoundBar);

    mActionButton = createButton("Select");
    mAcceptButton = createButton("Accept");
    mFixButton = createButton("Fix");
    mPlayButton = createButton("Play");
    mAbortButton = createButton("Abort");
    mSettingsButton = createButton("Settings");

    // Controls start from the field values set by setDefaults, readData or a user setting.
    mNoSoundCkbx = createCheckbox(mNoSound);
    mNoSoundLabel = new Label("Off");
    add(mNoSoundLabel);
    mSoundInLabel = new Label("In");
    add(mSoundInLabel);
    mSoundInCkbx = createCheckbox(mSoundIn);
    mSoundDiffLabel = new Label("Noise");
    add(mSoundDiffLabel);
    mSoundDiffCkbx = createCheckbox(mSoundDiff);
    mSoundOutLabel = new Label("Out");
    add(mSoundOutLabel);
    mSoundOutCkbx = createCheckbox(mSoundOut);

    // Play length is not saved; each interface starts with play-all selected.
    mPlayShortCkbx = createCheckbox(false);
    mPlayShortLabel = new Label("Play - 2 seconds");
    add(mPlayShortLabel);
    mPlayAllCkbx = createCheckbox(true);
    mPlayAllLabel = new Label("All");
    add(mPlayAllLabel);

    mMonoCkbx = createCheckbox(mMono);
    mMonoLabel = new Label("Mono");
    add(mMonoLabel);
    mShellacCkbx = createCheckbox(mShellac);
    mShellacLabel = new Label("Shellac (78)");
    add(mShellacLabel);

    mBeepCkbx = createCheckbox(mBeep);
    mBeepLabel = new Label("Beep");
    add(mBeepLabel);
    mAppendCRCkbx = createCheckbox(mAppendCR);
    mAppendCRLabel = new Label("Append \"-cr\"");
    add(mAppendCRLabel);

    // Scale slider 0 to 8 gives 2 to the power of the value, from 1:1 up to 256:1.
    mScaleControl = createSlider(JSlider.HORIZONTAL, 0, 8, mScale);
    mScaleLabel = new Label();
    // Sets the label text before the label is added, and passes the scale to Display.
    setHorizontalScale();
    add(mScaleLabel);

    mFwdButton = createButton(">");
    mBckButton = createButton("<");

    mSensitivityControl = createSlider(JSlider.HORIZONTAL, 0, 100, mSensitivity);
    mSensitivityLabel = new Label();
    setSensitivityLabel();
    add(mSensitivityLabel);

    mAutoRepairControl = createSlider(JSlider.HORIZONTAL, 0, 100, mAutoRepair);
    mAutoRepairLabel = new Label();
    setAutoRepairLabel();
    add(mAutoRepairLabel);

    mDeCrackleControl = createSlider(JSlider.HORIZONTAL, 0, 100, mDeCrackle);
    mDeCrackleLabel = new Label();
    setDeCrackleLabel();
    add(mDeCrackleLabel);

    // Both channel scales start at the top, which reads as 0dB.
    mLeftScaleControl = createSlider(JSlider.VERTICAL, 0, 60, 60);
    mLeftScaleLabel = new Label("0dB");
    add(mLeftScaleLabel);

    mRightScaleControl = createSlider(JSlider.VERTICAL, 0, 60, 60);
    mRightScaleLabel = new Label("0dB");
    add(mRightScaleLabel);

    // Auto scale starts on.
    mAutoScaleCkbx = createCheckbox(true);

    // Must be set before setSize and setVisible so the layout pass that follows positions the new
    // controls.
    mSetupComplete = true;
    // Uses bounds read from preferences, or the defaults from setDefaults or readData.
    setSize(mLastWidth, mLastHeight);
    setLocation(mLastLeft, mLastTop);
    setHorizontalScale();
    setTitle("SeldeVia 1.0 - " + mRegisteredTo);
    setResizable(true);
    setVisible(true);

    // The update alert appears only after a fixed cutoff time and can be switched off through
    // DONT_SHOW.
    if (mShowUpdateAlert)
    {
      if ((new Date()).getTime() > (new Date(105, 9, 1)).getTime())
      {
        Alert alrt = new Alert(this, "Please check for a later version at www.kagi.com/seldevia", true);
        if ((alrt.getDialogResponse() & Alert.DONT_SHOW) != 0)
          mShowUpdateAlert = false;
      }
    }

    // Status is set last, after the window is shown.
    mStatus = NOT_STARTED;
    mActionButton.requestFocus();
  }

  //  Create button
  private Button createButton(String label)
  {
    // Bounds are left to layoutContainer or set by the caller.
    Button btn = new Button(label);
    btn.addActionListener(this);
    btn.addKeyListener(this);
    add(btn);
    return btn;
  }

  //  Create slider
  private JSlider createSlider(int orient, int min, int max, int value)
  {
    // Every slider shares the frame as change listener and the panel background colour.
    JSlider sl = new JSlider(orient, min, max, value);
    sl.setBackground(fillColor);
    sl.setSnapToTicks(true);
    sl.addChangeListener(this);
    add(sl);
    return sl;
  }

  //  Create checkbox
  private Checkbox createCheckbox(boolean state)
  {
    // Every checkbox reports to itemStateChanged and forwards keys to keyPressed.
    Checkbox cbx = new Checkbox();
    cbx.setBackground(fillColor);
    cbx.setState(state);
    cbx.addItemListener(this);
    cbx.addKeyListener(this);
    add(cbx);
    return cbx;
  }

  //  Set horizontal scale
  private void setHorizontalScale()
  {
    // Doubles once per scale step: mScale 3 gives 8, shown as Scale 8:1.
    int hs = 1;

    for (int k = 0; k < mScale; k++)
      hs *= 2;
    mScaleLabel.setText("Scale " + hs + ":1");
    mDisplay.setHorizontalScale(hs);
  }

  //  Set sensitivity label
  private void setSensitivityLabel()
  {
    // The slider maximum reads as Max, zero as Off, anything else as a percentage.
    if (mSensitivity == mSensitivityControl.getMaximum())
      mSensitivityLabel.setText("DeClick: Max");
    else if (mSensitivity == 0)
      mSensitivityLabel.setText("DeClick: Off");
    else
      mSensitivityLabel.setText("DeClick: " + Integer.toString(mSensitivity) + "%");
  }

  //  Set auto repair label
  private void setAutoRepairLabel()
  {
    // Unlike the other two labels, intermediate values are shown as a plain number, not a
    // percentage.
    if (mAutoRepair == mAutoRepairControl.getMaximum())
      mAutoRepairLabel.setText("Auto DeClick: All");
    else if (mAutoRepair == 0)
      mAutoRepairLabel.setText("Auto DeClick: Off");
    else
      mAutoRepairLabel.setText("Auto DeClick: " + Integer.toString(mAutoRepair));
  }

  //  Set De-Crackle label
  private void setDeCrackleLabel()
  {
    // Same wording rules as the sensitivity label.
    if (mDeCrackle == mDeCrackleControl.getMaximum())
      mDeCrackleLabel.setText("DeCrackle: Max");
    else if (mDeCrackle == 0)
      mDeCrackleLabel.setText("DeCrackle: Off");
    else
      mDeCrackleLabel.setText("DeCrackle: " + Integer.toString(mDeCrackle) + "%");
  }

  //****************************************************************
  //  Button request processing
  //****************************************************************

  //  Select file, start, pause or resume
  private void processActionButton()
  {
    // Each state moves one step: a file is opened, then processing starts, then it is paused, then
    // it is resumed.
    if (mStatus == NOT_STARTED || mStatus == NO_FILE)
    {
      //  Open sound files
      mDisplay.setStage(2);
      mDisplay.repaint();
      // Opening may be cancelled or fail; status then stays unchanged, so Select can be pressed
      // again.
      if (mIOStream.openSoundFiles(this))
      {
        mDisplay.setStage(4);
        mDisplay.repaint();

        // The remainder is offset by 1000 so characters 1 to 3 always give three digits with
        // leading zeros kept: a remainder of 50 becomes 1050 and then 050.
        String frac = "" + (1000 + (mIOStream.getSampleRate() % 1000));
        setTitle("SeldeVia 1.0: " + mIOStream.getFileName() + " (" +
                 IOStream.frameTime(mIOStream.getNumberOfFrames()) + "/" +
                 (mIOStream.getSampleRate() / 1000) + "." + frac.substring(1, 4) + "kHz)");

        // A single-channel file forces mono and locks the checkbox; the earlier choice is saved
        // for closeSoundFiles.
        if (mIOStream.getChannels() == 1)
        {
          mMonoLatent = mMonoCkbx.getState();
          mMono = true;
          mMonoCkbx.setState(mMono);
          mMonoCkbx.setEnabled(false);
        }

        // A new Process is created for each opened file, sharing the static buffers with Display
        // and SoundBar.
        mProcess = new Process(this, mIOStream, mDisplay, mSoundBar, mLsamples, mRsamples, mChanges, mLfixed, mRfixed, mLinfo, mRinfo);
        mSoundBar.reset();
        // The Start label now means the next press begins processing.
        mStatus = FILE_OPEN;
        mCanUndo = false;
        mActionButton.setLabel("Start");
      }
    }
    else if (mStatus == FILE_OPEN)
    {
      // Mono and Shellac are locked while processing and unlocked by closeSoundFiles.
      mStatus = SEARCHING;
      mMonoCkbx.setEnabled(false);
      mActionButton.setLabel("Pause");
      mDisplay.resetDisplay(true);
      mShellacCkbx.setEnabled(false);
      mProcess.start();
    }
    else if (mStatus == SEARCHING)
    {
      // Pausing only changes the status and label here.
      mStatus = PAUSED;
      mActionButton.setLabel("Resume");
    }
    else if (mStatus == PAUSED || mStatus == WAITING_RESPONSE)
    {
      // Resuming clears the Fix/Undo state, the selection, auto scale and play length before the
      // process is released.
      mStatus = SEARCHING;
      mActionButton.setLabel("Pause");
      mFixButton.setLabel("Fix");
      mCanUndo = false;
      // Copying element 0 over element 1 makes the range empty, so Accept and Fix have nothing
      // selected.
      mLinfo[1] = mLinfo[0];
      mRinfo[1] = mRinfo[0];
      mAutoScaleCkbx.setState(true);
      setPlayLength(true);
      mDisplay.resetDisplay(true);
      mProcess.unLock();
    }
  }

  //  Accept range
  private void processAcceptButton()
  {
    // Acts only when a range is selected in either channel.
    if (mStatus == WAITING_RESPONSE && (mLinfo[1] > mLinfo[0] || mRinfo[1] > mRinfo[0]))
    {
      mDisplay.processFixButton(-1);
      processActionButton();
    }
  }

  //  Make manual repair
  private void processFixButton(int AutoRepair)
  {
    // The same button fixes a selected range or, when nothing is selected, undoes the last fix.
    if (mStatus == WAITING_RESPONSE)
    {
      // With no selection the press is an undo, and only if a fix has been made since the last
      // resume.
      if (mLinfo[1] <= mLinfo[0] && mRinfo[1] <= mRinfo[0])
      {
        if (mCanUndo)
        {
          mDisplay.processUndoButton();
          mCanUndo = false;
          mFixButton.setLabel("Fix");
        }
      }
      else
      {
        // The button switches to Undo only when Display reports that the fix was applied.
        if (mDisplay.processFixButton(AutoRepair))
        {
          mCanUndo = true;
          mFixButton.setLabel("Undo");
        }
      }
    }
  }

  //  Start / stop play
  private void processPlayButton()
  {
    // Playback runs on a separate SoundTracker thread; pressing again while playing only sets the
    // status back to waiting.
    if (mStatus == WAITING_RESPONSE)
    {
      mPlayButton.setLabel("Stop");
      mStatus = PLAY;
      (new SoundTracker(this, mProcess, mSoundBar, mDisplay)).start();
    }
    else if (mStatus == PLAY)
      mStatus = WAITING_RESPONSE;
  }

  //  Abort
  private void processAbortButton()
  {
    // Records whether the abort prompt paused a running search, so cancelling can resume it.
    boolean didPause = false;

    // A running search is paused while the confirmation is open.
    if (mStatus == SEARCHING)
    {
      processActionButton();
      didPause = true;
    }

    Alert alrt = new Alert(this, "This will leave the output file unuseable", "Continue", "Abort");
    // A response with the OK bit aborts, but only once a file is open or being processed.
    if ((alrt.getDialogResponse() & Alert.OK) != 0 && mStatus != NOT_STARTED && mStatus != NO_FILE)
    {
      // A process not yet started is started first, so the unlock below has a running process to
      // act on.
      if (mStatus == FILE_OPEN)
        mProcess.start();
      mStatus = ABORT;
      mFixButton.setLabel("Fix");
      mProcess.unLock();
    }
    else
    {
      // Cancelling resumes the search only when this method paused it.
      if (didPause)
        processActionButton();
    }
  }

  //  Edit options
  private void processSettingsButton()
  {
    // Current window bounds are saved first because setDefaults may replace them when the dialog
    // asks to reset the window.
    mLastLeft = getLocation().x;
    mLastTop = getLocation().y;
    mLastWidth = getSize().width;
    mLastHeight = getSize().height;

    // The dialog's response is a set of bit flags, each read below.
    Settings settings = new Settings(this);
    boolean isLP = ((settings.getDialogResponse() & Settings.LP) != 0);
    boolean is78 = ((settings.getDialogResponse() & Settings.SHELLAC) != 0);
    // The LP and 78 presets and the two reset options are applied together; setDefaults lets the
    // 78 preset win if both are set.
    setDefaults(isLP, is78, ((settings.getDialogResponse() & Settings.RESET_DEFAULTS) != 0), ((settings.getDialogResponse() & Settings.RESET_WINDOW) != 0));

    // Each control is rewritten from the fields, and each label refreshed, so the interface
    // matches whatever setDefaults changed.
    mSensitivityControl.setValue(mSensitivity);
    setSensitivityLabel();
    mAutoRepairControl.setValue(mAutoRepair);
    setAutoRepairLabel();
    mDeCrackleControl.setValue(mDeCrackle);
    setDeCrackleLabel();

    mNoSoundCkbx.setState(mNoSound);
    mSoundOutCkbx.setState(mSoundOut);
    mSoundInCkbx.setState(mSoundIn);
    mSoundDiffCkbx.setState(mSoundDiff);
    mAppendCRCkbx.setState(mAppendCR);

    mScaleControl.setValue(mScale);
    setHorizontalScale();

    mMonoCkbx.setState(mMono);
    mShellacCkbx.setState(mShellac);
    mBeepCkbx.setState(mBeep);

    setHorizontalScale();
    // Restores either the saved or the reset bounds.
    setLocation(mLastLeft, mLastTop);
    setSize(mLastWidth, mLastHeight);

    // Lays out again explicitly so the controls pick up any new size at once.
    layoutContainer(this);
    repaint();
  }

  //****************************************************************
  //  Utility functions
  //****************************************************************

  //  Read and absorb configuration data file
  private String getLicenceConfiguration()
  {
    // Returns the rebuilt configuration string, or null after an alert when the file is missing or
    // fails its check.
    String str = "";
    // 54 packed longs, each carrying seven indices, give 378 index positions.
    long[] rlongs = new long[54];
    int[] perm = new int[378];
    long code = -1;

    str = "";
    try
    {
      // Layout of the file: 54 longs, one UTF string, then one check long.
      File theFile = new File(getLicenseDirectory(), "license");
      DataInputStream reader = new DataInputStream(new BufferedInputStream(new FileInputStream(theFile)));
      try
      {
        // Values are read in the same order the file stores them; a short file throws IOException,
        // which the inner catch swallows.
        for (int i = 0; i < 54; i++)
          rlongs[i] = reader.readLong();

        String inStr = reader.readUTF();
        code = reader.readLong();

        //  Each long packs seven 9-bit indices into inStr
        for (int i = 0; i < 54; i++)
        {
          // The lowest 9 bits go to the last of the seven positions: for the first long they fill
          // positions 6, 5, and so on down to 0, each index ranging 0 to 511.
          long tcd = rlongs[i];
          for (int j = 0; j < 7; j++)
          {
            perm[i * 7 + 6 - j] = (int)(tcd & 511);
            tcd = tcd >>> 9;
          }
        }

        // Each index picks one character of the stored string; an index past its end throws, and
        // the outer catch reports that as a missing file.
        for (int i = 0; i < 378; i++)
          str = str + inStr.substring(perm[i], perm[i] + 1);

        // The rebuilt string is valid only when its encoding matches the stored check value.
        if (code != encode(str))
        {
          new Alert(this, "Unable to reconstruct license configuration", false);
          str = null;
        }
      }
      catch (IOException e)
      {}

      try
      {
        reader.close();
      }
      catch (Exception e)
      {}
    }

    catch (Exception e)
    {
      // Any failure to open or unpack the file ends here, and str becomes null.
      new Alert(this, "Unable to find license configuration file", false);
      str = null;
    }

    return str;
  }

  //  Set defaults
  protected void setDefaults(boolean isLP, boolean is78, boolean defaults, boolean window)
  {
    // Preset mono and shellac values are staged in locals and applied only where the checkboxes
    // allow it.
    boolean mono = mMono;
    boolean shellac = mShellac;
    boolean giveAlert = false;

    //  Core defaults
    if (isLP)
    {
      // LP preset; the 78 preset below overrides it when both flags are set.
      mSensitivity = 60;
      mDeCrackle = 20;
      mono = false;
      shellac = false;
    }
    if (is78)
    {
      mSensitivity = 80;
      mDeCrackle = 50;
      mono = true;
      shellac = true;
    }

    // Before createInterface the checkboxes are null, and during processing they are disabled; in
    // both cases the field keeps its value and a differing preset only raises the alert.
    if (mMonoCkbx != null && mMonoCkbx.isEnabled())
      mMono = mono;
    else if (mMono != mono)
      giveAlert = true;

    if (mShellacCkbx != null && mShellacCkbx.isEnabled())
      mShellac = shellac;
    else if (mShellac != shellac)
      giveAlert = true;

    // One alert covers mono and shellac together.
    if (giveAlert)
      new Alert(this, "Some settings could not be changed", false);

    //  Other defaults and on-off settings
    if (defaults)
    {
      // An auto repair of 100 is the slider maximum, which means repair all.
      mAutoRepair = 100;
      mNoSound = false;
      mSoundOut = true;
      mSoundIn = false;
      mSoundDiff = false;
      mBeep = true;
      mAppendCR = true;
      mScale = 0;

      mShowMonoAlert = true;    //  Stored in user settings
      mShowFinishAlert = true;  //  Stored in user settings
      mShowUpdateAlert = true;  //  Stored in preferences
      mShowUndoAlert = true;    //  Stored in preferences
    }

    //  Window bounds
    if (window)
    {
      // Default content area is 800 by 440 pixels; insets are added so the outer frame fits it.
      mLastLeft = 60;
      mLastTop = 30;
      mLastWidth = 800 + getInsets().left + getInsets().right;
      mLastHeight = 440 + getInsets().top + getInsets().bottom;
    }
  }

  //  Read data from preferences file
  protected int readData()
  {
    // code stays 0 and ctime 0 when the file is missing, which calculateDaysToGo then sees as
    // unregistered.
    long code = 0;
    long ctime = 0;
    mOwner = " ";
    mOwnerCode = -1;
    mUserSequence = 0;
    mUserCodes[0] = -1;
    mUserCodes[1] = -1;
    mUserCodes[2] = -1;

    //  Set defaults
    mLastLeft = 60;
    // Defaults are set before reading so a missing file still leaves valid window bounds.
    mLastTop = 30;
    mLastWidth = 800 + getInsets().left + getInsets().right;
    mLastHeight = 440 + getInsets().top + getInsets().bottom;

    // Any failure to open the file is swallowed; a partial read keeps the fields read so far and
    // defaults for the rest.
    try
    {
      // Fields are read in exactly the order writeData writes them.
      File theFile = new File(System.getProperty("user.dir"), "preferences");
      DataInputStream reader = new DataInputStream(new BufferedInputStream(new FileInputStream(theFile)));

      try
      {
        //  Read preferences
        mOwner = reader.readUTF();
        // encode cannot take an empty string, so an empty name gives code 0 instead.
        if (mOwner.length() > 0)
          code = encode(mOwner);
        else
          code = 0;
        mOwnerCode = reader.readLong();
        mFirstTime = reader.readLong();
        ctime = reader.readLong();
        // Files written before build 28 have an extra int here and store the scale as three
        // booleans.
        int build = reader.readInt();
        String str = reader.readUTF();
        // An empty stored directory leaves the IOStream default unchanged.
        if (!str.equals(""))
          IOStream.setLastInDirectory(str);
        str = reader.readUTF();
        if (!str.equals(""))
          IOStream.setLastOutDirectory(str);
        mLastLeft = reader.readInt();
        mLastTop = reader.readInt();
        mLastWidth = reader.readInt();
        mLastHeight = reader.readInt();

        mUserSequence = reader.readInt();
        mUserCodes[0] = reader.readLong();
        mUserCodes[1] = reader.readLong();
        mUserCodes[2] = reader.readLong();

        // The extra older-layout int is read and discarded.
        if (build < 28)
          reader.readInt();
        mShowUpdateAlert = reader.readBoolean();
        mSensitivity = reader.readInt();
        mAutoRepair = reader.readInt();
        mDeCrackle = reader.readInt();
        mMono = reader.readBoolean();
        mShellac = reader.readBoolean();
        mNoSound = reader.readBoolean();
        mSoundOut = reader.readBoolean();
        mSoundIn = reader.readBoolean();
        mBeep = reader.readBoolean();
        mAppendCR = reader.readBoolean();
        if (build < 28)
        {
          // The last true flag wins: false, true, false gives mScale 1; all false leaves mScale as
          // it was.
          if (reader.readBoolean())
            mScale = 0;
          if (reader.readBoolean())
            mScale = 1;
          if (reader.readBoolean())
            mScale = 2;

          mSoundDiff = false;
          mShowUndoAlert = true;
        }
        else
        {
          // Current layout stores the scale exponent directly, followed by two fields that older
          // files lack.
          mScale = reader.readInt();
          mSoundDiff = reader.readBoolean();
          mShowUndoAlert = reader.readBoolean();
        }
        mShowMonoAlert = reader.readBoolean();
        mShowFinishAlert = reader.readBoolean();

        //  User Settings
        int nset = reader.readInt();
        // Each user setting is its name followed by data that UserSetting reads according to the
        // file's build.
        if (nset > 0)
        {
          for (int i = 0; i < nset; i++)
          {
            // Settings are appended after the defaults built by the constructor, which start out
            // empty.
            UserSetting uset = new UserSetting(reader.readUTF());
            uset.readSetting(reader, build);
            mUserSettings.addElement(uset);
          }
        }
      }
      catch (IOException e)
      {}

      try
      {
        reader.close();
      }
      catch (Exception e)
      {}
    }
    catch (Exception e)
    {}

    // Days are computed even when reading failed, from whatever values were loaded.
    return calculateDaysToGo(code, ctime);
  }

  //  Calculate days to go in trial
  protected int calculateDaysToGo(long code, long ctime)
  {
    // Identifies the current operating-system user by encoding the user.name property.
    long ucode = encode(System.getProperty("user.name"));
    int sequence = -1;

    //  Sequence is used to check that user is same as original owner
    for (int i = 0; i < 3; i++)
    {
      // Up to three known users are remembered; a match makes this run count as registered when
      // the owner code also agrees.
      if (ucode == mUserCodes[i])
      {
        sequence = i;
        break;
      }
    }
    // An unknown user takes the next ring slot, and the slot index wraps: from 2 it goes to 0.
    if (sequence < 0)
    {
      // The new code reaches the file only when writeData runs, so the same user matches on a
      // later run.
      mUserCodes[mUserSequence] = ucode;
      mUserSequence = ++mUserSequence % 3;
    }

    // Registration needs both the stored owner code and a known user; -1 tells the constructor to
    // skip the form.
    if (code == mOwnerCode && sequence >= 0)
    {
      mRegisteredTo = "Registered to " + mOwner;
      return -1;
    }
    // With no first-run time recorded, the current time is stored and 16 marks the first day.
    if (mFirstTime < 0)
    {
      mFirstTime = (new Date()).getTime();
      mRegisteredTo = " 15 days trial remaining";
      return 16;
    }
    // Whole days are subtracted from 15: 3.5 days since the first run gives 12.
    long elapsed = (new Date()).getTime() - mFirstTime;
    elapsed = 15 - elapsed / 86400000;
    // The stored check value must equal the encoding of the first-run time written as decimal
    // text, or no days remain.
    long tcode = encode(Long.toString(mFirstTime));
    if (tcode != ctime)
      elapsed = 0;
    mRegisteredTo = elapsed + " days trial remaining";
    // The title may show a negative count, but the returned value is never below 0.
    return Math.max((int)elapsed, 0);
  }

  //  Write data to preferences file
  protected void writeData()
  {
    // The whole file is rewritten on every save; any exception is swallowed.
    try
    {
      // Same location and name that readData opens.
      File theFile = new File(System.getProperty("user.dir"), "preferences");
      DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(theFile)));
      try
      {
        // Field order must match readData for the current BUILD.
        writer.writeUTF(mOwner);
        writer.writeLong(mOwnerCode);
        writer.writeLong(mFirstTime);
        // Check value for the first-run time, tested by calculateDaysToGo.
        writer.writeLong(encode(Long.toString(mFirstTime)));
        // Written as the current build, so readData takes the newer branch on the next run.
        writer.writeInt(BUILD);
        writer.writeUTF(IOStream.getLastInDirectory());
        writer.writeUTF(IOStream.getLastOutDirectory());
        writer.writeInt(getLocation().x);
        writer.writeInt(getLocation().y);
        writer.writeInt(getSize().width);
        writer.writeInt(getSize().height);

        writer.writeInt(mUserSequence);
        writer.writeLong(mUserCodes[0]);
        writer.writeLong(mUserCodes[1]);
        writer.writeLong(mUserCodes[2]);

        writer.writeBoolean(mShowUpdateAlert);
        writer.writeInt(mSensitivity);
        writer.writeInt(mAutoRepair);
        writer.writeInt(mDeCrackle);
        writer.writeBoolean(mMono);
        writer.writeBoolean(mShellac);
        writer.writeBoolean(mNoSound);
        writer.writeBoolean(mSoundOut);
        writer.writeBoolean(mSoundIn);
        writer.writeBoolean(mBeep);
        writer.writeBoolean(mAppendCR);
        writer.writeInt(mScale);
        writer.writeBoolean(mSoundDiff);
        writer.writeBoolean(mShowUndoAlert);
        writer.writeBoolean(mShowMonoAlert);
        writer.writeBoolean(mShowFinishAlert);

        //  User Settings
        writer.writeInt(mUserSettings.size());
        // The count comes first so readData knows how many settings follow.
        if (mUserSettings.size() > 0)
        {
          for (int i = 0; i < mUserSettings.size(); i++)
          {
            UserSetting uset = (UserSetting)(mUserSettings.elementAt(i));
            uset.writeSetting(writer);
          }
        }
        writer.flush();
        writer.close();
      }
      catch (Exception e)
      {}
    }
    catch (Exception e)
    {
    }
  }

  //  Encode string
  protected long encode(String str)
  {
    // Folds a string into a long. Each character is shifted in and its code modulo rem is added.
    // The shift is 64 divided by the length, at least 1, so longer strings overlap more. An empty
    // string divides by zero, which is why callers check the length first.
    long value = 0;
    long len = str.length();
    long shift = Math.max(64 / len, 1);
    long rem;

    // The modulus grows with the shift: 7 for shifts under 3, 15 for 3, 31 for 4, and 63 for
    // larger shifts.
    if (shift < 3)
      rem = 7;
    else if (shift == 3)
      rem = 15;
    else if (shift == 4)
      rem = 31;
    else
      rem = 63;
    // Worked example for "ab": the shift is 32 and rem is 63; 97 mod 63 gives 34, then 34 shifted
    // left 32 plus 98 mod 63, which is 35, gives 146028888099.
    for (int i = 0; i < len; i++)
    {
      char ch = str.charAt(i);
      value = value << (int)shift;
      // abs keeps the running value non-negative after bits are shifted out.
      value = Math.abs(value + ((int)ch % rem));
    }

    return value;
  }

  //  Generate seed
  private String generateSeed(String owner, int seedlength)
  {
    // Builds a seed of exactly seedlength characters from the letters and digits of the name.
    int len = owner.length();
    int strlength = 0;
    String result = "";
    String tmp = "";

    // An empty name gives an empty seed.
    if (len == 0)
      return result;

    // Characters are uppercased one at a time, and only A to Z and 0 to 9 are kept.
    for (int i = 0; i < owner.length(); i++)
    {
      tmp = owner.substring(i, i + 1).toUpperCase();
      if (tmp.equals("A") || tmp.equals("B") || tmp.equals("C") || tmp.equals("D") || tmp.equals("E") || tmp.equals("F") ||
          tmp.equals("G") || tmp.equals("H") || tmp.equals("I") || tmp.equals("J") || tmp.equals("K") || tmp.equals("L") || tmp.equals("M") ||
          tmp.equals("N") || tmp.equals("O") || tmp.equals("P") || tmp.equals("Q") || tmp.equals("R") || tmp.equals("S") || tmp.equals("T") ||
          tmp.equals("U") || tmp.equals("V") || tmp.equals("W") || tmp.equals("X") || tmp.equals("Y") || tmp.equals("Z") ||
          tmp.equals("0") || tmp.equals("1") || tmp.equals("2") || tmp.equals("3") || tmp.equals("4") ||
          tmp.equals("5") || tmp.equals("6") || tmp.equals("7") || tmp.equals("8") || tmp.equals("9"))
      {
        result = result + tmp;
        strlength = strlength + 1;
        // Stops once enough characters are collected.
        if (strlength == seedlength)
          break;
      }
    }
    // A short seed is padded by repeating itself from the start: "Jo Li" gives JOLI, then
    // JOLIJOLIJO for length 10.
    if (strlength < seedlength)
    {
      for (int i = strlength; i < seedlength; i++)
        result = result + result.substring(i - strlength, i - strlength + 1);
    }
    return result;
  }

  //*********************************************************************************************************
  //  Main program
  //*********************************************************************************************************
  public static void main(String args[])
  {
    // The constructor builds and shows the window, and the AWT event thread keeps the program
    // running.
    new SeldeVia();
  }
}
