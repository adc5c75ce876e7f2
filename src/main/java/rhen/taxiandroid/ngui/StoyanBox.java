/*
 * Draws one stand entry as a row with its name, an optional queue position, the crew and order
 * counts, and a background color that reflects the stand's state. setStoyanRec stores the record,
 * the shared state packet and prefs. setTextStoyan then reads all three, so setStoyanRec has to
 * run first. The theme's background and text colors are fetched once per instance through
 * setAttrArr and used as the default background.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import rhen.taxiandroid.protocol.PacketEkipStateChangeResponse;
import rhen.taxiandroid.protocol.StoyanRecord;
import rhen.taxiandroid.system.Prefs;

public class StoyanBox extends LinearLayout {

	private TextView stoyanName = (TextView)findViewById(R.id.stoyanName);
	private TextView stoyanEkip = (TextView)findViewById(R.id.stoyanEkip);
	Context context;
	/**
	 * Order count of the record from the latest setStoyanRec call.
	 */
	private int oldOrderCount = 0;
	private StoyanRecord stoyanRec = null;
	private PacketEkipStateChangeResponse stateStorage;
	private Prefs prefs; 
	
	// theme colors: background and primary text
    TypedArray arrayAttr;
    
    public StoyanBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.context = context;       	
        setAttrArr();
    }
 
    public StoyanBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setAttrArr();
    }
 
    public StoyanBox(Context context) {
        super(context);
        this.context = context;  
        setAttrArr();
    }
 
    /**
     * Index 0 is the theme background color and index 1 the primary text color. Every constructor
     * calls this so that setTextStoyan can read index 0.
     */
    private void setAttrArr() {
        arrayAttr = context.getTheme().obtainStyledAttributes(new int[]{
            android.R.attr.colorBackground, android.R.attr.textColorPrimary
        });
    }
    
    /**
     * Chooses the background by priority: a finishing district is blue, the stand the crew is
     * checked in on is green, and a stand with orders uses its own RGB or orange. Any other stand
     * keeps the theme background. The text is position/crews-orders. For example, position 2 with
     * 5 crews and 1 order shows "2/5-1", and a stand the crew is not on shows "5-1".
     */
    public void setTextStoyan(){
    	int colorfullId=arrayAttr.getColor(0, 16711935);
    	// true when colorfullId already holds a color value, not a resource id
    	boolean isColorfull=true;
    	String currPos="";
    	if(stateStorage.isCheckedOnStoyan())
			if(stoyanRec.getIdx()!=stateStorage.getCurrentStoyanId())
				currPos="";
			else
				currPos=stateStorage.getCurrentStoyanPosition()+"/";
    	if(stoyanRec.isFinishRayon())
    	{
    		colorfullId=R.color.Blue;
    		isColorfull=false;
    	}
    	else if(stateStorage.isCheckedOnStoyan()&&stoyanRec.getIdx()==stateStorage.getCurrentStoyanId())
    	{
    		colorfullId=R.color.Green;
    		isColorfull=false;  		
    	}
    	else if(stoyanRec.getOrderCount()>0)
    	{
    		if (stoyanRec.getColorRGB() != 0){
    			// The record's RGB plus the color prefix is already a color value, so isColorfull
    			// stays true and no resource lookup happens.
    			colorfullId = stoyanRec.getColorRGB() + Prefs.colorPrefixConst;
    		}
    		else
    		{
    			colorfullId=R.color.Orange;
    			isColorfull=false;
    		}
    	}
    	stoyanName=(TextView)findViewById(R.id.stoyanName);
    	stoyanEkip=(TextView)findViewById(R.id.stoyanEkip);
    	stoyanName.setText(stoyanRec.getName());
    	stoyanEkip.setText(currPos+stoyanRec.getEkipCount()+"-"+stoyanRec.getOrderCount());
    	// Resource IDs such as R.color.Blue are turned into actual color values here. The alpha
    	// prefix from prefs is then added to build the final background.
    	if(!isColorfull)
    		colorfullId=context.getResources().getColor(colorfullId);
    	setBackgroundColor(prefs.getAlphaPrefixConst()+colorfullId);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
             super.onDraw(canvas);
       }
	/**
	 * Stores the record and its order count, then the state and prefs. It must run before
	 * setTextStoyan.
	 */
	public  void setStoyanRec(StoyanRecord _stoyanRec,PacketEkipStateChangeResponse _stateStorage,Prefs _prefs)
	{
		if(oldOrderCount<_stoyanRec.getOrderCount())
		{
		}
		stoyanRec=_stoyanRec;		
		oldOrderCount=stoyanRec.getOrderCount();
		setStateStorage(_stateStorage, _prefs);
	}
	
	public StoyanRecord getStoyanRec()
	{
		return stoyanRec;
	}
	private void setStateStorage(PacketEkipStateChangeResponse _stateStorage,Prefs _prefs)
	{
		prefs=_prefs;
		// A null packet is replaced by a default one that is not checked in, with the stand ID,
		// position and pre-order count all at zero. setTextStoyan therefore always has a state to
		// read.
		if(_stateStorage==null)
		{
			stateStorage = new PacketEkipStateChangeResponse();
			stateStorage.setCheckedOnStoyan(false);
			stateStorage.setCurrentStoyanId(0);
			stateStorage.setCurrentStoyanPosition(0);
			stateStorage.setPredvarOrderCount(0);
		}
		else
			stateStorage=_stateStorage;
	}
}
