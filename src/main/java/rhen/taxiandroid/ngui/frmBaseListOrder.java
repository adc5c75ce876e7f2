/*
 * Shows a one-column list of orders that a subclass supplies, and hands a tapped row's position
 * back to that subclass. On each background cycle, onBackGroundRun replaces orderList with the
 * result of getOrdersList(), and onBackGroundAfter then builds a fresh GridList adapter over that
 * Vector. Each row shows several things: the phone category, an optional rating image, the pickup
 * with a time or date prefix for pre-orders, the destination, and optionally the tariff grid cost.
 * Subclasses implement only the two abstract methods; loading, layout and row rendering happen
 * here.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import lime.taxi.i18n.CurrenciesEnum;

import rhen.taxiandroid.i18n.Formatters;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.system.DateTimeServ;
import rhen.taxiandroid.system.Prefs;

public abstract class frmBaseListOrder extends ServiceMetodActivity {

	protected Context context;
	protected GridView grid_main;
	protected GridList grid;
	/**
	 * Must hold OrderRecord elements, because GridList.getItem casts each element. The adapter
	 * receives this same Vector reference through setList, not a copy.
	 */
	protected Vector orderList;
	protected TextView tvCaption, tvNoOrder;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmbaselistorder);

		// Kept so that createOrdersList can pass an activity Context to the adapter it builds
		// after loading.
		context = this;	
		orderList = new Vector();
        tvCaption = (TextView)findViewById(R.id.tvStoyanName);
        tvNoOrder = (TextView)findViewById(R.id.tvNoOrder);
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onClickBtnCansel(View view) {
    	finish();
    }
    
    public void onClickBtnRefresh(View view) {
    	// Delegates to the ServiceMetodActivity background task. The grid is rebuilt only when
    	// onBackGroundAfter later runs.
    	startBackgroundTask();
    }
    
	/**
	 * A new adapter is created on every call, so each reload discards the previous row views and
	 * rebinds the grid to the latest Vector.
	 */
	private void createOrdersList(Vector orderList) {
		grid_main = (GridView) findViewById(R.id.gridViewList);
		grid_main.setNumColumns(1);

		grid = new GridList(context);
		grid.setList(orderList);
		grid_main.setAdapter(grid);
		
		// With no orders, the grid is made INVISIBLE rather than GONE, so it keeps its layout
		// space while the no-order label is shown.
		if (orderList.isEmpty()){
			tvNoOrder.setVisibility(TextView.VISIBLE);
			grid_main.setVisibility(View.INVISIBLE);
		} else {
			tvNoOrder.setVisibility(TextView.GONE);
			grid_main.setVisibility(View.VISIBLE);
		}
		
		grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

            	// The position indexes the same Vector that getOrdersList returned, so subclasses
            	// can look up the order directly.
            	onClickToOrderBtn(position);
            	
            }
        });		

	}
	
	/**
	 * @see rhen.taxiandroid.ngui.ServiceMetodActivity#onBackGroundRun()
	 */
	@Override
	protected void onBackGroundRun() {
		// The bound adapter still points at this Vector, so clearing it also empties the rows that
		// are currently displayed, before the new list replaces the field.
		orderList.clear();
		orderList = getOrdersList();
	}

	/**
	 * @see rhen.taxiandroid.ngui.ServiceMetodActivity#onBackGroundAfter()
	 */
	@Override
	protected void onBackGroundAfter() {
		// Reads the orderList field set in onBackGroundRun.
		createOrdersList(orderList);		
	}

	/**
	 * @see rhen.taxiandroid.ngui.ServiceMetodActivity#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		
	}

	
	
	
	//***** Base methods
	protected abstract Vector getOrdersList();
	/**
	 * getOrdersList must return a non-null Vector of OrderRecord, because createOrdersList calls
	 * isEmpty on it and the adapter casts its elements. onClickToOrderBtn receives the zero-based
	 * row index into that Vector.
	 */
	protected abstract void onClickToOrderBtn(int position);
	
	
    /**
     * Reads the rows directly from the Vector given to setList, so setList must be called before
     * the grid asks for getCount.
     */
    public class GridList extends BaseAdapter {

    	private Vector orderList;
    	private Prefs prefs;
    	private Context context;
    	
        public GridList(Context context) {
        	this.context= context;
        	// The cast requires that the context's application object is TaxiApplication. Prefs
        	// supplies the time zone offset used for pre-order prefixes.
        	prefs =	((TaxiApplication)context.getApplicationContext()).getPrefs();
        }
        
       public void setList(Vector _texts) {
        	orderList = _texts;
       }

        public int getCount() {
                return orderList.size();
        }

        public OrderRecord getItem(int position) {
                // A position past the end yields an empty OrderRecord instead of an index
                // exception.
                return position >= getCount() ? new OrderRecord() : (OrderRecord)orderList.elementAt(position);        
        }

        public long getItemId(int position) {
            return 0;
        }


		public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused as they are, so every field below is set again for
            // each position.
            if (v == null) {
            	LayoutInflater li = 
            		getLayoutInflater();
        		v = li.inflate(R.layout.ordergrid, null);
            }
            
            final OrderRecord or = getItem(position);
            
            TextView tvCategory = (TextView)v.findViewById(R.id.tvCategory);
            tvCategory.setText(or.getPhoneCat());
            TextView tvFrom = (TextView)v.findViewById(R.id.tvFrom);
            
            ImageView imgRating = (ImageView)v.findViewById(R.id.imgRating);

            // Ratings 1 to 5 pick the matching drawable. A rating of zero or less hides the image
            // but keeps its space.
            if(or.getRating()>0){
                imgRating.setVisibility(ImageView.VISIBLE);
                if(or.getRating()==1){
            		imgRating.setImageResource(R.drawable.ratingww1);
            	}
                if(or.getRating()==2){
            		imgRating.setImageResource(R.drawable.ratingww2);
            	}
                if(or.getRating()==3){
            		imgRating.setImageResource(R.drawable.ratingww3);
            	}
                if(or.getRating()==4){
            		imgRating.setImageResource(R.drawable.ratingww4);
            	}
                if(or.getRating()==5){
            		imgRating.setImageResource(R.drawable.ratingww5);
            	}
            }else{
                imgRating.setVisibility(ImageView.INVISIBLE);
            }


            String prefix = "";
            // For a pre-order, the finish time is shown in a GMT+offset calendar. If it falls on
            // the same day as server time, the prefix is "(hour:minute)". Otherwise it is
            // "(day.month.year)", where the month gets +1 because Calendar months start at zero,
            // and the year minus 2000 gives the two-digit year for years in the 2000s.
            if (or.getPredvar()){
            	Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("GMT+"+prefs.getTimeZoneOffset()));
				calendar.setTime(or.getFinishOrderTime());
				
				// The same-day test uses java.util.Date day, month and year getters, which work in
				// the device's default time zone, not in the calendar's zone above.
				if (or.getFinishOrderTime().getDate() == DateTimeServ.NowServer().getDate() && 
				   or.getFinishOrderTime().getMonth() == DateTimeServ.NowServer().getMonth() &&
				   or.getFinishOrderTime().getYear() == DateTimeServ.NowServer().getYear())
					prefix = "("+OrderRecord.normalize(calendar.get(Calendar.HOUR_OF_DAY))+":"+OrderRecord.normalize(calendar.get(Calendar.MINUTE))+")";
				else
					prefix = "("+OrderRecord.normalize(calendar.get(Calendar.DAY_OF_MONTH))+"."+OrderRecord.normalize(calendar.get(Calendar.MONTH)+1)+"."+
							OrderRecord.normalize(calendar.get(Calendar.YEAR)-2000)+")";
            }

            tvFrom.setText(prefix+or.getFrom());            
            TextView tvTo = (TextView)v.findViewById(R.id.tvTo);
            tvTo.setText("-> "+or.getTo());            

            boolean trueColor = false;
            // Rows for orders with taken reserve get an orange background. All others stay white.
            int color = R.color.White;
            if (or.getTakenreserve()){
            	color = R.color.Orange;
            }
            
            if (trueColor){
            	tvCategory.setBackgroundColor(color);
            	tvFrom.setBackgroundColor(color);
            	tvTo.setBackgroundColor(color);
            	imgRating.setBackgroundColor(color);
            }
            else{
            	// getColor turns the color resource id into the actual color value that
            	// setBackgroundColor needs.
            	tvCategory.setBackgroundColor(getResources().getColor(color));
            	tvFrom.setBackgroundColor(getResources().getColor(color));
            	tvTo.setBackgroundColor(getResources().getColor(color));
            	imgRating.setBackgroundColor(getResources().getColor(color));
            }
            
            
            TextView tvCost = (TextView)v.findViewById(R.id.tvCost);
            
            // The cost is shown only when the preference is on and the tariff grid sum is strictly
            // greater than zero. A zero sum hides the cost view entirely.
            if (getSession().getPrefs().getShowCostInOrderList() && or.getSummaTarifGrid().compareTo(BigDecimal.ZERO)>0){
            	CurrenciesEnum currency = CurrenciesEnum.UNKNOWN;
            	// Without a tariff, the currency stays UNKNOWN, and the Formatters instance is
            	// built with that value.
            	if (or.getTariff()!=null)
            		currency = CurrenciesEnum.getCurrencyByString(or.getTariff().getCurrency());
            	
            	Formatters fmt = new Formatters(currency);
            	
            	tvCost.setVisibility(TextView.VISIBLE);
            	tvCost.setText(fmt.currFmt.format(or.getSummaTarifGrid()));
            }
            else
            	tvCost.setVisibility(TextView.GONE);
            
            			 
            return v;
        }        
	}
    
    
}
