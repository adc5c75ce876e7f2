/*
 * Shows a menu for one stoyan, whose index, name and two mark flags arrive as intent extras, and
 * lets the driver open free orders, ekips or the photo form, or toggle the stoyan mark and the
 * finish-rayon mark. onCreate copies the extras into fields and labels the two toggle buttons from
 * them, and the click handlers branch on those same fields. Taking a mark while the session is
 * already marked elsewhere, and removing a mark, both go through frmConfirmation started for a
 * result. onActivityResult changes the session only on RESULT_OK. Each action that is carried out
 * closes the menu with finish().
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import rhen.taxiandroid.system.CustomExceptionHandler;

//=============================================================================
public class frmStoyanMenu extends ServiceBindActivity
{
	/**
	 * Extra keys the launching intent must supply; Bundle returns 0 for a missing int, false for a
	 * missing boolean and null for a missing string.
	 */
	public static final String EXT_STOYAN_IDX = "stoyanidx";
	public static final String EXT_STOYAN_NAME = "stoyanname";
	public static final String EXT_STOYAN_CHECKED = "checked";
	public static final String EXT_STOYAN_CHECKEDFINISH = "checkedfinish";
	
	/**
	 * Request codes that tell onActivityResult which confirmation came back.
	 */
	final int REQUESTCODE_UNCHECK = 1;
	final int REQUESTCODE_CHECK = 2;
	
	/**
	 * Holds this activity, so click handlers can build intents with it.
	 */
	Context context;
	
	int stoyanidx;
	String stoyanname;
	/**
	 * Copied once from the extras and not refreshed, so the labels and the branch taken in
	 * onClickBtnCheck reflect the state at launch.
	 */
	boolean isChecked;
	boolean isCheckedFinish;

    public
    void
		onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or Android throws when the window feature is requested.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.frmstoyanmenu);
        context = this;

        Bundle b = getIntent().getExtras();
        stoyanidx = b.getInt(EXT_STOYAN_IDX);
        stoyanname = b.getString(EXT_STOYAN_NAME);
        isChecked = b.getBoolean(EXT_STOYAN_CHECKED);
        isCheckedFinish = b.getBoolean(EXT_STOYAN_CHECKEDFINISH);

        TextView tvCaption = (TextView)findViewById(R.id.tvStoyanName);
        tvCaption.setText(stoyanname);

        Button btnCheck = (Button)findViewById(R.id.btnCheck);
        // The label and icon name the action a click will perform: an unmarked stoyan offers
        // marking with the accept icon, a marked one offers removal with the close icon.
        if (! isChecked)
        {
        	btnCheck.setText("Отметить на стоянке");
        	btnCheck.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.accept), null, null);
        }
        else
        {
        	btnCheck.setText("Снять со стоянки");
        	btnCheck.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.closeblue_32x8), null, null);
        }
        Button btnCheckFinish = (Button)findViewById(R.id.btnCheckFinish);
        // A limit of zero from prefs disables the finish-rayon button; any other value enables it.
        if( getSession().getPrefs().getMaxFinishRayonCnt() == 0 )
        	btnCheckFinish.setEnabled(false);
        else
        	btnCheckFinish.setEnabled(true);
        
        if (! isCheckedFinish)
        {
        	btnCheckFinish.setText("Район окончания");
        	btnCheckFinish.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.accept), null, null);
        }
        else
        {
        	btnCheckFinish.setText("Убрать район окончания");
        	btnCheckFinish.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.closeblue_32x8), null, null);
        }
    }
    
    public void onClickBtnFreeOrder(View v)
    {
    	CustomExceptionHandler.getLog().Log(true, "getSession().getPrefs().getShowFreeOrder_strict()= " + getSession().getPrefs().getShowFreeOrder_strict() );
    	// When the strict pref is set, free orders need the GPS provider enabled and a session
    	// mark on some stoyan, which may not be this one; if either is missing a dialog is shown
    	// and the menu stays open.
    	if( getSession().getPrefs().getShowFreeOrder_strict() )
    	{
	    	LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
	    	CustomExceptionHandler.getLog().Log(true, "manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= " + manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) );
	    	CustomExceptionHandler.getLog().Log(true, "getSession().getStateStorage().isCheckedOnStoyan()= " + getSession().getStateStorage().isCheckedOnStoyan() );
	    	if(	! manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ||
	    			! getSession().getStateStorage().isCheckedOnStoyan() )
	    	{
	    		AlertDialog.Builder builder = new AlertDialog.Builder( this );
	    		builder.setMessage( "Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS" )
	    			   .setCancelable( true )
	    			   .setNegativeButton( "Закрыть", null );
	    	
	    		AlertDialog alert = builder.create();
	    		alert.show();
	    		        	
	    		return;		// GPS is off or driver is not checked on a stand
	    	}
    	}
    	// Passes this stoyan's index and name with the free-list flag set, then closes the menu so
    	// Back does not return to it.
    	Intent intent = new Intent();
    	intent.setClass(context, frmFreeOrderList.class);
    	intent.putExtra(frmFreeOrderList.EXT_STOYAN_IDX, stoyanidx);
    	intent.putExtra(frmFreeOrderList.EXT_STOYAN_NAME, stoyanname);
    	intent.putExtra(frmFreeOrderList.EXT_FREE_LIST, true);
    	startActivity(intent);
    	
    	finish();
    }

    public void onClickBtnEkips(View v)
    {
    	getSession().showEkips(stoyanidx, stoyanname);
    	finish();
    }
    
    public void onClickBtnCheck(View v)
    {
    	// Three cases: marking with no other mark applies at once, marking while marked elsewhere
    	// asks first, and removing a mark always asks first.
    	if (! isChecked)
    	{
    		// отмечаемся
    		if (getSession().getStateStorage().isCheckedOnStoyan())
    		{
    			// нужно спросить - снять с остальных стоянок ?
    	    	Intent intent = new Intent();
    	    	intent.setClass(context, frmConfirmation.class);
    	    	intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "Отметить на другой стоянке");
    	    	intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
    	    	intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.accept);
    	    	intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);
    	    	
    	    	// The mark is applied later in onActivityResult, and only if the confirmation
    	    	// returns RESULT_OK.
    	    	startActivityForResult(intent, REQUESTCODE_CHECK);
    		}
    		else
    		{
    			getSession().checkOnStoyan(stoyanidx);
    			finish();
    		}
    	}
    	else
    	{
    		// отметка снимается
        	Intent intent = new Intent();
        	intent.setClass(context, frmConfirmation.class);
        	intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "Снять с отметки?");
        	intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
        	intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.closeblue_32x8);
        	intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);
        	
        	startActivityForResult(intent, REQUESTCODE_UNCHECK);
    	}
    }
    
    public void onClickBtnCheckFinish(View v)
    {
    	// The finish-rayon mark toggles at once, with no confirmation.
    	if (! isCheckedFinish)
    	{
    		// отмечаем район окончания
    		getSession().checkOnStoyanFinish(stoyanidx);
			finish();
    	}
    	else
    	{
    		// отметка района окончания снимается
    		getSession().unCheckFromStoyanFinish(stoyanidx);
			finish();
    	}
    }

    public void onClickBtnBack(View v)
    {
    	finish();
    }
    
    public void onClickBtnPhoto(View v)
    {
    	Intent intent = new Intent();
    	intent.setClass(context, frmPhotoOsmotr.class);
    	startActivity(intent);

        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled confirmation applies nothing and leaves the menu open. The two request codes
        // differ, so at most one branch runs. unCheckFromStoyan takes no index, so it clears the
        // mark held by the session.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_UNCHECK)
        {
        	getSession().unCheckFromStoyan();
        	finish();
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_CHECK)
        {
        	getSession().checkOnStoyan(stoyanidx);
        	finish();
        }
    }

}
