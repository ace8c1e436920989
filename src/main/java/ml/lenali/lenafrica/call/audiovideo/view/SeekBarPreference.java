/*
 * Stores an int preference that a seek bar edits: the maximum comes from the XML attributes, and
 * the value is read or defaulted when the preference attaches. Each bind pushes the maximum and
 * the value into the bar. Only the end of a drag writes back, through setValue, which persists the
 * value and rebinds.
 */
package ml.lenali.lenafrica.call.audiovideo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import ml.lenali.lenafrica.R;

/**
 * A preference kept as an int and changed with a seek bar from 0 to android:max. The value is
 * written when the user lets go of the bar.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int maxValue;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Falls back to 100 when the XML sets no max.
        maxValue = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.preference_seekbar, parent, false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(R.id.preference_seekbar);
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, 0 if it cannot be; onSetInitialValue receives it
        // boxed as an Integer.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore the current field, 0 on first use, is the fallback when nothing is stored.
        // Otherwise the XML default is taken and written at once, so the next start finds it
        // stored.
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restorePersistedValue) {
            persistInt(value);
        }
    }

    public void setValue(int newValue) {
        // The same value, or a veto from a change listener, leaves the value and storage
        // untouched. notifyChanged makes the list rebind, and onBindView then sets the bar's
        // progress to the new value.
        if (newValue != value && callChangeListener(newValue)) {
            value = newValue;
            persistInt(newValue);
            notifyChanged();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setValue(seekBar.getProgress());
    }
}
