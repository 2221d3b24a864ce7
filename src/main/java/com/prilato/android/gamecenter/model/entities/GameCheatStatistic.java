/*
 * Holds cheat counts for one media id: achievements, codes, tips and unlockables. It can be
 * copied, compared field by field and passed through a Bundle as a Parcelable.
 */
package com.prilato.android.gamecenter.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class GameCheatStatistic implements Parcelable {
	private int mediaId;
	private int achievements;
	private int codes;
	private int tips;
	private int unlockables;
	
	public GameCheatStatistic() {}
	
	public int getMediaId() {
		return mediaId;
	}
	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}
	public int getAchievements() {
		return achievements;
	}
	public void setAchievements(int achievements) {
		this.achievements = achievements;
	}
	public int getCodes() {
		return codes;
	}
	public void setCodes(int codes) {
		this.codes = codes;
	}
	public int getTips() {
		return tips;
	}
	public void setTips(int tips) {
		this.tips = tips;
	}
	public int getUnlockables() {
		return unlockables;
	}
	public void setUnlockables(int unlockables) {
		this.unlockables = unlockables;
	}
	
	/**
	 * Every field is an int, so the copy shares nothing with the original.
	 */
	public GameCheatStatistic copy() {
		GameCheatStatistic copy = new GameCheatStatistic();
		copy.mediaId = this.mediaId;
		copy.achievements = this.achievements;
		copy.codes = this.codes;
		copy.tips = this.tips;
		copy.unlockables = this.unlockables;
		
		return copy;
	}
	
	 /**
	  * Each zero branch checks that the other value is zero too, which is the same as plain
	  * equality. Two statistics are therefore equal exactly when all five ints match.
	  */
	 @Override
	    public boolean equals(Object obj) {
	        if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        if (getClass() != obj.getClass())
	            return false;
	        final GameCheatStatistic other = (GameCheatStatistic) obj;
	        if (mediaId == 0) {
	            if (other.mediaId != 0)
	                return false;
	        } else if (mediaId != other.mediaId)
	            return false;
	        if (achievements == 0) {
	        	if (other.achievements != 0)
	        		return false;
	        } else if (achievements != other.achievements)
	        	return false;
	        if (codes == 0) {
	        	if (other.codes != 0)
	        		return false;
	        } else if (codes != other.codes)
	        	return false;
	        if (tips == 0) {
	        	if (other.tips != 0)
	        		return false;
	        } else if (tips != other.tips)
	        	return false;
	        if (unlockables == 0) {
	        	if (other.unlockables != 0)
	        		return false;
	        } else if (unlockables != other.unlockables)
	        	return false;
	        
	        return true;
	    }
	
	 //The following code is special for those entities which will be transferred between activities by passing a bundle
	    public static final Creator<GameCheatStatistic> CREATOR = new Creator<GameCheatStatistic>() {  
	        public GameCheatStatistic createFromParcel(Parcel in) {  
	            return new GameCheatStatistic(in);  
	        }  
	        public GameCheatStatistic[] newArray(int size) {  
	            return new GameCheatStatistic[size];  
	        }  
	    };  
	  
	public int describeContents() { return 0; } 
	/**
	 * Written in the order mediaId, tips, achievements, unlockables, codes, which readFromParcel
	 * must repeat; swapping two reads would exchange their counts without any error.
	 */
	public void writeToParcel(Parcel dest, int flags) { 
		dest.writeInt(mediaId);
		dest.writeInt(tips);
		dest.writeInt(achievements);
		dest.writeInt(unlockables);
		dest.writeInt(codes);
	}
	    
	    /**
	     * Private, so instances rebuilt from a parcel come only through CREATOR.
	     */
	    private GameCheatStatistic(Parcel in) {  
	    	readFromParcel(in);
	    }
	    
		private void readFromParcel(Parcel in) { 
			mediaId = in.readInt();
			tips = in.readInt(); 
			achievements = in.readInt();
			unlockables = in.readInt();
			codes = in.readInt(); 
		}
}
