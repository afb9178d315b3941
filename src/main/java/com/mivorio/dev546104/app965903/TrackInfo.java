package com.mivorio.dev546104.app965903;

/** The tags read from an audio file; each may be null. */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
}
