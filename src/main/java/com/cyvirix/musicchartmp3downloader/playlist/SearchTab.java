/*
 * Provides the search tab: a query box with a saved recent-query dropdown, a paged result list
 * ending in a "more" row, and a dialog for each result that offers a streamed preview and
 * downloads. A query from the edit box, the search button or searchFor goes to search(), which
 * fetches pages from DownloadManager on a background task and then replaces or extends the list.
 * SearchState is shared by that task, the "more" row and isSearching(). Its searching flag admits
 * one search at a time, and its page and finished fields carry paging from one search to the next.
 */
package com.cyvirix.musicchartmp3downloader.playlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blackandwhite.pdmss3.R;
import com.chartboost.sdk.Chartboost;
import com.valsario.web.ForSharedWebService;
import com.cyvirix.andlibs.media2.DataSource;
import com.cyvirix.andlibs.view.LSSearchEditText;
import com.cyvirix.andlibs.view.ViewUtils;
import com.cyvirix.andlibs.view.dialog.LSDialog;
import com.cyvirix.download.base.BaseDownloader;
import com.cyvirix.download2.DownloadItem;
import com.cyvirix.download2.DownloadManager;
import com.cyvirix.musicchartmp3downloader.AppUsageTracker;
import com.cyvirix.musicchartmp3downloader.FMDMainActivity;
import com.cyvirix.musicchartmp3downloader.MiniMusicPlayControlView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchTab extends BaseTabView {
	private static final String TAG = SearchTab.class.getSimpleName();

	private LinearLayout root = null;

	private LSSearchEditText searchEdit = null;
	private TextView searchButton = null;

	private SearchHistoryView history = null;
	private SearchResultView results = null;

	/**
	 * Paging state shared across searches; a fresh search resets it and a "more" request continues
	 * from it.
	 */
	private SearchState state = new SearchState();

	public SearchTab(Context context) {
		super(context);

		root = (LinearLayout) inflater.inflate(R.layout.tabview_search, null);

		history = new SearchHistoryView(context);
		history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a recent query only fills the box; the user still has to start the
				// search.
				searchEdit.setText(history.getEntry(position));
			}
		});
		searchEdit = (LSSearchEditText) root.findViewById(R.id.et_search);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the box has focus, the history list floats over rootView at the box's
				// width, with its top margin set to the box's bottom edge so it opens just below
				// it. Losing focus removes it, and search's clearFocus triggers that.
				if (hasFocus) {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							searchEdit.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = searchEdit.getBottom();
					rootView.addView(history, params);
				} else {
					rootView.removeView(history);
				}
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d(TAG, "onEditorAction()");
				// Only the keyboard's search action starts a search; returning false for other
				// actions leaves them to the default handling.
				if (EditorInfo.IME_ACTION_SEARCH == actionId) {
					search(false);
					return true;
				}
				return false;
			}
		});

		searchButton = (TextView) root.findViewById(R.id.tv_search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search(false);
			}
		});

		results = new SearchResultView(context);

		// The search bar row goes above the result list in contentLayout.
		contentLayout.addView(root, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayout.addView(results, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Runs one query on a background task. When append is false it starts from page 0 and replaces
	 * the list; when append is true it continues from state.page and adds to the list.
	 */
	private void search(boolean append) {
		// One search at a time: a search or "more" while one runs is refused.
		if (!state.searching.compareAndSet(false, true)) {
			ViewUtils.showToast(getContext(),
					getContext().getString(R.string.msg_not_finish_prev_search));
			return;
		}
		// A fresh search rewinds paging; an append keeps page and finished from the previous run.
		if (!append) {
			state.page = 0;
			state.finished = false;
		}

		AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

			// Read from the edit box in onPreExecute on the UI thread, so it is set before
			// doInBackground makes its first request.
			private String query;
			private ArrayList<DownloadItem> found = new ArrayList<DownloadItem>();

			@Override
			protected Void doInBackground(Void... params) {
				int before = 0;
				// Requests pages until at least 10 items are gathered or the source runs out. A
				// page counts as full when the running total is a multiple of 10 and the page
				// added something. For example, 10 items from page 0 gives size 10, so page
				// becomes 1 and the loop stops. A page of 7 items, or of 0 items, marks the search
				// finished and rewinds page to 0, and the "more" row then reports no more items.
				while (found.size() < 10 && !state.finished) {
					before = found.size();
					DownloadManager manager = DownloadManager.getInstance();
					found.addAll(manager.search(query, state.page));
					if (found.size() % 10 == 0 && found.size() - before != 0) {
						state.page++;
					} else {
						state.page = 0;
						state.finished = true;
					}
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				ViewUtils.showToast(getContext(), getContext()
						.getString(R.string.msg_searching));
				showProgress();
				// Clearing focus also removes the history dropdown through the focus listener.
				searchEdit.clearFocus();
				animateOut();
				InputMethodManager inputMethodManager = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						searchEdit.getWindowToken(), 0);
				query = searchEdit.getText().toString();
				// The query joins the history before the request runs, so a query that finds
				// nothing is still remembered.
				history.addEntry(query);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void v) {
				hideProgress();

				animateIn();
				Toast.makeText(
						getContext(),
						getContext()
								.getString(R.string.msg_search_result)
								+ " : "
								+ found.size()
								+ " "
								+ getContext().getString(R.string.item_unit),
						Toast.LENGTH_SHORT).show();

				// A fresh search replaces the list, while "more" appends to it.
				if (!append) {
					results.setResults(found);
				} else {
					results.appendResults(found);
				}
				// The flag is released only here, after the list is updated, so no other search or
				// "more" can start while results are being applied.
				state.searching.set(false);

				super.onPostExecute(v);
			}
		};
		// From Honeycomb on, execute() runs tasks one after another, so the thread pool is used to
		// keep a search from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] {});
		} else {
			task.execute(new Void[] {});
		}

	}

	/**
	 * Fills the box and searches on request from outside the tab. It is refused while
	 * DownloadManager reports busy, and search() still applies its own one-at-a-time check.
	 */
	public void searchFor(String keyword) {
		if (!DownloadManager.getInstance().isBusy()) {
			searchEdit.setText(keyword);
			search(false);
		} else {
			ViewUtils.showToast(getContext(),
					getContext().getString(R.string.msg_not_finish_prev_search));
		}
	}

	/**
	 * True from the moment a search is admitted until its results have been shown.
	 */
	public boolean isSearching() {
		return state.searching.get();
	}

	/**
	 * Dropdown of up to 10 recent queries, newest first, stored in SharedPreferences as
	 * HISTORY_SIZE plus the keys HISTORY0 to HISTORY(n-1).
	 */
	private static class SearchHistoryView extends ListView {
		private static final String TAG = SearchHistoryView.class
				.getSimpleName();
		private LinkedList<String> items = null;
		private ArrayAdapter<String> adapter = null;
		private SharedPreferences prefs = null;

		public SearchHistoryView(Context context) {
			super(context);

			// The preferences file name joins the application class's simple name with this view's
			// class name.
			prefs = context.getSharedPreferences(context.getApplicationContext()
					.getClass().getSimpleName()
					+ SearchHistoryView.this.getClass().getSimpleName(),
					Context.MODE_PRIVATE);

			items = new LinkedList<String>();

			loadHistory();

			adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, items);

			setAdapter(adapter);

			setBackgroundResource(android.R.drawable.alert_light_frame);
		}

		private void loadHistory() {
			// With no saved history, HISTORY_SIZE defaults to 0 and nothing is loaded.
			int history_size = prefs.getInt("HISTORY_SIZE", 0);
			for (int i = 0; i < history_size; i++) {
				items.add(prefs.getString("HISTORY" + i, ""));
			}
		}

		private void saveHistory() {
			if (items != null && prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				// Clearing first drops keys left over from a longer list; with commit, the write
				// completes before the method returns.
				editor.clear();
				editor.putInt("HISTORY_SIZE", items.size());
				for (int i = 0; i < items.size(); i++) {
					Log.d(TAG, items.get(i));
					editor.putString("HISTORY" + i, items.get(i));
				}
				editor.commit();
			}
		}

		/**
		 * Returns null when position is past the end of the list.
		 */
		public String getEntry(int position) {
			if (items != null) {
				if (items.size() > position) {
					return items.get(position);
				}
			}
			return null;
		}

		public void addEntry(String query) {
			// Moves an existing identical query to the front instead of listing it twice, then
			// trims the oldest entries beyond 10. For example, with 10 entries a new query pushes
			// out the last one.
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).equals(query)) {
					items.remove(i);
				}
			}
			items.addFirst(query);
			while (items.size() > 10) {
				items.removeLast();
			}

			saveHistory();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Declared inner rather than static because the "more" row reads state and calls search().
	 */
	private class SearchResultView extends ListView {
		private ResultAdapter adapter = null;
		/**
		 * Null until the first search. setResults adopts the task's own list, and appendResults
		 * then adds to that same list.
		 */
		private ArrayList<DownloadItem> results = null;

		public SearchResultView(Context context) {
			super(context);
			setCacheColorHint(Color.TRANSPARENT);
			setBackgroundColor(Color.WHITE);
			adapter = new ResultAdapter(context);
			setAdapter(adapter);
			setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each tap opens a new dialog for the item in that row.
					SearchItemDialog dialog = new SearchItemDialog(getContext(), results.get(position));
					dialog.show();
				}
				// Dialog for one result that offers a streamed preview, a download in WEB mode, a
				// download in REST mode gated by AppUsageTracker's saved count, or cancel.
				class SearchItemDialog extends LSDialog{

					private MiniMusicPlayControlView player;
					private String title;
					
					private Button listenButton;
					private Button downloadButton;
					private DataSource streamSource;
					private AsyncTask<Void, Void, Void> previewTask;
					private Button downloadOriginButton;
					private Button cancelButton;
					/**
					 * Set when a preview starts and never cleared. After that, further taps on
					 * listen do nothing and the download buttons keep the dialog open.
					 */
					private boolean streaming;
					private DownloadItem item;
					
					public SearchItemDialog(Context context, DownloadItem item) {
						super(context);
						this.title = item.getSongName();
						setTitle(title);
						this.item = item;
						
						this.titleView.setSingleLine(true);
						this.titleView.setEllipsize(TextUtils.TruncateAt.END);
						
						// Dismissing the dialog stops and releases the player, which ends any
						// preview stream.
						this.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								player.stopAndRelease();
							}
						});
					}

					@Override
					protected void findViews() {
						super.findViews();

						// The player is built with its navigation and play buttons hidden, and it
						// stays GONE until a preview starts.
						player = new MiniMusicPlayControlView(getContext());
						player.hideNextButton();
						player.hidePrevButton();
						player.hidePlayButton();
						addContent(player);
						player.setVisibility(View.GONE);
								
						inflateContent(R.layout.dialog_searchitemclicked);

						listenButton = (Button) this.contentView.findViewById(R.id.btn_listen);
						listenButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								/* start a stream */
								if(!streaming){
									listenButton.setVisibility(View.GONE);
										
										// onPreExecute shows the player disabled and marks
										// streaming. doInBackground resolves the preview link and
										// hands the stream to the player. onPostExecute checks
										// playback, re-enables the player and restores the title.
										previewTask = new AsyncTask<Void, Void, Void>() {
			
											@Override
											protected Void doInBackground(Void... params) {
												try {
													String preview = ForSharedWebService
															.getPreviewLink(item.getFinalLink());
													streamSource = DataSource
															.fromHttpStream(preview);
													player.setMusic(streamSource);
												} catch (Exception e) {
													e.printStackTrace();
												}
												return null;
											}
			
											@Override
											protected void onPostExecute(Void result) {
												Log.d(BaseTabView.TAG, "before set Music.....");
												// Playback having started counts as success. If
												// resetProgress throws IllegalStateException, it is
												// reported the same way as no playback.
												if (player.isPlaying()) {
													try {
														player.resetProgress();
													} catch (IllegalStateException e) {
														e.printStackTrace();
														ViewUtils
																.showToast(
																		getContext(),
																		getContext()
																				.getResources()
																				.getString(
																						R.string.msg_cant_stream));
													}
												} else {
													ViewUtils
															.showToast(
																	getContext(),
																	getContext()
																			.getResources()
																			.getString(
																					R.string.msg_cant_stream));
												}
			
												ViewUtils.enable(player);
			
												// An empty song name is shown as "<unknown>" when
												// the preparing title is replaced.
												if (title.equals("")) {
													title = "<unknown>";
												}
												setTitle(title);
			
												super.onPostExecute(result);
											};
			
											@Override
											protected void onCancelled() {
												super.onCancelled();
			
												// A cancelled preview detaches the source and closes
												// the dialog.
												player.setMusic(null);
			
												dismiss();
											}
			
											@Override
											protected void onPreExecute() {
												setTitle(getContext()
														.getResources()
														.getString(
																R.string.msg_ready_stream));
												player.setVisibility(View.VISIBLE);
			
												streaming = true;
			
												ViewUtils.disable(player);
			
												player.setBufferingListener();
												super.onPreExecute();
											}
			
										};
										
										// Previews go through the serial executor, so a preview
										// waits for any earlier serial task to finish.
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
											previewTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
										else
											previewTask.execute();
								}
							}
						});
							
						downloadButton = (Button) this.contentView.findViewById(R.id.btn_download);
						downloadButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								// While a preview plays, the dialog stays open so listening can
								// continue after the download is queued.
								if(!streaming)
									dismiss();
								
								FMDMainActivity.addToDownloads(item, BaseDownloader.ApiMode.WEB);
							}
						});
							
						downloadOriginButton = (Button) this.contentView.findViewById(R.id.btn_download_origin);
                        downloadOriginButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                AppUsageTracker appUsageTracker = AppUsageTracker.getInstance();
                                int savedCount = appUsageTracker.getSavedCount();

                                // With a saved count above zero, the REST download is queued and
                                // decrementTabSwitchCount is called. At zero, if an ad is
                                // available the user is offered one and no download is queued on
                                // that path; if no ad is available the download goes ahead anyway.
                                if (savedCount > 0) {
                                    if(!streaming)
                                        dismiss();

                                    FMDMainActivity.addToDownloads(item, BaseDownloader.ApiMode.REST);
                                    appUsageTracker.decrementTabSwitchCount();
                                } else {
                                    if (Chartboost.hasRewardedVideo("Default") || Chartboost.hasInterstitial("Reward")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(R.string.show_rewarded_ads_continue_dialog_title);
                                        builder.setMessage(R.string.show_rewarded_ads_continue_dialog_message);
                                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The rewarded video under "Default" is preferred,
                                                // with the "Reward" interstitial as the fallback.
                                                if (Chartboost.hasRewardedVideo("Default")) {
                                                    Chartboost.showRewardedVideo("Default");
                                                } else if (Chartboost.hasInterstitial("Reward")) {
                                                    Chartboost.showInterstitial("Reward");
                                                }
                                            }
                                        });
                                        builder.setCancelable(true);
                                        builder.show();
                                    } else {
                                        if(!streaming)
                                            dismiss();

                                        FMDMainActivity.addToDownloads(item, BaseDownloader.ApiMode.REST);
                                    }
                                }
							}
						});
						
                        cancelButton = (Button) this.contentView.findViewById(R.id.btn_cancel);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								dismiss();
							}
						});

						
					}
				}
			});
		}

		public void appendResults(ArrayList<DownloadItem> results) {
			this.results.addAll(results);
			adapter.notifyDataSetChanged();
		}

		public void setResults(ArrayList<DownloadItem> results) {
			this.results = results;
			adapter.notifyDataSetChanged();
		}

		private class ResultAdapter extends BaseAdapter {

			private LayoutInflater inflater = null;

			public ResultAdapter(Context context) {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public int getCount() {
				// One extra row beyond the results holds the "more" button. For example, 10
				// results give a count of 11, with rows 0 to 9 as items and row 10 as the button.
				// Before any search the list is empty and shows no button.
				return results == null ? 0 : results.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				return results.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				// Two row types make the list keep recycled item rows and the button row in
				// separate pools.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				if (position == getCount() - 1)
					return 1;
				else
					return 0;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = inflater.inflate(R.layout.searched_music_item,
							parent, false);
				}

				// The last row is always a fresh Button. Tapping it loads the next page while the
				// source is not finished, and otherwise shows the no-more-items message.
				if (position == getCount() - 1) {
					view = new Button(getContext());
					((Button) view).setText(getContext().getString(R.string.more));
					((Button) view).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!state.finished) {
								search(true);
							} else {
								ViewUtils.showToast(getContext(),
										getContext().getString(
												R.string.msg_no_more_item));
							}
						}
					});
				} else {

					DownloadItem item = results.get(position);

					// Row backgrounds alternate between even and odd positions, and the index
					// shown is 1-based.
					if (position % 2 == 0)
						view.setBackgroundResource(R.drawable.background_listitem0);
					else
						view.setBackgroundResource(R.drawable.background_listitem1);

					TextView tvIndex = (TextView) view.findViewById(R.id.tv_index);
					tvIndex.setText((position + 1) + "");

					TextView filename = (TextView) view.findViewById(R.id.tv_filename);
					filename.setText(item.getSongName());
				}
				return view;
			}
		}
	}

	/**
	 * Search State
	 */
	private static class SearchState {
		/**
		 * Atomic because isSearching() may be read from other threads. finished and page are
		 * written from the one background search that runs at a time.
		 */
		public AtomicBoolean searching = new AtomicBoolean(false);
		/**
		 * Set once a page comes back short or empty; the "more" row refuses to search while it is
		 * true.
		 */
		public boolean finished = false;
		/**
		 * Index of the next page to request. It advances after each full page and is rewound to 0
		 * on a fresh search or when the source is finished.
		 */
		public int page = 0;
	}

}
