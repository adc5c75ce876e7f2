/*
 * Routes the app to the screen for a client state and substate passed as intent extras. showForm
 * maps the pair to an activity and returns true once it has started one. When it returns false,
 * onCreate shows the frmtemp layout instead. In the CLIENT_STATE_OK case it also starts a
 * background scan, checkIncompatibles, which matches installed packages against the
 * incompatible-program list in prefs. The scan stores its result in the session and calls
 * closeAllActivityAndShowTempForm when that result changes. Meanwhile the foreground routes on
 * whatever value the session held before the scan.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.Prefs;

public class frmTemp extends BaseActivity
{
	/**
	 * Local codes that share showForm's switch with the PacketClientStateChangedRequest state
	 * constants, so they must differ from every one of them or the switch will not compile.
	 * EXT_RUN_FIRST has no case and ends with the frmtemp layout.
	 */
	public static final int EXT_RETURN_TO_MAINFORM = -1; 
	public static final int EXT_SHOW_TAXOMETR = -2; 
	public static final int EXT_RUN_FIRST = -3; 
	public static final int EXT_INCOMPATIBLE = -4; 
	
	public static final String EXT_STATECLIENT = "stateclient";
	public static final String EXT_SUBSTATECLIENT = "substateclient";

	int stateclient;
	int substateclient;
	
	public
	void
	onCreate( Bundle savedInstanceState )
    {
		
		super.onCreate( savedInstanceState );
		
		Bundle b = getIntent().getExtras();
		stateclient = b.getInt( EXT_STATECLIENT );
		substateclient = b.getInt( EXT_SUBSTATECLIENT );
		
		// True means another activity was started, so this one sets no layout.
		if (! showForm(stateclient, substateclient) )
		{
			setContentView(R.layout.frmtemp);			
			 textView1 = (TextView)findViewById(R.id.textView1);
		
		}
    }

	/**
	 * Runs on a worker thread. It finds the first program in the prefs list, in list order, whose
	 * package name is installed. The inner break leaves the package loop, and the check after it
	 * leaves the program loop. An empty list leaves found null, which still clears any earlier
	 * result.
	 */
	private void checkIncompatibles(){
		Prefs prefs = ((TaxiApplication)getApplicationContext()).getPrefs();
		Collection<Prefs.IncompProg> inc = prefs.getIncompatiblePrgs();
		Prefs.IncompProg found = null;
		if (inc.size() != 0){
			List<PackageInfo> list = getPackageManager().getInstalledPackages(0);
			
			for(Prefs.IncompProg incomp : inc) {
				for(PackageInfo p: list) {
					
					if (p != null)
					{
					
						CustomExceptionHandler.getLog().Log( true, "packageName=" + p.packageName );
						if( incomp.pkgName.equals( p.packageName ) ) {
							CustomExceptionHandler.getLog().Log( true, "MATCH" );
							found = incomp;
							break;
						}
					
					}
				}
				if(found!=null)
					break;
			}
		}

		// The previous value is read before being overwritten. A change means a switch between
		// null and non-null, or a different package name. For example, prev A and found A is no
		// change, while prev A and found null triggers the call.
		Prefs.IncompProg prev = prefs.getSession().getIncompatible();
		prefs.getSession().setIncompatible(found);
		boolean changed = false;
		if(prev == null && found != null || prev != null && found == null){
			changed = true;
		}
		if (prev != null && found != null && !prev.pkgName.equals(found.pkgName)){
			changed = true;
		}
		if (changed){
			prefs.getSession().closeAllActivityAndShowTempForm();
		}
	}

	/**
	 * Returns true only when it has started a replacement activity, or for EXT_INCOMPATIBLE.
	 */
	private boolean showForm(int stateclient, int substateclient)
	{
		boolean res = false;
		Prefs prefs = ( (TaxiApplication)getApplicationContext() ).getPrefs();
		
        switch( stateclient )
		{
			case EXT_RETURN_TO_MAINFORM:
			{	
				// Finishes but returns false, so onCreate still sets the frmtemp layout on the
				// finishing activity.
				this.finish();
				break;
			}
			
			case EXT_SHOW_TAXOMETR:
			{	
				Intent dialogIntent = new Intent( this, frmGPSMeter.class );
				startActivity( dialogIntent );

				res = true;
				break;
			}	
			
			// Returns true without starting anything, so no layout is set.
			case EXT_INCOMPATIBLE:
				res = true;
				break;
				
			case PacketClientStateChangedRequest.CLIENT_STATE_OK:
			{	
				// search for incompatible programs in the background
				Thread logThr = new Thread(){
					@Override
					public void run()
					{
						checkIncompatibles();
					}
				};

				logThr.start();
				
				// Read once, as the scan just started may clear it meanwhile.
				Prefs.IncompProg incomp = prefs.getSession() != null ? prefs.getSession().getIncompatible() : null;
				if( incomp != null )
				{
					
					Intent dialogIntent = new Intent( this, frmStateClient.class );
					dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					dialogIntent.putExtra( frmStateClient.EXT_PKGNAME, incomp.pkgName );
					dialogIntent.putExtra( frmStateClient.EXT_APPNAME, incomp.pkgDescr );
					startActivity( dialogIntent );
				}
				else
				{
					// NEW_TASK here, unlike the CLEAR_TOP used by most other cases.
					Intent dialogIntent = new Intent( this, frmStoyanList.class );
					dialogIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					startActivity( dialogIntent );
				}
				res = true;
				break;
			}	
			
	        case PacketClientStateChangedRequest.CLIENT_STATE_NO_SMENA:
		    {	        	
				// This and the next several states all open frmStateClient with CLEAR_TOP and no
				// extras.
				Intent dialogIntent = new Intent( this, frmStateClient.class );
				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( dialogIntent );
				
				res = true;
				break;
		    }
	        
	        case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO: // CNT_HOSTATE_AUTHENTIFICATION
	        {
				Intent dialogIntent = new Intent( this, frmStateClient.class );
				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			    startActivity( dialogIntent );
			    
				res = true;
				break;
	      	}
	        
	        case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO_CONFIRM  : // после сообщения => сразу UNKNOWN !!!
	        case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_OTHER  : // CNT_HOSTATE_NAVIGATION
	        case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_CARDPAYMENT : // после сообщения => сразу UNKNOWN !!!
	        {
	        	Intent dialogIntent = new Intent( this, frmStateClient.class );
				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			    startActivity( dialogIntent );
			    
	        	res = true;
				break;
	        }
	        
	        case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_FINANCE  :
	        {
	        	Intent dialogIntent = new Intent( this, frmStateClient.class );
				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			    startActivity( dialogIntent );
			    
	        	res = true;
				break;
	        }
			   
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER  : // CNT_HOSTATE_ENDWORK
			{
				// Only the listed substates open a screen. Substate 0 asks the session to send an
				// exit and leaves res false, so the frmtemp layout is shown, and any unlisted
				// substate does the same.
				switch( substateclient )
			    {
			        case 0: // CNT_HOSUBSTATE_TRYCLOSE
			        {
			        	( (TaxiApplication)getApplicationContext() ).getPrefs().getSession().sendExit();
			        	
			        	break;
			        }
						
		        	case PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM:  // CNT_HOSUBSTATE_PREPARE
		        	{
		        		Intent dialogIntent = new Intent( this, frmOrderAccept.class );
	    				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	    				startActivity( dialogIntent );

	    				res = true;
		        		break;
		        	}
					
		        	case PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE:  // CNT_HOSUBSTATE_EXTPREPARE
		        	{
		        		Intent dialogIntent = new Intent( this, frmOrderAccept.class );
	    				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	    				startActivity( dialogIntent );
	    				
	    				res = true;
		        		break;
		        	}
					
		        	case PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START:
		        	{
	    				Intent dialogIntent = new Intent( this, frmGPSMeter.class );
			    		startActivity( dialogIntent );

			    		res = true;
		        		break;
		        	}
					
		        	case PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP:
		        	{
		        		Intent dialogIntent = new Intent( this, frmGPSMeter.class );
			    		startActivity( dialogIntent );

			    		res = true;
		        		break;
		        	}
			    }
			    // Leaves the outer switch; the inner breaks only leave the substate switch.
			    break;
			}
			
			// Both reserve-ask states open the reserve confirmation with NEW_TASK.
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX:
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK: // CNT_HOSTATE_RESERV
			{				
	    		Intent dialogIntent = new Intent( this, frmReservOrderConfirm.class );
				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity( dialogIntent );
				
				res = true;
				break;
			}
			
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX:
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_NO: //  CNT_HOSTATE_WAITTIME
			{				
				Intent dialogIntent = new Intent( this, frmStateClient.class );
				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( dialogIntent );
				
				res = true;
				break;
			}
			
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_TAKEN: // CNT_HOSTATE_ORDERACCEPT
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_CONFIRM_SEND:
			{
				Intent dialogIntent = new Intent( this, frmOrderAccept.class );
				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( dialogIntent );
				
				res = true;
				break;
			}
			
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_CANCEL: //  CNT_HOSTATE_STARTWORK_ERROR:
			{				
				Intent dialogIntent = new Intent( this, frmStateClient.class );
				dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( dialogIntent );
				
				res = true;
				break;
			}
			
		}
			
		return res;
	}
	    
	 /**
	  * Assigned only on the fallback path in onCreate, so it stays null whenever showForm returns
	  * true.
	  */
	 private TextView textView1;

}
