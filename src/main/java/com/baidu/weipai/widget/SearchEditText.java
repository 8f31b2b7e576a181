/*
 * Composite search bar: it inflates a layout that holds a clear icon, an autocomplete text field,
 * a search button and a location button, then forwards their events to listeners that callers set
 * later. Each inner listener is attached once in initViews and reads the matching field when the
 * event fires, so the setters can be called at any time and can pass null to stop forwarding. The
 * clear icon's visibility follows the field's text, while the text, the suggestions and the
 * location label go through the public accessors.
 */
package com.baidu.weipai.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.weipai.R;

public class SearchEditText extends RelativeLayout {
    private ImageView deleteText;
    private AutoCompleteTextView searchEdit;
    private Button searchButton;
    private Button setLocationButton;
    private View.OnClickListener onSearchButtonClick;
    private View.OnClickListener onSetLocationButtonClick;
    private TextWatcher searchEditTextWatcher;
    private TextView.OnEditorActionListener searchEditEditorActionListener;
    private Context mContext;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // inflateView must run before initViews, because findViewById only finds the children once
        // the layout is attached to this view.
        inflateView();
        initViews();
    }

    private void inflateView() {
        final LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root adds the layout's views directly as children of this
        // RelativeLayout.
        inflater.inflate(R.layout.search_edit_text, this);
    }

    private void initViews() {
        deleteText = (ImageView) findViewById(R.id.delete_text_icon);
        searchEdit = (AutoCompleteTextView) findViewById(R.id.search_edit);
        searchButton = (Button) findViewById(R.id.search_btn);
        setLocationButton = (Button) findViewById(R.id.set_location_btn);

        // Clearing the text triggers afterTextChanged below, which then hides this icon.
        deleteText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        // The caller's watcher is wrapped instead of attached directly, so the clear icon logic
        // runs even when no external watcher is set.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                if(searchEditTextWatcher != null) {
                    searchEditTextWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                if(searchEditTextWatcher != null) {
                    searchEditTextWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon shows only while there is text: typing "a" makes it visible and
                // deleting it sets GONE again. The initial visibility comes from the layout, since
                // this runs only on a change.
                if(s.length() == 0) {
                    deleteText.setVisibility(GONE);
                } else {
                    deleteText.setVisibility(VISIBLE);
                }
                if(searchEditTextWatcher != null) {
                    searchEditTextWatcher.afterTextChanged(s);
                }
            }
        });

        // When a caller listener is set, its return value decides whether the action is consumed.
        // Otherwise false is returned for search, Enter and every other action, which leaves the
        // event to default handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(searchEditEditorActionListener != null) {
                    return searchEditEditorActionListener.onEditorAction(v, actionId, event);
                } else {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        return false;
                    }
                    return false;
                }
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onSearchButtonClick != null) {
                    onSearchButtonClick.onClick(v);
                }
            }
        });

        setLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onSetLocationButtonClick != null) {
                    onSetLocationButtonClick.onClick(v);
                }
            }
        });
    }

    /**
     * 搜索按钮监听
     * @param listener
     */
    public void setSearchButtonListener(View.OnClickListener listener) {
        this.onSearchButtonClick = listener;
    }

    /**
     * 地址按钮监听
     * @param listener
     */
    public void setSetLocationButtonListener(View.OnClickListener listener) {
        this.onSetLocationButtonClick = listener;
    }

    /**
     * 搜索输入框文字变化监听
     * @param watcher
     */
    public void setSearchEditTextChangedListener(TextWatcher watcher) {
        this.searchEditTextWatcher = watcher;
    }

    /**
     * 搜索输入框按钮监听
     * @param listener
     */
    public void setSearchEditEditorActionListener(TextView.OnEditorActionListener listener) {
        this.searchEditEditorActionListener = listener;
    }

    /**
     * 设置搜索框文字
     * @param text
     */
    public void setSearchEditText(String text) {
        searchEdit.setText(text);
    }

    /**
     * 获取搜索框文字
     * @return
     */
    public String getSearchEditText() {
        return searchEdit.getText().toString();
    }

    /**
     * 设置地址栏文字
     * @param text
     */
    public void setLocationButtonText(String text) {
        setLocationButton.setText(text);
    }

    /**
     * 获取地址栏文字
     * @return
     */
    public String getLocationButtonText() {
        return setLocationButton.getText().toString();
    }

    /**
     * 搜索栏的高度
     * @return
     */
    public int getSearchEditTextHeight() {
        // Reads the view with id top inside the inflated layout; its height is 0 until a layout
        // pass has run.
        final RelativeLayout top = (RelativeLayout) findViewById(R.id.top);
        return top.getHeight();
    }

    /**
     * 输入提示的adapter
     * @param adapter
     */
    public void setSearchEditSuggestAdapter(ArrayAdapter<String> adapter) {
        // The field shows entries from this adapter as suggestions while the user types.
        searchEdit.setAdapter(adapter);
    }
}
