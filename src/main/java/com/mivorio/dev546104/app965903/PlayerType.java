package com.mivorio.dev546104.app965903;

/** How the audio is played. STREAM comes first: its ordinal is the PLAYER_TYPE extra, 0. */
public enum PlayerType {
	STREAM
}
