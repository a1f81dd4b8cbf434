/*
 * Copies a 16-bit PCM AIFF or WAVE file into a new file that the user picks, and gives the rest of
 * the program sample-level read and write access in between. openSoundFiles runs the setup in
 * order. It picks the input with a dialog and checks the 12-byte container header. It then picks
 * the output and copies the chunks ahead of the sample chunk unchanged, recording channel count,
 * sample rate and frame count along the way. The caller then reads samples with readShort, writes
 * them with writeShortPair, and ends with closeSoundFiles. Values stay big-endian inside the
 * program and are byte-swapped at the stream for WAVE files.
 */
package seldevia;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//========================================================================================

public final class IOStream {

	/**
	 * Shared by all instances. openInputStream starts the load dialog here and updates it on each
	 * confirmed choice, even when opening that file then fails.
	 */
	private static String sLastInDirectory = null;
	/**
	 * Also shared. openOutputStream starts the save dialog here unless the append option is on,
	 * and records each confirmed output folder.
	 */
	private static String sLastOutDirectory = null;

	public static void setLastInDirectory(String dir) {
		sLastInDirectory = dir;
	}

	/**
	 * Returns an empty string instead of null before any input folder is known, so callers can use
	 * the value directly.
	 */
	public static String getLastInDirectory() {
		if (sLastInDirectory == null) 
			return "";
		return sLastInDirectory;
	}
		
	public static void setLastOutDirectory(String dir) {
		sLastOutDirectory = dir;
	}

	public static String getLastOutDirectory() {
		if (sLastOutDirectory == null) 
			return "";
		return sLastOutDirectory;
	}
		
//========================================================================================

	// chunk id types
	
	public static final int FORM = 0x1;
	/**
	 * Local codes returned by getID for the four-character chunk ids; 0 is left for any id not
	 * listed here.
	 */
	public static final int AIFF = 0x2;
	public static final int COMM = 0x3;
	public static final int SSND = 0x4;
	public static final int RIFF = 0x5;
	public static final int WAVE = 0x6;
	public static final int fmt_ = 0x7;
	public static final int data = 0x8;
	
//========================================================================================
	
	private DataInputStream mReader = null;
	private DataOutputStream mWriter = null;
	private String mFileName = null;
	private String mDirectory = null;
	private String mErrorMessage = null;
	private SeldeVia mSeldeVia;
	private int mNumberOfFrames;
	private boolean mExceptionNotified;
	/**
	 * Scratch value shared by the read and write helpers; after a failed read, readShort returns
	 * whatever it last held.
	 */
	private int mValue;
	/**
	 * The three words of the container header are kept as read, so openAiffFile and openWaveFile
	 * can copy them to the output unchanged.
	 */
	private int mHeaderId;
	private int mHeaderSize;
	private int mFormType;
	/**
	 * Holds the getID code of the form type and selects the byte order for every later sample read
	 * and write.
	 */
	private int mFormat;
	/**
	 * These two are static, so the rate and channel count of the latest opened file are seen by
	 * every instance and by the static frameTime.
	 */
	private static int mSampleRate;
	private static int mChannels;

	/**
	 * Tests only the reader, so a session whose output failed to open reports closed.
	 */
	public boolean getFilesOpen() {
		return (mReader != null);
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public int getNumberOfFrames() {
		return mNumberOfFrames;
	}
	
	public int getSampleRate() {
		return mSampleRate;
	}
	
	public int getChannels() {
		return mChannels;
	}
	
	//======================================================================================

	public IOStream(SeldeVia cr) {
		mReader = null;
		mWriter = null;
		mFileName = null;
		mSeldeVia = cr;
	}

	//======================================================================================

	public boolean openSoundFiles(SeldeVia cr) {
	
		boolean ok = false;
		// Setting the flag stops the read and write helpers from showing an alert per failed call
		// while headers are parsed. Failures are collected in mErrorMessage and shown once at the
		// end. The flag is cleared only on success, so the first I/O error during sample
		// processing alerts once.
		mExceptionNotified = true;
		mErrorMessage = "";

		if (openInputStream(cr, "Select sound file to process")) {
			mSeldeVia.getDisplay().setStage(3);
			mSeldeVia.getDisplay().repaint();
			// checkSoundFile must run before openOutputStream, because the output extension and
			// every later byte swap depend on the mFormat it sets.
			if (checkSoundFile()) {
				if (openOutputStream(cr, "Name new sound file")) {
					if (mFormat == AIFF) {
						ok = openAiffFile();
					} else {
						ok = openWaveFile();
					}
				}

				if (ok && (mChannels == 1) && mSeldeVia.getShowMonoAlert()) {
					Alert alrt = new Alert(mSeldeVia, "Mono Input, Mono Output", true);
					if ((alrt.getDialogResponse() & Alert.DONT_SHOW) != 0) 
						mSeldeVia.setShowMonoAlert(false);
				}

				// The rate test runs after the output header has been written, so a rejected file
				// still has both streams closed in the branch below.
				if (ok && (mSampleRate > 48000)) {
					mErrorMessage = "Sample rate greater than 48.000kHz";
					ok = false;
				}
									
				if (ok) {
					mExceptionNotified = false;
				} else {
					closeInputStream();
					closeOutputStream();
				}
			} else {
				closeInputStream();
			}
		} 

		// Any failure, a cancelled dialog included, shows the single stored message and sets the
		// display back to stage 1.
		if ( ! ok) {
			new Alert(mSeldeVia, mErrorMessage, false);
			mSeldeVia.getDisplay().setStage(1);
			mSeldeVia.getDisplay().repaint();
		}
		
		return ok;
	}

	//======================================================================================

	public void closeSoundFiles() {
		closeInputStream();
		closeOutputStream();
	}

	//======================================================================================
	
	public int readShort() {
		// AIFF samples are big-endian, so DataInputStream reads them as signed values directly.
		if (mFormat == AIFF) {
			try {
				mValue = mReader.readShort();
			} catch (Exception e) {
				if ( ! mExceptionNotified) {
					new Alert(mSeldeVia, e.toString(), false);
				}
				mExceptionNotified = true;				
			}
			return mValue;
		}
		try {
			mValue = mReader.readUnsignedShort();
		} catch (Exception e) {
			if ( ! mExceptionNotified) {
				new Alert(mSeldeVia, e.toString(), false);
			}
			mExceptionNotified = true;				
		}
		// For WAVE the two bytes arrive in reverse order, so the unsigned value is swapped and
		// cast back to a signed short. Example: bytes 0x34 0x12 read as 0x3412; 0x34 | 0x341200
		// gives 0x341234, and the cast keeps 0x1234.
		return (short)((mValue >>> 8) | (mValue << 8));
	}

	//======================================================================================
	
	public void writeShortPair(int left, int right) {
		// A stereo frame goes out as one int, so both samples leave in a single write; mono writes
		// only left and ignores right.
		if (mChannels == 2) {
			if (mFormat == AIFF) {
				// Left fills the high half, so writeInt emits left then right, each big-endian.
				// The mask stops a negative right from setting the upper bits.
				mValue = (0xffff & (short)right) | ((short)left << 16);
				writeInt(mValue);
			} else {
				mValue = (0xffff & (short)left) | ((short)right << 16);
				// Left is packed low and the whole int is reversed, giving left then right, each
				// little-endian. Example: left 0x1234 and right 0x5678 pack to 0x56781234, reverse
				// to 0x34127856, and are written as 34 12 78 56.
				mValue = reverseBytes(mValue);
				writeInt(mValue);
			}	
		} else {
			writeShort(left);
		}
	}

	//======================================================================================

	public static String frameTime(int frame) {
		if (frame >= 0) {
			// Converts frames to whole milliseconds using the static rate of the latest opened
			// file, then splits the result into minutes, seconds and milliseconds.
			int t = (int)(1000.0 * frame / mSampleRate);
			int tm = t / 60000;
			int ts = t % 60000;
			int tms = ts % 1000;
			ts /= 1000;
			String t1 = Integer.toString(tm);
			// Adding 100 and 1000 and then dropping the first digit zero-pads seconds to two
			// digits and milliseconds to three. Example: frame 66150 at 44100 Hz is 1500 ms,
			// giving "0:01:500"; minutes are not padded.
			String t2 = Integer.toString(ts + 100);
			String t3 = Integer.toString(tms + 1000);
			return(t1+":"+t2.substring(1, 3)+":"+t3.substring(1, 4));
		} else {
			return "negative";
		}
	}

/*==========================================================================================================*/

	private boolean openInputStream(Frame inFrame, String prompt) {
		boolean ok = false;
		// While a reader is already open, does nothing and returns false, leaving mErrorMessage as
		// it was.
		if (mReader == null) {
			FileDialog fd = new FileDialog(inFrame, prompt, FileDialog.LOAD);
			if (sLastInDirectory != null) fd.setDirectory(sLastInDirectory);
			fd.show();
			if (fd.getFile() != null) {
				mDirectory = fd.getDirectory();
				sLastInDirectory = mDirectory; 
				mFileName = fd.getFile();
				File theFile = new File(mDirectory, mFileName);
				try {
					mReader = new DataInputStream(new BufferedInputStream(new FileInputStream(theFile), 32768));
					// The extension is stripped only after the stream opens, so openOutputStream
					// can build the default name and compare names without extensions.
					mFileName = stripExtension(mFileName);
					mSeldeVia.getFinderData(theFile);
					ok = true;
				}
				catch (Exception e) {
					mErrorMessage = "Exception opening input file";
				}
			} else {
				mErrorMessage = "Input cancelled by user";
			}
			fd.dispose();
		}
		return ok;
	}
	
	/*==========================================================================================================*/

	private boolean openOutputStream(Frame inFrame, String prompt) {
		boolean ok = false;
		String extension;
		// The extension follows the input's format, so the output keeps the input's container
		// type.
		if (mFormat == AIFF) {
			extension = ".aiff";
		} else {
			extension = ".wav";
		}
		if (mWriter == null) {
			FileDialog fd = new FileDialog(inFrame, prompt, FileDialog.SAVE);
			Point loc = inFrame.getLocation();
			loc.x += 100;
			loc.y += 60;
			fd.setLocation(loc);
			if (mFileName != null) {
				if(mSeldeVia.getAppendCR()) {
					fd.setFile(mFileName + "-cr" + extension);
				} else {
					fd.setFile(mFileName + extension);
				}
			}
			// With the append option on, the dialog opens in the input's folder rather than the
			// last output folder.
			if ((sLastOutDirectory != null) && ( ! mSeldeVia.getAppendCR())) {
				fd.setDirectory(sLastOutDirectory);
			} else if (mDirectory != null) {
				fd.setDirectory(mDirectory);
			}
			fd.show();
			if (fd.getFile() != null) {
				String name = stripExtension(fd.getFile());
				String directory = fd.getDirectory();
				sLastOutDirectory = directory;
				// Names are compared without extensions, and the folder is compared with the last
				// input folder, so picking the input's own name in that folder is refused before
				// any file is created.
				if (directory.equals(sLastInDirectory) && (name.equals(mFileName))) {
					mErrorMessage = "Cannot over-write input file";
				} else {
					try {
						// The extension is added back to the stripped name, so any extension the
						// user typed is replaced.
						File file = new File(directory, name + extension);
						mWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 32768));
						mSeldeVia.setFinderData(file);
						ok = true;
					}
					catch (Exception e) {
						mErrorMessage = "Exception opening output file";
					}
				}
			} else {
				mErrorMessage = "Output cancelled by user";
			}
			fd.dispose();
		}
		return ok;
	}
/*==========================================================================================================*/

	private boolean closeInputStream() {
		boolean ok = false;
		if (mReader != null) {
			try {
				// The reader is cleared only after close succeeds; a failed close shows an alert
				// and leaves it set.
				mReader.close();
				mReader = null;
				ok = true;
			}
			catch (Exception e) {
				new Alert(mSeldeVia, e.toString(), false);
			}
		}
		return ok;
	}
	
	/*==========================================================================================================*/

	private boolean closeOutputStream() {
		boolean ok = false;
		if (mWriter != null) {
			try {
				// Flushing first pushes the buffered 32 KB of pending samples to the file before
				// closing. The file is closed and the writer cleared even when the flush fails.
				try {
					mWriter.flush();
				}
				finally {
					DataOutputStream writer = mWriter;
					mWriter = null;
					writer.close();
				}
				ok = true;
			}
			catch (Exception e) {
				new Alert(mSeldeVia, e.toString(), false);
			}
		}
		return ok;
	}
	
	/*==========================================================================================================*/

	private boolean checkSoundFile() {
		boolean ok = false;
		try {
			// Reads the id, size and form type of the 12-byte container header. A failed read
			// gives 0, which getID maps to no type, so the test below refuses the file.
			mHeaderId = readInt();
			int id = getID(mHeaderId);
			mHeaderSize = readInt();
			mFormType = readInt();
			mFormat = getID(mFormType);
			if ( ((id == FORM) && (mFormat == AIFF)) || ((id == RIFF) && (mFormat == WAVE)) ) {
				ok = true;
			} else {
				mErrorMessage = "Not a valid sound file (aiff or wave)";
			}
		} 
		catch (Exception ex) {
			mErrorMessage = "Exception opening input file";
		}
		return ok;
	}

	//========================================================================================

	private boolean openAiffFile() { 

		// Copies the header, then walks the chunks, echoing each id and size. The 100-chunk limit
		// ends the loop on a file with no sample chunk, and ok then stays false.
		int attempts = 0;
		boolean ok = false;
		boolean comm = false;
		try {

			writeInt(mHeaderId);
			writeInt(mHeaderSize);
			writeInt(mFormType);

			while (attempts < 100) {
				attempts++;

				int chunkId = readInt();
				int chunkType = getID(chunkId);
				int chunkSize = readInt();
				writeInt(chunkId);
				writeInt(chunkSize);
				
				if (chunkType == COMM) { // COMM
				
					// The COMM body is 18 bytes: channels, frame count, sample size and a 10-byte
					// extended rate. Each field is read and written in turn, so the output copy
					// matches the input.
					mChannels = readShort();
					writeShort(mChannels);

					int numFrames = readInt();
					writeInt(numFrames);

					int sampleSize = readShort();
					writeShort(sampleSize);
	
					// read and write the 80 bit IEEE extended float sampling rate
					int exponent = readShort();
					writeShort(exponent);
					int mantissa = readInt();
					writeInt(mantissa);
					int extra = readInt();
					writeInt(extra);
	
					if (((mChannels != 1) && (mChannels != 2)) || (sampleSize != 16)) {
						break;
					} else {
						comm = true;
						// Only the top 32 mantissa bits are used, shifted right by the gap between
						// the exponent and 16414. Example: 44100 Hz has exponent 16398 and
						// mantissa 0xAC440000, so the shift is 16 and the result is 0xAC44, which
						// is 44100.
						mSampleRate = mantissa >>> (((16414 - exponent) & 0x7FFF));
					}

					// Any bytes past the 18 read above are copied through unparsed.
					if (chunkSize > 18) {
						copyBytes(chunkSize - 18);
					}

				} else if (chunkType == SSND) { //SSND

					if (comm) {
						ok = true;

						int offset = readInt();
						writeInt(offset);
						int blockSize = readInt();
						writeInt(blockSize);

						// The SSND size includes the 8 bytes of offset and block size, so they are
						// removed before dividing by the bytes per frame. Example: size 176408 in
						// stereo gives 176400 / 4 = 44100 frames. The loop stops here, leaving the
						// reader at the first byte after the block size and the output at the
						// matching point.
						mNumberOfFrames = (chunkSize - 8) / (2 * mChannels);
						
						break;
					} else {
						// An SSND chunk found before COMM is copied through like any other chunk.
						copyBytes(chunkSize);
					}	

				} else { // other chunks (markers etc.) are copied unchanged
				
					copyBytes(chunkSize);
				
				}
			}
		}
		catch (Exception e) {
			ok = false;
		}
		if ( ! ok) {
			mErrorMessage = "Could not open aiff file";
		}
		
		return ok;
	}
	
	//========================================================================================
	
	private boolean openWaveFile() { 

		int attempts = 0;
		boolean ok = false;
		boolean format = false;
		try {

			writeInt(mHeaderId);
			writeInt(mHeaderSize);
			writeInt(mFormType);
			
			// Already set to WAVE by checkSoundFile; setting it again keeps the swapping reads and
			// writes below in little-endian mode.
			mFormat = WAVE;

			while (attempts < 100) {
				attempts++;

				int chunkId = readInt();
				int chunkType = getID(chunkId);
				int chunkSize = readInt();
				writeInt(chunkId);
				writeInt(chunkSize);
				// Chunk sizes are stored little-endian, so the raw int is written back untouched
				// and only the swapped copy is used as a length. Example: stored bytes 10 00 00 00
				// read as 0x10000000 and swap to 16.
				int chunkSizeSwapped = reverseBytes(chunkSize);
	
				if (chunkType == fmt_) { // fmt
				
					int audioFormat = readShort();
					writeShort(audioFormat);

					mChannels = readShort();
					writeShort(mChannels);

					// The sample rate and byte rate are copied exactly as read; only the rate is
					// swapped for use.
					int rawValue = readInt();
					writeInt(rawValue);
					int sampleRate = reverseBytes(rawValue);

					rawValue = readInt();
					writeInt(rawValue);
					
					int blockAlign = readShort();
					int bitsPerSample = readShort();
					writeShort(blockAlign);
					writeShort(bitsPerSample);

					// Only uncompressed PCM (format 1) with one or two 16-bit channels is
					// accepted; anything else leaves the loop with ok false.
					if ((audioFormat != 1) || ((mChannels != 1) && (mChannels != 2)) || (bitsPerSample != 16)) {
						break;
					} else {
						format = true;
						mSampleRate = sampleRate;
					}

					// The fields read so far fill 16 bytes; any extension bytes after them are
					// copied through.
					if (chunkSizeSwapped > 16) {
						copyBytes(chunkSizeSwapped - 16);
					}

				} else if (chunkType == data) { // data
			
					if (format) {
						ok = true;

						// The data size counts sample bytes only, so dividing by 2 bytes per
						// sample times the channel count gives the frame count.
						mNumberOfFrames = chunkSizeSwapped / (2 * mChannels);
						
						break;
					} else {
						copyBytes(chunkSizeSwapped);
					}	

				} else { // other chunks are copied unchanged
					copyBytes(chunkSizeSwapped);
				
				}
			}
		}
		catch (Exception e) {
			ok = false;
		}
		if ( ! ok) {
			mErrorMessage = "Could not open wave file";
		}
		
		return ok;
	}
	
/*==========================================================================================================*/

	private void writeShort(int lNumber) {
		try {
			if (mFormat == AIFF) {
				mWriter.writeShort(lNumber);
			} else {
				// For WAVE the low two bytes are swapped. Bits above them may hold leftovers from
				// the unsigned shift, but writeShort sends only the low 16 bits. Example: 0x1234
				// becomes 0x3412 and is written as 34 12.
				mValue =  ((lNumber >>> 8) & ~0xff00) | ((lNumber << 8) & 0xff00);
				mWriter.writeShort(mValue);
			}
		} catch (Exception e) {
			if ( ! mExceptionNotified) {
				new Alert(mSeldeVia, e.toString(), false);
			}
			mExceptionNotified = true;
		}
	}

	/*==========================================================================================================*/

	private int readInt() {
		// A failed read gives 0, and the alert appears only while mExceptionNotified is false.
		int value = 0;
		try {
			value = mReader.readInt();
		} catch (Exception e) {
			if ( ! mExceptionNotified) {
				new Alert(mSeldeVia, e.toString(), false);
			}
			mExceptionNotified = true;
		}
		return value;
	}

	/*==========================================================================================================*/

	private void writeInt(int lNumber) {
		try {
			mWriter.writeInt(lNumber);
		} catch (Exception e) {
			if ( ! mExceptionNotified) {
				new Alert(mSeldeVia, e.toString(), false);
			}
			mExceptionNotified = true;
		}
	}

	/*==========================================================================================================*/

	private byte[] readBytes(int len) {
		// Fills a new array of the given length with one read call, and returns it even if the
		// read fails.
		byte[] b = new byte[len];
		try {
			mReader.read(b, 0, len);
		} catch (Exception e) {
		}
		return b;
	}

	/*==========================================================================================================*/

	private void writeBytes(byte[] b, int len) {
		try {
			mWriter.write(b, 0, len);
		} catch (Exception e) {
		}
	}

	/*==========================================================================================================*/

	private void copyBytes(int len) throws IOException {
		// A negative size, as a size of 2 GB or more reads as a signed int, throws, and the open
		// methods' catch blocks turn that into a failed open.
		if (len < 0) throw new IOException("Invalid chunk size");
		// The buffer is capped at 32 KB, and each pass writes exactly the number of bytes read,
		// since read may return fewer than asked. Example: 40000 bytes copy as 32768 then 7232
		// when each read fills its request.
		byte[] b = new byte[Math.min(len, 32768)];
		int remaining = len;
		while (remaining > 0) {
			int n = mReader.read(b, 0, Math.min(remaining, b.length));
			// If input ends before the length is reached, this throws, so a truncated chunk fails
			// the open instead of looping.
			if (n < 0) throw new EOFException();
			mWriter.write(b, 0, n);
			remaining -= n;
		}
	}

	/*==========================================================================================================*/

	private byte[] readMark() {
		byte[] b = new byte[1];
		byte[] bb = null;
		byte[] res = null;
		int len = 0;
		try {
			mReader.read(b, 0, 1);
			// The first byte is a text length. An even length is padded by one byte, so the count
			// byte plus the text spans an even number of bytes. Example: length 4 reads 5 more
			// bytes and returns 6 in all.
			int llen = b[0];
			if (llen % 2 == 0) {
				len = llen + 1;
			} else {
				len = llen;
			}
			bb = new byte[len];
			mReader.read(bb, 0, len);
		} catch (Exception e) {
		}
		res = new byte[len+1];
		res[0] = b[0];
		for (int i=0; i<len; i++) {
			res[i+1] = bb[i];
		}
		return res;
	}

	/*==========================================================================================================*/

	private void writeMark(byte[] b) {
		int len = b.length;
		try {
			mWriter.write(b, 0, len);
		} catch (Exception e) {
		}
	}

	/*==========================================================================================================*/

	private String stripExtension (String inStr) {
		if ( inStr == null ) return inStr;
		int strLength = inStr.length();
		int dotPos = strLength;

		// Names shorter than four characters are returned unchanged.
		if ( strLength < 4 ) return inStr;
		// Scans back from the end to the last dot; without a dot, dotPos ends at 0.
		for ( int i = strLength; i > 0; i-- )
			if ( inStr.charAt(--dotPos) == '.' ) break;
		// no dot found: nothing to strip
		if ( inStr.charAt(dotPos) != '.' ) return inStr;
		// Strips only when the dot and its suffix together are under six characters, that is, at
		// most four after the dot. Example: "take.aiff" has its dot at 4, and 9 - 4 = 5, giving
		// "take".
		if ( (strLength - dotPos) < 6 )
			return inStr.substring( 0, dotPos );
		else
			return inStr;
	}

	/*==========================================================================================================*/

	private int reverseBytes(int i) {
		// Reverses the four bytes, so 0x11223344 becomes 0x44332211. The unsigned shift and the
		// masks keep sign bits out of the other bytes.
		return (i >>> 24) | ((i >> 8) & 0x000000ff00) |
			((i << 8) & 0x0000ff0000) | (i << 24);
	}

	/*==========================================================================================================*/

	private int getID(int intID) {
		// Ids are compared as big-endian four-character codes. readInt reads them in file byte
		// order, so the same constants match in both formats.
		if (intID == (('F'<<24)|('O'<<16)|('R'<<8)|'M'))				// 'FORM'
			return FORM;
		if (intID == (('A'<<24)|('I'<<16)|('F'<<8)|'F'))				// 'AIFF'
			return AIFF;
		if (intID == (('C'<<24)|('O'<<16)|('M'<<8)|'M'))				// 'COMM'
			return COMM;
		if (intID == (('S'<<24)|('S'<<16)|('N'<<8)|'D'))				// 'SSND'
			return SSND;
		if (intID == (('R'<<24)|('I'<<16)|('F'<<8)|'F'))				// 'RIFF'
			return RIFF;
		if (intID == (('W'<<24)|('A'<<16)|('V'<<8)|'E'))				// 'WAVE'
			return WAVE;
		if (intID == (('f'<<24)|('m'<<16)|('t'<<8)|' '))				// 'fmt '
			return fmt_;
		if (intID == (('d'<<24)|('a'<<16)|('t'<<8)|'a'))				// 'data'
			return data;
		// Any other id, including 0, the value readInt returns after a failed read, maps to 0,
		// which no chunk type uses, so the chunk is copied through unchanged.
		return 0;
	}

/*==========================================================================================================*/

}
