/*
 * Passes the state and substate extras through unchanged to frmTemp, using CLEAR_TOP, and then
 * finishes itself, so frmTemp does all the routing.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;

public class frmToMainForm extends BaseActivity
{
	/**
	 * These must keep the same values as frmTemp's constants, because frmTemp's switch reads the
	 * forwarded ints.
	 */
	public static final int EXT_RETURN_TO_MAINFORM = -1; 
	public static final int EXT_SHOW_TAXOMETR = -2; 
	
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
		
    	Intent dialogIntent = new Intent( this, frmTemp.class );
		dialogIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		dialogIntent.putExtra( frmTemp.EXT_STATECLIENT, stateclient );
		dialogIntent.putExtra( frmTemp.EXT_SUBSTATECLIENT, substateclient );		
		startActivity( dialogIntent );
		
		setContentView( R.layout.frmtomainform );			
		
		finish();
    }
	    
}
