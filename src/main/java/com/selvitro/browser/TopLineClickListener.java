package com.selvitro.browser;

import android.view.View;

/**
 * Forwards clicks to onTopLineClick; holder must be a MainMenuAdapter.TopLineViewHolder.
 */
final class TopLineClickListener
  implements View.OnClickListener
{
  private final Object holder;

  private final void dispatchClick(View view)
  {
    ((MainMenuAdapter.TopLineViewHolder)this.holder).onTopLineClick(view);
  }

  public TopLineClickListener(Object holder)
  {
    this.holder = holder;
  }

  @Override
  public final void onClick(View view)
  {
    dispatchClick(view);
  }
}
