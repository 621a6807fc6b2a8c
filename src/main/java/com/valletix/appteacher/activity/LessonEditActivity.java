/*
 * Keeps the current series id, the chosen and unchosen item lists, and the server URLs as shared
 * state that both network replies and taps change. Loading requests the series list and the
 * current selection. Replies arrive through onDataLoaded, which drops those naming another series,
 * and every list change ends in refreshLists. Choosing another series empties the lists and
 * requests that series' items, while add, remove and drag move items between or within the two
 * lists. Saving checks that a series, an item and the update URL are present, then posts the item
 * ids in list order and returns a result only after the server answers SUCC.
 */
package com.valletix.appteacher.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.R;
import com.valletix.appteacher.base.BaseViewActivity;
import com.valletix.appteacher.model.MilessonItemList;
import com.valletix.appteacher.model.MilessonList;
import com.valletix.appteacher.model.MilessonSelection;
import com.valletix.appteacher.model.MilessonUpdate;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.widgets.CTitleView;
import com.valletix.appteacher.widgets.CommonViewHolder;
import com.valletix.appteacher.widgets.ItemDragCallback;
import com.jalrorix.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the lesson series (milesson) of an application and which of its lesson items are taught,
 * in which order. Started for result by ApplyDetailActivity with the extras selected_url,
 * milesson_url, milesson_id, lesson_name and lesson. "保存" posts the choice to the series list's
 * update_url and returns RESULT_OK with lessonName, milessonId and data (JSON array of
 * MilessonItemList.MilessonItem in the chosen order).
 */
public class LessonEditActivity extends BaseViewActivity {

    /**
     * Set from the extra, or from the series list's selected_url when the extra was empty and the
     * application already has a series.
     */
    private String selectedUrl;
    /**
     * URL of the series list; loadData requests it again each time it runs.
     */
    private String milessonUrl;
    /**
     * The series the application had when the screen opened; selectedUrl belongs to it.
     */
    private String originalMilessonId;
    /**
     * The series shown now. It starts as originalMilessonId and changes only in chooseMilesson.
     */
    private String milessonId;
    /**
     * Returned as lessonName. It is replaced by a chosen entry's name, or by the list's non-empty
     * name for the current series.
     */
    private String lessonName;
    /**
     * Null until the series list arrives; save refuses to post before then.
     */
    private String updateUrl;
    /**
     * Stays 0 until a reply carries a non-zero application id; after that, the latest non-zero id
     * wins.
     */
    private int applicationId;

    /**
     * Replaced as a whole on each series list reply and bound by MilessonAdapter.
     */
    private final List<MilessonList.MilessonEntry> milessons = new ArrayList<>();
    /**
     * The same instance is reordered by ItemDragCallback, so it is only cleared and refilled.
     */
    private final List<MilessonItemList.MilessonItem> selectedItems = new ArrayList<>();
    /**
     * Filled only by a selection reply and by removals; a full item list leaves it empty.
     */
    private final List<MilessonItemList.MilessonItem> unselectedItems = new ArrayList<>();

    private TextView selectedTitle;
    private TextView unselectedTitle;
    private MilessonAdapter milessonAdapter;
    private SelectedAdapter selectedAdapter;
    private UnselectedAdapter unselectedAdapter;
    /**
     * Built in initViews around selectedItems; SelectedAdapter starts drags through it from the
     * handle.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_lesson_edit;
    }

    @Override
    protected void initViews() {
        getTitleView().setTitle(getString(R.string.screens_lesson_edit_title));
        getTitleView().setRightText(getString(R.string.screens_lesson_edit_save));
        getTitleView().setOnRightTextClickListener(new CTitleView.OnRightTextClickListener() {
            @Override
            public void onRightTextClick() {
                save();
            }
        });
        selectedTitle = findViewById(R.id.tv_selected_title);
        unselectedTitle = findViewById(R.id.tv_unselected_title);

        RecyclerView milessonList = findViewById(R.id.rv_milesson);
        milessonList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        milessonAdapter = new MilessonAdapter();
        milessonList.setAdapter(milessonAdapter);

        RecyclerView selectedList = findViewById(R.id.rv_selected);
        selectedList.setLayoutManager(new LinearLayoutManager(this));
        selectedAdapter = new SelectedAdapter();
        selectedList.setAdapter(selectedAdapter);
        itemTouchHelper = new ItemTouchHelper(new ItemDragCallback(selectedItems));
        itemTouchHelper.attachToRecyclerView(selectedList);

        RecyclerView unselectedList = findViewById(R.id.rv_unselected);
        unselectedList.setLayoutManager(new LinearLayoutManager(this));
        unselectedAdapter = new UnselectedAdapter();
        unselectedList.setAdapter(unselectedAdapter);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        selectedUrl = intent.getStringExtra("selected_url");
        milessonUrl = intent.getStringExtra("milesson_url");
        originalMilessonId = intent.getStringExtra("milesson_id");
        // Both ids start equal. loadSelection compares them to tell the application's own series
        // apart from a newly chosen one.
        milessonId = originalMilessonId;
        lessonName = intent.getStringExtra("lesson_name");
        // Without a selection URL the lesson text, when it is a JSON item list, is the selection.
        if (TextUtils.isEmpty(selectedUrl)) {
            // A missing or non-array lesson text gives null, which setSelection turns into two
            // empty lists.
            setSelection(parseItems(intent.getStringExtra("lesson")), null);
        } else {
            // Only shows zero counts; the lists fill when loadData's replies arrive. refreshLists
            // needs the title views created in initViews.
            refreshLists();
        }
    }

    /**
     * Loads the series list and, when the application has a series, its current selection. Also
     * the error page's retry action.
     */
    @Override
    protected void loadData() {
        MilessonList.request(this, milessonUrl);
        loadSelection();
    }

    /**
     * The application's own series comes with its saved selection (selected_url); any other series
     * (or the own one without that URL) is loaded whole from its item_url, once the list is known.
     */
    private void loadSelection() {
        // Example: opened with milesson_id "12" and a selected_url, with milessonId still "12",
        // the saved selection is requested. After the user chooses "15", the loop below requests
        // series 15's item_url instead.
        if (TextUtils.equals(milessonId, originalMilessonId) && !TextUtils.isEmpty(selectedUrl)) {
            MilessonSelection.request(this, selectedUrl);
            return;
        }
        // Before the series list has arrived this list is empty and nothing is requested;
        // bindMilessons calls back here in the cases it checks. Every entry whose id matches gets
        // its own request.
        for (MilessonList.MilessonEntry entry : milessons) {
            if (TextUtils.equals(entry.id, milessonId)) {
                MilessonItemList.request(this, entry.item_url);
            }
        }
    }

    @Override
    public void onDataLoaded(String action, ResponseWrapper response, String mode) {
        // The action string identifies which request this reply answers; an action matching none
        // of the four branches is ignored.
        if (TextUtils.equals(RequestInfo.Milesson.getOperationType(), action)) {
            bindMilessons((MilessonList) response.data);
        } else if (TextUtils.equals(RequestInfo.MilessonSelected.getOperationType(), action)) {
            MilessonSelection selection = (MilessonSelection) response.data;
            // isCurrent drops a reply for a series the user has left in the meantime, so a late
            // answer cannot overwrite the new series' lists.
            if (selection != null && isCurrent(selection.milesson_id)) {
                keepApplicationId(selection.application_id);
                setSelection(selection.selected_list, selection.unselected_list);
            }
        } else if (TextUtils.equals(RequestInfo.MilessonItem.getOperationType(), action)) {
            MilessonItemList itemList = (MilessonItemList) response.data;
            if (itemList != null && isCurrent(itemList.milesson_id)) {
                // This reply carries the application id as text. parseInt turns a missing or
                // non-numeric value into 0, which keepApplicationId ignores.
                keepApplicationId(parseInt(itemList.application_id));
                // A newly chosen series starts with all of its items, in the server's order.
                setSelection(itemList.list, null);
            }
        } else if (TextUtils.equals(RequestInfo.MilessonUpdate.getOperationType(), action)) {
            // Closes the wait dialog shown by save, whatever the outcome.
            dismissWaitDialog();
            if (TextUtils.equals("SUCC", response.retcode)) {
                Intent data = new Intent();
                data.putExtra("lessonName", lessonName);
                data.putExtra("milessonId", milessonId);
                // The chosen items are serialized in their current order, including any drags.
                data.putExtra("data", new Gson().toJson(selectedItems));
                setResult(RESULT_OK, data);
                finish();
            } else {
                // On failure the screen stays open with its edits, so the user can save again.
                Utils.toast(this, response.description);
            }
        }
    }

    private void bindMilessons(MilessonList list) {
        // A null list changes nothing, including updateUrl, so save keeps refusing.
        if (list == null) {
            return;
        }
        updateUrl = list.update_url;
        keepApplicationId(list.application_id);
        milessons.clear();
        if (list.list != null) {
            milessons.addAll(list.list);
        }
        for (MilessonList.MilessonEntry entry : milessons) {
            // Keeps the returned name in step with the list for the current series; an empty name
            // leaves the previous one in place.
            if (TextUtils.equals(entry.id, milessonId) && !TextUtils.isEmpty(entry.name)) {
                lessonName = entry.name;
            }
        }
        milessonAdapter.notifyDataSetChanged();
        // The application has its own series but no selected_url extra, so its selection could not
        // be requested earlier.
        if (TextUtils.isEmpty(selectedUrl) && !TextUtils.isEmpty(originalMilessonId)) {
            // The extra was missing: the list may name the application's selection URL itself.
            selectedUrl = list.selected_url;
            // Example: if the lesson extra already gave three items and the list has no
            // selected_url, nothing is reloaded and those three items stay. With an empty
            // selection, loadSelection requests the series' full item list instead. This step is
            // skipped once the user has chosen another series.
            if (TextUtils.equals(milessonId, originalMilessonId)
                    && (!TextUtils.isEmpty(selectedUrl) || selectedItems.isEmpty())) {
                loadSelection();
            }
        }
    }

    /**
     * Switches to another series: its selection is reloaded from the server.
     */
    private void chooseMilesson(MilessonList.MilessonEntry entry) {
        // Tapping the current series does nothing, so its edits are kept.
        if (TextUtils.equals(entry.id, milessonId)) {
            return;
        }
        milessonId = entry.id;
        lessonName = entry.name;
        // The lists are emptied at once, so while the reply is pending the old series' items are
        // neither shown nor saved under the new id.
        setSelection(null, null);
        milessonAdapter.notifyDataSetChanged();
        // Returning to the original series when a selected_url is known reloads its saved
        // selection, so edits made before switching away are dropped.
        loadSelection();
    }

    private void setSelection(List<MilessonItemList.MilessonItem> selected,
                              List<MilessonItemList.MilessonItem> unselected) {
        // Copies into the existing list instances; null stands for an empty list.
        selectedItems.clear();
        if (selected != null) {
            selectedItems.addAll(selected);
        }
        unselectedItems.clear();
        if (unselected != null) {
            unselectedItems.addAll(unselected);
        }
        refreshLists();
    }

    private void addItem(int position) {
        // Rejects RecyclerView.NO_POSITION (-1), which a tap during a pending layout can give, as
        // well as stale positions.
        if (position < 0 || position >= unselectedItems.size()) {
            return;
        }
        // The item goes to the end of the chosen list, so it is taught last until it is dragged
        // elsewhere.
        selectedItems.add(unselectedItems.remove(position));
        refreshLists();
    }

    private void removeItem(int position) {
        if (position < 0 || position >= selectedItems.size()) {
            return;
        }
        // The item goes back to the end of the unchosen list, not to its former place.
        unselectedItems.add(selectedItems.remove(position));
        refreshLists();
    }

    private void refreshLists() {
        selectedTitle.setText(getString(R.string.screens_lesson_edit_selected_count, selectedItems.size()));
        unselectedTitle.setText(getString(R.string.screens_lesson_edit_unselected_count, unselectedItems.size()));
        // Full rebinds keep SelectedAdapter's index numbers in step after adds and removes.
        selectedAdapter.notifyDataSetChanged();
        unselectedAdapter.notifyDataSetChanged();
    }

    /**
     * Posts {"data":{"application_id","milesson_id","list":[milesson_item_id…],"total_count"}} to
     * update_url; the reply finishes the screen.
     */
    private void save() {
        // The checks run in this order; the first one that fails shows its message and nothing is
        // sent.
        if (TextUtils.isEmpty(milessonId)) {
            Utils.toast(this, getString(R.string.screens_lesson_edit_choose_series));
            return;
        }
        if (selectedItems.isEmpty()) {
            Utils.toast(this, getString(R.string.screens_lesson_edit_choose_item));
            return;
        }
        if (TextUtils.isEmpty(updateUrl)) {
            Utils.toast(this, getString(R.string.screens_lesson_edit_not_loaded));
            return;
        }
        // The ids follow selectedItems' order, which carries the teaching order.
        JsonArray ids = new JsonArray();
        for (MilessonItemList.MilessonItem item : selectedItems) {
            ids.add(item.milesson_item_id);
        }
        JsonObject data = new JsonObject();
        // This is 0 when no reply has supplied an id.
        data.addProperty("application_id", applicationId);
        // A numeric id is sent as a JSON number, so "12" becomes 12; any other id is sent as a
        // string. Empty ids were already rejected above.
        if (TextUtils.isDigitsOnly(milessonId)) {
            data.addProperty("milesson_id", Long.parseLong(milessonId));
        } else {
            data.addProperty("milesson_id", milessonId);
        }
        data.add("list", ids);
        data.addProperty("total_count", selectedItems.size());
        JsonObject body = new JsonObject();
        body.add("data", data);
        // The update branch of onDataLoaded dismisses this dialog.
        showDefaultWaitDialog();
        MilessonUpdate.request(this, updateUrl, body.toString());
    }

    /**
     * A reply names its series by an int id; 0 means it did not say.
     */
    private boolean isCurrent(int replyMilessonId) {
        // Example: with milessonId "12", a reply naming 12 gives "12", which matches and is kept.
        // A reply naming 7 is dropped, and one naming 0 is kept.
        return replyMilessonId == 0 || TextUtils.equals(String.valueOf(replyMilessonId), milessonId);
    }

    private void keepApplicationId(int id) {
        // A 0 never overwrites an id that is already kept.
        if (id != 0) {
            applicationId = id;
        }
    }

    private static int parseInt(String value) {
        try {
            // Trims first, so " 35 " gives 35; null, empty or non-numeric text gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<MilessonItemList.MilessonItem> parseItems(String json) {
        // Only text whose first non-blank character is [ is parsed; a plain name or a JSON object
        // gives null without a parse attempt.
        if (json == null || !json.trim().startsWith("[")) {
            return null;
        }
        try {
            return new Gson().fromJson(json, new TypeToken<List<MilessonItemList.MilessonItem>>() {
            }.getType());
        } catch (JsonParseException e) {
            // Malformed JSON also gives null instead of failing the screen.
            return null;
        }
    }

    private String durationText(MilessonItemList.MilessonItem item) {
        // Integer division by 60 rounds down, so 150 gives 2 and 59 gives 0. A duration of 0 or
        // less shows nothing.
        return item.duration > 0 ? getString(R.string.screens_lesson_edit_minutes, item.duration / 60) : "";
    }

    private CommonViewHolder inflate(ViewGroup parent, int layout) {
        // Inflated with the parent so the row gets its layout params, but not attached, since
        // RecyclerView attaches rows itself.
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    /**
     * The series strip; the current series is highlighted.
     */
    private class MilessonAdapter extends RecyclerView.Adapter<CommonViewHolder> {
        @NonNull
        @Override
        public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflate(parent, R.layout.item_lesson_edit_milesson);
        }

        @Override
        public void onBindViewHolder(@NonNull final CommonViewHolder holder, int position) {
            MilessonList.MilessonEntry entry = milessons.get(position);
            TextView name = holder.findView(R.id.tv_milesson_name);
            name.setText(entry.name);
            // Compared with the current series on every bind; chooseMilesson's full notify rebinds
            // every row, which moves the highlight.
            boolean current = TextUtils.equals(entry.id, milessonId);
            name.setSelected(current);
            name.setTextColor(current ? 0xFF00B9FF : 0xFF333333);
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time because the bound position may have shifted
                    // since binding; NO_POSITION is ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        chooseMilesson(milessons.get(pos));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return milessons.size();
        }
    }

    /**
     * Chosen items in teaching order: drag by the handle, remove with the button.
     */
    private class SelectedAdapter extends RecyclerView.Adapter<CommonViewHolder> {
        @NonNull
        @Override
        public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final CommonViewHolder holder = inflate(parent, R.layout.item_lesson_edit_selected);
            // Listeners are set once per holder and look up the position only when used, so they
            // stay correct after the holder is recycled.
            holder.findView(R.id.tv_drag).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press on the handle starts the drag at once. Returning false leaves the
                    // event for the view to handle as well.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
            holder.findView(R.id.tv_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // removeItem rejects a -1 position.
                    removeItem(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull CommonViewHolder holder, int position) {
            MilessonItemList.MilessonItem item = selectedItems.get(position);
            ((TextView) holder.findView(R.id.tv_index)).setText(String.valueOf(position + 1));
            ((TextView) holder.findView(R.id.tv_item_name)).setText(item.milesson_item_name);
            ((TextView) holder.findView(R.id.tv_item_duration)).setText(durationText(item));
        }

        @Override
        public int getItemCount() {
            return selectedItems.size();
        }
    }

    /**
     * Items of the series not chosen; the button appends one to the chosen list.
     */
    private class UnselectedAdapter extends RecyclerView.Adapter<CommonViewHolder> {
        @NonNull
        @Override
        public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final CommonViewHolder holder = inflate(parent, R.layout.item_lesson_edit_unselected);
            holder.findView(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // addItem rejects a -1 position.
                    addItem(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull CommonViewHolder holder, int position) {
            MilessonItemList.MilessonItem item = unselectedItems.get(position);
            ((TextView) holder.findView(R.id.tv_item_name)).setText(item.milesson_item_name);
            ((TextView) holder.findView(R.id.tv_item_duration)).setText(durationText(item));
        }

        @Override
        public int getItemCount() {
            return unselectedItems.size();
        }
    }
}
