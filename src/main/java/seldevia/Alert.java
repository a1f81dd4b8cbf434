/*
 * Shows a modal message dialog over a frame and records how the user closed it as a sum of bit
 * flags. Each constructor builds the controls, measures text with the dialog's font metrics to
 * size itself, centres itself horizontally over the frame and then calls show(), which for a modal
 * dialog returns only after dispose(). The dialog is its own layout manager and places every
 * control at fixed pixel offsets. The button, key and checkbox handlers write the shared response
 * field, which callers read through getDialogResponse once the constructor returns.
 */
package seldevia;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class Alert extends Dialog implements LayoutManager, ActionListener, KeyListener, ItemListener {
	/**
	 * Distinct bits, so one response can combine them: OK with the checkbox ticked gives 1+4=5.
	 */
	public static int OK=1, CANCEL=2, DONT_SHOW=4;

	private Button mOKButton, mCancelButton;
	private Label mMessageLabel, mDontShowLabel;
	private Checkbox mDontShowCkbx;
	private int mBtnWidth, mLblWidth, mDontShowWidth, mCmptWidth;
	/**
	 * Both constructors reset this to 0, so an unanswered dialog reports 0.
	 */
	private int mDialogResponse=OK;
	private boolean mRespondToKeys;
	
	public Alert(Frame inFrame, String inMessage, String cancelText, String okText) {
		super(inFrame, "");
		setResizable(false);
		setModal(true);
		setLayout(this);
		addKeyListener(this);
		// Creating the peer first lets getGraphics below return a context for measuring text.
		addNotify();
		// Keys are ignored in this two-button form, so only the buttons can close it.
		mRespondToKeys = false;
		mDialogResponse = 0;
		
		mCancelButton = new Button(cancelText);
		mCancelButton.addActionListener(this);
		mCancelButton.addKeyListener(this);
		add(mCancelButton);
		
		mOKButton = new Button(okText);
		mOKButton.addActionListener(this);
		mOKButton.addKeyListener(this);
		add(mOKButton);

		mMessageLabel = new Label(inMessage);
		add(mMessageLabel);
		mDontShowCkbx = null;
		mDontShowLabel = null;
		
		// Compute pixel sizes of the components
		Graphics grfx = getGraphics();
		mBtnWidth = 60;
		if (cancelText != null)
			mBtnWidth = Math.max(mBtnWidth, grfx.getFontMetrics().stringWidth(cancelText)+30);
		mBtnWidth = Math.max(mBtnWidth, grfx.getFontMetrics().stringWidth(okText)+30);
		mLblWidth = grfx.getFontMetrics().stringWidth(inMessage);
		// For example, a 200-pixel message with button texts 40 pixels wide gives mBtnWidth
		// max(60,70)=70 and mCmptWidth max(200,170)=200, so the dialog is 260 pixels plus insets.
		mCmptWidth = Math.max(mLblWidth, 2*mBtnWidth+30);
		
		grfx.dispose();
		
		// Compute location and dimensions
		int fx = inFrame.getLocation().x;
		int fy = inFrame.getLocation().y;
		int fWidth = inFrame.getSize().width;
		
		int dWidth = 60+getInsets().left+getInsets().right+mCmptWidth;
		int dHeight = 90+getInsets().top+getInsets().bottom;
		// Centres on the frame; a dialog wider than the frame starts left of the frame's x.
		int dx = fx+((fWidth-dWidth)/2);
		
		setSize(dWidth, dHeight);
		setLocation(dx,fy+getInsets().top);
		
		// Returns only after a handler disposes the dialog, so mDialogResponse is final by then.
		show();
	}
	
	public Alert(Frame inFrame, String inMessage, boolean dontShowAgain) {
		super(inFrame, "");
		setResizable(false);
		setModal(true);
		setLayout(this);
		addKeyListener(this);
		addNotify();
		mRespondToKeys = true;
		mDialogResponse = 0;
		
		mMessageLabel = new Label(inMessage);
        add(mMessageLabel);
		
		if (dontShowAgain) {
			mDontShowCkbx = new Checkbox();
			mDontShowCkbx.addItemListener(this);
			add(mDontShowCkbx);
			mDontShowLabel = new Label("Don't show again");
			add(mDontShowLabel);
		} else {
			mDontShowLabel = null;
			mDontShowCkbx = null;
		}
		
		mOKButton = new Button("OK");
		mOKButton.addActionListener(this);
		mOKButton.addKeyListener(this);
		
        add(mOKButton);
        mCancelButton = null; 
        
		// Compute pixel sizes of the components
		Graphics grfx = getGraphics();
		
		mBtnWidth = 60;
		mLblWidth = grfx.getFontMetrics().stringWidth(inMessage);
		// The width must also fit the checkbox row: 50 pixels to the label's start plus the label
		// plus the 60-pixel OK button, which keeps the label clear of the button.
		mCmptWidth = mLblWidth + 30;
		if (dontShowAgain) {
			mDontShowWidth = grfx.getFontMetrics().stringWidth(mDontShowLabel.getText());
			mCmptWidth = Math.max(mCmptWidth, (mBtnWidth+50+mDontShowWidth));
		}
		grfx.dispose();
		
		// Compute location and dimensions
		int fx = inFrame.getLocation().x;
		int fy = inFrame.getLocation().y;
		int fWidth = inFrame.getSize().width;
		
		int dWidth = 60+getInsets().left+getInsets().right+mCmptWidth;
		int dx = fx+((fWidth-dWidth)/2);
		
		setSize(dWidth, 90+getInsets().top+getInsets().bottom);
		setLocation(dx,fy+getInsets().top);
		
		show();		
	}
	
    public int getDialogResponse() {
        return mDialogResponse;
    }

    public void addLayoutComponent(String n, Component c) {
    }

    public void removeLayoutComponent(Component c) {
    }

    public Dimension preferredLayoutSize(Container t) {
        return new Dimension(0,0);
    }

    public Dimension minimumLayoutSize(Container t) {
        return new Dimension(0,0);
    }

    public void layoutContainer(Container target) {
        if (mMessageLabel==null) {return;}
        
        // The label is centred within the component area; the OK button sits flush with its right
        // edge.
        mMessageLabel.setBounds((30+getInsets().left+(mCmptWidth-mLblWidth)/2), (15+getInsets().top), (mLblWidth+10), 18);
        mOKButton.setBounds((30+getInsets().left+mCmptWidth-mBtnWidth), (45+getInsets().top), mBtnWidth, 30);
        if (mCancelButton!=null) {
            mCancelButton.setBounds(30+getInsets().left, (45+getInsets().top),mBtnWidth, 30);
            // With two buttons, Cancel takes the initial focus.
            mCancelButton.requestFocus();
        }
        
        if (mDontShowLabel!=null) {
            mDontShowCkbx.setBounds((30+getInsets().left), (51+getInsets().top), 18, 18);
            mDontShowLabel.setBounds((50+getInsets().left), (51+getInsets().top), (mDontShowWidth+10), 18);
            // The OK button takes focus so Enter and Escape reach keyPressed, since the checkbox
            // has no key listener.
            mOKButton.requestFocus();
        }
    }
    
    public void keyReleased(KeyEvent e) {
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
    public void keyPressed(KeyEvent e) {
		if (!mRespondToKeys) {return;}
		
		// Escape yields CANCEL even when no Cancel button exists.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// The checkbox bit is added before OK, so Enter with the box ticked yields 5.
			if (mDontShowCkbx!=null && mDontShowCkbx.getState()) { mDialogResponse += DONT_SHOW;}
			mDialogResponse += OK;
			dispose();
		}
		
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			mDialogResponse += CANCEL;
			dispose();
		}
    }
    
    public void actionPerformed(ActionEvent event) {
		// The source decides the flag: OK adds DONT_SHOW if the box is ticked, then OK; Cancel
		// adds CANCEL.
		if (event.getSource() == mOKButton) {
			if (mDontShowCkbx!=null && mDontShowCkbx.getState()) {mDialogResponse += DONT_SHOW;}
			mDialogResponse += OK;
			dispose();
		}
		
		if (event.getSource() == mCancelButton) {
			mDialogResponse += CANCEL;
			dispose();
		}
    }
	
    public void itemStateChanged(ItemEvent event) {
		if (event.getSource() == mDontShowCkbx) {
            // Ticking the box would otherwise leave focus on the checkbox, where key presses go
            // unhandled.
            mOKButton.requestFocus();
		}
    }	
}
