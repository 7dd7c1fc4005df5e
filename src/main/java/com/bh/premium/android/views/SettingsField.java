/*
 * A labeled editable row: a title TextView and an EditText inflated from settings_field into this
 * RelativeLayout. Every constructor funnels into init, which reads the title, value and input type
 * from the SettingsField attributes and applies thin fonts. It also makes a tap anywhere on the
 * row focus the EditText and open the soft keyboard. setType sets the input type and sizes the
 * field by its type class: number fields are narrow and right-aligned, all others wider and
 * centered. getValue returns the current text.
 */
package com.bh.premium.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bh.premium.android.R;

public class SettingsField extends RelativeLayout {

    private TextView tvTitle;
    private EditText etValue;

    public SettingsField(Context context) {
        super(context);
        // With null attributes, obtainStyledAttributes falls back to defaults. The title and value
        // are then null and the type is plain text.
        init(context, null);
    }

    public SettingsField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingsField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsField, 0, 0);
        final String title = a.getString(R.styleable.SettingsField_fieldTitle);
        final String value = a.getString(R.styleable.SettingsField_fieldValue);
        // When the XML gives no type, the field takes plain text input.
        int initType = a.getInt(R.styleable.SettingsField_fieldType, InputType.TYPE_CLASS_TEXT);
        a.recycle();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = layoutInflater.inflate(R.layout.settings_field, this, true);

        tvTitle = findViewById(R.id.tv_field_title);
        // The listener is attached before etValue is looked up. The null check covers only that
        // window; by the time a user can tap, the field is set.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etValue != null) {
                    // Posting runs this after the current click finishes. showSoftInput then opens
                    // the keyboard for the newly focused EditText, with no extra flags.
                    etValue.post(new Runnable() {
                        public void run() {
                            etValue.requestFocusFromTouch();
                            InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.showSoftInput(etValue, 0);
                        }
                    });
                }
            }
        });
        tvTitle.setText(title);

        etValue = findViewById(R.id.et_field_value);
        etValue.setInputType(initType);
        etValue.setText(value);
        // Runs after the explicit setInputType above and sets it again, flags included (number
        // with decimals, text password), with the width and gravity of the type's class.
        setType(initType);

        Typeface roboto_thin = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Thin.ttf");
        etValue.setTypeface(roboto_thin);

        Typeface lato_thin = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Thin.ttf");
        tvTitle.setTypeface(lato_thin);
    }

    /**
     * Set the text to show on the Cell
     */
    @SuppressWarnings("unused")
    public void setTitle(CharSequence value) {
        tvTitle.setText(value);
    }


    /**
     * Set the text to show on the Cell
     */
    @SuppressWarnings("unused")
    public void setValue(CharSequence value) {
        etValue.setText(value);
    }


    /**
     * Set the input type of the field
     * Also resize the expected with of the data
     */
    public void setType(int type) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        // Only the class bits pick the branch; the variation and flag bits still reach
        // setInputType. For example, TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL counts as a
        // number.
        switch (type & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
                etValue.setInputType(type);
                // If the input type is a number, we asume that we do not exepcect to screen as wide.
                etValue.setWidth((int) (50*scale + 0.5f));
                etValue.setGravity(Gravity.RIGHT);
                break;
            case InputType.TYPE_CLASS_TEXT:
            // Any class other than number, such as phone or datetime, gets the text width and
            // centered gravity.
            default:
                etValue.setInputType(type);
                // Widths are dp converted to pixels with rounding. At density 2, 150 dp becomes
                // 300 px, and the number case's 50 dp becomes 100 px.
                etValue.setWidth((int) (150*scale + 0.5f));
                etValue.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Returns the text currently in the field, including anything typed since the last setValue.
     */
    public String getValue () {
        return etValue.getText().toString();
    }
}
