/*
 * Records 8 kHz mono 16-bit PCM from the microphone on a background thread and keeps it as a byte
 * array of big-endian samples. startRecord starts the thread only when no recording is running and
 * no stop is pending. stopRecord sets a flag that the loop checks after each read, and the thread
 * then stops the recorder, stores the bytes for getData and clears its flags. The flags and the
 * result are shared static state guarded by lock.
 */
package com.qualatra.indoormap;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CopyOfAudioAnnotationRecorder {
	/**
	 * The recorder is static, so only one recording can exist at a time; the running flag enforces
	 * this.
	 */
	private static AudioRecord ar = null;
	private static Object lock = new Object();
	
	/**
	 * Set only by stopRecord while recording, and cleared by the recording thread once it has
	 * finished.
	 */
	private static boolean stop = false;
	private static boolean running = false; // 录音线程是否在运行
	private static ByteArrayOutputStream baos = null;
	/**
	 * The last finished recording; startRecord resets it to null, so getData returns null until
	 * the current recording ends.
	 */
	private static byte[] data = null;
	
	public synchronized static void startRecord(){
		  Runnable r = new Runnable()  
	      {  
	          public void run()  
	          {  
	              // The minimum buffer size is also used as the number of samples per read and the
	              // size of the sample array.
	              int bs = AudioRecord.getMinBufferSize(8000,  
	                      AudioFormat.CHANNEL_CONFIGURATION_MONO,  
	                      AudioFormat.ENCODING_PCM_16BIT);  
	  
	              ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,  
	                      AudioFormat.CHANNEL_CONFIGURATION_MONO,  
	                      AudioFormat.ENCODING_PCM_16BIT, bs);  
	  
	              short[] buffer = new short[bs];  
	  
	              ar.startRecording();  
	              baos = new ByteArrayOutputStream();
	              final DataOutputStream dos = new DataOutputStream(baos);  
	              while(true){  
	                      // 每次读取bs个采样
	                      int n = ar.read(buffer, 0, bs);  
	                      try {  
	                          for (int i = 0; i < n; i++) {  
	                              dos.writeShort(buffer[i]);  
	                          }  
	                          dos.flush();    
	                      } catch (IOException e) {  
	                          e.printStackTrace();  
	                      }  
	                      // The stop flag is checked only after each block is read and written, so
	                      // stopping can lag by up to one buffer.
	                      synchronized(lock){
	                    	  // 如果要求停止，如此做
	                    	  if ( stop){
		                    		 ar.stop();  
		                             ar.release(); 
		                             try {
										dos.flush();
									} catch (IOException e) {
										e.printStackTrace();
									}
										// Publishing the bytes under lock means getData sees the
										// full array once the recording has stopped.
										data = baos.toByteArray();
		                             try {
										dos.close();
										baos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
		                             // Clearing both flags lets the next startRecord begin a new
		                             // recording.
		                             stop = false;
		                             running = false;
		                             break;
		                    	  }
	                      }
	              }        
	          }  
	      };  
	      // The check and the set happen together under lock, so a second thread cannot start
	      // while one is recording or still finishing a stop.
	      synchronized (lock){
		      if ( !stop && !running ){
		    	  running = true;
		    	  data = null;
		    	  new Thread(r).start();
		      }
	      }
	      
    }
	
	
	public static void stopRecord(){
		synchronized (lock){
			// For example, calling this twice before the thread notices leaves stop true, and the
			// thread still stops only once.
			stop = running;	// 没有录音时不置停止标志
		}
	}
	
	/**
	 * Returns null while recording or before the first recording has finished; after that it
	 * returns the latest finished recording.
	 */
	public static byte [] getData (){
		synchronized(lock){
			return data;
		}
	}
}
