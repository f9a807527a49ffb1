/*
 * Wraps a native library that drives a serial port and related point-of-sale hardware. A static
 * initializer loads the library when the class is first initialized, and only logs if loading
 * fails. Each instance keeps a port name and passes open, configure, read, write, break and close
 * to native methods. Static methods switch power and the UART, and call per-UART commands plus DES
 * and CRC helpers directly.
 */
package com.valtezo;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class SerialPortNative {
  // Used by the native library
  private int mNativeContext;
  private final String mName;

  static {
	  // If loading fails, the class still initializes, but each later call to a native method
	  // throws UnsatisfiedLinkError.
	  try{
		  System.out.println("start to load poscom.so");
		  System.loadLibrary("poscom");
		  System.out.println("poscom.so  loaded");
	  }catch(UnsatisfiedLinkError e) 
	  {
		  e.printStackTrace();
		  Log.e("JNI", "WARNING:could not load libposcom.so");
		  System.out.println("WARNING:could not load libposcom.so");
		  
	  }
  }
  
  /**
   * Passes 1 to the power control first, then to the UART control; HardWarePowerOff passes 0 in
   * the same order.
   */
  public static void initHardWare()
  {
	  Java_com_pos_Control_power_cntl(1);
	  Java_com_pos_Control_uart_cntl(1);
  }
  
  public static void HardWarePowerOff()
  {
	  Java_com_pos_Control_power_cntl(0);
	  Java_com_pos_Control_uart_cntl(0);
  }
  
  public SerialPortNative( String name)
  {
    mName = name;
  }
  
  private native boolean native_open(String name);
  
  private native void native_init(int speed, int timeout)
	      throws IOException;
  
  private native void native_close();
  
  private native int native_read_direct(ByteBuffer buffer, int length)
	      throws IOException;
	    
  private native int native_read_array(byte[] buffer, int length)
	      throws IOException;
	    
  private native void native_write_direct(ByteBuffer buffer, int length)
	      throws IOException;
	    
  private native void native_write_array(byte[] buffer, int length)
	      throws IOException;
  
  private native void native_send_break();
  
  
	private static native int Java_com_pos_Control_power_cntl(int ctl);
	private static native int Java_com_pos_Control_uart_cntl(int ctl);
	
	///////////////////////////////////////////////////////
	//parameters for normal UART
	///////////////////////////////////////////////////////	 

	public static native int Java_com_pos_Control_init(int uart_num);
	public static native int Java_com_pos_Control_deInit(int uart_num);
	public static native int Java_com_pos_Control_init_UART2();
	
	public static native int Java_com_pos_Control_send_command(int uart_num, byte[] cmd);	
	public static native int Java_com_pos_Control_getRAW(int uart_num, byte[] buf, int len);
	
	public static native int Java_com_pos_Control_des(int uart_num, byte[] key, byte[] input, byte[] output, int len);
			
	public static native int Java_com_pos_Control_des24(int uart_num, byte[] key, byte[] input, byte[] output, int len);
	
	public static native int Java_com_pos_Control_des16(int uart_num, byte[] key, byte[] input, byte[] output, int len);
	
	public static native int Java_com_pos_Control_read(int uart_num,byte[] buf);
	
	public static native int Java_com_pos_Control_send_1byte(int uart_num,byte value);

	public static native int Java_com_pos_Control_crc(byte[] buf, int len, byte[] buf2);
	
	public static  native int Java_com_pos_Control_OpenPower(int uart_num);
	public static native byte Java_com_pos_Control_read_1byte(int uart_num);

	        
  public boolean open() {
	return native_open(mName);
  }
  
  public boolean open(int speed, int timeout)
		      throws IOException {
	// native_init runs only after native_open returns true, so a port that fails to open returns
	// false without being configured.
	if (open())
	{		
		native_init(speed, timeout);
		return true;
	}
	else
	{
		return false;
	}
  }

  public void close() {
	native_close();
  }
  
  public String getName() {
	return mName;
  }
  
  public int read(ByteBuffer buffer)
	      throws IOException {
	
	// A direct buffer goes straight to native code with remaining() as the length, and this method
	// does not move its position.
	if (buffer.isDirect()) {	
		return native_read_direct(buffer, buffer.remaining());
	}
	
	if (buffer.hasArray()) {		
		// Reads into a temporary array, then put advances the position by count: with 64 bytes
		// remaining and 10 read, the position moves by 10.
		byte[] bytes = new byte[buffer.remaining()];
		int count = native_read_array(bytes, bytes.length);
		buffer.put(bytes, 0, count);
		return count;
	}
	
	    
	// Reached by buffers that are neither direct nor array-backed, such as read-only heap buffers.
	throw new IllegalArgumentException(
	      "buffer is not direct and has no array");
  }
  
  public  void write(ByteBuffer buffer, int length)
	      throws IOException {
	if (buffer.isDirect()) {
		native_write_direct(buffer, length);
	}else if (buffer.hasArray()) {
		// slice() copies every remaining byte without moving the caller's position; length is
		// passed on as given, separate from the copied size.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.slice().get(bytes);
		native_write_array(bytes, length);
	}
	else
	throw new IllegalArgumentException(
	        "buffer is not direct and has no array");
  } 

  
  public void sendBreak() {
	native_send_break();
  }
}
