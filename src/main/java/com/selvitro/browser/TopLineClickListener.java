/*
 * Click listener that hands every click, with its view, straight to the given holder's
 * onTopLineClick.
 */
package com.selvitro.browser;

import android.view.View;

/**
 * Forwards clicks to the holder's onTopLineClick.
 */
final class TopLineClickListener
  implements View.OnClickListener
{
  private final MainMenuAdapter.TopLineViewHolder holder;

  private final void dispatchClick(View view)
  {
    this.holder.onTopLineClick(view);
  }

  public TopLineClickListener(MainMenuAdapter.TopLineViewHolder holder)
  {
    this.holder = holder;
  }

  @Override
  public final void onClick(View view)
  {
    dispatchClick(view);
  }
}
