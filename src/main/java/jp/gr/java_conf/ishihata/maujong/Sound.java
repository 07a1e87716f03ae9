package jp.gr.java_conf.ishihata.maujong;

import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class Sound implements LineListener {
	private byte sndBuffer[][] = null;
	private AudioFormat sndBufferFormat[] = null;
	private int bufferFlag[] = null;
	private int buffers = 0;

	/**
	 * Allocates slots 0..maxSoundBuffer-1. It always returns true.
	 */
	public boolean Initialize(int maxSoundBuffer) {
		buffers = maxSoundBuffer;		
		//setup max buffer request.
		sndBuffer = new byte[buffers][];
		sndBufferFormat = new AudioFormat[buffers];
		for (int i=0; i<buffers; i++) {
			sndBuffer[i] = null;
		}

		return true; //Sound will always be turned on!
	}
	public void Dispose() {
	}	
	public boolean SetBuffer(int index, String filename) {
		return SetBuffer(index, filename, 0);
	}	 
	public boolean SetBuffer(int index, String filename, int _maxVoices) {
		//Bounds check
		if (index<0 || index>=buffers) {
				return false;
		}
		//Open audio file
		URL url = null; 
		try { 
			url = new URL(filename);
		} catch (Exception e) { 
			System.out.println(e);
		} 		
		//Load sound data.
		AudioInputStream  ais = null;
		try { 
			ais = AudioSystem.getAudioInputStream(url); 
		} catch (Exception e) { 
			System.out.println(e);
			return false;
		} 
		//Get audio format of the original file.
		try {
			AudioFileFormat fmt = AudioSystem.getAudioFileFormat(url);
			sndBufferFormat[index] = fmt.getFormat();
		} catch (Exception e) {
			try { ais.close(); } catch (Exception e2) { }
			System.out.println(e);
			return false;
		} 
		//Check and convert the wave forms.
		try {
			//Set format for this device practically.
			DataLine.Info info = new DataLine.Info(Clip.class, sndBufferFormat[index]);
			//Guess the surrounding line format
			Clip clip = (Clip) AudioSystem.getLine(info);
			AudioFormat dest = clip.getFormat();
			//Check conversion support between the converted format and the current one.
			if (AudioSystem.isConversionSupported(dest, sndBufferFormat[index])) {
				//open converted sound as AudioInputStream
				ais = AudioSystem.getAudioInputStream(dest, ais);
				sndBufferFormat[index] = dest;
				System.out.println("Audio format conversion ok.");
			}
			//Store all bytes of the stream to internal buffer.
			sndBuffer[index] = ais.readAllBytes();
			ais.close();
		} catch (Exception e) {
			try { ais.close(); } catch (Exception e2) { }
			System.out.println(e);
			return false;
		}
		//Finally, state OK.
		return true;
	}
	public boolean Play(int index) {
		return Play(index, 0);
	}
	/**
	 * Each call opens a new Clip.
	 */
	public boolean Play(int index, int mixer) {
		//Bounds check
		if (index<0 || index>=buffers) {
			return false;
		}
		//Sound buffer exists??
		if (sndBuffer[index]==null) {
			return false;
		}
		//Open audio stream
		Clip clip=null;
		try {
			//Set format for this device practically.
			DataLine.Info info = new DataLine.Info(Clip.class, sndBufferFormat[index]);
			//Guess the surrounding line format
			clip = (Clip) AudioSystem.getLine(info);
		} catch(Exception e){
			System.out.println(e);
			return false;
		}
		
		try {
			//Register audio data
			clip.addLineListener(this);
			clip.open(sndBufferFormat[index], sndBuffer[index], 0, sndBuffer[index].length);
			//set panpot
			if (clip.isControlSupported(FloatControl.Type.PAN)) {
				FloatControl pan = (FloatControl) clip.getControl(FloatControl.Type.PAN);
				// mixer is scaled by 1/2000, so -2000..2000 maps to pan -1.0..1.0 (1000 gives
				// 0.5). Out-of-range values throw inside the try and return false.
				pan.setValue(mixer / 2000.0f);
			}
			//Start playback!
			clip.start();
		} catch (Exception e) {
			clip.close();
			System.out.println(e);
			return false;
		}
		//Sound started to playback.
		return true;
	}
	private int DetectSpaceBuffer() {
		return -1;
	}
	public boolean GetStatus() {
		boolean isSoundPlaying = false;
		return isSoundPlaying;
	}
	/**
	 * Closes a line once it stops, which frees the line for the next Play.
	 */
	public void update(LineEvent event) {
		//Autoclose, if stop.
		if (event.getType().equals(LineEvent.Type.STOP)) {
			Line target = event.getLine();
			target.close();
			System.out.println(event);
		}
	}
}
