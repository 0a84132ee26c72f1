package com.selvitro.browser;

/**
 * Passes the given tab to MainActivity.focusTabView when run.
 */
final class TabPostRunnable
  implements Runnable
{
  private final Tab tab;

  private final void dispatchRun()
  {
    MainActivity.focusTabView(this.tab);
  }

  public TabPostRunnable(Tab tab)
  {
    this.tab = tab;
  }

  @Override
  public final void run()
  {
    dispatchRun();
  }
}
