/*
 * Turns the screen into a remote mouse: button presses and touchpad gestures become short
 * comma-separated text commands that are sent as HTTP GET requests. Each command is a verb and two
 * numbers, such as a click with zeros, an absolute position as fractions of the pad's width and
 * height, or a relative step. The touch listener keeps the state shared between events: the last
 * reference position, the times of the last press and release, and whether a click-and-hold is
 * active. sendMessage queues each command on one background thread, so requests leave in the order
 * the events arrived and never block the UI thread. In lite mode, input is handled only during the
 * five minutes after the first press or touch.
 */
package com.valbetix.android.ControlLite;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebControl extends Activity {
		private TextView txtinfo;
		private Button mLeftClick,mMiddleClick,mRightClick;
		private ImageView touchView;
		/**
		 * Touch position as fractions of the pad's size, between 0 and 1 inside the view, and the
		 * reference point that is set on each press and after each sent move.
		 */
		private float x_frac,y_frac,prev_x,prev_y;
		/**
		 * Uptime in ms of the last release and the last press, compared with doubleclick_time to
		 * detect double clicks and click-and-hold.
		 */
		private long doubleclick_time_count=0,click_and_hold_timecount=0;
		/**
		 * Window in ms: two releases closer than this make a double click, and two presses closer
		 * than this start click-and-hold.
		 */
		private int doubleclick_time = 350;
		private boolean relative_scrolling_on = true;
		private boolean click_and_hold = false;
		private ToggleButton mScrollModeButton;
		private boolean LITE_VERSION = true;
		private long LITE_TIMEOUT = 5*60*1000; //5 mins
		/**
		 * -1 means the lite clock has not started; it is set once, to the uptime of the first
		 * button press or touch, and is never reset.
		 */
		private long start_time = -1;	
		/**
		 * Sends the commands in order, off the UI thread.
		 */
		private Handler sender;
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.web_main);
	        // Commands go to one looper thread, so the HTTP calls stay off the UI thread and run
	        // one at a time in posting order.
	        HandlerThread senderThread = new HandlerThread("sender");
	        senderThread.start();
	        sender = new Handler(senderThread.getLooper());
	        
	        mScrollModeButton = (ToggleButton)findViewById(R.id.cmdscrollmode_web);
	        txtinfo = (TextView)findViewById(R.id.txtmaininfo_web);
	    	touchView = (ImageView) findViewById(R.id.imgview_webpad);
	    	mLeftClick = (Button)findViewById(R.id.cmdleftclick_web);
	    	mMiddleClick = (Button)findViewById(R.id.cmdmiddleclick_web);
	    	mRightClick = (Button)findViewById(R.id.cmdrightclick_web);
	    	touchView.setBackgroundColor(Color.DKGRAY);
	    	
	    	
	    	txtinfo.setText("You are not connected.");
	    	
	    	//scroll mode button
	    	mScrollModeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
						// Switches between relative commands (mr or chr with deltas) and absolute
						// ones (ma or cha with fractions); the button's checked state itself is
						// not read.
						relative_scrolling_on = !relative_scrolling_on;
				}
	    	});
	    	//This is the left button.
	    	mLeftClick.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// In lite mode the press that starts the clock sends nothing, and later
					// presses send only while no more than LITE_TIMEOUT has passed; the same rule
					// guards the middle and right buttons.
					if(LITE_VERSION){
						if(start_time == -1){
							start_time = SystemClock.uptimeMillis();
						}else{
							if(SystemClock.uptimeMillis() - start_time <= LITE_TIMEOUT)
								sendMessage("left,0,0\n");
						}
					}else{
 					sendMessage("left,0,0\n");
					}
				}
	    	});
	    	//This is the middle button.
	    	mMiddleClick.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(LITE_VERSION){
						if(start_time == -1){
							start_time = SystemClock.uptimeMillis();
						}else{
							if(SystemClock.uptimeMillis() - start_time <= LITE_TIMEOUT)
								sendMessage("middle,0,0\n");
						}
					}else{
						sendMessage("middle,0,0\n");
					}
				}
	    	});
	    	//This is the right button.
	    	mRightClick.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(LITE_VERSION){
						if(start_time == -1){
							start_time = SystemClock.uptimeMillis();
						}else{
							if(SystemClock.uptimeMillis() - start_time <= LITE_TIMEOUT)
								sendMessage("right,0,0\n");
						}
					}else{
						sendMessage("right,0,0\n");
					}
				}
	    	});
	    	//This is the touchpad.
	    	touchView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Unlike the buttons, the touch that starts the clock is handled at once,
					// because the check below then sees an elapsed time of 0.
					if(start_time == -1)
						start_time  = SystemClock.uptimeMillis();
					if(SystemClock.uptimeMillis() - start_time <= LITE_TIMEOUT || LITE_VERSION==false){
					
						int width = v.getWidth(); 
						int height = v.getHeight();
						float x1 = event.getX();
						float y1 = event.getY();
						// Example: x1 = 540 on a view 1080 wide gives x_frac 0.5.
						x_frac = x1/width;
						y_frac = y1/height;
						
						if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
						{
							txtinfo.setText("Button down");
							prev_x = x_frac;
							prev_y = y_frac;
							
							// A press within 350 ms of the previous press, such as one at 1200 ms
							// after one at 1000 ms, turns on click-and-hold, so later moves drag.
							if(SystemClock.uptimeMillis() - click_and_hold_timecount < doubleclick_time){
								txtinfo.setText("Click and hold");
								click_and_hold = true;
								
							}
							click_and_hold_timecount  = SystemClock.uptimeMillis();
						
						}
						if(event.getActionMasked() == MotionEvent.ACTION_UP){
							txtinfo.setText("Button up");
							// Two releases closer than 350 ms send a left click at this release's
							// fraction position, so a single tap sends no click.
							if(SystemClock.uptimeMillis() - doubleclick_time_count  < doubleclick_time){
								txtinfo.setText("Double click");
								sendMessage("left"+","+String.valueOf(x_frac)+","+String.valueOf(y_frac)+"\n");
							}
							// Ending a click-and-hold sends l_up to release the held button.
							if(click_and_hold){
								click_and_hold = false;
								sendMessage("l_up"+","+"0"+","+"0"+"\n");
							}
							doubleclick_time_count  = SystemClock.uptimeMillis();
						
						}
						if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
							txtinfo.setText("Touch coordinates : " +String.valueOf(x1) + "," + String.valueOf(y1));
							// Deltas are in fractions of the pad; a drag from 0.30 to 0.38 gives
							// dx 0.08.
							float dx = x_frac - prev_x;
							float dy = y_frac - prev_y;
							// Either axis must move more than 0.05, so a move of 0.04 by 0.01 sends
							// nothing. prev_x and prev_y change only when a message is sent, so
							// small moves add up.
							if(Math.abs(dx) > 0.05 || Math.abs(dy) > 0.05){ //This statement is just to reduce rapid sequence of move events.
								// Plain moves send ma or mr, and during click-and-hold the same
								// values go out as cha or chr.
								if(!click_and_hold){
									if(!relative_scrolling_on){
										sendMessage("ma"+","+String.valueOf(x_frac)+","+String.valueOf(y_frac)+"\n");
										prev_x = x_frac;
										prev_y = y_frac;
									}else{
										sendMessage("mr"+","+String.valueOf(dx)+","+String.valueOf(dy)+"\n");
										prev_x = x_frac;
										prev_y = y_frac;
									}
								}else{//click & hold
									if(!relative_scrolling_on){
										sendMessage("cha"+","+String.valueOf(x_frac)+","+String.valueOf(y_frac)+"\n");
										prev_x = x_frac;
										prev_y = y_frac;
									}else{
										sendMessage("chr"+","+String.valueOf(dx)+","+String.valueOf(dy)+"\n");
										prev_x = x_frac;
										prev_y = y_frac;
									}
								}
							}
						}
					}
					
					// Returning true consumes every event, including those dropped after the lite
					// timeout, so the view keeps getting the rest of each gesture.
					return true;
				}
	    	});
	    }
	    @Override
	    protected void onDestroy() {
	    	// Quitting the looper stops the sender thread, and commands still queued are
	    	// discarded.
	    	sender.getLooper().quit();
	    	super.onDestroy();
	    }
	    /**
	     * Only queues the request and returns at once; failures are logged, not reported back, and
	     * a lost command is not retried.
	     */
	    private void sendMessage(final String val) {
	    	sender.post(new Runnable(){
	    	@Override
	    	public void run() {
	    	HttpURLConnection conn = null;
	    	try {

	    	    // Every command goes to the same endpoint under the key mouse, with the command
	    	    // text as val.
	    	    URL url = new URL("http://relay.example/copy?key=mouse"+"&val="+val);

	    	    Log.d("Debug","Connecting...");
	    	    conn = (HttpURLConnection) url.openConnection();
	    	    conn.setRequestMethod("GET");
	    	    conn.setDoOutput(false);
	    	    // A read that waits more than 2 seconds throws an IOException, which the catch
	    	    // below logs.
	    	    conn.setReadTimeout(2000);

	    	    conn.connect();
	    	    Log.d("Debug","Connected to server.");
	    	    BufferedReader rd = new BufferedReader(new InputStreamReader(
	    	            conn.getInputStream())); 
	    	    
	    	    // Only the first response line is read, and it is only logged; its content changes
	    	    // nothing.
	    	    String line = rd.readLine();
	    	    if(line!=null)
	    	    	Log.d("Debug","Response: " +line);
	    	    else
	    	    	Log.d("Debug","Line null");
	    	    rd.close();
	    	    conn.disconnect();
	    	} catch (IOException e) {
	    		Log.d("Debug",e.toString());
	    	} finally {
	    		// This also runs after a successful request, so on that path disconnect is called
	    		// twice.
	    		if(conn!=null)
	    			conn.disconnect();
	    	}
	    	}
	    	});
	    }
}
