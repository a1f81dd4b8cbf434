/*
 * Shows a modal settings dialog where the user picks LPs or 78s and optional resets, and can
 * apply, delete or save named user settings held by the SeldeVia frame. The dialog is its own
 * layout manager and places every control at fixed pixel offsets. It grows from a short height to
 * a taller one to reveal the save-name row. The constructor builds the controls, fills the choice
 * from the frame's settings, sizes the dialog, centres it horizontally over the frame and shows
 * it; being modal, it returns only once the dialog is closed, after which the caller reads a
 * bit-flag result from getDialogResponse. Two flags, mWaitingForSave and mWaitingForDialog, decide
 * which button events actionPerformed acts on.
 */
package seldevia;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class Settings extends Dialog implements LayoutManager, ActionListener, ItemListener {
	/**
	 * Client-area heights, excluding insets: the small one ends just below the Custom Settings
	 * frame (drawn down to y 140), and the big one reaches the Save frame (down to y 210).
	 */
	private static int SMALL_HEIGHT = 154;
	private static int BIG_HEIGHT = 224;
 
	/**
	 * Each value is a distinct bit, so actionPerformed can add them into one response and the
	 * caller can test each with a mask; each is added at most once, so the sum equals a bitwise
	 * OR, e.g. 78s plus Reset Window gives 1 + 8 = 9.
	 */
	public static int SHELLAC = 1;
	public static int LP = 2;
	public static int RESET_DEFAULTS = 4;
	public static int RESET_WINDOW = 8;
 
	private SeldeVia mSeldeVia;
	 
	private Button mOKButton;
	private Button mCancelButton;
	private Label mLPsLabel;
	private Checkbox mLPsCkbx;
	private Label m78sLabel;
	private Checkbox m78sCkbx;
	private Label mResetDefaultsLabel;
	private Checkbox mResetDefaultsCkbx;
	private Label mResetWindowLabel;
	private Checkbox mResetWindowCkbx;
	private Button mSaveButton;
	private Button mApplyButton;
	private Button mDeleteButton;
	private Choice mChoice;
	private TextField mNameField;
	private Button mDoSaveButton;
	private Button mCancelSaveButton;
	 
	private int mBtnWidth;
	private int mLblWidth;
	private int mResetWidth;
	private int mCmptWidth;
	 
	/**
	 * Starts at the int default 0 and is set only by the OK, Cancel and Apply handlers just before
	 * dispose.
	 */
	private int mDialogResponse;
 
	/**
	 * True while the save-name row is revealed; it blocks the Apply, Delete and Save handlers and
	 * moves focus to the name field on layout.
	 */
	private boolean mWaitingForSave;
	/**
	 * True while a confirmation or warning Alert is being raised; it blocks the OK, Cancel and
	 * save-row handlers for events arriving meanwhile.
	 */
	private boolean mWaitingForDialog;
 
 
	public Settings(SeldeVia seldeVia) {
	 	super(seldeVia, "");
	 	setResizable(false);
	 	setModal(true);
	 	setLayout(this);
	 	setTitle("Settings - Choose & Save");
	 	// Creating the native peer now makes getGraphics and getInsets return real values before
	 	// the dialog is first shown.
	 	addNotify();
	 	 
	 	mOKButton = new Button("OK");
	 	mOKButton.addActionListener(this);
	 	add(mOKButton);
	 	 
	 	mCancelButton = new Button("Cancel");
	 	mCancelButton.addActionListener(this);
	 	add(mCancelButton);
	 	 
	 	mLPsCkbx = new Checkbox();
	 	mLPsCkbx.addItemListener(this);
	 	add(mLPsCkbx);
	 	 
	 	mLPsLabel = new Label("LPs");
	 	add(mLPsLabel);
	 	 
	 	m78sCkbx = new Checkbox();
	 	m78sCkbx.addItemListener(this);
	 	add(m78sCkbx);
	 	 
	 	m78sLabel = new Label("78s");
	 	add(m78sLabel);
	 	 
	 	mResetDefaultsCkbx = new Checkbox();
	 	// The reset checkboxes have no item listener; their states are read only when OK or Cancel
	 	// is pressed.
	 	add(mResetDefaultsCkbx);
	 	 
	 	mResetDefaultsLabel = new Label("Reset Other Defaults");
	 	add(mResetDefaultsLabel);
	 	 
	 	mResetWindowCkbx = new Checkbox();
	 	add(mResetWindowCkbx);
	 	 
	 	mResetWindowLabel = new Label("Reset Window Metrics");
	 	add(mResetWindowLabel);
	 	 
	 	mSaveButton = new Button("Save");
	 	mSaveButton.addActionListener(this);
	 	add(mSaveButton);
	 	 
	 	mApplyButton = new Button("Apply");
	 	mApplyButton.addActionListener(this);
	 	add(mApplyButton);
	 	 
	 	mDeleteButton = new Button("Delete");
	 	mDeleteButton.addActionListener(this);
	 	add(mDeleteButton);
	 	 
	 	mDoSaveButton = new Button("OK");
	 	mDoSaveButton.addActionListener(this);
	 	add(mDoSaveButton);
	 	 
	 	mCancelSaveButton = new Button("Cancel");
	 	mCancelSaveButton.addActionListener(this);
	 	add(mCancelSaveButton);
	 	 
	 	mChoice = new Choice();
	 	add(mChoice);
	 	 
	 	mNameField = new TextField();
	 	add(mNameField);
 
	 	mSeldeVia = seldeVia;
	 	if (mSeldeVia != null && (mSeldeVia.getUserSettingsCount() > 0)) {
	 		// Fills the choice in the frame's stored order, so each choice entry matches a setting
	 		// by name; the Apply, Delete and Save handlers look settings up again by that name.
	 		for (int i = 0; i < mSeldeVia.getUserSettingsCount(); i++) {
	 			UserSetting uset = (UserSetting)mSeldeVia.getUserSettingsAt(i);
  	 			mChoice.addItem(uset.getName());
  	 		}
  	 	}
  	 	 
  	 	// Calculate the button width and component width
  	 	// Within each, also check the two labels to set the size of the wider.
  	 	Graphics graphics = getGraphics();
	 	// Button width is fixed; only the wider reset label is measured. With a 120-pixel label,
	 	// mCmptWidth = 120 + 140 + 90 = 350.
	 	mBtnWidth = 70;
 	 	int defaultsWidth = graphics.getFontMetrics().stringWidth(mResetDefaultsLabel.getText());
 	 	int windowWidth = graphics.getFontMetrics().stringWidth(mResetWindowLabel.getText());
 	 	mResetWidth = Math.max(defaultsWidth, windowWidth);
 	 	mCmptWidth = mResetWidth + (2 * mBtnWidth) + 90;
	 	graphics.dispose();

        // Compute the size of the dialog and its location
	 	int frameX = seldeVia.getLocation().x;
	 	int frameY = seldeVia.getLocation().y;
	 	int frameWidth = seldeVia.getSize().width;
	 	// With mCmptWidth 350 and no insets the dialog is 470 wide; the height starts small so the
	 	// save row lies outside the visible area.
	 	int dialogWidth = 120 + getInsets().left + getInsets().right + mCmptWidth;
	 	int dialogHeight = SMALL_HEIGHT + getInsets().top + getInsets().bottom;
	 	// Centres horizontally over the frame; the result is negative when the dialog is wider
	 	// than the frame.
	 	int dialogX = frameX + ((frameWidth - dialogWidth) / 2);
	 	 
	 	mWaitingForSave = false;
	 	mWaitingForDialog = false;
	 	setSize(dialogWidth,dialogHeight);
	 	setLocation(dialogX,frameY + getInsets().top);
	 	// A modal show blocks here until dispose is called from actionPerformed.
	 	show();
	}
	 
	public int getDialogResponse() {
    	return mDialogResponse;
	}
	 
	/**
	 * Components are placed by field reference in layoutContainer, so registration by name has
	 * nothing to track.
	 */
	public void addLayoutComponent(String name, Component component) {
 
	}
	
	public void removeLayoutComponent(Component component) {
 
	}
 
	/**
	 * The size is always set explicitly with setSize, so these sizes go unused by this dialog.
	 */
	public Dimension preferredLayoutSize(Container container) {
    	return new Dimension(0,0);
	}
 
	public Dimension minimumLayoutSize(Container container) {
    	return new Dimension(0,0);
	}
	 
	/**
	 * All coordinates are fixed offsets inside the insets; only the reset column, the choice and
	 * the save row depend on the current width.
	 */
	public void layoutContainer(Container target) {
    	int rightEdge = getSize().width - getInsets().right;
    	int leftInset = getInsets().left;
    	int topInset = getInsets().top;
    	 
    	// Layout the OK and CANCEL buttons at top.
    	int baseX = 30;
	 	int baseY = 30;
	 	mOKButton.setBounds(baseX + leftInset,baseY + 2 +  topInset,mBtnWidth,30);
	 	mCancelButton.setBounds(baseX + 15 + mBtnWidth + leftInset,baseY + 2 + topInset,mBtnWidth,30);
	 	 
	 	// Layout the LP and 78 choices in the middle.
	 	baseX = 80 + (2 * mBtnWidth);
	 	baseY = 30;
	 	mLPsCkbx.setBounds(baseX + leftInset,baseY + topInset - 2,18,18);
	 	mLPsLabel.setBounds(baseX + 20 + leftInset,baseY + topInset - 2,40,18);
	 	m78sCkbx.setBounds(baseX + leftInset,baseY + 20 + topInset - 2,18,18);
	 	m78sLabel.setBounds(baseX + 20 + leftInset,baseY + 20 + topInset - 2,40,18);
	 	 
	 	// Layout the reset checkboxes on the right.
	 	baseX = rightEdge - mResetWidth - 50;
	 	baseY = 30;
	 	mResetWindowCkbx.setBounds(baseX,baseY + topInset - 2,18,18);
	 	mResetWindowLabel.setBounds(baseX + 20,baseY + topInset - 2,mResetWidth + 10,18);
	 	mResetDefaultsCkbx.setBounds(baseX,baseY + 20 + topInset - 2,18,18);
	 	mResetDefaultsLabel.setBounds(baseX + 20,baseY + 20 + topInset - 2,mResetWidth + 10,18);

	 	// Layout the save, apply and delete buttons and the settings choice in the middle
	 	baseX = 30;
	 	baseY = 104;
	 	mSaveButton.setBounds(baseX + leftInset,baseY + topInset - 2,mBtnWidth,30);
	 	mApplyButton.setBounds(baseX + 15 + mBtnWidth + leftInset,baseY + topInset - 2,mBtnWidth,30);
	 	// 2 * 30 + 140 = 200, which puts Delete 15 pixels after Apply, which ends at 185.
	 	mDeleteButton.setBounds((2 * baseX) + (2 * mBtnWidth) + leftInset,baseY + topInset - 2,mBtnWidth,30);
	 	// The choice starts at 295 and its width is rightEdge - 320; with rightEdge 470 that is
	 	// 150, ending 25 pixels from the right edge.
	 	mChoice.setBounds(baseX + 55 + (3 * mBtnWidth) + leftInset,baseY + topInset + 1,rightEdge - 50 - (2 * baseX) - (3 * mBtnWidth),20);
	 	 
	 	// Layout the text field for the save name and the OK and Cancel buttons
	 	baseX = 30;
	 	// y 180 lies below SMALL_HEIGHT, so this row is hidden until Save grows the dialog to
	 	// BIG_HEIGHT.
	 	baseY = 180;
	 	// With rightEdge 470 the field spans 30 to 265, the OK button 285 to 355 and Cancel 370 to
	 	// 440.
	 	mNameField.setBounds(baseX + leftInset,baseY + topInset - 2,rightEdge - 5 - (3 * baseX) - (2 * mBtnWidth),20);
	 	mDoSaveButton.setBounds(rightEdge - baseX - 15 - (2 * mBtnWidth),baseY + topInset - 8,mBtnWidth,30);
	 	mCancelSaveButton.setBounds(rightEdge - baseX - mBtnWidth,baseY + topInset - 8,mBtnWidth,30);
    
    	// Layout runs on first show and again after each resize, so Apply and Delete enablement is
    	// refreshed here too. While the save row is open its name field takes the focus.
    	if (mWaitingForSave) {
    		mNameField.requestFocus();
    	} else {
    		mCancelButton.requestFocus();
    	}
    	setControlState();
	}
 
	/**
	 * Draws three framed sections at y 20-70, 90-140 and 160-210: each title is drawn over a
	 * cleared patch, and the top line is split to leave a gap from x 20 to 30 + title width.
	 */
	public void paint(Graphics graphics) {
    	int width = getSize().width;
    	int topInset = getInsets().top;
    	int leftInset = getInsets().left;
    	int rightInset = getInsets().right;
    	FontMetrics metrics = graphics.getFontMetrics();
 
    	// Take the side insets out of the usable width.
    	width = width - leftInset - rightInset;
 
    	// Paint around the LPs and 78s section
    	graphics.setColor(Color.black);

    	int stringWidth = metrics.stringWidth("Default Settings");
    	graphics.clearRect(22 + leftInset,10 + topInset,stringWidth + 10,20);
    	graphics.drawString("Default Settings",24 + leftInset,24 + topInset);

	 	graphics.setColor(Color.gray);
	 	graphics.drawLine(15 + leftInset,20 + topInset,20 + leftInset,20 + topInset);
	 	graphics.drawLine(30 + stringWidth + leftInset,20 + topInset,leftInset + width - 15,20 + topInset);
	 	graphics.drawLine(15 + leftInset,20 + topInset,15 + leftInset,70 + topInset);
	 	graphics.drawLine(leftInset + width - 15,20 + topInset,leftInset + width - 15,70 + topInset);
	 	graphics.drawLine(15 + leftInset,70 + topInset,leftInset + width - 15,70 + topInset);
    	 
    	// Paint around the saved settings section
	 	graphics.setColor(Color.black);

	 	stringWidth = metrics.stringWidth("Custom Settings");
	 	graphics.clearRect(22 + leftInset,80 + topInset,stringWidth + 10,20);
	 	graphics.drawString("Custom Settings",24 + leftInset,94 + topInset);

	 	graphics.setColor(Color.gray);
	 	graphics.drawLine(15 + leftInset,90 + topInset,20 + leftInset,90 + topInset);
	 	graphics.drawLine(30 + stringWidth + leftInset,90 + topInset,leftInset + width - 15,90 + topInset);
	 	graphics.drawLine(15 + leftInset,90 + topInset,15 + leftInset,140 + topInset);
	 	graphics.drawLine(leftInset + width - 15,90 + topInset,leftInset + width - 15,140 + topInset);
	 	graphics.drawLine(15 + leftInset,140 + topInset,leftInset + width - 15,140 + topInset);
    	 
    	// Paint around the save portion of the window.
	 	graphics.setColor(Color.black);

	 	stringWidth = metrics.stringWidth("Save Current Settings As");
	 	graphics.clearRect(26 + leftInset,150 + topInset,stringWidth + 10,20);
	 	graphics.drawString("Save Current Settings As",24 + leftInset,164 + topInset);

	 	graphics.setColor(Color.gray);
	 	graphics.drawLine(15 + leftInset,160 + topInset,20 + leftInset,160 + topInset);
	 	graphics.drawLine(30 + stringWidth + leftInset,160 + topInset,leftInset + width - 15,160 + topInset);
	 	graphics.drawLine(15 + leftInset,160 + topInset,15 + leftInset,210 + topInset);
	 	graphics.drawLine(leftInset + width - 15,160 + topInset,leftInset + width - 15,210 + topInset);
	 	graphics.drawLine(15 + leftInset,210 + topInset,leftInset + width - 15,210 + topInset);

	 	// Called last so the container's own painting still runs after the frames are drawn.
	 	super.paint(graphics);
	}
 
	public void actionPerformed(ActionEvent event) {
		// If the user hits OK for the default settings...
	 	if ((!mWaitingForDialog) && (event.getSource() == mOKButton)) {
	 		// itemStateChanged keeps at most one of these checked, so at most one type flag is
	 		// set; with neither checked only the reset bits can be set.
	 		if (mLPsCkbx.getState())	mDialogResponse = LP;
	 		if (m78sCkbx.getState()) mDialogResponse = SHELLAC;
	 		if (mResetDefaultsCkbx.getState()) mDialogResponse += RESET_DEFAULTS;
	 		if (mResetWindowCkbx.getState()) mDialogResponse += RESET_WINDOW;
	 		dispose();
	   	}
	 	 
	 	// If the user hits CANCEL for the default settings...
	 	if ((!mWaitingForDialog) && (event.getSource() == mCancelButton)) {
	 		// Cancel drops the record-type choice but still reports any checked reset flags.
	 		mDialogResponse = 0;
	 		if (mResetDefaultsCkbx.getState()) mDialogResponse += RESET_DEFAULTS;
	 		if (mResetWindowCkbx.getState()) mDialogResponse += RESET_WINDOW;
	 		dispose();
	 	}
	 	 
	 	// If the user hits APPLY for saved settings...
	 	if ((!mWaitingForSave) && event.getSource() == mApplyButton) {
	 		// Apply is enabled only when the choice has items, so a selection exists; every stored
	 		// setting whose name matches is applied before the dialog closes with response 0.
	 		if (mSeldeVia.getUserSettingsCount() > 0) {
    			String name = mChoice.getSelectedItem();
    			for(int i = 0; i < mSeldeVia.getUserSettingsCount(); i++) {
    				UserSetting uset = (UserSetting)mSeldeVia.getUserSettingsAt(i);
    				if (uset.getName().equals(name)) {
    					mSeldeVia.applyUserSetting(uset);
    				}
    			}
    		}
    		mDialogResponse = 0;
    		dispose();
    	}
    	 
    	// If the user hits DELETE for saved settings...
    	if ((!mWaitingForSave) && event.getSource() == mDeleteButton) {
    		String name = mChoice.getSelectedItem();
    		// The flag stays up while the Alert is built and is lowered before its response is
    		// read.
    		mWaitingForDialog = true;
    		Alert alrt = new Alert(mSeldeVia,"Delete the settings \"" + name + "\"?", "Cancel", "Yes");
    		mWaitingForDialog  = false;
    		// Only a response that has the Alert.OK bit set deletes; the entry is removed from
    		// both the choice and the frame's settings, then Apply and Delete are re-enabled or
    		// disabled to match.
    		if ((alrt.getDialogResponse() & Alert.OK) != 0) {
    			for(int i = 0; i < mSeldeVia.getUserSettingsCount(); i++) {
    				UserSetting uset = (UserSetting)mSeldeVia.getUserSettingsAt(i);
    				if (uset.getName().equals(name)) {
    					mChoice.remove(name);
    					mSeldeVia.removeUserSetting(uset);
    				}
    			}
    			setControlState();
    		}
    	}
    	 
    	// If the user hits SAVE for a new saved setting...
    	if ((!mWaitingForSave) && event.getSource() == mSaveButton) {
    		mWaitingForSave = true;
    		// Resizing lays the dialog out again, so layoutContainer moves focus to the name
    		// field.
    		setSize(getSize().width,BIG_HEIGHT + getInsets().top + getInsets().bottom);
    	}
    	if ((!mWaitingForDialog) && event.getSource() == mDoSaveButton) {
    		String name = mNameField.getText();
    		boolean isNew = true;
    		boolean didSave = false;
    		UserSetting uset = null;
    		// An empty or over-32-character name only raises a warning, and the save row stays
    		// open for another try.
    		if (name.equals("") || name.length() > 32) {
	 			mWaitingForDialog = true;
	 			new Alert(mSeldeVia,"Enter a name (no longer than 32 characters)", false);
	 			mWaitingForDialog = false;
    		} else {
	 			// The loop breaks at the first match, so on an existing name uset holds that
	 			// setting for the overwrite.
	 			for(int i = 0; i < mSeldeVia.getUserSettingsCount(); i++) {
	 				uset = (UserSetting)mSeldeVia.getUserSettingsAt(i);
	 				if (uset.getName().equals(name)) {
	 					isNew = false;
	 					break;
	 				}
    			}
    			// A new name is saved by the frame and appended to the choice, keeping both lists
    			// in the same order.
    			if(isNew){
    				mSeldeVia.saveUserSetting(name);
    				mChoice.addItem(name);
    				didSave = true;
    			} else {
    				mWaitingForDialog = true;
    				Alert alrt = new Alert(mSeldeVia,"Overwrite existing settings of this name?", "No", "Yes");
    				if ((alrt.getDialogResponse() & Alert.OK) != 0) {
    					mSeldeVia.updateUserSetting(uset);
    					didSave = true;
    				}
    				mWaitingForDialog  = false;
    			}
    			// A declined overwrite leaves the row open; a completed save shrinks the dialog
    			// back and clears the save state.
    			if (didSave) {
    				setSize(getSize().width,SMALL_HEIGHT + getInsets().top + getInsets().bottom);
    				mWaitingForSave = false;
    			}
    			setControlState();
    		}
    	}
    	 
    	// If the user hits CANCEL for the new saved setting...
    	if ((!mWaitingForDialog) && (event.getSource() == mCancelSaveButton)) {
    		mWaitingForSave = false;
    		setSize(getSize().width,SMALL_HEIGHT + getInsets().top + getInsets().bottom);
    	}
	}
 
	/**
	 * Apply and Delete make sense only with at least one saved setting, so both follow the
	 * choice's item count.
	 */
	private void setControlState () {
		if (mChoice.getItemCount() == 0) {
			mApplyButton.setEnabled(false);
			mDeleteButton.setEnabled(false);
    	} else {
    		mApplyButton.setEnabled(true);
    		mDeleteButton.setEnabled(true);
    	}
	}
 
	/**
	 * Checking one type unchecks the other, so LPs and 78s act like radio buttons but may both be
	 * left unchecked.
	 */
	public void itemStateChanged( ItemEvent event) {
		if (event.getSource() == mLPsCkbx) {
			if (mLPsCkbx.getState() && m78sCkbx.getState()){
				m78sCkbx.setState(false);
			}
		}
		if (event.getSource() == m78sCkbx) {
			if (m78sCkbx.getState() && mLPsCkbx.getState()){
				mLPsCkbx.setState(false);
			}
		}
	}
}
