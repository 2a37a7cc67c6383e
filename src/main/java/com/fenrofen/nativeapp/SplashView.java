/*
 * Builds a full-window view on the brand background: a centered column of logo, wordmark, slogan,
 * a 0 to 100 progress bar, an error text and a retry button. loading and error switch which of the
 * bar or the error-plus-retry pair is visible. Both make the splash itself visible again. Nothing
 * in the class hides the splash, so callers do that with setVisibility. Until one of the two is
 * called, all three status views show.
 */
package com.fenrofen.nativeapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Covers the window on the brand background with the logo, wordmark and slogan, and below them
 * either the load progress or the load error with a retry button.
 */
final class SplashView extends FrameLayout {
  final ProgressBar progress;
  final TextView error;
  final Button retry;

  /**
   * onRetry runs on each tap of the retry button; the class reloads nothing itself.
   */
  SplashView(Context context, Runnable onRetry) {
    super(context);
    setBackgroundColor(context.getColor(R.color.brand_background));
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER);
    int margin = dp(24);
    column.setPadding(margin, margin, margin, margin);
    addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    ImageView logo = new ImageView(context);
    logo.setImageResource(R.drawable.splash_logo);
    // The logo is either scaled to fit inside its box or shown at its own size.
    logo.setScaleType(BuildConfig.CONTAIN_SPLASH_LOGO ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER);
    // With containment the logo gets zero height and weight 1, so it fills whatever height the
    // text, bar and button leave.
    column.addView(logo, BuildConfig.CONTAIN_SPLASH_LOGO
        ? new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        : new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

    TextView wordmark = text(context, R.string.company_name, 32);
    if (BuildConfig.FIT_SPLASH_WORDMARK) {
      wordmark.setSingleLine(true);
      // Shrinks the text in 1 sp steps from 32 down to 12 sp until the single line fits; the fixed
      // 48 dp height below gives it a bounded box.
      wordmark.setAutoSizeTextTypeUniformWithConfiguration(12, 32, 1, TypedValue.COMPLEX_UNIT_SP);
    }
    column.addView(wordmark, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
    column.addView(text(context, R.string.slogan, 16));

    int accent = context.getColor(R.color.brand_accent);
    progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    // With a maximum of 100, setProgress takes a percentage; ProgressBar clamps values outside 0
    // to 100.
    progress.setMax(100);
    progress.setProgressTintList(ColorStateList.valueOf(accent));
    column.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    error = text(context, R.string.load_error, 16);
    column.addView(error);
    retry = new Button(context);
    retry.setText(R.string.retry);
    retry.setBackgroundTintList(ColorStateList.valueOf(accent));
    retry.setOnClickListener(view -> onRetry.run());
    column.addView(retry, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
  }

  private TextView text(Context context, int text, int size) {
    TextView view = new TextView(context);
    view.setText(text);
    view.setTextColor(Color.WHITE);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  void loading() {
    show(false);
  }

  void setProgress(int value) {
    progress.setProgress(value);
  }

  void error() {
    show(true);
  }

  private void show(boolean failed) {
    // Making the splash visible first means that calling loading or error after the page was
    // revealed covers it again.
    setVisibility(View.VISIBLE);
    progress.setVisibility(failed ? View.GONE : View.VISIBLE);
    error.setVisibility(failed ? View.VISIBLE : View.GONE);
    retry.setVisibility(failed ? View.VISIBLE : View.GONE);
  }
}
