package seldevia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//
// UserSetting -  Store preset values. 
//
// Each object contains the string identifier for the preset setting along with the stored preset settings. 
//
public class UserSetting {
	private String mName;
	private int  mSensitivity;
	private int  mAutoRepair;
    private int  mDeCrackle;
	private boolean mMono;
    private boolean mShellac;
	private boolean mNoSound;
	private boolean mSoundDiff;
	private boolean mSoundOut;
	private boolean mSoundIn;
	private boolean mBeep;
	private boolean mAppendCR;
    private int  mScale;
    private boolean mShowMonoAlert;
    private boolean mShowFinishAlert;
	
	// constructor - set user setting name
	
	public UserSetting(String name) {
    	mName = name;
	}

	// public update settings method 
	public void updateSetting(int sensitivity, int autoRepair, int deCrackle, boolean mono, boolean shellac, boolean noSound, boolean soundDiff,
                              boolean soundOut, boolean soundIn, boolean beep, boolean appendCR, int scale, boolean showMonoAlert, 
                              boolean showFinishAlert) {
		mSensitivity = sensitivity;
		mAutoRepair = autoRepair;
        mDeCrackle = deCrackle;
 		mMono = mono;
        mShellac = shellac;
		mNoSound = noSound;
		mSoundDiff = soundDiff;
		mSoundOut = soundOut;
		mSoundIn = soundIn;
		mBeep = beep;
		mAppendCR = appendCR;
        mScale = scale;
        mShowMonoAlert = showMonoAlert;
        mShowFinishAlert = showFinishAlert;
	}
		
	// method to read settings from file buffer
	public void readSetting(DataInputStream reader, int build) throws IOException {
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
        if (build < 28) {
            if (reader.readBoolean()) mScale = 0;            
            if (reader.readBoolean()) mScale = 1; 
            if (reader.readBoolean()) mScale = 2;            
        }
        else {
            mScale = reader.readInt();
            mSoundDiff = reader.readBoolean();
        }
        mShowMonoAlert = reader.readBoolean();
        mShowFinishAlert = reader.readBoolean();
    }
	
	// method to write settings to file buffer
	public void writeSetting(DataOutputStream writer) throws IOException {
		writer.writeUTF(mName);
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
        writer.writeBoolean(mShowMonoAlert);
        writer.writeBoolean(mShowFinishAlert);
	}
	
	// public method to return user setting name 
	public String getName() {
		return mName;
	}

	// public method to return sensitivity
	public int getSensitivity() {
		return mSensitivity;
	}
	
	// public method to return auto repair setting
	public int getAutoRepair() {
		return mAutoRepair;
	}

    // public method to return de-crackle setting
    public int getDeCrackle() {
        return mDeCrackle;
    }

    // public method to return mono setting   
    public boolean getMono() {
		return mMono;
	}

    // public method to return shellac setting   
    public boolean getShellac() {
        return mShellac;
    }

    // public method to return sound off setting  
    public boolean getNoSound() {
		return mNoSound;
	}

    // public method to return difference setting   
    public boolean getSoundDiff() {
		return mSoundDiff;
	}

    // public method to return sound out setting  
    public boolean getSoundOut() {
		return mSoundOut;
	}

    // public method to return sound in setting   
    public boolean getSoundIn() {
		return mSoundIn;
	}

    // public method to return beep setting  
    public boolean getBeep() {
		return mBeep;
	}
	
    // public method to return append CR setting   
    public boolean getAppendCR() {
		return mAppendCR;
	}

    // public method to return scaling setting  
    public int getScale() {
		return mScale;
	}
	
    // public method to return display any mono recording message
    public boolean getShowMonoAlert() {
        return mShowMonoAlert;
    }
	
    // public method to return display finish message
    public boolean getShowFinishAlert() {
        return mShowFinishAlert;
    }
		        	
}
