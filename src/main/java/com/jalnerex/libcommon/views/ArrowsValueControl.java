/*
 * Builds a compound control in a FrameLayout, with two image buttons pinned to the left and right
 * edges around a label at the top and a value at the bottom. Each constructor funnels into setup,
 * which creates the children, styles them, places them with an 8dp margin, and then applies the
 * optional labelText and valueText XML attributes. Arrow taps are forwarded to Runnables held in
 * fields that the two listener setters fill. The value text can be changed later through
 * setValueText.
 */
package com.jalnerex.libcommon.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerex.libcommon.R;

public class ArrowsValueControl extends FrameLayout {
  public ArrowsValueControl(Context context) {
    super(context);
    setup(context, null, 0, 0);
  }

  public ArrowsValueControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context, attrs, 0, 0);
  }

  public ArrowsValueControl(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setup(context, attrs, defStyleAttr, 0);
  }

  public ArrowsValueControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setup(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Centers the arrow vertically against the given edge. The vertical margin keeps it off the top
   * and bottom, and the horizontal padding enlarges the tap area. This reads mBaseMargin, so it
   * must run after setup computes that value.
   */
  private void addArrow(ImageView arrowView, int gravity) {
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | gravity);
    layoutParams.setMargins(0, mBaseMargin, 0, mBaseMargin);
    arrowView.setPadding(mBaseMargin, 0, mBaseMargin, 0);
    addView(arrowView, layoutParams);
  }

  private void addTextView(TextView textView, int gravity){
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | gravity);
    layoutParams.setMargins(mBaseMargin, 0, mBaseMargin, 0);
    addView(textView, layoutParams);
  }

  private void setup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    ImageButton leftArrow = new ImageButton(context, attrs, defStyleAttr, defStyleRes);
    ImageButton rightArrow = new ImageButton(context, attrs, defStyleAttr, defStyleRes);
    TextView labelView = new TextView(context, attrs, defStyleAttr, defStyleRes);
    mValueView = new TextView(context, attrs, defStyleAttr, defStyleRes);
    Resources resources = getResources();
    // Converts 8dp to pixels for the current density, truncating toward zero; for example a
    // density of 1.5 gives 12px and 2.625 gives 21px (8 × 2.625 = 21). It is computed before the
    // add calls below, which read it.
    mBaseMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.f, resources.getDisplayMetrics());
    leftArrow.setImageResource(R.drawable.button_left_arrow);
    rightArrow.setImageResource(R.drawable.button_right_arrow);
    labelView.setTextColor(resources.getColor(R.color.ast_primary_text));
    mValueView.setTextColor(resources.getColor(R.color.ast_red));
    labelView.setSingleLine();
    mValueView.setSingleLine();
    // The listener field is read at click time, so a null listener makes the tap do nothing, and a
    // listener set after construction still takes effect.
    leftArrow.setOnClickListener(v -> {
      if(null != mOnLeftArrowClickListener)
        mOnLeftArrowClickListener.run();
    });
    rightArrow.setOnClickListener(v -> {
      if(null != mOnRightArrowClickListener)
        mOnRightArrowClickListener.run();
    });
    // Arrows are added before the texts, so in the FrameLayout drawing order the texts draw above
    // the arrows wherever they overlap.
    addArrow(leftArrow, Gravity.LEFT);
    addArrow(rightArrow, Gravity.RIGHT);
    addTextView(labelView, Gravity.TOP);
    addTextView(mValueView, Gravity.BOTTOM);
    String labelText = null;
    String textValue = null;
    if(null != attrs){
      TypedArray typedArray = null;
      try{
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArrowsValueControl, defStyleAttr, defStyleRes);
        labelText = typedArray.getString(R.styleable.ArrowsValueControl_labelText);
        textValue = typedArray.getString(R.styleable.ArrowsValueControl_valueText);
      }finally{
        if(null != typedArray)
          typedArray.recycle();
      }
    }
    // A missing attribute, or construction without attrs, leaves the text unset rather than
    // clearing it.
    if(null != labelText) labelView.setText(labelText);
    if(null != textValue) mValueView.setText(textValue);
  }

  public void setOnLeftArrowClickListener(Runnable onLeftArrowClickListener){
    mOnLeftArrowClickListener = onLeftArrowClickListener;
  }

  public void setOnRightArrowClickListener(Runnable onRightArrowClickListener) {
    mOnRightArrowClickListener = onRightArrowClickListener;
  }

  public void setValueText(String text){
    mValueView.setText(text);
  }

  private Runnable mOnLeftArrowClickListener;
  private Runnable mOnRightArrowClickListener;
  private TextView mValueView;
  private int mBaseMargin;
}
