/*
 * Shows either the free orders for one stand index or the driver's order history as a one-column
 * grid, depending on the EXT_FREE_LIST flag read from the launching intent. The refresh button
 * starts the background task: onBackGroundRun fetches a vector of OrderRecord from the session,
 * and onBackGroundAfter builds a new GridList adapter over it. Tapping a row stores that record in
 * the session and opens either the offer screen or the history screen. While the screen is
 * resumed, the stand index is written into the shared SoundPlayer, and it is reset to -1 on pause.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Vector;

import lime.taxi.i18n.CurrenciesEnum;

import rhen.taxiandroid.i18n.Formatters;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketListFreeOrdersResponse;
import rhen.taxiandroid.system.SoundPlayer;

public class frmFreeOrderList extends ServiceMetodActivity{
	Vector orderList;
	TextView tvCaption;
	GridList grid;
	GridView grid_main;  
	TextView tvNoOrder;
	int stoyanidx;
	String stoyanname;
	Context context;
	/**
	 * Intent extra keys that callers use to set the stand index, caption text and list mode read
	 * in onCreate.
	 */
	public static final String EXT_STOYAN_IDX = "stoyanidx"; 
	public static final String EXT_STOYAN_NAME = "stoyanname"; 
    public static final String EXT_FREE_LIST = "freelist"; 
	boolean freelist;
	SoundPlayer soundPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmfreeorderlist);
		// The intent must carry extras, because getExtras is dereferenced directly. Missing keys
		// fall back to Bundle defaults: 0, null, or false, and false selects history mode.
		Bundle extras = getIntent().getExtras(); 
		stoyanidx = extras.getInt(EXT_STOYAN_IDX);
		stoyanname = extras.getString(EXT_STOYAN_NAME);
		freelist = extras.getBoolean(EXT_FREE_LIST);
		tvCaption = (TextView) this.findViewById(R.id.tvStoyanName);
		tvCaption.setText(stoyanname);
		tvNoOrder = (TextView) this.findViewById(R.id.tvNoOrder);
		context = this;
		// Starts empty; the grid is not filled here but only after a background run delivers data.
		orderList=new Vector();

    	soundPlayer = TaxiApplication.getInstance().getSoundPlayer();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}	

	/**
	 * Closes this screen and returns to the caller.
	 */
	public void onClickBtnCansel(View view){
		this.finish();
	}

	public void onClickBtnRefresh(View view){
		startBackgroundTask();
	}
    
	//Создание списка свободных заказов
	private void createFreeOrderList(Vector orderList) {
		grid_main = (GridView)findViewById(R.id.gridViewList);
	    grid_main.setNumColumns(1);
	    this.grid = new GridList(context);
	    this.grid.setList(orderList);
	    grid_main.setAdapter(this.grid);
	  
	    // With no orders, the grid stays INVISIBLE so its layout space is kept, and the "no
	    // orders" text is shown instead.
	    if(orderList.isEmpty()){
	    	tvNoOrder.setVisibility(View.VISIBLE);
	    	grid_main.setVisibility(View.INVISIBLE);
	    }
	    else{
	    	tvNoOrder.setVisibility(View.GONE);
	    	grid_main.setVisibility(View.VISIBLE);
	    }
	    
	    grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView parent, View v, int position, long id){
	    	  if(freelist){
	    		  // The selected record goes into the session before the next activity starts; the
	    		  // intent itself carries only the EXT_FREEORDER flag.
	    		  getSession().setFreeOrder(grid.getItem(position)); 
		    	  Intent intent = new Intent();
		          intent.setClass(context, frmOrderPredlag.class);
		          intent.putExtra(frmOrderPredlag.EXT_FREEORDER, true);
		          startActivity(intent);
	    	  }
	    	  else{
	    		  getSession().setHistoryOrder(grid.getItem(position));
	    		  Intent intent = new Intent();
		          intent.setClass(context, frmOrderHistory.class);
		          startActivity(intent);		    		  
	    	  }
	    	  
	    	}
	    });		
	    
	};
		
	// сформировать список свободных заказов (или историю заказов)
	private Vector getFreeOrderList(){
		// If the server response is null, the empty vector is returned, so the screen shows the
		// "no orders" text rather than failing.
		Vector res =new Vector();
		if(freelist){
			PacketListFreeOrdersResponse resp = getSession().getFreeOrders(stoyanidx);
			if(resp!=null){
				res = resp.getOrders();
			}
		}
		else{
			// History mode ignores the stand index and takes whatever the session returns.
			res = getSession().doGetHistory();			
		}
		
		return res;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Lets the sound player know which stand list is currently on screen; onPause clears it to
		// -1 again.
		soundPlayer.stoyIdxInFrmFreeOrderList = stoyanidx;
		soundPlayer.playInForm = false;		
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		soundPlayer.stoyIdxInFrmFreeOrderList = -1;
	}
	
	@Override
	protected void onBackGroundRun() {
		// The list is rebuilt from the result in onBackGroundAfter, which installs a new adapter
		// over the new vector. The old vector is left as it is, since the grid still shows it.
		orderList = getFreeOrderList();
	}

	@Override
	protected void onBackGroundAfter() {
		createFreeOrderList(orderList);
	}

	@Override
	protected void onPreExecute() {		
	}	
	
	/**
	 * Reads rows straight from the vector handed to setList, which must be called before the
	 * adapter is attached, since getCount dereferences it.
	 */
	public class GridList extends BaseAdapter{
	  	  private Context context;
	  	  private Vector orderList;
	  	 
	  	  public GridList(Context context) {
	  		  this.context = context;
	  	  }
	  	  
	  	  public void setList(Vector _texts){
	  		  this.orderList = _texts;
	  	  }
	  	 
	  	  public int getCount() {
	  	    return orderList.size();
	  	  } 
	  	 
	  	  public OrderRecord getItem(int position) {
	  	    return ((OrderRecord)orderList.elementAt(position));
	  	  }
	  	 
	  	  /**
	  	   * Every row reports id 0; the click handler relies on position, not id.
	  	   */
	  	  public long getItemId(int position) {
	  	    return 0;
	  	  }
	  	 
	  	  public View getView(int position, View convertView, ViewGroup parent) {
	  		  View v = convertView;
	  		  if(v == null) {
	  			  // Inflates a row layout only when no recycled view is supplied; otherwise every
	  			  // field below is overwritten to clear the old row's values.
	  			  v = getLayoutInflater().inflate(R.layout.ordergrid, null);
	  		  }
              final OrderRecord or = getItem(position);
	  		  
	  		  TextView tvCategory = (TextView) v.findViewById(R.id.tvCategory);
	  		  tvCategory.setText(or.getPhoneCat());
	  		  
	  		  TextView tvFrom = (TextView) v.findViewById(R.id.tvFrom);
              ImageView imgRating = (ImageView) v.findViewById(R.id.imgRating);
	  		  // The rating icon is shown only in free-order mode for positive ratings, and values
	  		  // 1 to 5 each select their own drawable.
	  		  if(freelist && or.getRating() > 0){
                  imgRating.setVisibility(ImageView.VISIBLE);
                  if(or.getRating() == 1)
                      imgRating.setImageResource(R.drawable.ratingww1);
                  if(or.getRating() == 2)
                      imgRating.setImageResource(R.drawable.ratingww2);
                  if(or.getRating() == 3)
                      imgRating.setImageResource(R.drawable.ratingww3);
                  if(or.getRating() == 4)
                      imgRating.setImageResource(R.drawable.ratingww4);
                  if(or.getRating() == 5)
                      imgRating.setImageResource(R.drawable.ratingww5);
	  		  }
	  		  else{
                  imgRating.setVisibility(ImageView.INVISIBLE);
	  		  }

	  		  // The distance is shown only when it is positive and the preference allows it. It is
	  		  // divided by 1000, and "#.#" keeps at most one decimal digit before the "км."
	  		  // suffix.
	  		  if(or.getDistance() > 0 && getSession().getPrefs().getFreeOrderListShowDistance()){
	  	 	     final DecimalFormat  decf = new DecimalFormat("#.#");
	  	 	     tvFrom.setText(decf.format(or.getDistance()/1000)+"км. "+or.getFrom());
	  		  }
	  		  else{
	  	 	     tvFrom.setText(or.getFrom());
	  		  }
	  	 	 final TextView tvTo = (TextView) v.findViewById(R.id.tvTo);
	  	 	 tvTo.setText("-> "+or.getTo());
	  	 	 
	  	 	 //Определение алтернативного цвета
	  	 	 int color = R.color.White;
	  	 	 boolean trueColor = false;
	  	 	 if(trueColor){
	  	 		tvCategory.setBackgroundColor(color);
	  	 		tvFrom.setBackgroundColor(color);
	  	 		tvTo.setBackgroundColor(color);
	  	 	 }
	  	 	 else{
	  	 		// getColor turns the resource id into an actual colour value, which
	  	 		// setBackgroundColor needs.
	  	 		tvCategory.setBackgroundColor(getResources().getColor(color));
	  	 		tvFrom.setBackgroundColor(getResources().getColor(color));
	  	 		tvTo.setBackgroundColor(getResources().getColor(color));
	  	 	 }
	  	 	 
	  	 	 //Формирование цены заказа
	  	 	CurrenciesEnum currency = CurrenciesEnum.UNKNOWN;
	  	 	// A null tariff leaves the currency UNKNOWN, and the Formatters object is built for
	  	 	// that currency.
	  	 	if(or.getTariff() != null){
	  	 		currency = CurrenciesEnum.getCurrencyByString(or.getTariff().getCurrency());
	  	 	}
			final Formatters fmt = new Formatters(currency);

	  	 	 final TextView tvCost = (TextView) v.findViewById(R.id.tvCost);
	  	 	 // compareTo is used because BigDecimal.equals depends on scale. The cost view is GONE
	  	 	 // unless the preference is on and the sum is strictly positive.
	  	 	 if(getSession().getPrefs().getShowCostInOrderList() && or.getSummaTarifGrid().compareTo(BigDecimal.ZERO)>0){
	  	 		tvCost.setVisibility(View.VISIBLE);
	  	 	    tvCost.setText(fmt.currFmt.format(or.getSummaTarifGrid()));
	  	 	 }
	  	 	 else
	  	 		tvCost.setVisibility(View.GONE);
	  	    
	  	    return v;
	  	 }
	  	}
	
	

}
