/*
 * Shows a full-screen camera preview, takes one photo and uploads it to the server in chunks, or
 * returns to the preview when the user cancels. The mode field drives a state machine in doAction.
 * Button handlers, camera callbacks and the upload thread feed actions into it, and each call ends
 * by posting updateDisplay to refresh the buttons. The camera is opened in onResume or
 * surfaceCreated and released in onPause. Sending runs on a worker thread, which rescales the JPEG
 * and shows a progress dialog through a handler. It then sends a start message, numbered packets
 * and a finish message, and the form either closes or goes back to the preview.
 */
package rhen.taxiandroid.ngui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.Prefs;

public class frmPhotoOsmotr  extends ServiceBindActivity  implements  SurfaceHolder.Callback,OnClickListener, 
Camera.PictureCallback, Camera.AutoFocusCallback
{

	/**
	 * Action codes for doAction. ACTION_SURFACEREADY is handled in every mode; the others are
	 * matched against the current mode.
	 */
	private static final int ACTION_SURFACEREADY = 1;
	private static final int ACTION_CANCEL = 2;
	private static final int ACTION_SHOOT = 3;
	private static final int ACTION_CAPTURED = 4;
	private static final int ACTION_SEND = 5;
	private static final int ACTION_SENT = 6;

	/**
	 * States held in mode. They decide which actions doAction accepts and how updateDisplay sets
	 * up the two buttons.
	 */
	private static final int MODE_PREPARING = 0;
	private static final int MODE_PREVIEW = 1;
	private static final int MODE_SHOOTING = 2;
	private static final int MODE_CAPTURED = 3;
	private static final int MODE_SENDING = 4;

	    SurfaceView preview;
	    SurfaceHolder surfaceHolder;

	    private Button btnShot;
	    private Button btnExit;

	    int mode = MODE_PREPARING;
	    Camera camera;

	    /**
	     * Copy of the last JPEG from onPictureTaken, read by the upload thread. Each path back to
	     * the preview sets it to null.
	     */
	    byte[] bufPhoto;

	    byte[] previewPhoto;
	    
	    DisplayMetrics dm;
	    
	    private Handler mesHandler;
	    private ProgressDialog dialogProgress;
	    /**
	     * Byte offset last reached by sendPhoto. Progress runnables read it later on the UI thread
	     * and show it in kilobytes.
	     */
	    int iteration;
		/**
		 * The Handler binds to the Looper of the thread that builds the activity, so runnables
		 * posted to mesHandler run there.
		 */
		public frmPhotoOsmotr() {
	        iteration=0;
			mesHandler = new Handler();
			
		}
		
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	camera=null;
	    	// Sets the album-orientation preference to landscape only while super.onCreate runs,
	    	// then restores the user's previous value.
	    	Prefs prefs = ((TaxiApplication) getApplicationContext()).getPrefs();
			int oldIsAlbumOrient = prefs.getIsAlbumOrient(); 
			prefs.setIsAlbumOrient(Prefs.LANDSCAPE);
			super.onCreate(savedInstanceState);
			prefs.setIsAlbumOrient(oldIsAlbumOrient);
	        
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// requestWindowFeature has to come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);      		
			setContentView(R.layout.frmphotoosmotr);
			
			btnShot = (Button)findViewById(R.id.btnShot);
			btnExit = (Button)findViewById(R.id.btnExit);				
			
			// Screen size, used later in surfaceCreated to size the preview view.
			dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm); 
	        
	        preview=(SurfaceView)findViewById(R.id.preview);

	        surfaceHolder=preview.getHolder();
	        surfaceHolder.addCallback(this);
	        // Push-buffer surfaces are what the camera preview needs on older Android versions.
	        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }
	 
	    /**
	     * The same button shoots in preview mode and sends in captured mode. Presses in any other
	     * mode are ignored, and updateDisplay disables the button there as well.
	     */
	    public void onClickBtnShot(View view){
	    	 switch (mode){
	    	 	case MODE_PREVIEW:
	    	 		doAction(ACTION_SHOOT);
	    	 		break;
	    	 	case MODE_CAPTURED:
	    	 		doAction(ACTION_SEND);
	    	 		break;
	    	 }
	    }
	    /**
	     * Cancel is passed on in every mode except preparing, so the preparing branch of doAction
	     * is not reached from this button.
	     */
	    public void onbtnClickCancel(View view){
	    	 switch (mode){
	    	 	case MODE_PREVIEW:
	    	 		doAction(ACTION_CANCEL);
	    	 		break;
	    	 	case MODE_SHOOTING:
	    	 		doAction(ACTION_CANCEL);
	    	 		break;
	    	 	case MODE_CAPTURED:
	    	 		doAction(ACTION_CANCEL);
	    	 		break;
	    	 	case MODE_SENDING:
	    	 		doAction(ACTION_CANCEL);
	    	 		break;
	    	 }
	    }
	    
	    /**
	     * Decodes the JPEG, scales it to newWidth by newHeight and recompresses it at quality 70.
	     * The input bytes come back unchanged when decoding fails or the width is already 640. The
	     * caller passes (480, 640), so 1280x960 scales by 0.5 on both axes to 640x480. A 800x480
	     * source scales by 0.8 and 1.0, so the aspect ratio changes.
	     */
	    public byte[]  getResizedBitmap(byte[] byteArray, int newHeight,  int newWidth)
	    {
	    		    Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	    		    
	    		    if (bm==null)
	    		    {
	    		    	CustomExceptionHandler.getLog().Log(false,"BitmapFactory.decodeByteArray failed !");
	    		    }
	    		    else
	    		    {
	    		    	
	    		    int width = bm.getWidth();
	    		    int height = bm.getHeight();
	    		    // 640 matches the picture size requested in surfaceCreated, so photos of that
	    		    // size skip the re-encode.
	    		    if (width!=640)
	    		    {
	    		    float scaleWidth = ((float) newWidth) / width;
	    		    float scaleHeight = ((float) newHeight) / height;
	    		    // создаем матрицу для последующего манипулирования ею
	    		    Matrix matrix = new Matrix();
	    		    // указываем высоту и ширину
	    		    matrix.postScale(scaleWidth, scaleHeight);
	    		    // пересоздаем масштабированную картинку
	    		    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    		    ByteArrayOutputStream stream = new ByteArrayOutputStream();   
	    		    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
	    		    byteArray = stream.toByteArray();
	    		    }
	    	 	    }
	    		    return byteArray;

	    		 }
	    
	    /**
	     * Runs on a worker thread so the network calls in sendPhoto do not block the UI. When
	     * bufPhoto is null, the code only logs it.
	     */
	    public void onSendPhoto()
	    {
	  	  CustomExceptionHandler.getLog().Log(true,"onSendPhoto called");
	   	  Thread thrUpdate = new Thread() {
	     	  public void run() {
	     		  if (bufPhoto==null)
	     		  {
	    			  CustomExceptionHandler.getLog().Log(false,"onSendPhoto - bufPhoto == null ");
	     		  }
	     		  if (bufPhoto!=null)
	     		  {
	     			  CustomExceptionHandler.getLog().Log(true,"onSendPhoto - bufPhoto =! null");
	     			  byte[] newPhoto =  getResizedBitmap (bufPhoto,480,640);
	     			  // The message comes from mesHandler's pool but is sent to
	     			  // handlerShowProgress. arg1 is the size in KB, which becomes the dialog
	     			  // maximum: 150000 bytes gives 146.
	     			  Message msg = mesHandler.obtainMessage();
                      msg.arg1=newPhoto.length/1024;
                      handlerShowProgress.sendMessage(msg);
	     			  boolean res = sendPhoto(newPhoto);
	     	          // The dialog is closed before the outcome is handled, whichever way the
	     	          // upload ended.
	     	          handlerCloseProgress.sendEmptyMessage(0); 
	     			  if (res){
	      				  // In sending mode, ACTION_SENT finishes the activity. doAction posts its
	      				  // display refresh, so calling it from this thread still updates the
	      				  // buttons on the UI thread.
	      				  doAction(ACTION_SENT);	
	     			  }
	     			  else
	     			  {
			    		 // On failure, the cancel is posted to the UI thread because it shows a
			    		 // Toast and restarts the preview there.
			    		 mesHandler.post(new Runnable() {
							 public void run() {
	    	  					doAction(ACTION_CANCEL);	
							 }
						 });
	     			  }
	     		  }
	     	 }
	   	};
	   	thrUpdate.start();	   
		 
	    }	    

	    /**
	     * The focus result is ignored: the picture is taken whether focusing worked or not. The
	     * mode check stops a second takePicture once shooting has begun.
	     */
	    public void onAutoFocus(boolean success, Camera camera) {
	    	  CustomExceptionHandler.getLog().Log(true,"onAutoFocus called");
		    if (mode!=MODE_SHOOTING){
		    	mode=MODE_SHOOTING;
		    	camera.takePicture(null, null, this);
	        }
		}
	    
	    /**
	     * Gets the JPEG from takePicture. ACTION_CAPTURED switches to captured mode first, then
	     * the data is cloned so the buffer no longer depends on the camera's array.
	     */
	    @Override
		
	    public void onPictureTaken(byte[] data, Camera camera) {	    	
	    	CustomExceptionHandler.getLog().Log(true,"onPictureTaken called");
	    	doAction(ACTION_CAPTURED);
	        bufPhoto=null;
	    	if (data!=null){
	        	bufPhoto=data.clone();
	        }
			    // Resets any autofocus still running from the shot.
			    camera.cancelAutoFocus();
	    	TaxiApplication.getInstance().getSoundPlayer().playPhoto();
	    }
	 
	 	public void onClick(View view){
	    }

	 	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
	    }
	 
	    /**
	     * Opens the camera if onResume has not done so, attaches the preview, sets picture
	     * parameters and sizes the view. It then sends ACTION_SURFACEREADY, which starts the
	     * preview.
	     */
	    public void surfaceCreated(SurfaceHolder holder){
	    	CustomExceptionHandler.getLog().Log(true,"surfaceCreated");

	        try{
	        	if (camera==null){
	        		  CustomExceptionHandler.getLog().Log(true,"camera=null");
	        		  camera=Camera.open();
	        	}
	            camera.setPreviewDisplay(holder);
	        } 
	        catch (IOException e){
	              
	        }
	        // The return value is discarded.
	        camera.getParameters().getPreviewSize();

	        // On an 800x480 screen, aspect is about 1.667, so the height below works out to
	        // 800/1.667 = 480 and the preview fills the screen.
	        float aspect = (float)dm.widthPixels/(float)dm.heightPixels;

	        int previewSurfaceWidth = dm.widthPixels;
	        int previewSurfaceHeight = dm.heightPixels;
	        
	     Camera.Parameters par = camera.getParameters();
	     
	     // 640x480 is the size that getResizedBitmap leaves untouched.
	     par.setPictureSize(640, 480);
	     par.setJpegQuality(70);
	     //Для минимального размера картинки в эксифе
	     par.setJpegThumbnailQuality(1);
	     
	     ViewGroup.LayoutParams lp = preview.getLayoutParams();
	     par.setRotation(0);
	     // Exceptions from setParameters are swallowed, so the preview is still laid out and
	     // started.
	     try
	     {
	     camera.setParameters(par);
	     }
	     catch (Exception e) { }
	     
	     
	    	lp.width = previewSurfaceWidth;
	        lp.height =  (int) (((float)previewSurfaceWidth)/aspect);
	        
	     preview.setLayoutParams(lp);
	     doAction(ACTION_SURFACEREADY);
	    }
	    
	    public void surfaceDestroyed(SurfaceHolder holder){
	    }

	    /**
	     * Reopens the camera after onPause has released it. On first start this runs before
	     * surfaceCreated, which then finds the camera non-null and reuses it.
	     */
	    @Override
	    protected  void onResume() {
	    	CustomExceptionHandler.getLog().Log(true,"onResume called");
			 super.onResume();
	         if (camera==null)
	         {
	        	 camera = Camera.open();
	        	 try {
					camera.setPreviewDisplay(surfaceHolder);
					camera.startPreview();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	 
	         }
	    };
	    /**
	     * Releases the camera when the activity leaves the foreground and sets it to null so
	     * onResume reopens it.
	     */
	    @Override
		protected  void onPause() {
		  CustomExceptionHandler.getLog().Log(true,"onPause called");
			 super.onPause();
		        if (camera!=null) {
		        	 CustomExceptionHandler.getLog().Log(true,"camera release");
				 camera.stopPreview();
				 camera.release();
		        camera=null; }
	};
		/**
		 * Closes any progress dialog that is still showing before the activity stops.
		 */
		@Override
		protected void onStop() {
			CustomExceptionHandler.getLog().Log(true, "onStop called");
			handlerCloseProgress.sendEmptyMessage(0);
			super.onStop();
		}
	    
		/**
		 * Announces the length with sendFirstOsmotr; if that fails, nothing else is sent and false
		 * is returned. Otherwise it sends packets of up to 5120 bytes numbered from 1 and returns
		 * the result of sendFinishOsmotr. 12000 bytes go out as 5120, 5120 and 1760 bytes in
		 * packets 1 to 3.
		 */
		private boolean sendPhoto (byte[] bufPhoto)
		{
			   boolean res=false;
		       int curPacket = 0;
			   int len = bufPhoto.length;
		       int lenBlock =  5*1024;		       
			   if ( getSession().sendFirstOsmotr(len))
			   {
			        // отсылаем фото пакетами по lenBlock байт
			   	    byte[] buf = new byte[0];
			   	    int i = 0;
			   	    int idxBuf = 0;
			   	    // Bytes are copied one at a time. At the start, or when the buffer is full,
			   	    // the previous buffer is sent and a new one sized min(lenBlock, remaining) is
			   	    // allocated.
			   	    while(i !=  len)
			   	    {
			   		   // заполняем пакет
			   		   iteration = i;
			   		   // At i = 0 the buffer is still empty, so no packet is sent.
			   		   if (idxBuf == 0 || idxBuf == lenBlock)
			   		   {
			   			   // если часть пакета уже есть - отошлём её
					   	   if (buf.length > 0)
					   	   {
					   	       curPacket++;
					   	       getSession().sendRegularOsmotr(buf, curPacket);
					   	       // The runnable reads iteration when it runs, so the bar may show a
					   	       // later offset than the packet just sent.
					   	       mesHandler.post(new Runnable() {
									public void run() {
										if (dialogProgress!=null)
										{
											dialogProgress.setProgress(iteration/1024);
										}
					    			}
					    		});
	  				   	   }

			   			   // определим размер буфера для пакета
			   			   if (len - i > lenBlock)
			   			   {
			   				   buf = new byte[lenBlock];
			   			   } else {
			   				   buf = new byte[len - i];
			   			   }
			   			   idxBuf = 0;
			   		   }
			   			   // просто копируем байты до заполнения буфера
			   			   buf[idxBuf] = bufPhoto[i];
			   			   idxBuf++;
				   			   i++;
			   	    }
			   	    // Sends the last, possibly short, buffer. For an empty photo the loop never
			   	    // runs and no packet goes out.
			   	    if (buf.length > 0)
			   	    {
			   		   	 curPacket++;
			   		   	 getSession().sendRegularOsmotr(buf, curPacket);
			   		   	 mesHandler.post(new Runnable() {
								public void run() {
									if (dialogProgress!=null)
									{
										dialogProgress.setProgress(iteration/1024);
									}
				    			}
				    		});
			   	   	}
			      res = getSession().sendFinishOsmotr (len);	
			    return res;
			 }
			return res;

		}
		
	    
	    /**
	     * The shot button is enabled only in preview and captured modes, and shows the send label
	     * and icon in captured and sending modes. Cancel is disabled only while preparing.
	     */
	    private void updateDisplay(){
			switch (mode){
	 			case MODE_PREPARING:
	 				 btnShot.setEnabled(false);
					 btnShot.setText("СДЕЛАТЬ ФОТО");				
				     btnShot.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.shoot), null, null);
				     btnExit.setEnabled(false);				
					 btnExit.setText("ОТМЕНА");
					 break;
	 			case MODE_PREVIEW:
	 				 btnShot.setEnabled(true);
					 btnShot.setText("СДЕЛАТЬ ФОТО");				
				     btnShot.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.shoot), null, null);
				     btnExit.setEnabled(true);				
	 		         btnExit.setText("ОТМЕНА");			
	 		         break;
	 			case MODE_SHOOTING:
	 				 btnShot.setEnabled(false);				
				     btnShot.setText("СДЕЛАТЬ ФОТО");				
				     btnShot.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.shoot), null, null);
				     btnExit.setEnabled(true);				
					 btnExit.setText("ОТМЕНА");
					 break;
	 			case MODE_CAPTURED:
	 			     btnShot.setEnabled(true);				
				     btnShot.setText("ОТПРАВИТЬ");				
				     btnShot.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.accept), null, null);
				     btnExit.setEnabled(true);				
					 btnExit.setText("ОТМЕНА");
					 break;
	 			case MODE_SENDING:
	 			     btnShot.setEnabled(false);				
			         btnShot.setText("ОТПРАВИТЬ");				
			         btnShot.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.accept), null, null);
			         btnExit.setEnabled(true);				
					 btnExit.setText("ОТМЕНА");
					 break;
			}			
	    }		 
	 
	    /**
	     * ACTION_SURFACEREADY resets to preview from any mode. Other actions are matched against
	     * the current mode, and pairs not listed leave the state unchanged. Every call posts
	     * updateDisplay, so it works from camera callbacks and the worker thread.
	     */
	    private void doAction(int action) {
	    	CustomExceptionHandler.getLog().Log(true,"doAction action=" + action +", currentmode="+ mode);
	    	if (action==ACTION_SURFACEREADY){
	    		mode=MODE_PREVIEW;	
		    	if (camera!=null)
		    	{
		    		camera.startPreview();
		    	}
	    		bufPhoto=null;
	    	}
	    	else
	    	{
	    		switch (mode) {
	    			case MODE_PREPARING:
	    				if (action==ACTION_CANCEL){
	    					// Cancel before a shot closes the activities and shows the form for
	    					// the client's current state and substate.
	    					getSession().closeAllActivityAndShowTempForm(getSession().getStateClient().getState(), getSession().getStateClient().getSubState());
	    				}
	    				break;
	    			case MODE_PREVIEW:
	    				if (action==ACTION_CANCEL)	{
	    					getSession().closeAllActivityAndShowTempForm(getSession().getStateClient().getState(), getSession().getStateClient().getSubState());
	    				}
	    				if (action==ACTION_SHOOT){
	    					bufPhoto=null;
	    					if (camera!=null){
	    						CustomExceptionHandler.getLog().Log(true,"camera.focusmode="+ camera.getParameters().getFocusMode());
	    						// Autofocus runs only in auto or macro focus mode, and mode
	    						// becomes shooting later in onAutoFocus. Any other focus mode
	    						// shoots at once.
	    						if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
	    								camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO))
	    						{
	    							camera.autoFocus(this);	    					

	    						}
	    						else
	    						{
	    							mode=MODE_SHOOTING;
	            					camera.takePicture(null, null, this);	    					

	    						}
	    					}
	    				}
	    				if (action==ACTION_CAPTURED){
	    					mode=MODE_CAPTURED;   					
	    				}
	    				break;
	    			case MODE_SHOOTING:
	    				if (action==ACTION_CANCEL){
	    					mode=MODE_PREVIEW;
	    					if (camera!=null)
	    					{
	    						camera.startPreview();
	    					}
	    					bufPhoto=null;
	    				}
	    				if (action==ACTION_CAPTURED){
	    					mode=MODE_CAPTURED;
	    				}
	    				break;
	    			case MODE_CAPTURED:
	    					if (action==ACTION_CANCEL){
	    						mode=MODE_PREVIEW;
	    						if (camera!=null)
	    						{
	    							camera.startPreview();
	    						}
	    						bufPhoto=null;
	    					}
	    					// Mode becomes sending before the thread starts, so the refreshed
	    					// display disables the shot button.
	    					if (action==ACTION_SEND){
    							mode=MODE_SENDING;
    							onSendPhoto();
    						}
		    				break;
	    			case MODE_SENDING:
	    					// Reached by the user's cancel and by a failed upload. Both return to
	    					// the preview with a Toast.
	    					if (action==ACTION_CANCEL){
	    						mode=MODE_PREVIEW;
	    						if (camera!=null){
	    							camera.startPreview();
	    						}
	    						bufPhoto=null;
	    						Toast.makeText(this, "Фотография не отправлена, попробуйте еще раз!", Toast.LENGTH_SHORT).show();
    						}
	    					if (action==ACTION_SENT)
	    					{
	    						finish();
	    					}
						    
			    			break;
	    		}
	    	}
	    	CustomExceptionHandler.getLog().Log(true,"doAction finishmode="+ mode);
	        mesHandler.post(new Runnable() {
				 public void run() {
					updateDisplay();	
				 }
			 });
	    	
	    }

		/**
		 * The back key is swallowed, so the form is left only through cancel or a finished upload.
		 */
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event){
			if (keyCode==KeyEvent.KEYCODE_BACK){
					return true;
			}
		    return super.onKeyDown(keyCode, event);			
		}
		
	    /**
	     * Converts an NV21 frame, a Y plane followed by interleaved V/U pairs, to ARGB using
	     * BT.601 integer coefficients scaled by 1024: 1192 ≈ 1.164×1024. It then encodes the frame
	     * as a quality-100 JPEG. Any exception gives null.
	     */
	    public  byte[] decodeYUV420SP(byte[] yuv420sp, int width, int height) {
		    byte[] res = null;
			try {
		   final int frameSize = width * height;
	       int[] rgb = new int[width * height * 3 / 2];
	       
	        for (int j = 0, yp = 0; j < height; j++) {
	           // Each pair of rows shares one chroma row, which starts at frameSize + (j/2)*width.
	           int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
	            for (int i = 0; i < width; i++, yp++) {
	                int y = (0xff & ((int) yuv420sp[yp])) - 16;
	                if (y < 0) y = 0;
	                // A new V/U pair is read on even columns, so each pair covers a 2x2 block of
	                // pixels.
	                if ((i & 1) == 0) {
	                    v = (0xff & yuv420sp[uvp++]) - 128;
	                    u = (0xff & yuv420sp[uvp++]) - 128;
	                }
	                
	                int y1192 = 1192 * y;
	                int r = y1192 + 1634 * v;
	                int g = y1192 - 833 * v - 400 * u;
	                int b = y1192 + 2066 * u;
	                
	                if (r < 0) r = 0;
	                else if (r > 262143)  r = 262143;
	                if (g < 0) g = 0;
	                    else if (g > 262143) g = 262143;
	                if (b < 0)  b = 0;
	                else if (b > 262143) b = 262143; 
	                // Each channel is clamped to 18 bits (2^18-1 = 262143). The top 8 bits then go
	                // to their place: r<<6 to bits 16–23, g>>2 to bits 8–15, b>>10 to bits 0–7. r
	                // = 262143 gives 0xff0000.
	                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);                    
	            }
	        }
	        Bitmap bm = Bitmap.createBitmap(rgb, width,height, Bitmap.Config.RGB_565);

	        int size = bm.getHeight() * bm.getWidth() * 4;

	        //создаем байтовый поток
	        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
	        //записываем в него сжатое изображение формата JPEG с качеством 100%
	        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	        //создаем и заполняем массив байт
	        res = baos.toByteArray();
			} catch (Exception ex) 	{}
	        return res;
	    }


		/**
		 * Built as a field initializer on the UI thread, so the dialog is created there even
		 * though the worker sends the message. The maximum is in KB.
		 */
		private Handler handlerShowProgress = new  Handler() {
			 @Override
		public void handleMessage(Message msg) {                    	
			        dialogProgress = new ProgressDialog(frmPhotoOsmotr.this);
			        dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        dialogProgress.setMessage("Отправка фотографии...");
			        // задаем начальное значение
			        dialogProgress.setProgress(0);			    // ставим максимум
			        dialogProgress.setMax(msg.arg1);
			        dialogProgress.setCancelable(false);
		    		dialogProgress.show();
			    }
		};   
		
		/**
		 * Setting dialogProgress to null lets later progress runnables skip it and makes a
		 * repeated close from onStop and the upload thread do nothing.
		 */
		private Handler handlerCloseProgress = new  Handler() {
			 @Override
		public void handleMessage(Message msg) {                    	
				if (dialogProgress!=null)
				{
					dialogProgress.dismiss();
				    dialogProgress = null;
				}
			    }
		}; 
		
}
