/*
 * A compound view for editing an IPv4 address as four digit fields, plus an auto-search checkbox,
 * that reports changes through a Listener. Each field accepts only digits whose value stays at or
 * below 255. A text watcher moves focus to the next empty field once an octet is complete and then
 * rebuilds the address. An address is reported only when all four fields are non-empty and it
 * differs from lastIp. setValues and the checkbox handler detach mListener while they rewrite the
 * fields, so the watchers' intermediate updates cause no callbacks, and each net change is
 * reported once afterwards.
 */
package com.jalnerex.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.jalnerex.manager.settings.SettingsModel;

public class IPSelector extends FrameLayout {

    /**
     * onAddressSelected receives a dotted address, or null when a previously reported address is
     * cleared. onAutosearchEnabled receives the new checkbox state.
     */
    public interface Listener {
        void onAddressSelected(String address);
        void onAutosearchEnabled(boolean enabled);
    }

    private Listener mListener;
    /**
     * The four octet fields in left-to-right order, filled from the inflated layout by setup.
     */
    private final EditText[] mEditors = new EditText[4];
    /**
     * The warning shown while auto-search is on. It stays null until the autoSearchWarning
     * attribute or setAutoSearchWarning supplies text.
     */
    private CharSequence mWarningText;
    private TextView mWarningTextView;
    private CheckBox mAutosearchCheckBox;
    /**
     * The last auto-search state applied. setValues compares against it to decide whether
     * onAutosearchEnabled must fire.
     */
    private boolean mWasAutoSearchEnabled;
    /**
     * The last address reported or applied, or null when there is no complete address. It is used
     * to drop duplicate reports.
     */
    private String lastIp;

    public IPSelector(@NonNull Context context) {
        super(context);
        setup(context, null, 0, 0);
    }

    public IPSelector(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0, 0);
    }

    public IPSelector(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs, defStyleAttr, 0);
    }

    public IPSelector(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * A per-field watcher. next is the field that should receive focus, and it is null for the
     * fourth field.
     */
    private class IpTextWatcher implements TextWatcher {
        private EditText next;

        IpTextWatcher(EditText next) {
            this.next = next;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An octet counts as complete at three digits, or at two digits whose value exceeds
            // 25, because any third digit would then pass 255. For example, "26" advances, while
            // "25" stays because "255" is still possible. parseInt sees only digits because of the
            // input filter.
            if (s.length() == 3 || s.length() == 2 && Integer.parseInt(s.toString()) > 25) {
                if (next != null) {
                    // Focus moves only onto an empty field, so correcting an octet does not jump
                    // into one that is already filled.
                    if (next.length() == 0) {
                        next.requestFocus();
                    }
                }
            }
            // This runs on every change, including programmatic setText, so clearing or filling
            // fields also re-evaluates the address.
            onOctetChanged();
        }
    }

    // Accepts only digits and rejects edits that would make the octet exceed 255
    private final InputFilter ipInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // An empty source means a deletion, which passes unchanged. Returning null keeps the
            // proposed edit.
            if (end - start <= 0) {
                return null;
            }
            // A single non-digit rejects the whole insertion, because an empty replacement is
            // returned.
            for (int i = start; i < end; i++) {
                if (!Character.isDigit(source.charAt(i))){
                    return "";
                }
            }
            char[] destChars = dest.toString().toCharArray();
            char[] srcChars = source.toString().toCharArray();

            // Builds the text the field would hold after the edit: dest up to dstart, the inserted
            // slice, then dest after dend. For example, with dest "25", the cursor at the end and
            // "6" inserted, the result is "256", which fails the 255 check below.
            StringBuilder hybridBuilder = new StringBuilder();
            for (int i = 0; i < dstart; i++) {
                hybridBuilder.append(destChars[i]);
            }
            for (int i = start; i < end; i++) {
                hybridBuilder.append(srcChars[i]);
            }
            for (int i = dend; i < destChars.length; i++) {
                hybridBuilder.append(destChars[i]);
            }
            int octet;
            try {
                octet = Integer.parseInt(hybridBuilder.toString());
            } catch (NumberFormatException e) {
                // Too many digits for an int, e.g. a pasted run of ten: far above 255 as well.
                return "";
            }
            if (octet > 255) {
                return "";
            }
            return null;
        }
    };

    private void setup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ip_selector, this, true);

        mEditors[0] = findViewById(R.id.ip_selector_octet1);
        mEditors[1] = findViewById(R.id.ip_selector_octet2);
        mEditors[2] = findViewById(R.id.ip_selector_octet3);
        mEditors[3] = findViewById(R.id.ip_selector_octet4);

        InputFilter filterLength = new InputFilter.LengthFilter(3);
        // ipInputFilter runs before the three-character LengthFilter, and the same array is set on
        // all four fields.
        InputFilter[] filters = new InputFilter[]{ipInputFilter, filterLength};
        for (int i = 0; i < 4; i++) {
            mEditors[i].setFilters(filters);
        }

        // Chains focus from left to right. Each watcher advances to the following field, and the
        // fourth has none.
        mEditors[0].addTextChangedListener(new IpTextWatcher(mEditors[1]));
        mEditors[1].addTextChangedListener(new IpTextWatcher(mEditors[2]));
        mEditors[2].addTextChangedListener(new IpTextWatcher(mEditors[3]));
        mEditors[3].addTextChangedListener(new IpTextWatcher(null));
        
        mAutosearchCheckBox = findViewById(R.id.ip_selector_autosearch);
        // Toggling the checkbox clears every field and disables them (or enables them when
        // unchecked). The listener is detached meanwhile, so the clearing produces no intermediate
        // reports.
        mAutosearchCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Listener savedListener = mListener;
            mListener = null;
            for (int i = 0; i < 4; i++) {
                mEditors[i].setText("");
                mEditors[i].setEnabled(!isChecked);
            }
            // A null address is reported only if lastIp held a complete address before the toggle.
            // The new auto-search state is reported after it.
            boolean mustNotify = lastIp != null;
            lastIp = null;
            mWasAutoSearchEnabled = isChecked;
            mListener = savedListener;
            if (mListener != null) {
                if (mustNotify) {
                    mListener.onAddressSelected(null);
                }
                mListener.onAutosearchEnabled(isChecked);
            }
        });

        mWarningTextView = findViewById(R.id.ip_selector_warning);

        // The warning comes from the autoSearchWarning styleable attribute and, when present, is
        // shown right away whatever the checkbox state. The TypedArray is recycled even if reading
        // fails.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IPSelector, defStyleAttr, defStyleRes);
            try {
                mWarningText = a.getText(R.styleable.IPSelector_autoSearchWarning);
            } finally {
                a.recycle();
            }

            if (mWarningText != null) {
                mWarningTextView.setText(mWarningText);
                mWarningTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onAddressSelected(String address) {
        // Repeating the same complete address reports nothing. address is non-null here because
        // onOctetChanged builds it.
        if (address.equals(lastIp)) {
            return;
        }
        lastIp = address;
        if (mListener != null) {
            mListener.onAddressSelected(address);
        }
    }

    private void onOctetChanged() {
        // Any empty field means the address is incomplete, so nothing is reported.
        for (int i = 0; i < 4; i++) {
            if (mEditors[i].length() == 0) {
                return;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(mEditors[i].getText());
            sb.append('.');
        }
        sb.setLength(sb.length() - 1);
        onAddressSelected(sb.toString());
    }

    public void setValues(String address, boolean isSearchOn) {
        // An address that fails SettingsModel.checkValidIP becomes null, and auto-search being on
        // also forces it to null.
        String newAddress = address == null ? null : (SettingsModel.checkValidIP(address) ? address : null);
        if ((newAddress != null) && isSearchOn) {
            newAddress = null;
        }

        boolean searchModeChanged = (isSearchOn != mWasAutoSearchEnabled);
        // Counts as a change when null turns into non-null or back, or when two non-null addresses
        // differ. If neither this nor the mode differs, the views are left untouched.
        boolean ipAddressChanged = (newAddress == null) != (lastIp == null) ||
                (newAddress != null && !newAddress.equals(lastIp));
        if (!(searchModeChanged || ipAddressChanged)) {
            return;
        }
        // The listener is detached so that setChecked, which may run the checkbox handler, and
        // setText, which runs the watchers, fire no callbacks. After it is restored, each changed
        // aspect is reported once, address first.
        Listener savedListener = mListener;
        mListener = null;
        mAutosearchCheckBox.setChecked(isSearchOn);
        if (isSearchOn) {
            for (int i = 0; i < 4; i++) {
                mEditors[i].setText("");
                mEditors[i].setEnabled(false);
            }
            if (mWarningText != null && mWarningText.length() > 0) {
                mWarningTextView.setVisibility(View.VISIBLE);
                mWarningTextView.setText(mWarningText);
            }
        } else {
            mWarningTextView.setVisibility(View.GONE);
            if (newAddress != null) {
                // Reads split indexes 0 to 3. Here newAddress has passed
                // SettingsModel.checkValidIP.
                String[] octets = newAddress.split("\\.");
                for (int i = 0; i < 4; i++) {
                    mEditors[i].setEnabled(true);
                    mEditors[i].setText(octets[i]);
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    mEditors[i].setEnabled(true);
                    mEditors[i].setText("");
                }
            }
        }
        // These are set after the view updates, overwriting whatever the watchers and the checkbox
        // handler stored during them.
        lastIp = newAddress;
        mWasAutoSearchEnabled = isSearchOn;
        mListener = savedListener;
        if (mListener != null) {
            if (ipAddressChanged) {
                mListener.onAddressSelected(newAddress);
            }
            if (searchModeChanged) {
                mListener.onAutosearchEnabled(isSearchOn);
            }
        }
    }

    public void setAutoSearchWarning(@StringRes int warnTitleId) {
        // The warning is shown at once only when it is non-empty and auto-search was last on.
        // Otherwise it is kept for a later setValues that turns auto-search on.
        mWarningText = getResources().getText(warnTitleId);
        if (mWarningText.length() > 0 && mWasAutoSearchEnabled) {
            mWarningTextView.setText(mWarningText);
            mWarningTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares char by char, returning false on the first length or character mismatch.
     */
    private static boolean contentEquals(Editable e, String s) {
        if (e.length() != s.length()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (e.charAt(i) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls setText only when the text differs, so an unchanged value does not run the watchers.
     */
    private void setOctetText(EditText editText, String value) {
        Editable e = editText.getText();
        if (!contentEquals(e, value)) {
            editText.setText(value);
        }
    }
}
