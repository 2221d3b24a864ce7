/*
 * Holds the app's configuration values: a version number, title and description, a maintenance
 * switch with its own title and description, and on/off flags for Facebook, Twitter, videos and
 * images. Setters trim strings as they store them, copy gives a field-by-field duplicate, and
 * equals and compareTo decide sameness and order. The Parcelable part lets an instance travel in a
 * Bundle between activities, with the fields written and read in one fixed order.
 */
package com.prilato.android.gamecenter.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Configs implements Comparable<Configs>, Parcelable {
	
	private String versionNumber;
	private String versionTitle;
	private String versionDescription;
	
	private boolean maintenanceEnabled;
	private String maintenanceTitle;
	private String maintenanceDescription;
	
	private boolean facebookEnabled;
	private boolean twitterEnabled;
	private boolean videosEnabled;
	private boolean imagesEnabled;
	
	public Configs() {}
	
	public String getVersionNumber() {
		return versionNumber;
	}
	/**
	 * Trims before storing, so a null argument throws NullPointerException and the field only ever
	 * holds trimmed text; the other string setters follow the same rule.
	 */
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber.trim();
	}
	
	public String getVersionTitle() {
		return versionTitle;
	}
	public void setVersionTitle(String versionTitle) {
		this.versionTitle = versionTitle.trim();
	}
	
	public String getVersionDescription() {
		return versionDescription;
	}
	public void setVersionDescription(String versionDescription) {
		this.versionDescription = versionDescription.trim();
	}
	
	public boolean getMaintenanceEnabled() {
		return maintenanceEnabled;
	}
	public void setMaintenanceEnabled(boolean maintenanceEnabled) {
		this.maintenanceEnabled = maintenanceEnabled;
	}
	
	public String getMaintenanceTitle() {
		return maintenanceTitle;
	}
	public void setMaintenanceTitle(String maintenanceTitle) {
		this.maintenanceTitle = maintenanceTitle.trim();
	}
	
	public String getMaintenanceDescription() {
		return maintenanceDescription;
	}
	public void setMaintenanceDescription(String maintenanceDescription) {
		this.maintenanceDescription = maintenanceDescription.trim();
	}
	
	
	public boolean getFacebookEnabled() {
		return facebookEnabled;
	}
	public void setFacebookEnabled(boolean facebookEnabled) {
		this.facebookEnabled = facebookEnabled;
	}
	public boolean getTwitterEnabled() {
		return twitterEnabled;
	}
	public void setTwitterEnabled(boolean twitterEnabled) {
		this.twitterEnabled = twitterEnabled;
	}
	public boolean getVideosEnabled() {
		return videosEnabled;
	}
	public void setVideosEnabled(boolean videosEnabled) {
		this.videosEnabled = videosEnabled;
	}
	public boolean getImagesEnabled() {
		return imagesEnabled;
	}
	public void setImagesEnabled(boolean imagesEnabled) {
		this.imagesEnabled = imagesEnabled;
	}

	/**
	 * The copy shares its string references with the original, but String is immutable, so neither
	 * object can change the other's text; booleans are copied by value.
	 */
	public Configs copy() {
		Configs copy = new Configs();
		copy.versionNumber = this.versionNumber;
		copy.versionTitle = this.versionTitle;
		copy.versionDescription = this.versionDescription;
		copy.maintenanceEnabled = this.maintenanceEnabled;
		copy.maintenanceTitle = this.maintenanceTitle;
		copy.maintenanceDescription = this.maintenanceDescription;
		copy.facebookEnabled = this.facebookEnabled;
		copy.twitterEnabled = this.twitterEnabled;
		copy.videosEnabled = this.videosEnabled;
		copy.imagesEnabled = this.imagesEnabled;
		
		return copy;
	}
	
	/**
	 * Equality rests on the five string fields, each matched null to null or by String.equals; the
	 * five boolean flags are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Configs other = (Configs) obj;
		if (maintenanceTitle == null) {
			if (other.maintenanceTitle != null)
				return false;
		} else if (!maintenanceTitle.equals(other.maintenanceTitle))
			return false;
		if (maintenanceDescription == null) {
			if (other.maintenanceDescription != null)
				return false;
		} else if (!maintenanceDescription.equals(other.maintenanceDescription))
			return false;
		if (versionNumber == null) {
			if (other.versionNumber != null)
				return false;
		} else if (!versionNumber.equals(other.versionNumber))
			return false;
		if (versionTitle == null) {
			if (other.versionTitle != null)
				return false;
		} else if (!versionTitle.equals(other.versionTitle))
			return false;				
		if (versionDescription == null) {
			if (other.versionDescription != null)
				return false;
		} else if (!versionDescription.equals(other.versionDescription))
			return false;
		return true;
	}

	/**
	 * Sorts by maintenanceTitle in reverse, because the argument's title is compared against this
	 * one's. For example, with this titled "A" and another titled "B", "B".compareTo("A") is
	 * positive, so "A" sorts after "B". A null argument gives 1.
	 */
	@Override
	public int compareTo(Configs another) {
		return (another == null) ? 1
				: another.maintenanceTitle.compareTo(this.maintenanceTitle);
	}
	
	//The following code is special for those entities which will be transferred between activities by passing a bundle
    public static final Creator<Configs> CREATOR = new Creator<Configs>() {  
        public Configs createFromParcel(Parcel in) { return new Configs(in); }  
        public Configs[] newArray(int size) { return new Configs[size]; }  
    };  
  
    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    public int describeContents() { return 0; } 
    
	/**
	 * This order (version number, description, title, then the maintenance strings and the five
	 * flags) must match readFromParcel exactly; Parcel carries no field names, so a swap would
	 * quietly exchange values.
	 */
	public void writeToParcel(Parcel dest, int flags) { 
		dest.writeString(versionNumber); 
		dest.writeString(versionDescription); 
		dest.writeString(versionTitle); 
		dest.writeString(maintenanceDescription); 
		dest.writeString(maintenanceTitle); 
		// writeValue boxes each boolean and writes a type tag with it, which readValue uses to
		// hand back a Boolean.
		dest.writeValue(maintenanceEnabled); 
		dest.writeValue(facebookEnabled); 
		dest.writeValue(twitterEnabled); 
		dest.writeValue(videosEnabled); 
		dest.writeValue(imagesEnabled); 
	}
	
    /**
     * Private, so instances rebuilt from a parcel come only through CREATOR.
     */
    private Configs(Parcel in) {  
    	readFromParcel(in);
    }
    
	private void readFromParcel(Parcel in) { 
		versionNumber = in.readString();
		versionDescription = in.readString();
		versionTitle = in.readString();
		maintenanceDescription = in.readString();
		maintenanceTitle = in.readString();
		// The Boolean returned by readValue is cast and unboxed into the primitive field.
		maintenanceEnabled = (Boolean)in.readValue(Boolean.class.getClassLoader()); 
		facebookEnabled = (Boolean)in.readValue(Boolean.class.getClassLoader()); 
		twitterEnabled = (Boolean)in.readValue(Boolean.class.getClassLoader()); 
		videosEnabled = (Boolean)in.readValue(Boolean.class.getClassLoader()); 
		imagesEnabled = (Boolean)in.readValue(Boolean.class.getClassLoader()); 
	} 
}
