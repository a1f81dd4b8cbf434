package seldevia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

//
// SoundBar - Graphical display of the current audio input
// 
// private fields:
//
// 	mProcess		    - sound processor
//	mBufferImage	    - buffer image for double buffering
//	mBufferGraphics	    - corresponding graphics object	
//  mLsamples, mRsamples    - left and right sample circular buffers
//  mChanges                - change flags circular buffer
//  mLchanged, mRchanged    - cached left and right change markers
//  mLdisplay, mRdisplay    - cached left and right display amplitudes
//  mWidth mHeight		    - panel width and height (integers for speed)
// 	mPixelFrequency	    - pixel frequency in pixels
// 	mLeftTop, mLeftBottom   - left channel axis positions
//  mRightTop, mRightBottom - right channel axis positions
// 	mSamplesPerPixel	    - number of stereo samples per pixel
//  mLastGoodData           - pixel index of last good cache data
//  mMono                   - true to display mono
//
public final class SoundBar extends Panel implements MouseListener {	
	/**
	 * Panel showing the whole circular sample buffer as one peak-amplitude column per pixel,
	 * oldest frame at the left and newest at the right. The cache arrays are indexed by pixel
	 * column; columns 0 and mWidth - 1 are the border, so data lives in columns 1 to mWidth - 2.
	 */
	private SeldeVia         mSeldeVia;
	private Display             mDisplay;
	private Process	            mProcess = null;
	private Image               mBufferImage;
	private Graphics	        mBufferGraphics = null;
	private int[]               mLsamples;
	private int[]               mRsamples;
	private byte[]              mChanges;
	private int[]               mLchanged;
	private int[]               mRchanged;
	private int[]               mLdisplay;
	private int[]               mRdisplay;
	private int  		        mWidth = 0;
	private int			        mHeight = 0;
	private int			        mPixelFrequency;
	private int			        mLeftTop;
	private int                 mLeftAxis;
	private int 		        mLeftBottom;
	private int			        mRightTop;
	private int                 mRightAxis;
	private int 		        mRightBottom;
	private int 		        mAmplitude;
	private double			    mSamplesPerPixel;
	private int                 mLastGoodData;
    private boolean             mMono;
    private int                 mBufferLength;
    private int                 mBufferMask;

	//
	// SoundBar class initialization and event listeners
	//

	// constructor - store buffer arrays, set background and add event listeners
	public SoundBar(SeldeVia seldeVia, Display display, int[] LSamples, int[] RSamples, byte[] Changes) {
		mSeldeVia = seldeVia;
        mDisplay = display;
		setBackground(Color.white);
		mLsamples = LSamples;
		mRsamples = RSamples;
		mChanges = Changes;
		addMouseListener(this);
		mLastGoodData = 0;
	}

	// public method to return samples per pixel
	public double getSamplesPerPixel() {
		return mSamplesPerPixel;
	}

	// public method to return pixel frequency in frames
	public int getSoundBarFrequency() {
		// Frames covered by one cache shift of mPixelFrequency pixels, e.g. width 402 gives 40
		// pixels at 200 samples per pixel, so 8000 frames.
		return (int)(mSamplesPerPixel * mPixelFrequency);
	}
	
	// public method to initialize process data
	public void setProcessData(Process process, int bufferLength, int bufferMask, boolean mono) {
		mProcess = process;
		mBufferLength = bufferLength;
		mBufferMask = bufferMask;
		// Before the first paint mWidth is still 0 and this value is meaningless. paint recomputes
		// it after every size change.
		mSamplesPerPixel = (double)bufferLength / (mWidth - 2);
		mMono = mono;
	}
	
	public void mouseEntered(MouseEvent e) {}
	
	public void mouseExited(MouseEvent e) {}
	
	public void mouseReleased(MouseEvent e) {}

	public void mouseClicked(MouseEvent e) {}
	
	// mouse pressed event - if in review mode scroll audio to new position
	public void mousePressed(MouseEvent e) {
		if (mSeldeVia.getStatus() == SeldeVia.WAITING_RESPONSE) {
			// Converts the clicked column to a frame on the same scale showPosition uses, then
			// backs off half a display length so the click lands mid-display.
			int newpos = mProcess.getFrameCount() - mDisplay.getDisplayLength() / 2 - (int)(mSamplesPerPixel * (mWidth - e.getPoint().x - 1));
			processScroll(newpos - mDisplay.getDisplayOffset(), true);
		}
	}
	
	// key pressed event - if left or right arrow key display scroll audio 
	public void processKeyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_LEFT) processScrollButton(-1);
		if (e.getKeyCode() == KeyEvent.VK_RIGHT) processScrollButton(1);
	}

    // public method to show current position
    public void showPosition(int position, boolean playBack) {
		if (mProcess == null) return;
		
    	Graphics g = getGraphics(); 
    	showPosition(g, position, playBack);
        g.dispose();
	}
	
    // public method to process the scroll button data
    public void processScrollButton(int direction) {    	
    	if (mSeldeVia.getStatus() == SeldeVia.WAITING_RESPONSE) {
    		// Arrow scrolling moves by a quarter of the display length.
    		if (direction > 0) processScroll(mDisplay.getDisplayLength() / 4, false);
    		else processScroll(-mDisplay.getDisplayLength() / 4, false);
    	}
    }

	// public method to reset the panel contents
	public void reset() {
        // Clears columns 0 to mWidth - 2 but leaves mLastGoodData alone.
        for (int i = 0; i < mWidth - 1; i++) {
        	mLdisplay[i] = 0;
        	mRdisplay[i] = 0;
        	mLchanged[i] = 0;
        	mRchanged[i] = 0;
        }
		paintOutline(mBufferGraphics);		
        Graphics g = getGraphics();        
 	    g.drawImage(mBufferImage, 0, 0, this);
 	    g.dispose();
	}
	
	// public method to refresh data in the panel
	public void refresh(boolean clearCache) {
 		if (mProcess == null) return;
		if (clearCache) mLastGoodData = 0;
		
 		// shift cache data left if display full
 		if (mLastGoodData == mWidth - 2) {
            int j = 1;
 			for (int i = mPixelFrequency + 1; i < mWidth - 1; i++) {
				mLchanged[j] = mLchanged[i];
				mRchanged[j] = mRchanged[i];
				mLdisplay[j] = mLdisplay[i];
				mRdisplay[j++] = mRdisplay[i];
			}
			// Also steps back over the columns covering the sound delay, so those are rebuilt from
			// the buffer rather than kept from the shifted cache.
			mLastGoodData -= mPixelFrequency + 1 + (int)(mProcess.getSoundDelay() / mSamplesPerPixel);
 		}
 		
		// zero out invalid part of the cache
        for (int i = mLastGoodData + 1; i < mWidth - 1; i++) {
        	mLdisplay[i] = 0;
        	mRdisplay[i] = 0;
        	mLchanged[i] = 0;
        	mRchanged[i] = 0;
        }

 		// update the cache
 		int pixelPos = (int)(mSamplesPerPixel * mLastGoodData);
 		int pixelX = mLastGoodData + 1;
        // Parsed as (frameCount + pixelPos) & mBufferMask, since + binds tighter than &. Reading
        // starts at frameCount, which maps to pixel 1, the oldest frame.
        int pos = mProcess.getFrameCount() + pixelPos & mBufferMask;
        for (int i = pixelPos; i < mBufferLength; i++) {
        	// Moves to the next column once the sample index passes its start, e.g. at 200 samples
        	// per pixel column 2 begins at index 200.
        	if (pixelX * mSamplesPerPixel <= i) pixelX++;
        	mLdisplay[pixelX] = Math.max(mLdisplay[pixelX], Math.abs(mLsamples[pos]));
			// Change flag bit 1 marks the left channel and bit 2 marks the right channel.
			if ((mChanges[pos] & 1) != 0) mLchanged[pixelX] = 1;	
			if (!mMono) {
				mRdisplay[pixelX] = Math.max(mRdisplay[pixelX], Math.abs(mRsamples[pos]));
				if ((mChanges[pos] & 2) != 0) mRchanged[pixelX] = 1;	
        	}
            pos++; pos &= mBufferMask;
        }

        // Every column now holds fresh data, so the next refresh takes the shift branch.
        mLastGoodData = mWidth - 2;		
     		    
		// repaint axes and sound data
        paintOutline(mBufferGraphics);
        paintSamples(mBufferGraphics);
		
        // copy buffer to screen
        Graphics g = getGraphics();        
 	    g.drawImage(mBufferImage, 0, 0, this);
 	    g.dispose();
	}
	
 	// public method to repaint what is required
 	public void paint(Graphics g) {
 		int numframes = 0;
 		boolean changed = false;
 		if (mProcess != null) numframes = mProcess.getFrameCount();

 		// buffer setup after size change
 		if (mWidth != getSize().width || mHeight != getSize().height) {
 		    
 		    // Columns 0 and mWidth are allocated as well, leaving headroom past the last drawn
 		    // column.
 		    changed = true;
 			mWidth = getSize().width;
 			mHeight = getSize().height;
 			mPixelFrequency = mWidth / 10;
 			mLdisplay = new int[mWidth + 1];
 			mRdisplay = new int[mWidth + 1];
 			mLchanged = new int[mWidth + 1];
 			mRchanged = new int[mWidth + 1];
			// Geometry example for height 100: amplitude 23, left axis 24, left bottom 48, right
			// top 51, right axis 75. Rows 49 and 50, between the two channel lines, form the
			// position marker strip.
			mAmplitude = mHeight / 4 - 2;
			mLeftTop = 0;
 			mLeftAxis = mAmplitude + 1;
 			mLeftBottom = 2 * mAmplitude + 2;
			mRightTop = mHeight - 2 * mAmplitude - 3;
 			mRightAxis = mHeight - mAmplitude - 2;
			mRightBottom = mHeight - 1;
            // New widths invalidate every cached column.
            mLastGoodData = 0;
			mSamplesPerPixel = (double)mBufferLength / (mWidth - 2);
 			try {
 				if (mBufferGraphics != null) mBufferGraphics.dispose();
 				mBufferImage = createImage(mWidth, mHeight);
 				mBufferGraphics = mBufferImage.getGraphics();
 			}
 			catch(OutOfMemoryError e)
 			{
 			}
 		}

 		// background fill
        g.setColor(getBackground());
        g.fillRect(0, 0, mWidth, mHeight);

        // axes
		paintOutline(g);

		// samples
 		if (changed && mProcess != null) refresh(true);
 		else if (numframes > 0) paintSamples(g);
	}
	
    // process scroll event  when in review mode
    private void processScroll(int inc, boolean resetDisplay) {
    	if (mSeldeVia.getStatus() == SeldeVia.WAITING_RESPONSE) {
    		int lastframe = mProcess.getFrameCount();
    		// The earliest allowed frame is the buffer start plus half a display length. The
    		// newest frame is the latest allowed.
    		int firstFrame = lastframe - mBufferLength;
    		firstFrame += mDisplay.getDisplayLength() / 2;
    		int curpos = mDisplay.getDisplayFrame();
			int newpos = curpos + inc;
    		if (newpos > lastframe) newpos = lastframe;
    		if (newpos < firstFrame) newpos = firstFrame;
    		// Returning here skips the redraw and play length update when clamping leaves the
    		// position unchanged.
    		if (curpos == newpos) return;
    		mDisplay.setDisplayData(newpos, resetDisplay);
			showPosition(newpos, false);
			mSeldeVia.setPlayLength(false);
		}
    }
	
	// private method to repaint the axes
	private void paintOutline(Graphics g) {
		
		// background fill
        g.setColor(getBackground());
        g.fillRect(0, 0, mWidth, mHeight);
        
		// window border
  	    g.setColor(Color.black);
	    g.drawRect(0, 0, mWidth - 1, mHeight - 1);
	    
        // left, right channel axes
	    g.drawLine(0, mLeftBottom, mWidth - 1, mLeftBottom);
	    g.drawLine(0, mRightTop, mWidth - 1, mRightTop);
        g.setColor(Color.darkGray);
	    g.drawLine(0, mLeftAxis, mWidth - 1, mLeftAxis);
	    g.drawLine(0, mRightAxis, mWidth - 1, mRightAxis);
	}
	
    // private method to show current position in panel
    private void showPosition(Graphics g, int position, boolean playBack) {
		int x = mWidth - 1;
		// Distance back from the newest frame in pixels, rounded, measured from the right border.
		x -= (int)((mProcess.getFrameCount() - position) / mSamplesPerPixel + 0.5);
		
        // erase old marker
        int markerWidth, markerHalf;
        // Playback shows a 1 pixel line. Otherwise the marker is as wide as the display length in
        // pixels.
        if (playBack) {
            markerWidth = 1;
            markerHalf = 1;
        }
        else {
            markerWidth = (int)(mDisplay.getDisplayLength() / mSamplesPerPixel + 0.5);
            markerHalf = markerWidth / 2;
        }
        
		g.setColor(getBackground());
		// The two erase rectangles end exactly where the blue frame begins and ends, with the
		// right one stopping at column mWidth - 2. The strip is therefore repainted without first
		// clearing the marker.
		g.fillRect(1, mLeftBottom + 1, x - markerHalf - 3, mRightTop - mLeftBottom - 1);
		g.fillRect(x + markerWidth - markerHalf + 2, mLeftBottom + 1, mWidth - x - markerWidth + markerHalf - 3, mRightTop - mLeftBottom - 1);

		// draw new marker
        g.setColor(Color.blue);
        // Blue frame 2 pixels wider on each side, with the gray marker body drawn over its middle.
        g.fillRect(x - markerHalf - 2, mLeftBottom + 1, markerWidth + 4, mRightTop - mLeftBottom - 1);
		g.setColor(Color.gray); 
        g.fillRect(x - markerHalf, mLeftBottom + 1, markerWidth, mRightTop - mLeftBottom - 1);
		
        // finish by redrawing border
 		g.setColor(Color.black);
 		g.drawRect(0, mLeftBottom, mWidth - 1, mRightTop - mLeftBottom);

 	}
 		    
	// private method to show display samples
	private void paintSamples(Graphics g) {
		int rmax = 0;
		int lmax = 0;
		
		// show display start position
		if (mSeldeVia.getStatus() == SeldeVia.WAITING_RESPONSE) showPosition(g, mDisplay.getDisplayFrame(), false);
		
	    // calc maximum amplitudes and draw marker lines under samples
		g.setColor(Color.red);		
		for (int i = 1; i < mWidth - 1; i++) {
			lmax = Math.max(lmax, mLdisplay[i]);
			rmax = Math.max(rmax, mRdisplay[i]);
			if (mLchanged[i] != 0) g.drawLine(i, mLeftAxis  - mAmplitude, i, mLeftAxis + mAmplitude);
			if (mRchanged[i] != 0) g.drawLine(i, mRightAxis - mAmplitude, i, mRightAxis + mAmplitude);
		}
		// Both channels are scaled by the larger peak, keeping their relative levels comparable.
		lmax = Math.max(lmax, rmax);
		
		// draw samples
		g.setColor(Color.gray);
		if (lmax > 0) {
			for (int i = 1; i < mWidth - 1; i++) {
				int value = mLdisplay[i] * mAmplitude / lmax;
				g.drawLine(i, mLeftAxis - value, i, mLeftAxis + value);
			}
		}
		if (rmax > 0) {
			for (int i = 1; i < mWidth - 1; i++) {
				// lmax is at least rmax, so the guard above also keeps this division from being by
				// zero.
				int value = mRdisplay[i] * mAmplitude / lmax;
				g.drawLine(i, mRightAxis - value, i, mRightAxis + value);
			}
		}
		
   }

			
}
