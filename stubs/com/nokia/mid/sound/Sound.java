// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves:
// a plain speaker that keeps the data it was given and whether it plays. It makes no audio.
package com.nokia.mid.sound;

public class Sound {
	public byte[] data;
	public int type;
	public int gain;
	public int loops;
	public boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		this.loops = loops;
		// playing stays true until stop(), unlike a real Sound, which stops after its loops.
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
