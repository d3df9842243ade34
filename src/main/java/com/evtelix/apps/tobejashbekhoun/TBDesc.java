/*
 * Builds an about screen in code: an image and four text views placed relative to one another
 * inside a padded RelativeLayout. The four texts come from the native getR method, looked up by
 * the numeric ids given. The typefaces are read from MainActivity's static fields at creation
 * time. The views refer to each other by id in RelativeLayout rules, so each view gets its id
 * before it is added.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TBDesc extends Activity {

    static {
        // Loads the native library when the class is first initialised, before getR can be called;
        // if the library is missing, this throws at that point.
        System.loadLibrary("AudioProcessingCore");
    }
    /**
     * Implemented in native code; returns the string for the id given.
     */
    private native String getR(int id);

    /**
     * Scales dp by the display density and then truncates: 16 dp at density 2.75 gives 44 pixels,
     * and 5 dp at density 1.5 gives 7.5, which becomes 7.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout mRelativeLayout = new RelativeLayout(this);
        mRelativeLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        mRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView imageView = new ImageView(this);
        imageView.setId(R.id.imageView6);
        imageView.setBackgroundResource(R.drawable.about_text);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // versionView is named here before that view is added. RelativeLayout resolves rule ids
        // among its children at layout time, so the order of adding does not matter.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.versionView);
        // Each LEFT/RIGHT rule is paired with its START/END form, so the placement also holds when
        // the layout direction is right-to-left.
        layoutParams.addRule(RelativeLayout.END_OF, R.id.versionView);
        layoutParams.rightMargin = dpToPx(16);
        layoutParams.topMargin = dpToPx(10);
        imageView.setLayoutParams(layoutParams);
        mRelativeLayout.addView(imageView);

        TextView versionText = new TextView(this);
        versionText.setText(getR(836));
        versionText.setTypeface(MainActivity.robotoRegularTypeface);
        versionText.setId(R.id.versionView);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.ABOVE,R.id.myName);
        // The ABOVE rule anchors this view to myName's top, and these margins set its gap from
        // that view and from the left edge.
        layoutParams.leftMargin = dpToPx(16);
        layoutParams.bottomMargin = dpToPx(6);
        layoutParams.rightMargin = dpToPx(5);
        versionText.setLayoutParams(layoutParams);
        mRelativeLayout.addView(versionText);

        TextView myNameText = new TextView(this);
        myNameText.setText(getR(772));
        myNameText.setTypeface(MainActivity.yekanTypeface);
        myNameText.setId(R.id.myName);
        myNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW,R.id.imageView6);
        layoutParams.topMargin = dpToPx(5);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,R.id.imageView6);
        myNameText.setLayoutParams(layoutParams);
        mRelativeLayout.addView(myNameText);

        TextView copyRightText = new TextView(this);
        copyRightText.setText(getR(110));
        copyRightText.setTypeface(MainActivity.yekanTypeface);
        copyRightText.setId(R.id.copyRight);
        copyRightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW,R.id.myName);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,R.id.myName);
        // Pinned to both edges of myName, this view takes exactly myName's width and sits under
        // it.
        layoutParams.addRule(RelativeLayout.ALIGN_END,R.id.myName);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.myName);
        layoutParams.addRule(RelativeLayout.ALIGN_START,R.id.myName);
        copyRightText.setLayoutParams(layoutParams);
        mRelativeLayout.addView(copyRightText);

        TextView myEmailText = new TextView(this);
        myEmailText.setText(getR(345));
        myEmailText.setTypeface(MainActivity.robotoRegularTypeface);
        myEmailText.setId(R.id.myEmail);
        myEmailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.copyRight);
        // Its left edge lines up with versionView, not with the column directly above it.
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT,R.id.versionView);
        layoutParams.addRule(RelativeLayout.ALIGN_START,R.id.versionView);
        layoutParams.topMargin = dpToPx(8);
        layoutParams.bottomMargin = dpToPx(10);
        myEmailText.setLayoutParams(layoutParams);
        mRelativeLayout.addView(myEmailText);

        setContentView(mRelativeLayout);
    }
}
