/*
 * Shows a one-column list of buttons built either from the configured tariffs or from the
 * session's message history, depending on an int passed in the intent. The list is built in
 * onPreExecute, and the background hooks do nothing. Tapping a button returns that item's caption,
 * idx, body and date as the RESULT_OK intent and closes the activity. ButtonItem holds the values
 * for one row, and GridList turns each one into a Button.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import rhen.taxiandroid.protocol.MessageRecord;
import rhen.taxiandroid.protocol.Tariff;

public class frmButtonList extends ServiceMetodActivity{
	public final static String EXT_LIST_KEY = "listkey";
	public final static int TARIFF_LIST = 1;
	public final static int HISTORY_MESSAGE = 2;
	
	Context context;
	GridView grid_main;
	GridList grid;
	DisplayMetrics dm;
	/**
	 * Read once in onCreate, and used both in createList to pick the source and in getView to
	 * limit message rows to three lines.
	 */
	int listkey;
	TextView tvWarn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmmessagelist);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		context = this;
		
		// The starting intent must carry extras. The key is expected to be TARIFF_LIST or
		// HISTORY_MESSAGE.
		listkey = getIntent().getExtras().getInt(EXT_LIST_KEY);
		
	}

	public void onClickBtnCansel(View view) {   	
    	finish();
    }
    
	private void createList(int key) {
        grid_main = (GridView) findViewById(R.id.gridViewList);
        tvWarn	  = (TextView)findViewById(R.id.tvWarn);
        android.view.ViewGroup.LayoutParams lp = grid_main.getLayoutParams();
        // The grid takes 85% of the screen height in pixels and the full width. For example, a
        // display 800 pixels high gives a 680-pixel grid.
        lp.height = (int) (dm.heightPixels * 0.85);
        lp.width = dm.widthPixels;
        grid_main.setLayoutParams(lp);
        grid_main.setNumColumns(1);
        grid = new GridList(context);
        
        switch (key) {
		case TARIFF_LIST:
	        List<ButtonItem> tariffsets = new ArrayList<ButtonItem>();
			// Each tariff button carries the tariff's name as its body and the tariff's own idx.
			// Caption and date keep their empty defaults.
			for (Tariff item:((TaxiApplication)getApplicationContext()).getPrefs().getTariffs()) {
				ButtonItem btn = new ButtonItem();
				btn.setBody(item.name);
				btn.setIdx(item.idx);
				tariffsets.add(btn);
			}			
        	grid.setList(tariffsets);
        	// When there are no items, a warning label replaces the empty grid. The text differs
        	// between tariffs and messages.
        	if (tariffsets.size() > 0)
        		tvWarn.setVisibility(TextView.GONE);
			else{
        		tvWarn.setVisibility(TextView.VISIBLE);
        		tvWarn.setText("НЕТ ДОСТУПНЫХ ТАРИФОВ");
			}
        	break;
        	
		case HISTORY_MESSAGE:
			List<ButtonItem> histMessage = new ArrayList<ButtonItem>();
	    	List<MessageRecord> listRecs = getSession().getMessagesHistory();
	    	for (int i = 0; i < listRecs.size(); i++) {
				MessageRecord item = listRecs.get(i);
				ButtonItem btn = new ButtonItem();
				btn.setCaption(item.getTitle());
				btn.setBody(item.getBodyNormalize());
				btn.setDate(item.getMsgDate());
				// For messages, idx is the position in the history list, not an id from the
				// message itself.
				btn.setIdx(i);
				histMessage.add(btn);
			}	    	
        	grid.setList(histMessage);
        	
        	if (histMessage.size() > 0)
        		tvWarn.setVisibility(TextView.GONE);
			else{
        		tvWarn.setVisibility(TextView.VISIBLE);
        		tvWarn.setText("НЕТ СООБЩЕНИЙ");
			}
        	break;
        	
		default:
			break;
		}
           	
        grid_main.setAdapter(grid);
        
        // Shows a toast with the tapped button's text. The cast assumes every row view is a
        // Button, which is true of GridList.getView.
        grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

            	Button btn = (Button) v;
    			Toast.makeText(context, "Выбран пункт списка: "+btn.getText(), 2000).show();
    			
            }
        });		
		
	}

	/**
	 * @see rhen.taxiandroid.ngui.ServiceMetodActivity#onBackGroundRun()
	 */
	@Override
	protected void onBackGroundRun() {
	}

	/**
	 * @see rhen.taxiandroid.ngui.ServiceMetodActivity#onBackGroundAfter()
	 */
	@Override
	protected void onBackGroundAfter() {
	}

	/**
	 * @see rhen.taxiandroid.ngui.ServiceMetodActivity#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		createList(listkey);		
	}
	
	
	
    public class GridList extends BaseAdapter {

    	private Context context;
    	private List<ButtonItem> buttonList;

        public GridList(Context context) {
        	this.context= context;
        }
        
       public void setList(List<ButtonItem> _buttonList) {
    	   buttonList = _buttonList;
       }

        public int getCount() {
                return buttonList.size();
        }

        public ButtonItem getItem(int position) {
                return buttonList.get(position);        
        }

        public long getItemId(int position) {
            return 0;
        }


		public View getView(int position, View convertView, ViewGroup parent) {

            Button view;
            // Recycled rows are reused Buttons. A new one fills the grid's width and wraps its
            // text height.
            if (convertView == null) {
            	view = new Button(context);
            	view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                view = (Button) convertView;
            }

            final ButtonItem btnItem = buttonList.get(position);

            view.setText(btnItem.getBodyWithDate());
            // The position is stored in the tag because the click listener is shared code, and it
            // needs to find which ButtonItem was tapped.
            view.setTag(position);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            view.setMinLines(2);
                       
            // Message rows are capped at three lines. Tariff rows have no maximum set here, and
            // every row has at least two lines.
            if (listkey == HISTORY_MESSAGE)
            	view.setMaxLines(3);
            
            // Add click listener for the buttons
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Button btn = (Button)v;
                    // Reads the tag set in getView, so the lookup matches the position that was
                    // bound most recently to this recycled button.
                    int position = (Integer) btn.getTag();
                    final ButtonItem btnItem = buttonList.get(position);
                    
                    // The caller gets all four fields, including empty strings for fields that
                    // were never set, such as caption and date for tariffs.
                    Intent in = new Intent();
                    in.putExtra("caption", btnItem.getCaption());
    				in.putExtra("idx", btnItem.getIdx());
    				in.putExtra("body", btnItem.getBody());
    				in.putExtra("date", btnItem.getDate());
    				setResult(RESULT_OK, in);
                    finish();
                       
                }
            });
   				
            return view;
        }
                
	}
			    
	/**
	 * All string fields start as empty strings, so the getters never return null unless a setter
	 * was given null.
	 */
	private class ButtonItem {
		private String date = "";
		private String caption = "";
		private String body = "";
		private int idx = 0;
		public void setCaption(String caption) {
			this.caption = caption;
		}
		public String getCaption() {
			return caption;
		}
		public void setBody(String body) {
			this.body = body;
		}
		public String getBody() {
			return body;
		}
		public String getBodyWithDate() { 
			// If the date is empty, only the body is shown. Otherwise the date and body are
			// joined, so a date "d" and a body "b" give "d - b".
			return "".equals(date) ?  body : date + " - " + body;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public String getDate() {
			return date; 	
		}
		public void setIdx(int idx) {
			this.idx = idx;
		}
		public int getIdx() {
			return idx; 	
		}
	}    

}
