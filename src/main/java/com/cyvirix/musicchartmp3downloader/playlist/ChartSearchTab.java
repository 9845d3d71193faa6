/*
 * Shows a music chart as a list under a radio group of chart types. Choosing a type loads page 0
 * through loadChart on a background task, which replaces the list; the list's last row is a "more"
 * button that loads the next page and appends it. The shared loading flag stops a second page
 * request while one is running, and tapping a chart row opens a dialog that passes the title, the
 * artist or both to FMDMainActivity.searchFor.
 */
package com.cyvirix.musicchartmp3downloader.playlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blackandwhite.pdmss3.R;
import com.cyvirix.andlibs.view.ViewUtils;
import com.cyvirix.chart.ChartEntry;
import com.cyvirix.chart.ChartService;
import com.cyvirix.chart.ChartType;
import com.cyvirix.musicchartmp3downloader.FMDMainActivity;

import java.util.ArrayList;

public class ChartSearchTab extends BaseTabView{

	public static final String TAG = ChartSearchTab.class.getSimpleName();
	
	
	private LinearLayout searchLayout = null; 
	private RadioGroup chartTypeGroup = null;
	private ChartList chartList = null;
	// True from a load's start to its end, so "more" asks for no page while one is coming.
	private boolean loading = false;


	public ChartSearchTab(Context context) {
		super(context);

		initViews();
	}

	/**
	 * Only shows the last-chart toast when ChartService reports no page at this index; otherwise
	 * it fetches the page off the UI thread and updates the list back on it.
	 */
	private void loadChart(final ChartType chartType, final int page) {
		if (!ChartService.hasMorePages(chartType, page)) {
			ViewUtils.showToast(getContext(), getContext().getString(R.string.msg_last_chart));
			return;
		}

		AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() { 
			ArrayList<ChartEntry> items = null; 
			@Override
			protected Void doInBackground(Void... params) {  
				items = ChartService.getInstance().getChartEntries(chartType, page); 
				return null;
			}  
			@Override
			protected void onPostExecute(Void result) {
				loading = false;
				hideProgress();

				animateIn();

				// An empty page leaves the list as it was; page 0 replaces the rows, as when a new
				// chart type is picked, and later pages are added after them.
				if (items.size() == 0) {
					ViewUtils.showToast(getContext(), getContext().getString(R.string.msg_last_chart));
				}else{
					if (page == 0) {
						chartList.setItems(items, false);
					}else{
						chartList.setItems(items, true);
					}
				}

				super.onPostExecute(result);
			}
			@Override
			protected void onPreExecute() {
				loading = true;
				showProgress();

				// Paired with animateIn in onPostExecute: the view is passed to ViewUtils.disable
				// until the page arrives and to ViewUtils.enable afterwards.
				animateOut();
				ViewUtils.showToast(getContext(), 
						getContext().getString(R.string.msg_chart_loading));

				super.onPreExecute();
			}

		};
		// Chart loads go through the serial executor, so two quick requests run one after the
		// other.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void initViews() {
		searchLayout = (LinearLayout)inflater.inflate(R.layout.tabview_chartsearch, null);

		chartTypeGroup = (RadioGroup)searchLayout.findViewById(R.id.rg_chart);		
		chartTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rd_nation_chart:
					loadChart(ChartType.KOREAHOT100, 0);
					break;
				case R.id.rd_billboard:
					loadChart(ChartType.HOT100, 0);

				default:
					break;
				}
			}
		});


		chartList = new ChartList(getContext());

		contentLayout.addView(searchLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentLayout.addView(chartList, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The list keeps the adapter and the entries; the adapter reads items from this enclosing
	 * ChartList, so a null list shows no rows at all.
	 */
	@SuppressWarnings("deprecation")
	public class ChartList extends ListView{
		private ChartAdapter adapter = null;
		private ArrayList<ChartEntry> items = null;

		public ChartList(Context context) {
			super(context);

			setCacheColorHint(Color.TRANSPARENT);
			setBackgroundColor(Color.WHITE);

			adapter = new ChartAdapter(context);
			setAdapter(adapter);
			setOnItemClickListener(new OnItemClickListener() {
				// Kept on the listener rather than per dialog, so every dialog opens with the
				// option last chosen in any earlier one.
				int selectedIndex = 0;
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Still the ChartList field: the local array declared next shadows it only
					// from its declaration on.
					ChartEntry item = items.get(position);

					final String[] items = {
							"TITLE - " + item.getTitle(), 
							"ARTIST - " + item.getArtist(),
							"TITLE+ARTIST"
					};
					// Same order as the labels above, so the chosen radio index picks its search
					// text; for index 2 the title and artist are joined by one space.
					final String[] values = {
							item.getTitle(), 
							item.getArtist(),
							item.getTitle() + " " + item.getArtist()
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(getContext().getString(R.string.ask_search));
					builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							selectedIndex = item;
						}
					});
					builder.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							FMDMainActivity.searchFor(values[selectedIndex]);
						}
					});
					builder.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
						}
					});

					builder.show();	
				}
			});
		}

		/**
		 * With append false the given list itself is stored; with append true it is added to the
		 * current one, which therefore must already have been set by a page 0 load.
		 */
		public void setItems(ArrayList<ChartEntry> items, boolean append) {	
			if(!append) {
				this.items = items;
			}else{
				this.items.addAll(items);
			}

			adapter.notifyDataSetChanged();
		}  

		private class ChartAdapter extends BaseAdapter{
			private LayoutInflater inflater = null;

			public ChartAdapter(Context context) {
				inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// One extra row at the end holds the "more" button
			@Override
			public int getCount() {
				return items == null ? 0 : items.size()+1;
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView; 

				if (view == null) {
					view = inflater.inflate(R.layout.chart_music_item, parent, false);
				}

				// With 20 entries getCount is 21, so position 20 is the more button; a new Button
				// is built each time and the inflated or recycled view is dropped.
				if (position == getCount()-1) {
					Button moreButton = new Button(getContext());
					view = moreButton;

					moreButton.setText(getContext().getString(R.string.more));
					moreButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A load is still running, so this tap is ignored rather than asking
							// for the same page twice.
							if (loading) {
								return;
							}
							// The next page number is derived from the rows already shown
							switch (chartTypeGroup.getCheckedRadioButtonId()) {
							case R.id.rd_nation_chart:
								// Pages hold 10 rows: 20 entries give page 2, and 25, after a
								// short page, give page 3.
								loadChart(ChartType.KOREAHOT100, (items.size() + 9)/10);
								break;
							case R.id.rd_billboard:
								loadChart(ChartType.HOT100, (items.size() + 9)/10);

							default:
								break;
							}
						}
					});

				}else{
					ChartEntry item = items.get(position);
					// Even and odd positions alternate backgrounds, and the shown rank is
					// one-based: position 0 shows 1.
					if (position % 2 == 0) {
						view.setBackgroundResource(R.drawable.background_listitem0);
					}else {
						view.setBackgroundResource(R.drawable.background_listitem1);
					}

					TextView index = (TextView)view.findViewById(R.id.tv_index);
					index.setText(""+(position + 1));

					TextView title = (TextView)view.findViewById(R.id.tv_title);
					title.setText(item.getTitle());

					TextView artist = (TextView)view.findViewById(R.id.tv_artist);
					artist.setText(item.getArtist());
				}
				return view;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			/**
			 * Type 1 is only the last row, so the list never hands the Button back as convertView
			 * for a chart row.
			 */
			@Override
			public int getItemViewType(int position) {
				return position == getCount()-1 ? 1 : 0;
			}
		}
	}
}
