/*
 * Holds one profile record: status flags, authentication and session keys, status and version
 * numbers, two lists of Game objects, and message and error text. It implements Parcelable so it
 * can travel inside an Android Parcel, and Comparable so profiles can be sorted. Both equality and
 * ordering look only at authenticatedKey. writeToParcel and readFromParcel must keep exactly the
 * same field order, because a Parcel is read back in the order it was written.
 */
package com.prilato.android.gamecenter.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GameQueueProfile implements Comparable<GameQueueProfile>,Parcelable {

	/**
	 * Android calls this to rebuild profiles from a Parcel. It hands the Parcel to the private
	 * constructor, which reads the fields in the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<GameQueueProfile> CREATOR = new Parcelable.Creator<GameQueueProfile>() {
		public GameQueueProfile createFromParcel(Parcel in) {			
			return new GameQueueProfile(in);
		}

		public GameQueueProfile[] newArray(int size) {
			return new GameQueueProfile[size];
		}
	};

	private boolean success = false;
	private boolean alwaysGameQueue = false;
	private boolean showAvailable = false;
	private boolean showKeep = false;
	private String authenticatedKey = null;
	private String sessionKey = null;
	private int status = 0;
	private int version = 0;
	private ArrayList<Game> listGames = null;
	private ArrayList<Game> outGames = null;
	private String messageDescription = null;
	private String messageTitle = null;
	private String errorDescription = null;
	private String errorTitle = null;
	/**
	 * Starts at -1, while status and version start at 0.
	 */
	private int errorCode = -1;

	public GameQueueProfile() { }
	
	private GameQueueProfile(Parcel in) {
		readFromParcel(in);
	}
	
	public boolean getSuccess() {
		return this.success;
	}

	public void setSuccess(boolean value) {
		this.success = value;
	}

	public boolean getAlwaysGameQueue() {
		return this.alwaysGameQueue;
	}

	public void setAlwaysGameQueue(boolean value) {
		this.alwaysGameQueue = value;
	}

	public boolean getShowAvailable() {
		return this.showAvailable;
	}

	public void setShowAvailable(boolean value) {
		this.showAvailable = value;
	}

	public boolean getShowKeep() {
		return this.showKeep;
	}

	public void setShowKeep(boolean value) {
		this.showKeep = value;
	}

	public String getAuthenticateKey() {
		return this.authenticatedKey;
	}

	public void setAuthenticateKey(String value) {
		// Like the other String setters, this trims its argument, so passing null throws
		// NullPointerException. The field stays null only until a setter is first called.
		this.authenticatedKey = value.trim();
	}

	public String getSessioneKey() {
		return this.sessionKey;
	}

	public void setSessionKey(String value) {
		this.sessionKey = value.trim();
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int value) {
		this.version = value;
	}

	public ArrayList<Game> getListGames() {
		return this.listGames;
	}

	public void setListGames(ArrayList<Game> value) {
		this.listGames = value;
	}

	public ArrayList<Game> getOutGames() {
		return this.outGames;
	}

	public void setOutGames(ArrayList<Game> value) {
		this.outGames = value;
	}

	public String getMessageDescription() {
		return this.messageDescription;
	}

	public void setMessageDescription(String value) {
		this.messageDescription = value.trim();
	}

	public String getMessageTitle() {
		return this.messageTitle;
	}

	public void setMessageTitle(String value) {
		this.messageTitle = value.trim();
	}

	public String getErrorDescription() {
		return this.errorDescription;
	}

	public void setErrorDescription(String value) {
		this.errorDescription = value.trim();
	}

	public String getErrorTitle() {
		return this.errorTitle;
	}

	public void setErrorTitle(String value) {
		this.errorTitle = value.trim();
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(int value) {
		this.errorCode = value;
	}

	/**
	 * Builds a shallow copy. The new profile holds the same listGames and outGames list objects,
	 * so adding or removing games through either profile shows in both.
	 */
	public GameQueueProfile copy() {
		GameQueueProfile newGameQueueProfile = new GameQueueProfile();		
		newGameQueueProfile.success = this.success;
		newGameQueueProfile.alwaysGameQueue = this.alwaysGameQueue;
		newGameQueueProfile.showAvailable = this.showAvailable;
		newGameQueueProfile.showKeep = this.showKeep;
		newGameQueueProfile.authenticatedKey = this.authenticatedKey;
		newGameQueueProfile.sessionKey = this.sessionKey;
		newGameQueueProfile.status = this.status;
		newGameQueueProfile.version = this.version;
		newGameQueueProfile.listGames = this.listGames;
		newGameQueueProfile.outGames = this.outGames;
		newGameQueueProfile.messageDescription = this.messageDescription;
		newGameQueueProfile.messageTitle = this.messageTitle;
		newGameQueueProfile.errorDescription = this.errorDescription;
		newGameQueueProfile.errorTitle = this.errorTitle;
		newGameQueueProfile.errorCode = this.errorCode;
		return newGameQueueProfile;
	}

	/**
	 * Only authenticatedKey is compared. Two profiles with the same key but different status,
	 * lists or messages count as equal, and two profiles whose keys are both null are equal too.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GameQueueProfile other = (GameQueueProfile) obj;
		if (authenticatedKey == null) {
			if (other.authenticatedKey != null)
				return false;
		} else if (!authenticatedKey.equals(other.authenticatedKey))
			return false;
		return true;
	}

	/**
	 * Sorts by authenticatedKey in descending order, because the argument's key is compared
	 * against this one. For example, if this key is "a" and the other is "b", then
	 * "b".compareTo("a") > 0, so this profile sorts after the other. A null argument returns 1. A
	 * profile with a null key sorts after any profile that has a key, and two null keys compare as
	 * 0.
	 */
	public int compareTo(GameQueueProfile another) {
		if (another == null)
			return 1;
		if (another.authenticatedKey == null)
			return this.authenticatedKey == null ? 0 : -1;
		if (this.authenticatedKey == null)
			return 1;
		return another.authenticatedKey.compareTo(this.authenticatedKey);
	}

	public int describeContents() {
	    return 0;
	}

	/**
	 * The write order here is the layout contract for readFromParcel. Note that messageTitle comes
	 * before messageDescription and errorCode before errorTitle; swapping a line on only one side
	 * would shift every later field.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Each boolean is written as a boxed value with writeValue, so readFromParcel reads it
		// back with readValue and casts it to Boolean.
		dest.writeValue(success);
		dest.writeValue(alwaysGameQueue);
		dest.writeValue(showAvailable);
		dest.writeValue(showKeep);		
		dest.writeString(authenticatedKey);
		dest.writeString(sessionKey);
		dest.writeInt(status);
		dest.writeInt(version);		
		dest.writeTypedList(listGames);
		dest.writeTypedList(outGames);
		dest.writeString(messageTitle);
		dest.writeString(messageDescription);
		dest.writeInt(errorCode);
		dest.writeString(errorTitle);
		dest.writeString(errorDescription);
	}
	
	private void readFromParcel(Parcel in){
		success = (Boolean) in.readValue(Boolean.class.getClassLoader());
		alwaysGameQueue = (Boolean) in.readValue(Boolean.class.getClassLoader());
		showAvailable = (Boolean) in.readValue(Boolean.class.getClassLoader());
		showKeep = (Boolean) in.readValue(Boolean.class.getClassLoader());		
		authenticatedKey = in.readString();
		sessionKey = in.readString();
		status = in.readInt();
		version = in.readInt();
		// A fresh list is always allocated before reading, so after a round trip both lists are
		// non-null. The capacity of 1 is only a starting size.
		listGames = new ArrayList<Game>(1);		
		in.readTypedList(listGames,Game.CREATOR);
		outGames = new ArrayList<Game>(1);		
		in.readTypedList(outGames,Game.CREATOR);
		messageTitle = in.readString();
		messageDescription = in.readString();
		errorCode = in.readInt();
		errorTitle = in.readString();
		errorDescription = in.readString();
	}
}
