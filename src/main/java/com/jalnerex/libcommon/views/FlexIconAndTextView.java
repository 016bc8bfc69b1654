/*
 * Shows an icon followed by a label and a value in one of two arrangements. Expanded puts all
 * three in one horizontal row, while collapsed stacks the label over the value in a vertical
 * column beside the icon. Every constructor calls setup, which creates the children, reads
 * labelText, valueText, iconResource and expanded (default true) from XML, and builds the layout
 * through setRowExpanded. That method owns mExpanded and rebuilds both LinearLayouts on each real
 * change, moving the same label and value views between them. As a result, text and colors set
 * through the setters survive a switch.
 */
package com.jalnerex.libcommon.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnerex.libcommon.R;

public class FlexIconAndTextView extends FrameLayout {
  public FlexIconAndTextView(Context context) {
    super(context);
    setup(context, null, 0, 0);
  }

  public FlexIconAndTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context, attrs, 0, 0);
  }

  public FlexIconAndTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setup(context, attrs, defStyleAttr, 0);
  }

  public FlexIconAndTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setup(context, attrs, defStyleAttr, defStyleRes);
  }
  
  private void setup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
    mImageView = new ImageView(context,attrs,defStyleAttr,defStyleRes);
    mLabelView = new TextView(context, attrs, defStyleAttr, defStyleRes);
    mValueView = new TextView(context, attrs, defStyleAttr, defStyleRes);
    // mRowLayout is the only direct child of this frame; mTextLayout sits inside it only in the
    // collapsed arrangement.
    mRowLayout = new LinearLayout(context, attrs, defStyleAttr, defStyleRes);
    mTextLayout = new LinearLayout(context, attrs, defStyleAttr, defStyleRes);
    mRowLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    mRowLayout.setOrientation(LinearLayout.HORIZONTAL);
    mTextLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    mTextLayout.setOrientation(LinearLayout.VERTICAL);
    Resources resources = getResources();
    mLabelView.setTextColor(resources.getColor(R.color.ast_primary_text));
    mValueView.setTextColor(resources.getColor(R.color.ast_primary_text));
    mValueView.setTypeface(Typeface.DEFAULT_BOLD);
    boolean expanded = true;
    String labelText = null;
    String valueText = null;
    Drawable iconResource = null;
    if(null != attrs){
      TypedArray typedArray = null;
      try{
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlexIconAndTextView, defStyleAttr, defStyleRes);
        labelText = typedArray.getString(R.styleable.FlexIconAndTextView_labelText);
        valueText = typedArray.getString(R.styleable.FlexIconAndTextView_valueText);
        iconResource = typedArray.getDrawable(R.styleable.FlexIconAndTextView_iconResource);
        // A missing expanded attribute, like construction without attrs, keeps the horizontal row
        // arrangement.
        expanded = typedArray.getBoolean(R.styleable.FlexIconAndTextView_expanded, true);
      }finally {
        if(null != typedArray){
          typedArray.recycle();
        }
      }
    }
    if(null != labelText) mLabelView.setText(labelText);
    if(null != valueText) mValueView.setText(valueText);
    if(null != iconResource) mImageView.setImageDrawable(iconResource);
    addView(mRowLayout);
    // Force the first setRowExpanded call to build the layout
    mExpanded = !expanded;
    setRowExpanded(expanded);
  }
  
  public void setRowExpanded(boolean expanded){
    // Calls with the current state do nothing; mExpanded is updated only at the end, after the
    // rebuild.
    if(mExpanded == expanded) return;
    // Both containers are cleared before re-adding because a view can have only one parent; adding
    // the label or value while it still sits in the other layout would throw.
    mTextLayout.removeAllViews();
    mRowLayout.removeAllViews();
    // Recomputed on each rebuild as 8dp in pixels, truncated, e.g. 16px at density 2.
    final int baseMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.f, getResources().getDisplayMetrics());
    // The icon fills the row height, and its 8dp right margin keeps a gap before the text that
    // follows.
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
    iconParams.setMargins(0, baseMargin, baseMargin, baseMargin);
    mRowLayout.addView(mImageView, iconParams);
    if(expanded){
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      labelParams.setMargins(0, baseMargin, baseMargin, baseMargin);
      mRowLayout.addView(mLabelView, labelParams);
      LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // The trailing value gets a double right margin, 16px at density 2, which matches the end
      // gap the collapsed column gets from textLayoutParams.
      valueParams.setMargins(0, baseMargin, baseMargin * 2, baseMargin);
      mRowLayout.addView(mValueView, valueParams);
      mTextLayout.setVisibility(GONE);
    }else{
      LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // The label takes only a top margin and the value only a bottom one, so the pair sits close
      // together while spaced from the row edges.
      labelParams.setMargins(0, baseMargin, 0, 0);
      mTextLayout.addView(mLabelView, labelParams);
      LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      valueParams.setMargins(0, 0, 0, baseMargin);
      mTextLayout.addView(mValueView, valueParams);
      mTextLayout.setVisibility(VISIBLE);
      LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      textLayoutParams.setMargins(0, 0, baseMargin * 2, 0);
      mRowLayout.addView(mTextLayout, textLayoutParams);
    }
    mExpanded = expanded;
  }

  public void setLabelTextColor(int color){
    mLabelView.setTextColor(color);
  }

  public void setValueTextColor(int color){
    mValueView.setTextColor(color);
  }

  public void setValueText(CharSequence text){
    mValueView.setText(text);
  }

  private ImageView mImageView;
  private TextView mLabelView;
  private TextView mValueView;
  private LinearLayout mRowLayout;
  private LinearLayout mTextLayout;
  private boolean mExpanded;

  private static final int WRAP = LayoutParams.WRAP_CONTENT;
  private static final int MATCH = LayoutParams.MATCH_PARENT;
}
