/*
 * Lists the preset messages from preferences as one-column buttons, built when onPreExecute runs.
 * A tap on a button either opens a free-text input screen (for «Другое») or goes straight to a
 * confirmation screen. After confirmation, the message is sent through the session. The exception
 * is a message that asks to connect with the client: when direct client calls are enabled and the
 * current order has a phone, the phone dialer opens instead. The fields msg, ekip and forDisp
 * carry the pending message from the tap or the input screen into onActivityResult.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import rhen.taxiandroid.system.Prefs;

public class frmMessageList extends ServiceMetodActivity {
	
	GridList grid;
	
	/**
	 * Pending message, recipient crew and dispatcher flag. These are set before showConfirm and
	 * read once the confirmation returns.
	 */
	int ekip; String msg; boolean forDisp;
	
	TextView tvWarn;
	GridView grid_main;
	Context context;
	
	final int REQUESTCODE_INPUTTEXT = 1;
	final int REQUESTCODE_CONFIRM = 2;
	
	private Prefs prefs;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmmessagelist);
		prefs = ((TaxiApplication)getApplicationContext()).getPrefs();
		context = this;		
	}

	public void onClickBtnCansel(View v) {
		finish();
	}
	
	/**
	 * Looks up the views and replaces the adapter each time it is called. An empty array shows
	 * "НЕТ ДАННЫХ" in place of the list.
	 */
	private void createMessageList(String[] messageList) {
		grid_main = (GridView) findViewById(R.id.gridViewList);
		tvWarn = (TextView) findViewById(R.id.tvWarn);
		grid_main.setNumColumns(1);

		grid = new GridList(context);
		grid.setList(messageList);
		grid_main.setAdapter(grid);

		if (messageList.length == 0) {
			tvWarn.setText("НЕТ ДАННЫХ");
			tvWarn.setVisibility(View.VISIBLE);
		} else {
			tvWarn.setVisibility(View.GONE);
		}

		grid_main.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView a, View v, int position, long id) {
				Button btn = (Button) v;
				Toast.makeText(context, "Выбран пункт списка: " + btn.getText(), 2000).show();

			}
		});
	}
	
	public class GridList extends BaseAdapter {
		private Context context;
		private String[] texts = { "aaa" };

		public GridList(Context c) {
			context = c;
		}
		
		public void setList(String[] _texts) {
			texts = _texts;
		}

		@Override
		public int getCount() {
			return texts.length;
		}

		@Override
		public String getItem(int position) {
			return texts[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Button view;
			// A recycled Button keeps its old text and listener, so text, style and click listener
			// are set again for the new position on every call.
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				view = new Button(context);
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
			} else {
				view = (Button) convertView;
			}
			view.setTypeface(null, Typeface.BOLD);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP,22); 
			view.setText(texts[position]);
			view.setMinLines(2);
		
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Button btn = (Button) v;
					// Only an exact match opens free-text input. Its result comes back under
					// REQUESTCODE_INPUTTEXT.
					if (btn.getText().toString().equals("Другое")) {
						Intent intent = new Intent(getBaseContext(),frmInputText.class);
						startActivityForResult(intent, REQUESTCODE_INPUTTEXT);							
					} else {
						msg = btn.getText().toString();
						// Preset messages go to the dispatcher (forDisp true) with no crew (-1).
						ekip = -1;
						forDisp = true;
						showConfirm();
					}
				}
			});

			return view;
		}
	}
	
	@Override
	protected void onDestroy() { 
	    super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The input screen returns the text, plus a crew and a flag that default to -1 and true
		// when they are absent. The result then goes through the same confirmation step as a
		// preset message.
		if (resultCode == RESULT_OK && requestCode == REQUESTCODE_INPUTTEXT) {
			msg = data.getStringExtra("text");
			ekip = data.getIntExtra("ekip", -1);
			forDisp = data.getBooleanExtra("forDisp", true);
			showConfirm();
		}
		if (resultCode == RESULT_OK && requestCode == REQUESTCODE_CONFIRM) {
			// The match ignores case, and both words «соедините» and «клиентом» must appear. A
			// null or empty phone on the order falls through to sending the message as text.
			if (msg.toLowerCase().contains("соедините")&& msg.toLowerCase().contains("клиентом") && 
					this.getSession().getPrefs().getCallClientDirect() && 
					this.getSession().getStateClient().getOrderRecord().getPhone()!=null &&
					!"".equals(this.getSession().getStateClient().getOrderRecord().getPhone())){
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+this.getSession().getStateClient().getOrderRecord().getPhone()));
			    startActivity(intent);	
			}else{
				if (getSession().sendMessage(forDisp,ekip,msg)){ }
			}

			// The list closes after a confirmed message whichever branch ran. A cancelled
			// confirmation leaves the list open so the user can pick again.
			finish();
		}
	}

	/**
	 * Confirmation text is the question, a blank line, then the pending message. The answer
	 * returns under REQUESTCODE_CONFIRM.
	 */
	private void showConfirm() {
		Intent intent = new Intent();
		intent.setClass(context, frmConfirmation.class);
		intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ОТПРАВИТЬ");
		intent.putExtra(frmConfirmation.EXT_TEXT, "ОТПРАВИТЬ СООБЩЕНИЕ?"+"\n\n"+msg);
		intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.message_32x8);
		intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);
		startActivityForResult(intent, REQUESTCODE_CONFIRM);
	}

	@Override
	protected void onBackGroundRun() {
	}

	@Override
	protected void onBackGroundAfter() {
	}

	@Override
	protected void onPreExecute() {
		// The list is built here rather than in onCreate, so it appears only once this hook runs.
		createMessageList(prefs.getMessagesList());	
	}
}
