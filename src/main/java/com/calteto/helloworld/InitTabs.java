/*
 * Wires the tabs of the player's main screen: a genre-grouped expandable station list with a
 * slide-in search box, a favorites list with next/previous stepping, a settings tab that maps seek
 * bars and check boxes onto RadioApplication fields, and a miscellaneous tab of song-title and
 * purchase controls. Each init…Tab method looks up views in the inflated tab, stores them in
 * MainActivity fields and installs listeners. Station rows are built from
 * RadioApplication.saveData, and every tap on a row ends in runStation. runStation restarts
 * playback through MainActivity's player manager, then checks the stream connection after 600 ms
 * and retries a bounded number of times, using the static timer and counter shared by all
 * instances. Scroll positions and search text are kept in MainActivity.ListScrollTop and
 * RadioApplication, so the restore… methods can reapply them when a tab is built again.
 */
package com.calteto.helloworld;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.calteto.helloworld.ads.AdsUtils;
import com.calteto.helloworld.model.ListViewBaseItem;
import com.calteto.helloworld.model.ListViewHeader;
import com.calteto.helloworld.model.ListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class InitTabs
{
	/**
	 * Static, so updateStations and every instance work on the adapter most recently set by
	 * initStations.
	 */
	static ExpandableListAdapter stationsListAdapter;
	public static final String TAG = "** InitTabs **";
	MainActivity _activity;
	Context _context;
	CountDownTimer progressChangedPlayerPauseTimer = null;
	/**
	 * Static, so a new runStation call can cancel the pending connection check of an earlier call,
	 * even one made through another instance.
	 */
	private static CountDownTimer runStationTimer, connectionActualCallTimer;
	/**
	 * Counts the automatic retries made by the 600 ms check in runStation. The 8 s timer started
	 * by a user-initiated run sets it back to zero.
	 */
	private static int connectionActualCallCount;
	HashMap<String, List<ListViewItem>> stationsListDataChild;
	HashMap<String, List<ListViewItem>> favoritesListDataChild;
	ListAdapter favoritesListAdapter;
	/**
	 * Word forms for "seconds" and "minutes", read once in the constructor.
	 * getBufferSizeModuloSecondsString and the reconnect text pick one of them from a number.
	 */
	String seconds1Str, seconds2Str, seconds3Str, sleepTimerNotStartedStr, minutes1Str, minutes2Str, minutes3Str, secondsStr;
	/**
	 * Kept in a field so deactivateSearchEditText can remove the same watcher instance that
	 * initSearchEditText added.
	 */
	SearchTextWatcher searchTextWatcher;
	
	public InitTabs(MainActivity activity, Context context)
	{
		_context = context;
		_activity = activity;
		// The SleepTimer instance is not stored here. Only its construction side effects on the
		// shared SleepTimer state matter, as resetSleepTimer also relies on.
		new SleepTimer(_activity);
		seconds1Str = _activity.getResources().getString(R.string.seconds1);
		seconds2Str = _activity.getResources().getString(R.string.seconds2);
		seconds3Str = _activity.getResources().getString(R.string.seconds3);
		sleepTimerNotStartedStr = _activity.getResources().getString(R.string.sleepTimerNotStarted);
		minutes1Str = _activity.getResources().getString(R.string.minutes1);
		minutes2Str = _activity.getResources().getString(R.string.minutes2);
		minutes3Str = _activity.getResources().getString(R.string.minutes3);
	}
	
	/** инициализация вкладки станций */
	public void initStationsTab(View view)
	{
		// While saved data is being updated, the tab is left unbound and the MainActivity view
		// fields keep their previous values.
		if (RadioApplication.isUpdateSaveData)
			return;
		_activity.stationsListView = view.findViewById(R.id.stationsExp);
		_activity.searchStationEditTextHolder = view.findViewById(R.id.searchStationEditTextHolder);
		_activity.searchStationEditText = view.findViewById(R.id.searchStationEditText);
		_activity.searchStationsListView = view.findViewById(R.id.searchStationsListView);
		_activity.searchStationBtn = view.findViewById(R.id.searchStationBtn);
		// Any exception while filling the list is swallowed, so the tab still opens with the
		// search box state applied below.
		try { initStations(); } catch (Exception e) {}

		// fromInitFlg true skips the slide animation and shows or hides the keyboard only as
		// RadioApplication.isSearchKeyboardShow asks.
		changeSearchHolderViewState(RadioApplication.searchHolderViewState, true);
	}
	
	/** заполнение станций на вкладке */
	public void initStations()
	{
		if (RadioApplication.isUpdateSaveData)
			return;
		List<ListViewBaseItem> listDataHeader = new ArrayList<>();
		// Copies the genres into a TreeMap so the headers come out in ascending order of their
		// integer keys, whatever order the source map has.
		Map<Integer, Genres1> treeMap = new TreeMap<Integer, Genres1>(RadioApplication.saveData.genres);

		// The promo header always takes group position 0. Both onGroupClick and updateStations
		// shift their group numbering on this same promo1StationId > 0 test.
		if (RadioApplication.promo1StationId > 0)
			listDataHeader.add(new ListViewHeader(0, "promo station"));
		
		for (Integer k : treeMap.keySet())
		{
			Genres1 g = treeMap.get(k);
			if (g != null)
				listDataHeader.add(new ListViewHeader(g.id, g.name));
		}
		
		/**
		 * Обработчик клика по элементу списка станций
		 */
		_activity.stationsListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(final ExpandableListView parent, View view, final int groupPosition, final int childPosition,
										final long id)
			{
				return runStationFromView(view);
			}
		});

		_activity.stationsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(final int groupPosition) {
				// Expands the group when the expand callback arrives for a group that the list
				// does not report as expanded.
				if (!_activity.stationsListView.isGroupExpanded(groupPosition))
					_activity.stationsListView.expandGroup(groupPosition);
			}
		});

		/**
		 * Обработчик клика по заголовку списка станций
		 */
		_activity.stationsListView.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(final ExpandableListView parent, final View view, final int groupPosition, final long id)
			{
				// The promo group holds no children, so a click on it starts the promo station
				// directly. Returning false still lets the list run its default click handling.
				if (RadioApplication.promo1StationId > 0 && groupPosition == 0)
				{
					runStation(RadioApplication.promo1StationId, false);
					return false;
				}
				
				// Stations are loaded only for a collapsed group, before the list's default
				// handling expands it. A click on an open group just lets it collapse.
				if (_activity.stationsListView.isGroupExpanded(groupPosition))
				{
					return false;
				} else {
					updateStations(groupPosition);
				}
				return false;
			}
		});
		
		_activity.searchStationBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// Prefix increment binds tighter than %, so the state alternates 0 → 1 → 0. For
				// example 1 becomes 2, and 2 % 2 gives 0.
				RadioApplication.searchHolderViewState = ++RadioApplication.searchHolderViewState % 2;
				changeSearchHolderViewState(RadioApplication.searchHolderViewState, false);
			}
		});
		
		// Installed before the adapter is set. A restored search string therefore runs through the
		// watcher at once and fills the search results list.
		initSearchEditText(_activity.searchStationEditText);
		
		_activity.searchStationsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				switchKeyboardState(_activity.searchStationEditText, false);
				runStationFromView(view);
			}
		});
		
		// The adapter receives only the headers. Children are supplied per group by updateStations
		// through updateData.
		stationsListAdapter = new ExpandableListAdapter(_context, _activity, listDataHeader);
		_activity.stationsListView.setAdapter(stationsListAdapter);

		// Must come after setAdapter, because it expands a group and scrolls the list.
		restoreStationsListViewState();
	}

	/** @param viewState 0 = блок с текстовым поле для поиска станций скрыт | 1 = виден */
	public void changeSearchHolderViewState(int viewState, Boolean fromInitFlg)
	{
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				new CountDownTimer(2000,100) {
					@Override
					public void onTick (final long l)
					{}

					@Override
					public void onFinish ()
					{}
				}.start();
			}
		});
		
		// Any value other than 1 is treated as hidden.
		if (viewState == 1)
		{
			_activity.searchStationBtn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_close_clear_cancel , 0, 0, 0);
			_activity.searchStationEditTextHolder.setVisibility(View.VISIBLE);
			
			if (!fromInitFlg)
			{
				Animation slide = AnimationUtils.loadAnimation(_activity, R.anim.search_station_edittext_scale_up);
				_activity.searchStationEditText.startAnimation(slide);
			}
			// The keyboard is requested 700 ms after the holder becomes visible, so the EditText
			// is on screen and can take focus when showSoftInput runs.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CountDownTimer(700,100) {
						@Override
						public void onTick (final long l)
						{}

						@Override
						public void onFinish ()
						{
							if (fromInitFlg)
							{
								if (RadioApplication.isSearchKeyboardShow)		// если клаву нужно показать
									switchKeyboardState(_activity.searchStationEditText, true);
							}
							else
								switchKeyboardState(_activity.searchStationEditText, true);
						}
					}.start();
				}
			});
			
		} else {
			// Hiding reverses the order used when showing: the keyboard goes after 50 ms, and the
			// holder is set to GONE only after 700 ms, so the scale-down animation can play first.
			_activity.searchStationBtn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search , 0, 0, 0);
			if (!fromInitFlg)
			{
				Animation slide = AnimationUtils.loadAnimation(_activity, R.anim.search_station_edittext_scale_down);
				_activity.searchStationEditText.startAnimation(slide);
			}
			
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					new CountDownTimer(50,25)
					{
						@Override
						public void onTick (final long l)
						{}

						@Override
						public void onFinish ()
						{
							if (fromInitFlg)
							{
								if (!RadioApplication.isSearchKeyboardShow)		// если клаву нужно убрать
									switchKeyboardState(_activity.searchStationEditText, false);
							}
							else
								switchKeyboardState(_activity.searchStationEditText, false);
						}
					}.start();
				}
			});

			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					new CountDownTimer(700,100) {
						@Override
						public void onTick (final long l)
						{}
						
						@Override
						public void onFinish ()
						{
							_activity.searchStationEditTextHolder.setVisibility(View.GONE);
						}
					}.start();
				}
			});
		}
	}
	
	/** true показать | false скрыть */
	public void switchKeyboardState(EditText editText, boolean showFlg)
	{
		try {
			// Any failure, such as a missing input method service, is swallowed, so callers never
			// see an exception from this method.
			InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (showFlg)
			{
				// Focus is requested first because showSoftInput acts on the view that has input
				// focus.
				editText.requestFocus();
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			} else {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		} catch (Exception e) {}
	}
	
	/** обновление позиции отображения вкладки станций */
	public void restoreStationsListViewState()
	{
		try {
			// A negative group number means no group was open. In that case only the scroll
			// position is restored. ListScrollTop's first field is passed as the list position and
			// its second as the pixel offset from the top.
			if (_activity.stationListExpandedGroupNumber < 0)
			{
				_activity.stationsListView.setSelectionFromTop(MainActivity.ListScrollTop.stationsListScrollTop,
					MainActivity.ListScrollTop.stationsListScrollTopIndex);	// восстанавливаем позицию
				return;
			}
			// Children are loaded before expandGroup, so the reopened group shows stations rather
			// than an empty body.
			updateStations(_activity.stationListExpandedGroupNumber);
			_activity.stationsListView.expandGroup(_activity.stationListExpandedGroupNumber);
			_activity.stationsListView.setSelectionFromTop(MainActivity.ListScrollTop.stationsListScrollTop,
					MainActivity.ListScrollTop.stationsListScrollTopIndex);	// восстанавливаем позицию
		} catch (Exception e) {}
	}
	
	/** заполняет станции в указанной группе */
	private void updateStations(int groupPosition)
	{
		// Maps a list position to a genre number. Without the promo header, position 0 maps to
		// genre 1. With it, position 1 maps to genre 1, because the header sits at 0.
		int groupNumber = groupPosition;
		if (RadioApplication.promo1StationId > 0)
			groupNumber += 0;
		else
			groupNumber += 1;
		
		// A group that the adapter reports as holding native ads is shifted back by one more, so
		// it reads the previous genre's station list.
		if (stationsListAdapter.isExistNativeAdsInGroup(groupPosition))
			groupNumber = groupNumber - 1;
		
		HashMap<Integer, List<ListViewBaseItem>> stations = new HashMap<>();
		List<ListViewBaseItem> groupItems = new ArrayList<>();
		List<Integer> stationIds = RadioApplication.saveData.stationsAtGenres.genres.get(groupNumber);
		// A genre with no station list opens empty, as one with an empty list.
		if (stationIds == null)
			stationIds = new ArrayList<>();
		Station st;
		int groupId = 0;
			
		for(int i = 0; i < Objects.requireNonNull(stationIds).size(); i++)
		{
			ListViewItem listViewItem = new ListViewItem();
			// Ids with no station in saveData are skipped, as are stations flagged deleted.
			// groupItems can therefore be shorter than stationIds.
			st = RadioApplication.saveData.stations.get(stationIds.get(i));
			if (st != null)
			{
				if (st.isStationDeleted == 1)
					continue;
				listViewItem.id = st.id;
				listViewItem.name = st.name;
				listViewItem.genre = st.genre;
				listViewItem.url = "";
				listViewItem.channels = 0;
				listViewItem.sampleRate = 0;
				listViewItem.applicationUrl = "";
				listViewItem.isOffline = st.isOffline;
				listViewItem.isStreamTitle = st.isStreamTitle;
				// Country and city are joined as "country, city", or just the country when the
				// city is empty, e.g. "France, Paris" or "France".
				listViewItem.country = st.country+ (st.city.isEmpty() ? "" : ", "+st.city);
				groupItems.add(listViewItem);
			}
		}

		if (stationIds.isEmpty())
		{
			for (ListViewBaseItem item : stationsListAdapter._listDataHeader)
			{
				if (item instanceof ListViewHeader)
				{
					ListViewHeader header = (ListViewHeader) item;
					stations.put(header.id, null);
				}
			}
		} else {
			// getGroup returns the header id. Only the header with that id receives groupItems, so
			// the stations map passed to updateData has at most one entry.
			groupId = (Integer) stationsListAdapter.getGroup(groupPosition);
			for (ListViewBaseItem item : stationsListAdapter._listDataHeader)
			{
				if (item instanceof ListViewHeader)
				{
					ListViewHeader header = (ListViewHeader) item;
					if (header.id == groupId)
						stations.put(header.id, groupItems);
				}
			}
			stationsListAdapter.updateData(stations);
			stationsListAdapter.notifyDataSetChanged();
			// Only groups that are open when this loop runs are collapsed 50 ms later. The group
			// being opened expands after this returns, so it is not captured and stays open.
			for (int k = 0; k < stationsListAdapter._listDataHeader.size(); k++)
			{
				final int groupIndex = k;
				if (_activity.stationsListView.isGroupExpanded(groupIndex))
				{
					new CountDownTimer(50, 25)
					{
						@Override
						public void onTick(final long millisUntilFinished)
						{}

						@Override
						public void onFinish()
						{
							_activity.stationsListView.collapseGroup(groupIndex);
						}
					}.start();
				}

			}
		}
	}
	
	/**
	 * Инициализация имплементации для текстового поля
	 * поиска станций
	 */
	public void initSearchEditText(EditText searchStationEditText)
	{
		searchTextWatcher = new SearchTextWatcher(_activity);
		searchStationEditText.addTextChangedListener(searchTextWatcher);
		
		// восстанавливаем сохранённую строку поиска
		if (RadioApplication.searchStationsStr.length() >= 3)
		{
			// The saved string is at least 3 characters, the same minimum SearchTextWatcher needs
			// before it matches anything. Setting it fires the watcher and rebuilds the results.
			searchStationEditText.setText(RadioApplication.searchStationsStr);
			// Moves the cursor to the end of the restored text, so further typing appends to it.
			searchStationEditText.setSelection(searchStationEditText.getText().length());
		}
		
		searchStationEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				// Index 2 of getCompoundDrawables is the right-hand drawable, in the order left,
				// top, right, bottom.
				final int DRAWABLE_RIGHT = 2;

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A release within 1.5 times the right drawable's width of the field's right
					// edge counts as a tap on the clear icon. For a 40 px icon, that is the last
					// 60 px.
					if (event.getRawX() >= (_activity.searchStationEditText.getRight() - _activity.searchStationEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() * 1.5))
					{
						_activity.searchStationEditText.setText("");
					}
				}
				// Returning false leaves the touch unconsumed, so the EditText still handles
				// cursor placement and focus.
				return false;
			}
		});
	}
	
	/**
	 * Дезактивация обработчиков для EditText
	 */
	public void deactivateSearchEditText(EditText searchStationEditText)
	{
		// initSearchEditText may not have run yet, in which case there is no watcher to remove.
		if (searchTextWatcher != null)
			searchStationEditText.removeTextChangedListener(searchTextWatcher);
		searchStationEditText.setOnTouchListener(null);
	}
	
	/**
	 * Инициализация вкладки списка любимых станций
	 */
	public void initFavoritesTab(View view)
	{
		_activity.favoritesListView = view.findViewById(R.id.favoritesListView);
		ArrayList<ListViewItem> items = new ArrayList<>();
		// Starts with an empty adapter. restoreFavoritesListViewState then installs the filled one
		// through updateFavorites.
		favoritesListAdapter = new ListViewAdapter(_activity, _activity, R.layout.list_item, items);

		_activity.favoritesListView.setAdapter(favoritesListAdapter);
		restoreFavoritesListViewState();
		
		_activity.favoritesListView.setOnItemClickListener((parent, view1, position, id) -> runStationFromView(view1));
	}

	/** 'Play next' in favorites tab */
	public void playNextStationFromFavoritesList(int lastStationId)
	{
		// A lastStationId of 0 means "start from the playing station". Recursive calls pass the id
		// of a deleted station, so the search continues past it.
		int currentPlayingStationId = PlayerUtils.playerState.currentPlayingStation.id;
		if (lastStationId == 0) lastStationId = currentPlayingStationId;
		// indexOf returns -1 when the station is not a favorite. In that case the first favorite
		// is played.
		int currentPlayingStationFavoritePos = _activity.favorites.indexOf(lastStationId);
		if (_activity.favorites.size() != 0)
		{
			int nextFavoriteStationId = _activity.favorites.get(0);
			if (currentPlayingStationFavoritePos >= 0)
			{
				// при переходе в начало списка проверка удалённой станции не выполняется
				boolean wrapped = false;
				// The lookup serves only as a bounds probe. An IndexOutOfBoundsException means the
				// current item is the last one, so playback wraps to the first. For [5, 8, 9] with
				// 9 playing, the next station is 5.
				try
				{
					_activity.favorites.get(
							currentPlayingStationFavoritePos+1);
				} 
				catch (IndexOutOfBoundsException e)
				{
					nextFavoriteStationId = _activity.favorites.get(0);
					wrapped = true;
				}
				if (!wrapped)
				{
					nextFavoriteStationId = _activity.favorites.
							get(currentPlayingStationFavoritePos + 1);
					// A deleted next station is skipped by recursing with its id. For [5, 8, 9]
					// with 8 playing and 9 deleted, the call with 9 wraps to 5. The recursion ends
					// because a wrap never recurses.
					if (_activity.getStation(nextFavoriteStationId).isStationDeleted != 0)
					{
						playNextStationFromFavoritesList(nextFavoriteStationId);
						return;
					}
				}
			}
			StaticUtils.stopAndHideNoStreamLoadedDialog();		// прерываем и скрываем диалог загрузки станции
			runStation(nextFavoriteStationId, false);
		}
	}

	/** 'Play previous' in favorites tab */
	public void playPrevStationFromFavoritesList(int lastStationId)
	{
		// Mirrors playNextStationFromFavoritesList, stepping back instead of forward.
		int currentPlayingStationId = PlayerUtils.playerState.currentPlayingStation.id;
		if (lastStationId == 0) lastStationId = currentPlayingStationId;
		int currentPlayingStationFavoritePos = _activity.favorites.indexOf(lastStationId);
		if (_activity.favorites.size() != 0)
		{
			int prevFavoriteStationId = _activity.favorites.get(0);
			if (currentPlayingStationFavoritePos >= 0)
			{
				// при переходе в конец списка проверка удалённой станции не выполняется
				boolean wrapped = false;
				// At position 0, get(-1) throws, and the catch wraps to the last favorite. For [5,
				// 8, 9] with 5 playing, the previous station is 9.
				try
				{
					_activity.favorites.get(currentPlayingStationFavoritePos-1);
				}
				catch (IndexOutOfBoundsException e)
				{
					prevFavoriteStationId = _activity.favorites.get(
							_activity.favorites.size() - 1);
					wrapped = true;
				}
				if (!wrapped)
				{
					prevFavoriteStationId = _activity.favorites.
							get(currentPlayingStationFavoritePos - 1);
					// Deleted stations are skipped by recursing from their position. A wrap to the
					// end never recurses, so the walk ends there.
					if (_activity.getStation(prevFavoriteStationId).isStationDeleted != 0)
					{
						playPrevStationFromFavoritesList(prevFavoriteStationId);
						return;
					}
				}
			}
			StaticUtils.stopAndHideNoStreamLoadedDialog();		// прерываем и скрываем диалог загрузки станции
			runStation(prevFavoriteStationId, false);
		}
	}
	
	/** обновление позиции отображения вкладки списка любимых станций */
	public void restoreFavoritesListViewState()
	{
		try { updateFavorites(); } catch (Exception ignored) {}
		// Both values are read now, so the posted runnable applies the position as it was at this
		// call, even if ListScrollTop changes before it runs.
		final int favoritesListScrollTop = MainActivity.ListScrollTop.favoritesListScrollTop;
		final int favoritesListScrollTopIndex = MainActivity.ListScrollTop.favoritesListScrollTopIndex;
		try {
			// The same position is set twice: once after the next layout pass, through post, and
			// once immediately. This covers both a list not yet laid out and one that already is.
			_activity.favoritesListView.post(new Runnable() {
				@Override
				public void run() {
					_activity.favoritesListView.setSelectionFromTop(favoritesListScrollTop,
							favoritesListScrollTopIndex);
				}
			});
		} catch (Exception ignored) {
		}
		try {
			_activity.favoritesListView.setSelectionFromTop(favoritesListScrollTop,
					favoritesListScrollTopIndex);
		} catch (Exception ignored) {}
	}
	
	// заполнение вкладки любимых станций
	private void updateFavorites()
	{
		List<ListViewItem> items = new ArrayList<>();
		List<Integer> favoriteIds = _activity.favorites;
		Station st;
		ListViewItem listViewItem;

		// With no saved data, the list is emptied instead of keeping its old rows.
		if (RadioApplication.saveData != null && RadioApplication.saveData.stations != null)
		{
			for(int i = 0; i< favoriteIds.size(); i++)
			{
				listViewItem = new ListViewItem();
				st = RadioApplication.saveData.stations.get(favoriteIds.get(i));
				// Favorites whose station is unknown or flagged deleted (value 1) are left out of
				// the list. The ids themselves stay in MainActivity.favorites.
				if (st == null) continue;
				if (st.isStationDeleted != 1)
				{
					listViewItem.id = st.id;
					listViewItem.name = st.name;
					listViewItem.genre = st.genre;
					listViewItem.url = "";
					listViewItem.channels = 0;
					listViewItem.sampleRate =0;
					listViewItem.applicationUrl = "";
					listViewItem.isOffline = st.isOffline;
					listViewItem.isStreamTitle = st.isStreamTitle;
					listViewItem.country = st.country + (st.city.length() > 0 ? ", " + st.city : "");
					items.add(listViewItem);
				}	
			}
		}
		
		// A new local adapter is set on every refresh. The favoritesListAdapter field still refers
		// to the one created in initFavoritesTab.
		ListViewAdapter favoritesListAdapter = new ListViewAdapter(_activity, _activity, R.layout.list_item, items);
		_activity.favoritesListView.setAdapter(favoritesListAdapter);
	}

	/** получение строки для отображения размера буфера в зависимости от его значения */
	private String getBufferSizeModuloSecondsString(float newBufferSize)
	{
		String bufferSizeStr;
		// The word form follows the rounded value's last digit. For example, 22 gives seconds2Str,
		// 25 gives seconds1Str and 21 gives seconds3Str.
		int bufferSize = Math.round(newBufferSize);
		int mod = bufferSize % 10;
		bufferSizeStr = mod < 5 && mod > 0 ? seconds2Str : seconds1Str;
		if (mod == 1) bufferSizeStr = seconds3Str;
		// Values from just under 10 up to a rounded 14 always use seconds1Str. For example, 9.95
		// rounds to 10 and 12.3 rounds to 12, and the else-if branch below is then skipped.
		if (newBufferSize > 9.9 && bufferSize < 15) // для буфера в 10 сек и более чтобы не было 'seconds3Str', тупо заменяем его
			bufferSizeStr = seconds1Str;
		else if (newBufferSize < 10.f)
		{
			// Under 10 s, fractional values such as 3.5 keep seconds2Str. Whole values such as 3.0
			// or 7.0 pass the next check and give seconds2Str below 5 and seconds1Str from 5 up,
			// as shown: 4.96 shows as 5.
			bufferSizeStr = seconds2Str; // для единичек и меньше
			if (Math.round(newBufferSize*10) - Math.round(newBufferSize) * 10 == 0)
				bufferSizeStr = bufferSize < 5 ? seconds2Str : seconds1Str;

		}
		return bufferSizeStr;
	}

	/**
	 * Инициализация вкладки с опциями приложения
	 */
	public void initSettingsTab(View view)
	{
		MainActivity.bufferSeekBar = view.findViewById(R.id.bufferSeekBar);
		MainActivity.bufferSizeText = view.findViewById(R.id.bufferSize);
		MainActivity.reconnectToStreamCheckBox = view.findViewById(R.id.reconnectToStreamCheckBox);
		MainActivity.sleepTimerDurationText = view.findViewById(R.id.sleepTimerDuration);
		MainActivity.powerSaveModeHelpBtn = view.findViewById(R.id.powerSaveModeHelpBtn);
		MainActivity.updateApplicationBtn = view.findViewById(R.id.updateApplicationBtn);
		MainActivity.themeSwitch = view.findViewById(R.id.themeSwitch);
		MainActivity.stopByBecomingNoisyCheckBox = view.findViewById(R.id.stopByBecomingNoisyCheckBox);
		MainActivity.playOnHeadphonesPluggedCheckBox = view.findViewById(R.id.playOnHeadphonesPluggedCheckBox);
		MainActivity.showNoStreamLoadedDialogCheckBox = view.findViewById(R.id.showNoStreamLoadedDialogCheckBox);
		MainActivity.showSelfVolumeSeekBarCheckBox = view.findViewById(R.id.showSelfVolumeSeekBarCheckBox);
		MainActivity.settingsCommentBtn = view.findViewById(R.id.settingsCommentBtn);
		MainActivity.settingsNoteTextView = view.findViewById(R.id.settingsNoteTextView);

		MainActivity.settingsNoteTextView.setText(Html.fromHtml(StaticUtils.changeAppStore(_activity.getResources().getString(R.string.settingsNote))));
		MainActivity.settingsNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());

		MainActivity.sleepTimerSeekBar = view.findViewById(R.id.sleepTimerSeekBar);

		// Progress 0 to 600 covers buffer sizes from about 3.0 s (progress 0: 0.1 + 1/0.345) to
		// about 59.6 s (progress 600). The line below derives the starting progress from the saved
		// size by inverting that mapping. For example, a 3.0 s buffer gives progress 0. A size
		// below about 2.999 makes the logarithm negative, the power NaN, and the int cast 0.
		MainActivity.bufferSeekBar.setMax(600); // the maximum value that can take SeekBar

		// inverse of the progress-to-buffer-size mapping used in onProgressChanged
		MainActivity.bufferSeekBar.setProgress((int) (float) Math.pow(876 * Math.log(0.345f*(RadioApplication.bufferSize-0.1)), 0.81162244f));

		MainActivity.sleepTimerSeekBar.setMax(120);	// 120 минут
		// Posted, so it runs after the listener below is installed. The listener ignores it,
		// because fromUser is false for programmatic changes.
		MainActivity.sleepTimerSeekBar.post(new Runnable()
		{
			@Override
			public void run()
			{
				MainActivity.sleepTimerSeekBar.setProgress(SleepTimer.progress);
			}
		});
		// Push values into components
		MainActivity.bufferSizeText.setText(StaticUtils.formatBufferSizeText(RadioApplication.bufferSize) +
				" " +
				getBufferSizeModuloSecondsString(RadioApplication.bufferSize)
		);
		MainActivity.sleepTimerDurationText.setText(SleepTimer._sleepTimerStr);
		//-----------------------------------------------------------------------------------//

		MainActivity.bufferSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser)
			{
				try {
					// progress^1.2321 / 876 is the exponent, so the size grows slowly at the low
					// end and fast near the top. For example, progress 0 gives about 3.0 s and
					// progress 600 gives about 59.6 s.
					RadioApplication.bufferSize = (float) ((0.1 + (Math.pow(Math.E, Math.pow(progress + 0 , /*Степень*/1.2321f)/876))/0.345f));
					// The listener is installed after the initial setProgress, so this runs only
					// for later progress changes. Because the caller's name is onProgressChanged,
					// the 20 s station override in the called method is skipped here.
					calculateReconnectToStreamTimeAndSetReconnectToStreamCheckBoxText();	// ВО ВРЕМЯ КАСАНИЯ ВЫВОДИМ В БАДИ reconnectToStreamCheckBox ТЕКСТ ОПИСАНИЯ puls РЕКОННЕКТА

				} catch (final Exception e) {
				}
				MainActivity.bufferSizeText.setText(StaticUtils.formatBufferSizeText(RadioApplication.bufferSize) +
						" " +
						getBufferSizeModuloSecondsString(RadioApplication.bufferSize)
				);
			}
		});

		// Stored on the activity so other code can reuse the same listener instance.
		_activity.sleepTimerSeekBarChangeListener = new OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged (final SeekBar seekBar, final int progress, final boolean fromUser)
			{
				if (fromUser)
				{
					// Dragging to 0 stops the timer. Any other user-set value restarts it for that
					// many minutes, from 1 to 120.
					if (progress < 1)
					{	// выключаем таймер
						resetSleepTimer();
					} else {		// включаем таймер
						SleepTimer.run(progress);
						MainActivity.sleepTimerDurationText.setText(progress + " " + SleepTimer.getProgressModuloMinutesString(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch (final SeekBar seekBar)
			{}

			@Override
			public void onStopTrackingTouch (final SeekBar seekBar)
			{
				// Unless the timer is unlocked permanently, releasing the bar either shows the
				// dialog for the experimental period, while experimentalFunction1WorkFlg is set,
				// or undoes the change and shows a dialog.
				if (!RadioApplication.useTimerPermanentlyFlg)
				{
					if (RadioApplication.experimentalFunction1WorkFlg)
						StaticUtils.showExperimentalFunction1DialogBeforeUntilDate(_activity.getResources().getString(R.string.experimentalFunctionTimerMessage1));
					else {
						// Resets the timer and posts the bar back to 0. The posted setProgress
						// reaches the listener with fromUser false, so it does not restart the
						// timer.
						resetSleepTimer();
						MainActivity.sleepTimerSeekBar.post(new Runnable()
						{
							@Override
							public void run()
							{
								MainActivity.sleepTimerSeekBar.setProgress(0);
							}
						});
						if (!RadioApplication.useTimerPermanentlyFlg)		// проверяем еще раз на всякий
						{
							if (!StaticUtils.isOnline())
								StaticUtils.showNoInternetConnectionDialog();
							else
								StaticUtils.showExperimentalFunction1DialogAfterUntilDate();
						}
					}
				}
			}
		};

		MainActivity.sleepTimerSeekBar.setOnSeekBarChangeListener(_activity.sleepTimerSeekBarChangeListener);
		//-----------------------------------------------------------------------------------//
		boolean isPowerSaveMode = StaticUtils.detectPowerSaveMode();

		// The help button is shown, and given a click handler, only while the device reports power
		// save mode.
		if (isPowerSaveMode)
		{
			MainActivity.powerSaveModeHelpBtn.setVisibility(View.VISIBLE);
			MainActivity.powerSaveModeHelpBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v)
				{
					StaticUtils.showPowerSaveModeDialog();
				}
			});
		} else {
			MainActivity.powerSaveModeHelpBtn.setVisibility(View.GONE);
		}

		MainActivity.updateApplicationBtn.setVisibility(RadioApplication.updateApplicationBtnVisibility);
		MainActivity.updateApplicationBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_activity.downloadOfficialApplication(_activity.getPackageName());
			}
		});

		MainActivity.themeSwitch.setChecked(RadioApplication.theme > 0);
		MainActivity.themeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean flag) {
				if (flag) {
					StaticUtils.changeToTheme(1);
				} else {
					StaticUtils.changeToTheme(0);
				}

			}
		});

		MainActivity.reconnectToStreamCheckBox.setChecked(RadioApplication.reconnectToStreamFlg);
		calculateReconnectToStreamTimeAndSetReconnectToStreamCheckBoxText();	// ПРИ НАЧАЛЕ ВЫВОДИМ В БАДИ reconnectToStreamCheckBox ТЕКСТ ОПИСАНИЯ puls РЕКОННЕКТА
		MainActivity.reconnectToStreamCheckBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The listener removes itself first, so the height is enlarged once and not again
				// on every later layout. A measured 40 px becomes 60 px.
				MainActivity.reconnectToStreamCheckBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int viewHeight = MainActivity.reconnectToStreamCheckBox.getMeasuredHeight();
				ViewGroup.LayoutParams lp = MainActivity.reconnectToStreamCheckBox.getLayoutParams();
				lp.height = (int) Math.round(viewHeight*1.5);
				MainActivity.reconnectToStreamCheckBox.setLayoutParams(lp);
			}
		});

		MainActivity.reconnectToStreamCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean flag) {
				RadioApplication.reconnectToStreamFlg = flag;
			}
		});

		MainActivity.stopByBecomingNoisyCheckBox.setChecked(RadioApplication.stopByBecomingNoisyFlg);
		MainActivity.stopByBecomingNoisyCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean flag) {
				RadioApplication.stopByBecomingNoisyFlg = flag;
			}
		});

		MainActivity.playOnHeadphonesPluggedCheckBox.setChecked(RadioApplication.playOnHeadphonesPluggedFlg);
		MainActivity.playOnHeadphonesPluggedCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean flag) {
				RadioApplication.playOnHeadphonesPluggedFlg = flag;
			}
		});

		MainActivity.showNoStreamLoadedDialogCheckBox.setChecked(RadioApplication.showNoStreamLoadedDialogFlg);
		MainActivity.showNoStreamLoadedDialogCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean flag) {
				RadioApplication.showNoStreamLoadedDialogFlg = flag;
			}
		});

		MainActivity.showSelfVolumeSeekBarCheckBox.setChecked(RadioApplication.showSelfVolumeSeekBarFlg);
		MainActivity.showSelfVolumeSeekBarCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean flag) {
				RadioApplication.showSelfVolumeSeekBarFlg = flag;
				_activity.showSelfVolumeHolder(RadioApplication.showSelfVolumeSeekBarFlg);
			}
		});

		MainActivity.settingsCommentBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_activity.downloadOfficialApplication(_activity.getPackageName());
			}
		});

	}

	/**
	 * Leaves no timer running: shows the "not started" text, cancels and clears
	 * MainActivity.sleepTimer, zeroes the shared progress, and constructs a new SleepTimer.
	 */
	private void resetSleepTimer()
	{
		MainActivity.sleepTimerDurationText.setText(sleepTimerNotStartedStr);
		if (MainActivity.sleepTimer != null) MainActivity.sleepTimer.cancel();
		MainActivity.sleepTimer = null;
		SleepTimer.progress = 0;
		new SleepTimer(_activity);
	}

	public void calculateReconnectToStreamTimeAndSetReconnectToStreamCheckBoxText()	// расчитываем время пульсирования
	{
		// stackTrace[0] is this method, so index 1 is the direct caller. Renaming the seek bar
		// callback, or calling this method through a helper, changes which branch below runs.
		StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
		String callingMethod = stackTrace[1].getMethodName();

		// The reconnect interval is three quarters of the buffer size. For example, a 20 s buffer
		// gives 15 s, and a 12 s buffer gives 9 s, which the display step then raises to 11 s.
		RadioApplication.reconnectToStreamTime = 3 * RadioApplication.bufferSize / 4;

		// When the station attribute flag is set, the interval is fixed at 20 s, except while the
		// user drags the buffer bar.
		if (RadioApplication.reconnectToStreamTimeFromAttributeStationFlg && !callingMethod.equals("onProgressChanged"))
			RadioApplication.reconnectToStreamTime = 20.f;
		showReconnectToStreamTimeAndSetReconnectToStreamCheckBoxText();	// ПРИ НАЧАЛЕ ВЫВОДИМ В БАДИ reconnectToStreamCheckBox ТЕКСТ ОПИСАНИЯ puls РЕКОННЕКТА
	}

	public void showReconnectToStreamTimeAndSetReconnectToStreamCheckBoxText()	// выводим в бади reconnectToStreamCheckBox текст описания puls реконнекта
	{
		String secondsText = seconds1Str;
		// Raises the stored interval itself to at least 11 s, not just the displayed value, so
		// readers of reconnectToStreamTime also see the floor.
		if (RadioApplication.reconnectToStreamTime < 11.f)
			RadioApplication.reconnectToStreamTime = 11.f;
		int intReconnectToStreamTime = Math.round(RadioApplication.reconnectToStreamTime);
		int mod = intReconnectToStreamTime % 10;

		// Whole seconds ending in 1 use seconds2Str, except 11; everything else uses seconds1Str.
		// For example, 21 and 31 get seconds2Str, while 11, 15 and 20 get seconds1Str. This rule
		// differs from the one in getBufferSizeModuloSecondsString.
		if (mod == 1 && intReconnectToStreamTime != 11)
			secondsText = seconds2Str; // для единичек и меньше

		MainActivity.reconnectToStreamCheckBox.setText(
				_activity.getResources().getString(R.string.reconnectToStream1Note)  +
						" " +
						intReconnectToStreamTime +
						" " +
						secondsText +
						" " +
						_activity.getResources().getString(R.string.reconnectToStream2Note)
		);
	}

	/** инициализация вкладки разное */
	public void initDiverseTab(View view)
	{
		// The announcement views are looked up on the whole activity, not on the tab view passed
		// in.
		_activity.buyAnnouncement = _activity.findViewById(R.id.buyAnnouncement);
		_activity.buyAnnouncement.setText(Html.fromHtml(
				_activity.getResources().getString(R.string.buyAnnouncementNote), new ImageGetterFromSource(), null));

		// The HTML text is set again on every layout change. When the bottom edge has moved,
		// another layout is requested 40 ms later, so the view's size follows its new contents.
		_activity.buyAnnouncement.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom,
									   final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
			{
				_activity.buyAnnouncement.setText(Html.fromHtml(
						_activity.getResources().getString(R.string.buyAnnouncementNote), new ImageGetterFromSource(), null));

				if (bottom != oldBottom)
				{	// при изменении высоты повторно запрашиваем разметку
					new CountDownTimer(40, 20) {
						@Override
						public void onTick(final long l) {}
						@Override
						public void onFinish() {
							_activity.buyAnnouncement.requestLayout();
						}
					}.start();
				}
			}
		});

		_activity.buyAnnouncement.setMovementMethod(LinkMovementMethod.getInstance());
		_activity.buyAnnouncementPreview = _activity.findViewById(R.id.buyAnnouncementPreview);
		_activity.buyAnnouncementPreview.setText(Html.fromHtml(_activity.getResources().getString(R.string.streamTitleNote)));
		_activity.buyAnnouncementPreview.setMovementMethod(LinkMovementMethod.getInstance());

		MainActivity.diverseCommentBtn = view.findViewById(R.id.diverseCommentBtn);
		// The comment button is shown only after more than 1500 counted starts. Otherwise it keeps
		// the visibility from the layout.
		if (StaticUtils.startCount > 1500)
			MainActivity.diverseCommentBtn.setVisibility(View.VISIBLE);
		MainActivity.songTitleToggleBtn = view.findViewById(R.id.songTitleToggleBtn);
		MainActivity.buySongTitleToggleBtn = view.findViewById(R.id.buySongTitleToggleBtn);
		MainActivity.buyAllBtn = view.findViewById(R.id.buyAllBtn);

		MainActivity.buyAllBtn.setText(Html.fromHtml(StaticUtils.changeAppStore(_activity.getResources().getString(R.string.buyAllBtn))));

		StaticUtils.setSongTitleToggleBtn(RadioApplication.songTitleToggleBtnStateFlg);
		// appConfiguration 2 or above hides the song-title purchase button, and exactly 100 also
		// hides the buy-all button.
		if (RadioApplication.appConfiguration >= 2)
			MainActivity.buySongTitleToggleBtn.setVisibility(View.GONE);
		if (RadioApplication.appConfiguration == 100)
			MainActivity.buyAllBtn.setVisibility(View.GONE);

		MainActivity.songTitleToggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean flag)
			{
				// While neither flag allows the feature, the switch is turned back off and a
				// dialog is shown instead of changing state.
				if (!RadioApplication.experimentalFunction2WorkFlg && !RadioApplication.showStreamTitlePermanentlyFlg)
				{
					buttonView.setChecked(false);
					if(!StaticUtils.isOnline())
						StaticUtils.showNoInternetConnectionDialog();
					else
						StaticUtils.showStreamTitleFunctionDialogAfterUntilDate();
				} else {
					// Turning the switch off replaces the notification with just the station name
					// and resets the play info display. Turning it on stores playInfoState 2,
					// saves state and shows the current song title when playing.
					RadioApplication.songTitleToggleBtnStateFlg = flag;
					if (!RadioApplication.songTitleToggleBtnStateFlg)	// если переключатель неактивен...
					{
						try {
							_activity.radioService.notify(PlayerUtils.playerState.currentPlayingStation.name, 1);	// ...отменяем текущую нотификацию
						} catch (Exception e) {}
						StaticUtils.switchPlayImageAndInfoState(0,
								null, true);
						buttonView.setBackgroundDrawable(_activity.getResources().getDrawable(R.drawable.button_rounded_corners_selector));

						if (RadioApplication.appConfiguration < 1)
							MainActivity.buySongTitleToggleBtn.setBackgroundDrawable(_activity.getResources().getDrawable(R.drawable.button_rounded_corners_selector));
					} else {
						RadioApplication.playInfoState = 2;
						_activity.saveState(false, PlayerUtils.playerState.get("isPlaying"), true);
						if (PlayerUtils.playerState.get("isPlaying"))
							StaticUtils.setStreamTitle(RadioApplication.songTitle, true);

						buttonView.setBackgroundDrawable(_activity.getResources().getDrawable(R.drawable.button_rounded_corners_selector_blue));

						if (RadioApplication.appConfiguration < 1)
							MainActivity.buySongTitleToggleBtn.setBackgroundDrawable(_activity.getResources().getDrawable(R.drawable.button_rounded_corners_selector_blue_orange));
					}
				}
			}
		});

		MainActivity.buySongTitleToggleBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StaticUtils.showChoiceAppDialog();
			}
		});

		MainActivity.buyAllBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				StaticUtils.showBuyAllDialog();
			}
		});

		MainActivity.diverseCommentBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_activity.downloadOfficialApplication(_activity.getPackageName());
			}
		});
	}

	/**
	 * Запуск станции по тапу на элемент списка
	 */
	public Boolean runStationFromView(View view)
	{
		// The interstitial is shown before the station starts.
		AdsUtils.displayInterstitial(_activity);

		// The station id is read from the row's lblListItemId text view. A non-numeric text throws
		// NumberFormatException. Returning false leaves the list click unconsumed.
		runStation(Integer.parseInt(((TextView) view.findViewById(R.id.lblListItemId)).getText().toString()), false);
		return false;
	}
	
	/**
	 * Run station
	 */
	public void runStation(int stationId, boolean byTimer)
	{
		// The requested id is recorded before the activity check, so it is stored even when
		// nothing can be played.
		PlayerUtils.playerState.currentRunStationPlayingStationId = stationId;
		if (_activity == null) return;

		// A stream that is still preparing is disconnected only when a different station is
		// chosen. Choosing the same station again leaves the preparation running.
		if (PlayerUtils.playerState.get("isPreparePlaying"))
		{
			if (stationId != PlayerUtils.playerState.oldPlayingStationId)	// если выбрана другая станция
			{
				if (_activity.radioService != null)
					_activity.radioService.disconnectRadioServiceFromStream();
			}
		}

		Station station;
		station = _activity.getStation(stationId);
		PlayerUtils.playerState.currentPlayingStation = station;
		// Flags that playback of the newly chosen station is starting, set before reStartPlay
		// runs.
		PlayerUtils.playerState.set("isRestarting");	// Это установка флага начала проигрывания станции сразу после того, как мы выбрали станцию
		if (_activity.radioService != null)
		{	// перезапускаем поток с новой станцией, полученной из id
			_activity.playerManager.reStartPlay();

			// Cancelling the earlier check means only the latest call's connection check fires
			// when stations are tapped in quick succession.
			if (runStationTimer != null) runStationTimer.cancel();
			runStationTimer = new CountDownTimer(600, 200)
			{
				@Override
			    public void onTick(long millisUntilFinished) {}
			    @Override
			    public void onFinish()
				{
					// A station without a second stream URL is forced back to URL number 0 before
					// the connection is tested.
					if (StaticUtils._activity.getStation(PlayerUtils.playerState.currentPlayingStation.id).streamUrls.get(1) == null) {
						PlayerUtils.playerState.currentPlayingURLNumber = 0;
					}
					int number = PlayerUtils.playerState.currentPlayingURLNumber;

	    			// By the time this fires, oldPlayingStationId has been set to this station's
	    			// id at the end of runStation, unless another runStation call has happened
	    			// since.
	    			Station st = _activity.getStation(PlayerUtils.playerState.oldPlayingStationId);

					if (st == null) return;
					Map<Integer, StreamUrls> urls = st.streamUrls;
					if (urls == null || urls.isEmpty()) return;
					StreamUrls url = urls.get(number);
					if (url == null) return;

					// The counter allows three automatic retries, at counts 0, 1 and 2. Before the
					// retry at count 1, the stream is disconnected. The counter is incremented
					// only after the nested runStation call returns.
					if (!_activity.radioService.getConnectionState(url.url))
					{	// если почему-то радиополе не поключилось, то вызываем этот же метод еще, но только два раза
						if (connectionActualCallCount <= 2)
						{
							// отключаем сервис перед самым последним сеансом, чтобы еще дожать до упора...
							if (connectionActualCallCount == 1)
							{
								if (_activity != null && _activity.radioService != null)
								{
									_activity.radioService.disconnectRadioServiceFromStream();
								}
							}

							runStation(stationId, true);
							connectionActualCallCount++;
						}
					}
				}
			}.start();

			if (!byTimer)
			{
				// Only user-initiated runs start the 8 s reset, so retries made by the check
				// cannot reset their own counter and loop forever.
				connectionActualCallTimer = new CountDownTimer(8000, 1000)
				{
					@Override
					public void onTick (final long millisUntilFinished)
					{}

					@Override
					public void onFinish ()
					{
						connectionActualCallCount = 0;
					}
				};
				connectionActualCallTimer.start();
			}
		}
		// Updated last, so the isPreparePlaying test above compared the new id with the previous
		// station.
		PlayerUtils.playerState.oldPlayingStationId = station.id;
	}

	/**
	 * Static, with the activity passed in, so it does not hold on to the InitTabs instance. Each
	 * text change rebuilds the search results list from scratch.
	 */
	public static class SearchTextWatcher implements TextWatcher
	{
		private MainActivity _activity;

		public SearchTextWatcher(MainActivity activity)
		{
			_activity = activity;
		}
		
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
		{}

		@Override
		public void onTextChanged(final CharSequence searchStr, final int start, final int before, final int count)
		{	// обновляем станции в результатах поиска
			// Matching is case-insensitive: both the query and the station text are lowercased.
			// The lowercased query is what gets saved for restoring.
			String searched = searchStr.toString().toLowerCase();

			List<ListViewItem> results = new ArrayList<>();

			Station st;
			for (Map.Entry<Integer, Station> entry : RadioApplication.saveData.stations.entrySet())
			{
				st = entry.getValue();
				// станции ищем не с начала, а с середины
				if (searched.length() >= 3 && (st.name.toLowerCase() + st.nameAdjunct.toLowerCase()).contains(searched))
				{
					if (st.isStationDeleted != 1)
					{
						// Deleted (value 1) and offline (value 1 or more) stations never appear in
						// results. Results follow the iteration order of the stations map.
						if (st.isOffline >= 1) continue;
                        ListViewItem searchedStation = new ListViewItem();
						searchedStation.name = st.name;
						searchedStation.id = st.id;
						searchedStation.country = st.country + (st.city.length() > 0 ? ", " + st.city : "");
						searchedStation.isStreamTitle = st.isStreamTitle;
						results.add(searchedStation);
					}
				}
			}
			// Queries shorter than 3 characters match nothing, so typing or deleting down to 2
			// characters empties the results list.
			ListViewAdapter foundedStationsAdapter = new ListViewAdapter(_activity, _activity, R.layout.list_item, results);
			_activity.searchStationsListView.setAdapter(foundedStationsAdapter);
			// Saved on every change, including short queries. initSearchEditText restores it only
			// when it has at least 3 characters.
			RadioApplication.searchStationsStr = searched;
		}

		@Override
		public void afterTextChanged(final Editable s)
		{}
	}
}
