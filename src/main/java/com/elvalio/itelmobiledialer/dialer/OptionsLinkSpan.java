/*
 * A clickable text span on the options screen that opens its URL with whatever app handles a view
 * intent.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

final class OptionsLinkSpan extends ClickableSpan {
  private final String url;
  private final Options options;

  OptionsLinkSpan(Options options, String url) {
    super();
    this.options = options;
    this.url = url;
  }

  @Override
  public final void updateDrawState(TextPaint ds) {
    super.updateDrawState(ds);
    // The underline is turned off after the default link styling is applied, so the link keeps its
    // colour but loses the underline.
    ds.setUnderlineText(false);
  }

  @Override
  public void onClick(View widget) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      options.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
