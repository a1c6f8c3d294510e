/*
 * Provides a handbook search screen with five modes chosen by a spinner: an online service, an
 * offline service, an in-process page search, and two external lookups through FindGoogle. The two
 * services are started with the query and send results back as broadcasts, each carrying one link
 * and one text, which the receivers append to two parallel lists; the in-process search fills the
 * same lists from a background task. The list shows the texts with matches of the query
 * highlighted, and a tap opens the link at the same index in a viewer or help screen chosen by the
 * mode flags. Settings, the selected mode, the query and a history of queried words are kept in
 * shared preferences across pause and start.
 */
package buba.electric.mobileelectrician.search;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import buba.electric.mobileelectrician.HelpActivity;
import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.SharedFlags;
import buba.electric.mobileelectrician.general.ElMySpinner;
import buba.electric.mobileelectrician.general.SearchEdit;
import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.general.StringArrayAdapter;
import buba.electric.mobileelectrician.handbook.ElBookView;
import buba.electric.mobileelectrician.handbook.ElBookView4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own TextWatcher; only onTextChanged does work, enabling or disabling the
 * start button.
 */
public class FindHandBook extends MainBaseClass
		implements TextWatcher {
	/**
	 * Caches a row's text view in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView textView;
	}

	/**
	 * Runs the in-process search for spinner position 2. onPreExecute and onPostExecute run on the
	 * UI thread and touch the lists and views; only the PageSearcher call runs in the background,
	 * writing searchResults, which onPostExecute reads afterwards.
	 */
	@SuppressLint("StaticFieldLeak")
	class SearchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// A failure here is only printed; the task still completes and onPostExecute ends the
			// progress display.
			try {
				searchResults = searchEngine.search(searchText);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (searchResults != null) {
				// Titles go to resultUrls and texts to resultTexts at the same index; in local
				// mode a click passes the title as the help page name.
				for (PageSearcher.SearchResult res : searchResults) {
					resultUrls.add(res.getTitle());
					resultTexts.add(res.getText());
				}
			}
			progressBar.setVisibility(View.GONE);
			resultAdapter.notifyDataSetChanged();

			// Marks the results as local so clicks open HelpActivity instead of a book viewer, and
			// lets onPause save the query to history.
			onlineMode = false;
			localMode = true;
			getSupportActionBar()
					.setTitle(resultAdapter.getCount() + " "
							+ getResources().getString(R.string.search_result));
			launchedOther = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both lists are emptied before the search so earlier results don't mix in and text
			// and link indexes stay aligned. The query is captured here, on the UI thread, for the
			// background step to read.
			if (resultAdapter.getCount() != 0) {
				resultAdapter.clear();
				resultAdapter.notifyDataSetChanged();
			}
			resultUrls.clear();
			resultTexts.clear();
			searchText = searchEdit.getText().toString();
			progressBar.setVisibility(View.VISIBLE);
			getSupportActionBar()
					.setTitle(getResources().getString(R.string.search_process));
		}
	}

	/**
	 * Created with the activity as context when the instance is constructed, before onCreate runs.
	 */
	PageSearcher searchEngine = new PageSearcher(this);
	FindHandBook.SearchTask searchTask;
	ArrayList<PageSearcher.SearchResult> searchResults;

	/**
	 * Shows each result text with every match of the current query highlighted. The adapter is
	 * backed by resultTexts, so appending to that list and calling notifyDataSetChanged is how new
	 * rows appear.
	 */
	private class ResultAdapter extends ArrayAdapter<String> {
		private Context context;
		private List<String> items;

		ResultAdapter(Context context, List<String> items) {
			super(context, R.layout.list_find_text, items);
			this.context = context;
			this.items = items;
		}

		/**
		 * Turns the query into a regular expression from the ch_word and ch_reg settings: neither
		 * gives a case-insensitive match, ch_word alone adds word boundaries, both give
		 * case-sensitive word boundaries, and ch_reg alone leaves the text as typed. For the query
		 * cable with only ch_word set, the result is (?i)\bcable\b. The query is never quoted, so
		 * its regex characters keep their meaning.
		 */
		private String buildMatchPattern(String what) {
			SharedPreferences pref = getSharedPreferences(getString(R.string.search_save_name),
					Context.MODE_PRIVATE);
			boolean flag_word = pref.getBoolean("ch_word", false);
			boolean flag_reg = pref.getBoolean("ch_reg", false);
			if (!flag_word && !flag_reg) {
				what = "(?i)" + what;
			} else if (flag_word && !flag_reg) {
				what = "(?i)\\b" + what + "\\b";
			} else if (flag_word && flag_reg) {
				what = "\\b" + what + "\\b";
			}
			return what;
		}

		/**
		 * Wraps each match in bold orange font tags for Html.fromHtml; quoteReplacement keeps any
		 * $ or \ in the matched text literal. For pattern (?i)ohm on "Ohm's law", Ohm is wrapped
		 * and 's law follows unchanged. A pattern that fails to compile, such as one with an
		 * unbalanced bracket, leaves the text unhighlighted.
		 */
		private String highlight(String origString, String pattern) {
			Matcher matcher;
			try {
				matcher = Pattern.compile(pattern).matcher(origString);
			} catch (Exception e) {
				return origString;
			}
			StringBuffer stringBuffer = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(stringBuffer,
						Matcher.quoteReplacement(new StringBuilder("<font color='#cc4500'><b>")
								.append(origString.substring(matcher.start(), matcher.end()))
								.append("</b></font>").toString()));
			}
			matcher.appendTail(stringBuffer);
			return stringBuffer.toString();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater vi =
						(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.list_find_text, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.text_find);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Runs of two or more spaces or tabs collapse to one space before trimming, the same
			// cleaning the item click applies to the query it passes on; the pattern and the
			// settings behind it are rebuilt for every row.
			final String clean = searchText.replaceAll("[\\s&&[^\r?\n]]{2,}"," ").trim();

			String pattern = buildMatchPattern(clean);
			String result = items.get(position);

			String resultHighlight = highlight(result, pattern);

			holder.textView.setText(fromHtml(resultHighlight));

			return convertView;
		}
	}

	/**
	 * Parallel lists: resultTexts backs the adapter and resultUrls holds the link or title at the
	 * same index, read on click. Every search clears both and appends to both together.
	 */
	private ArrayAdapter<String> resultAdapter = null;
	private ArrayList<String> resultUrls = new ArrayList<>();
	private ArrayList<String> resultTexts = new ArrayList<>();

	/**
	 * Autocomplete entries for the query box, loaded from the history preference file.
	 */
	private ArrayList<String> historyWords = new ArrayList<>();
	private ArrayAdapter<String> historyAdapter;

	private Intent onlineIntent;
	private Intent offlineIntent;
	private String searchText = "";

	/**
	 * History preference file, where each saved query is stored with itself as both key and value.
	 */
	private SharedPreferences prefs67;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * onlineMode and localMode decide what a click opens: local opens HelpActivity, otherwise a
	 * book viewer with index 1002 when online and 2002 when offline. The running flags track the
	 * two services so the start button and onStop can stop them; launchedOther gates saving the
	 * query to history in onPause.
	 */
	private boolean onlineMode = false;
	private boolean localMode = false;
	private boolean onlineRunning = false;
	private boolean offlineRunning = false;
	private boolean launchedOther = false;
	private boolean autoComplete = true;
	private boolean historyEnabled = true;
	/**
	 * Read from the launching intent; when true, onStart selects spinner position 2 instead of the
	 * saved one.
	 */
	boolean fromHelp = false;

	Button startButton;
	ElMySpinner searchTypeSpinner;
	private SearchEdit searchEdit;
	private ProgressBar progressBar;
	Toolbar toolbar7;

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_activity);

		toolbar7 = (Toolbar) findViewById(R.id.find_toolbar);
		setSupportActionBar(toolbar7);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources()
					.getString(R.string.search_title));
		}

		if (SharedFlags.isEnabled()) {
			SharedFlags.reset();
		}
		// Query history lives in its own preference file, apart from the search settings file read
		// elsewhere.
		prefs67 = getApplicationContext().getSharedPreferences(getString(R.string.fword_save_name),
				Context.MODE_PRIVATE);
		prefsEditor = prefs67.edit();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras; a missing help_container flag reads as false.
		fromHelp = extras.getBoolean("help_container");

		progressBar = (ProgressBar) findViewById(R.id.find_pbar);
		searchEdit = (SearchEdit) findViewById(R.id.et_find);
		// History suggestions appear after one typed character.
		searchEdit.setThreshold(1);
		searchEdit.addTextChangedListener(this);

		ListView lv1 = (ListView) findViewById(R.id.find_list);
		lv1.setDivider(new ColorDrawable(Color.GRAY));
		lv1.setDividerHeight(2);
		lv1.setCacheColorHint(0);
		lv1.setVerticalScrollBarEnabled(false);

		resultAdapter = new ResultAdapter(this, resultTexts);

		lv1.setAdapter(resultAdapter);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

				// Local results carry a help page name; service results carry a link for a book
				// viewer.
				if (localMode) {
					Intent intent = new Intent(FindHandBook.this, HelpActivity.class);
					intent.putExtra("name", resultUrls.get(pos));
					intent.putExtra("history", true);
					intent.putExtra("find_text", searchText
							.replaceAll("[\\s&&[^\r?\n]]{2,}", " ").trim());

					startActivity(intent);
				} else {
					Intent intent;

					// API 19 and newer use ElBookView4, older versions ElBookView.
					if (Build.VERSION.SDK_INT >= 19) {
						intent = new Intent(FindHandBook.this, ElBookView4.class);
					} else {
						intent = new Intent(FindHandBook.this, ElBookView.class);
					}

					intent.putExtra("url_link", resultUrls.get(pos));
					intent.putExtra("find_text", searchText
							.replaceAll("[\\s&&[^\r?\n]]{2,}", " ").trim());

					if (onlineMode) {
						intent.putExtra("index", 1002);
					} else {
						intent.putExtra("index", 2002);
					}
					if (historyEnabled) {
						intent.putExtra("history", true);
					} else {
						intent.putExtra("history", false);
					}

					startActivity(intent);
				}
			}
		});

		startButton = (Button) findViewById(R.id.find_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The spinner is assigned further down in onCreate; this listener reads it only on
				// click, after that assignment. Positions: 0 online service, 1 offline service, 2
				// in-process search, 3 and 4 FindGoogle lookups; 0, 3 and 4 need a network
				// connection.
				switch (searchTypeSpinner.getSelectedItemPosition()) {
					case 0:
						getScreenWidth();

						if (NetworkUtils.isOnline(FindHandBook.this)) {
							configureGrid();
						} else {
							showMessage(getResources()
									.getString(R.string.no_connect));
						}
						break;
					case 1:
						getScreenWidth();

						if (checkStorage()) {
							// While an offline search runs the button reads as stop, so a second
							// press stops the service instead of starting another.
							if (offlineRunning) {
								startLocalSearch();
							} else {
								startOfflineSearch();
							}
						}
						break;
					case 2:
						getScreenWidth();
						startWebSearch();

						break;
					case 3:
						getScreenWidth();

						if (NetworkUtils.isOnline(FindHandBook.this)) {
							openGoogle();
						} else {
							showMessage(getResources()
									.getString(R.string.no_connect));
						}
						break;
					case 4:
						getScreenWidth();

						if (NetworkUtils.isOnline(FindHandBook.this)) {
							openGoogleLocalized();
						} else {
							showMessage(getResources()
									.getString(R.string.no_connect));
						}
						break;
					default:
						break;
				}
			}
		});

		searchTypeSpinner = (ElMySpinner) findViewById(R.id.spin_search);
		ArrayAdapter<String> adapter = new StringArrayAdapter(this,
				getResources().getStringArray(R.array.find_title));
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		searchTypeSpinner.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.find_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.find_history:
				getScreenWidth();
				intent = new Intent(FindHandBook.this, FindHistory.class);
				startActivity(intent);

				break;
			case R.id.find_settings:
				getScreenWidth();
				intent = new Intent(FindHandBook.this, FindSetting.class);
				startActivity(intent);

				break;
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		getScreenWidth();

		// The query is saved to history only once a search or lookup was started here and
		// autocomplete is on.
		if (launchedOther) {
			if (autoComplete) {
				saveSearchWord(searchEdit.getText().toString());
			}
		}

		// Mode and query are saved on every pause and restored in onStart.
		SharedPreferences prefs = getSharedPreferences(getString(R.string.search_save_name),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("spinner_pos", searchTypeSpinner.getSelectedItemPosition());
		ed.putString("search_text", searchEdit.getText().toString());
		ed.apply();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered here and dropped in onStop, so service broadcasts are handled only while the
		// activity is started.
		registerReceiver(onlineReceiver, new IntentFilter(FindOnlineService.BROADCAST_ACTION));
		registerReceiver(offlineReceiver, new IntentFilter(FindOfflineService.BROADCAST_ACTION));

		SharedPreferences prefs = getSharedPreferences(getString(R.string.search_save_name),
				Context.MODE_PRIVATE);
		autoComplete = prefs.getBoolean("ch_auto", true);
		if (autoComplete) {
			loadHistory();
			historyAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,
					historyWords);
			searchEdit.setAdapter(historyAdapter);
		} else {
			// With autocomplete off, any earlier suggestions are cleared.
			if (historyAdapter != null) {
				if (historyAdapter.getCount() > 0) {
					historyAdapter.clear();
				}
			}
		}
		historyEnabled = prefs.getBoolean("ch_history", true);

		if (fromHelp) {
			searchTypeSpinner.setSelection(2);
		} else {
			searchTypeSpinner.setSelection(prefs.getInt("spinner_pos", 0));
		}
		// Restoring the text fires onTextChanged, which sets the start button state;
		// dismissDropDown hides any suggestion list opened by the restore.
		searchEdit.setText(prefs.getString("search_text", ""));
		searchEdit.setSelection(searchEdit.length());
		searchEdit.dismissDropDown();
	}

	@Override
	public void onStop() {
		// Drops the receivers registered in onStart. An exception from a receiver that is not
		// registered is ignored.
		try {
			unregisterReceiver(onlineReceiver);
			unregisterReceiver(offlineReceiver);
		} catch (Exception e) {
		}
		// Any running search is stopped when the activity stops; results received so far stay in
		// the lists.
		if (onlineRunning) {
			confirmClear();
		}
		if (offlineRunning) {
			startLocalSearch();
		}
		super.onStop();
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int a, int b, int c) {
		// Runs of two or more spaces or tabs are removed here, not collapsed, before counting: "a
		// b" becomes "ab", length 2, so the button stays disabled, while "abc" enables it.
		final String cleanString = searchEdit.getText().toString()
				.replaceAll("[\\s&&[^\r?\n]]{2,}","").trim();

		if (cleanString.length() > 2) {
			startButton.setEnabled(true);
		} else {
			startButton.setEnabled(false);
		}
	}

	/**
	 * Hides the soft keyboard for the query box; called before each action.
	 */
	void getScreenWidth() {
		InputMethodManager imm =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	/**
	 * Ends an offline search, whether finished, failed or cancelled: stops the service, restores
	 * the button label and shows the result count.
	 */
	private void startLocalSearch() {
		stopService(offlineIntent);
		offlineRunning = false;
		progressBar.setVisibility(View.GONE);
		startButton.setText(getResources()
				.getString(R.string.search_title));
		getSupportActionBar().setTitle(resultAdapter.getCount() + " "
				+ getResources()
				.getString(R.string.search_result));
	}

	private void startWebSearch() {
		// An AsyncTask runs only once, so each press makes a new task.
		searchTask = new FindHandBook.SearchTask();
		searchTask.execute();
	}

	private void openGoogle() {
		Intent intent = new Intent(this, FindGoogle.class);
		intent.putExtra("who", 0);
		intent.putExtra("search_word", searchEdit.getText().toString());
		startActivity(intent);
		launchedOther = true;
	}

	private void openGoogleLocalized() {
		String lang;
		try {
			// Falls back to en when the language can't be read or reads as zz.
			lang = currentLanguage();
			if (lang.equals("zz")) {
				lang = "en";
			}
		} catch (Exception e) {
			lang = "en";
		}
		Intent intent = new Intent(this, FindGoogle.class);
		intent.putExtra("who", 12);
		intent.putExtra("lang", lang);
		intent.putExtra("search_word", searchEdit.getText().toString());
		startActivity(intent);
		launchedOther = true;
	}

	/**
	 * Replaces historyWords with every stored value, in the map's iteration order.
	 */
	private void loadHistory() {
		historyWords.clear();
		Map<String, ?> m67 = prefs67.getAll();

		for (Map.Entry<String, ?> e : m67.entrySet()) {
			historyWords.add(e.getValue().toString());
		}
	}

	/**
	 * Reduces the keyboard subtype's locale string to its first two characters in lower case, so
	 * en_US gives en. An empty string or a missing subtype throws, which openGoogleLocalized turns
	 * into en.
	 */
	private String currentLanguage() {
		@SuppressLint("WrongConstant") InputMethodManager imm =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		String sCurentLang = imm.getCurrentInputMethodSubtype().getLocale();
		Locale currentLang = new Locale(sCurentLang);
		try {
			sCurentLang = currentLang.getLanguage();
		} catch (Exception e) {
			sCurentLang = "en";
		}

		sCurentLang = sCurentLang.substring(0, 2);
		sCurentLang = sCurentLang.toLowerCase();

		return sCurentLang;
	}

	/**
	 * Adds a non-empty query unless the same key is already stored; the comparison is exact, so
	 * Cable and cable are kept separately.
	 */
	private void saveSearchWord(String word) {
		if (!word.equals("")) {
			Map<String, ?> m67 = prefs67.getAll();
			boolean found = false;
			for (Map.Entry<String, ?> e : m67.entrySet()) {
				if (e.getKey().equals(word)) {
					found = true;
					break;
				}
			}
			if (!found) {
				prefsEditor.putString(word, word);
				prefsEditor.apply();
			}
		}
	}

	/**
	 * Uses the flagged overload from API 24, where the one-argument form is deprecated.
	 */
	@SuppressWarnings("deprecation")
	private static Spanned fromHtml(String html) {
		if (Build.VERSION.SDK_INT >= 24) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}

	/**
	 * Starts the online service with the query. The start button stays disabled until confirmClear
	 * re-enables it, on the service's end broadcast or when the activity stops.
	 */
	private void configureGrid() {
		if (resultAdapter.getCount() != 0) {
			resultAdapter.clear();
			resultAdapter.notifyDataSetChanged();
		}
		resultUrls.clear();
		resultTexts.clear();
		searchText = searchEdit.getText().toString();

		onlineIntent = new Intent(this, FindOnlineService.class);
		onlineIntent.putExtra("find_text", searchText);
		startService(onlineIntent);

		startButton.setEnabled(false);
		onlineMode = true;
		localMode = false;
		progressBar.setVisibility(View.VISIBLE);

		getSupportActionBar().setTitle(getResources().getString(R.string.search_process));
		launchedOther = true;
		onlineRunning = true;
	}

	/**
	 * Stops the online service, re-enables the button and shows the result count.
	 */
	private void confirmClear() {
		stopService(onlineIntent);
		progressBar.setVisibility(View.GONE);
		startButton.setEnabled(true);
		onlineRunning = false;
		getSupportActionBar().setTitle(resultAdapter.getCount() + " "
				+ getResources().getString(R.string.search_result));
	}

	/**
	 * Starts the offline service; unlike the online path the button stays enabled and becomes a
	 * stop button.
	 */
	private void startOfflineSearch() {
		if (resultAdapter.getCount() != 0) {
			resultAdapter.clear();
			resultAdapter.notifyDataSetChanged();
		}
		resultUrls.clear();
		resultTexts.clear();
		offlineRunning = true;

		searchText = searchEdit.getText().toString();

		offlineIntent = new Intent(this, FindOfflineService.class);
		offlineIntent.putExtra("find_text", searchText);
		startService(offlineIntent);

		startButton.setText(getResources()
				.getString(R.string.buttons_stop));
		onlineMode = false;
		localMode = false;
		progressBar.setVisibility(View.VISIBLE);
		getSupportActionBar()
				.setTitle(getResources().getString(R.string.search_process));
		launchedOther = true;
	}

	/**
	 * Each broadcast carries one result unless end_find is -1, which marks the end; a missing
	 * end_find reads as 0 and is treated as a result.
	 */
	private BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent inIntent) {
			final int code = inIntent.getIntExtra("end_find", 0);
			if (code == -1) {
				confirmClear();
			} else {
				resultUrls.add(inIntent.getStringExtra("search_url"));
				resultTexts.add(inIntent.getStringExtra("search_text"));
				resultAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * -1 ends normally; -2 reports a storage error and then ends; any other value adds one result.
	 */
	private BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent inIntent) {
			final int code = inIntent.getIntExtra("end_find", 0);
			if (code == -1) {
				startLocalSearch();
			} else if (code == -2) {
				showMessage(getResources()
						.getString(R.string.search_sd_err));
				startLocalSearch();
			} else {
				resultUrls.add(inIntent.getStringExtra("search_url"));
				resultTexts.add(inIntent.getStringExtra("search_text"));
				resultAdapter.notifyDataSetChanged();
			}
		}
	};
}
