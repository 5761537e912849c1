/*
 * Plays raw audio bytes as 8 kHz mono 16-bit PCM on a new background thread. The bytes are read in
 * big-endian pairs into samples, the layout CopyOfAudioAnnotationRecorder writes. The samples go
 * to a streaming AudioTrack that stops and releases itself when the marker set at the last sample
 * is reached. Each call makes its own thread and track, so calls share no state.
 */
package com.qualatra.indoormap;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class CopyOfAudioAnnotationPlayer {
	
	  /**
	   * An odd trailing byte is dropped, since length/2 rounds down: 5 bytes give 2 samples.
	   */
	  public static void play(byte [] data)  
	  {  
	      Runnable r = new Runnable()  
	      {  
	          public void run()  
	          {  
	        	  ByteArrayInputStream bais = new ByteArrayInputStream (data) ; 
	        	  DataInputStream dis = new DataInputStream (bais);
	        	  // 将字节数据还原为16位PCM采样
	        	  short [] sd = new short [data.length/2];
	        	  for ( int i =0 ; i < sd.length ; i++){
	        		  try {
						  // readShort reads two bytes big-endian, high byte first.
						  sd[i] = dis.readShort();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	  }
	              int mSampleRateInHz = 8000;
	              AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC,mSampleRateInHz,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,sd.length,AudioTrack.MODE_STREAM);
	              // 播放完写入的采样后释放
	              at.setNotificationMarkerPosition(sd.length);
	              at.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
	                  // Reaching the marker means every written sample has played, so the track
	                  // can be released here.
	                  public void onMarkerReached(AudioTrack track) {
	                      track.stop();
	                      track.release();
	                  }
	                  public void onPeriodicNotification(AudioTrack track) {
	                  }
	              });
	              // The track is started before writing; in stream mode write then pushes the
	              // samples and blocks until all have been queued.
	              at.play();  
	              at.write(sd, 0, sd.length);   
	          }  
	      };  
	      new Thread(r).start(); 
	  }  
}
