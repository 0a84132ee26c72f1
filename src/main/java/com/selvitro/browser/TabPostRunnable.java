package com.selvitro.browser;

/**
 * Passes the given tab to MainActivity.focusTabView when run; tab must be a Tab.
 */
final class TabPostRunnable
  implements Runnable
{
  private final Object tab;

  private final void dispatchRun()
  {
    MainActivity.focusTabView((Tab)this.tab);
  }

  public TabPostRunnable(Object tab)
  {
    this.tab = tab;
  }

  @Override
  public final void run()
  {
    dispatchRun();
  }
}
