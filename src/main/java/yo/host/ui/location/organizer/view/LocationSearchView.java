/*
 * A LinearLayout whose search field, list and buttons come from its own layout. init has to run
 * after those children exist and before the other methods, because it looks them up and turns user
 * actions into dispatches on the public CallbackLists. The rows live in the ItemController's
 * myItems, which this view either replaces with a copy or edits in place, pairing each edit with
 * the matching adapter notify call. setState chooses which of the list, progress bar, message
 * section, Retry and location buttons are visible. dispose empties every callback list and
 * detaches any attached ItemTouchHelper.
 */
package yo.host.ui.location.organizer.view;

import android.content.Context;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.CallbackList;
import rs.lib.mp.event.Event;
import yo.app.R;

/**
 * The location search panel (layout location_search_view): a search bar over the suggestions
 * section, which shows the rows, a progress bar or a message. States: 0 rows, 1 progress,
 * 2 message, 3 error with Retry, 4 location permission prompt, 5 home location prompt.
 */
public class LocationSearchView extends LinearLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PROGRESS = 1;
    public static final int STATE_MESSAGE = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_PERMISSION = 4;
    public static final int STATE_HOME = 5;

    public final CallbackList<Object> onLocationButtonClick = new CallbackList<>();
    public final CallbackList<Object> onCloseClick = new CallbackList<>();
    public final CallbackList<String> onTextChange = new CallbackList<>();
    public final CallbackList<Object> onClear = new CallbackList<>();
    public final CallbackList<String> onSubmit = new CallbackList<>();
    public final CallbackList<Event> onVoiceClick = new CallbackList<>();
    public final CallbackList<Event> onRetryClick = new CallbackList<>();

    /**
     * Created together with the view, so callers can reach the controller and its click lists
     * through getItemController before init.
     */
    private final ItemController myItemController = new ItemController();
    private boolean myIsInitialized;
    /**
     * Set only inside clearText, so that a programmatic clear does not reach onTextChange.
     */
    private boolean mySuppressTextEvents;
    private int myState = STATE_IDLE;
    private EditText myEditText;
    private RecyclerView myRecyclerView;
    private ItemTouchHelper myItemTouchHelper;

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isInitialized() {
        return myIsInitialized;
    }

    /**
     * The findViewById lookups need the inflated children. Without them, the fields below stay
     * null and later calls on them throw.
     */
    public void init() {
        myIsInitialized = true;
        myEditText = findViewById(R.id.search_text);
        myRecyclerView = findViewById(R.id.items);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        myRecyclerView.setAdapter(myItemController);
        myEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button's visibility follows every change, including setText and
                // clearText, which only suppress the event.
                findViewById(R.id.clear_button).setVisibility(s.length() == 0 ? GONE : VISIBLE);
                if (!mySuppressTextEvents) onTextChange.dispatch(s.toString());
            }
        });
        myEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action submits. Returning false leaves other actions to
            // the default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            onSubmit.dispatch(v.getText().toString());
            return true;
        });
        findViewById(R.id.close_button).setOnClickListener(v -> onCloseClick.dispatch(null));
        findViewById(R.id.clear_button).setOnClickListener(v -> {
            // This setText is not suppressed, so onTextChange gets "" first, and then onClear
            // fires.
            myEditText.setText("");
            onClear.dispatch(null);
        });
        findViewById(R.id.voice_button).setOnClickListener(v -> onVoiceClick.dispatch(null));
        findViewById(R.id.retry_button).setOnClickListener(v -> onRetryClick.dispatch(null));
        findViewById(R.id.location_button).setOnClickListener(v -> onLocationButtonClick.dispatch(null));
    }

    public ItemController getItemController() {
        return myItemController;
    }

    public void setVoiceEnabled(boolean value) {
        findViewById(R.id.voice_button).setVisibility(value ? VISIBLE : GONE);
    }

    public void setPersonalizedAdsEnabled(boolean value) {
        myItemController.myPersonalizedAdsEnabled = value;
    }

    /**
     * The helper is kept so that dispose can detach it from the list.
     */
    public void attachItemTouchHelper(ItemTouchHelper helper) {
        myItemTouchHelper = helper;
        helper.attachToRecyclerView(myRecyclerView);
    }

    /** False when the system animations are off. */
    public boolean getAnimationsEnabled() {
        // An unset scale reads as 1. Only exactly 0 counts as off, so a 0.5 scale still animates.
        return Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    public int getState() {
        return myState;
    }

    /**
     * Progress shows over a visible list, while states 2 to 5 swap the list for the message
     * section. For example, STATE_ERROR (3) shows the message section plus Retry, and STATE_HOME
     * (5) shows the home prompt plus the location button.
     */
    public void setState(int state) {
        myState = state;
        findViewById(R.id.progress).setVisibility(state == STATE_PROGRESS ? VISIBLE : GONE);
        // This relies on the numeric order of the constants: every state of 2 or more counts as a
        // message state.
        boolean message = state >= STATE_MESSAGE;
        findViewById(R.id.message_section).setVisibility(message ? VISIBLE : GONE);
        myRecyclerView.setVisibility(message ? GONE : VISIBLE);
        findViewById(R.id.retry_button).setVisibility(state == STATE_ERROR ? VISIBLE : GONE);
        findViewById(R.id.location_button).setVisibility(state == STATE_PERMISSION || state == STATE_HOME ? VISIBLE : GONE);
        // Only the two prompts get their text here. For STATE_MESSAGE and STATE_ERROR the previous
        // text stays until showMessage or showError writes the new one.
        if (state == STATE_PERMISSION) setMessage(R.string.location_permission_prompt);
        if (state == STATE_HOME) setMessage(R.string.location_home_prompt);
    }

    private void setMessage(int resId) {
        ((TextView) findViewById(R.id.message)).setText(resId);
    }

    public void showMessage(String text) {
        // setState runs first because it would overwrite the text for prompt states; here it only
        // toggles visibility.
        setState(STATE_MESSAGE);
        ((TextView) findViewById(R.id.message)).setText(text);
    }

    public void showError(String text) {
        setState(STATE_ERROR);
        ((TextView) findViewById(R.id.message)).setText(text);
    }

    public void showWarning(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** Back to the rows, scrolled to the top. */
    public void restore() {
        setState(STATE_IDLE);
        // Scrolls back to the first row, whatever the previous scroll position.
        myRecyclerView.scrollToPosition(0);
    }

    /** True while the rows are the home row and the recents, not suggestions. */
    public boolean isShowingRecents() {
        List<SearchItem> items = myItemController.myItems;
        // Returns false in any non-idle state or with no rows. The home row is recognised only at
        // index 0.
        return myState == STATE_IDLE && !items.isEmpty() && items.get(0).isHome;
    }

    public List<SearchItem> getItems() {
        return myItemController.myItems;
    }

    public SearchItem getHomeItem() {
        List<SearchItem> items = myItemController.myItems;
        // Only index 0 is checked, so a home row anywhere else returns null.
        return !items.isEmpty() && items.get(0).isHome ? items.get(0) : null;
    }

    /** Shows the rows; animate fades them in. */
    public void showItems(List<SearchItem> items, boolean animate) {
        replaceItems(items, animate);
    }

    public void replaceItems(List<SearchItem> items, boolean animate) {
        // Copies the caller's list, so that later changes to it do not reach the adapter without a
        // notify. setItem, moveItem and removeItem then work on this copy.
        myItemController.myItems = new ArrayList<>(items);
        myItemController.notifyDataSetChanged();
        // Fades the list in from transparent over 150 ms. The fade is skipped when system
        // animations are off.
        if (animate && getAnimationsEnabled()) {
            myRecyclerView.setAlpha(0f);
            myRecyclerView.animate().alpha(1f).setDuration(150);
        }
    }

    /** Takes the rows without redrawing them; updateItem redraws one. */
    public void updateItems(List<SearchItem> items) {
        // No notify call follows, so only rows later passed to updateItem, or rebound by
        // scrolling, show the new content.
        myItemController.myItems = new ArrayList<>(items);
    }

    public void clearItems() {
        myItemController.myItems = new ArrayList<>();
        myItemController.notifyDataSetChanged();
    }

    public void setItem(int index, SearchItem item) {
        // The index has to be within the current rows, or List.set throws
        // IndexOutOfBoundsException.
        myItemController.myItems.set(index, item);
        myItemController.notifyItemChanged(index);
    }

    public void updateItem(int index) {
        myItemController.notifyItemChanged(index);
    }

    public void moveItem(int from, int to) {
        List<SearchItem> items = myItemController.myItems;
        // With rows [A, B, C], moveItem(0, 2) removes A to get [B, C], then inserts it at index 2
        // to get [B, C, A]. That matches notifyItemMoved(0, 2).
        items.add(to, items.remove(from));
        myItemController.notifyItemMoved(from, to);
    }

    public void notifyItemMoved(int from, int to) {
        // Only notifies the adapter; the list itself has to be reordered already, for example
        // through getItems.
        myItemController.notifyItemMoved(from, to);
    }

    public void removeItem(int index) {
        myItemController.myItems.remove(index);
        // The removal happens before notifyItemRemoved, so the adapter's count already matches
        // when it reacts.
        myItemController.notifyItemRemoved(index);
    }

    public void setText(String text) {
        myEditText.setText(text);
        // Places the cursor after the new text. Unlike clearText, this fires onTextChange.
        myEditText.setSelection(myEditText.length());
    }

    /** Empties the search field without a text event. */
    public void clearText() {
        // TextWatcher callbacks run synchronously inside setText, so a flag set only around that
        // call is enough. The clear button still hides.
        mySuppressTextEvents = true;
        myEditText.setText("");
        mySuppressTextEvents = false;
    }

    public void setSearchFocus(boolean value) {
        if (value) myEditText.requestFocus();
        else myEditText.clearFocus();
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void showKeyboard() {
        inputMethodManager().showSoftInput(myEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(boolean clearFocus) {
        inputMethodManager().hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        // The keyboard is hidden through the field's window token. Focus is cleared only when
        // asked, so the field can keep focus without a keyboard.
        if (clearFocus) myEditText.clearFocus();
    }

    /** Leaves the panel as after inflation: empty field, no rows, no keyboard. */
    public void reset() {
        // The field is cleared silently first, so the reset dispatches no onTextChange.
        clearText();
        clearItems();
        setState(STATE_IDLE);
        hideKeyboard(true);
    }

    public void dispose() {
        onLocationButtonClick.removeAll();
        onCloseClick.removeAll();
        onTextChange.removeAll();
        onClear.removeAll();
        onSubmit.removeAll();
        onVoiceClick.removeAll();
        onRetryClick.removeAll();
        myItemController.dispose();
        // Attaching to null makes ItemTouchHelper release the list.
        if (myItemTouchHelper != null) {
            myItemTouchHelper.attachToRecyclerView(null);
            myItemTouchHelper = null;
        }
    }
}
