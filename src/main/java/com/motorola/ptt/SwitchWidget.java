/*
 * Runs a home-screen widget that toggles the NdmAccount enabled flag and shows an off, on or
 * waiting layout. A click opens MainActivity when no account exists, the last login attempt failed
 * or mandatory permissions are missing; otherwise it flips the static mStatus. Turning on enters
 * WAIT, posts a 30-second timeout and subscribes the handler to dispatch service-state changes.
 * The first message of either kind unsubscribes the handler; a state change cancels the timeout
 * and sets ON or OFF from the reported state. Every change ends in updateWidget, which rebuilds
 * the layout and its click intent for all instances.
 */
package com.motorola.ptt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.frameworks.dispatch.DispatchManager;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;

/**
 * SwitchWidget class
 */
public final class SwitchWidget extends AppWidgetProvider {
  /**
   * OFF, ON and WAIT are 0, 1 and 2. updateWidget shows the wait layout for any value other than
   * OFF or ON.
   */
  public static final int STATUS_ON = 1;
  public static final int STATUS_OFF = STATUS_ON - 1;
  public static final int STATUS_WAIT = STATUS_ON + 1;

  private static final int LOGIN_TIMEOUT = 100;
  private static final int SERVICE_STATE_CHANGED = 101;
  public static final String TAG = "SwitchWidget";
  public static final String SWITCHWIDGET_ACTION_CLICK = "com.motorola.ptt.ACTION_SWITCHWIDGET_CLICK";
  public static final String SWITCHWIDGET_ACTION_STATUSCHANGE = "com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE";

  /**
   * Static, so every provider instance reads and writes the same state.
   */
  private static int mStatus = STATUS_OFF;

  private final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Whichever message arrives first ends the subscription, so later state changes no longer
      // reach this handler.
      MainApp.getInstance().getIpDispatch()
          .unregisterForDispatchServiceStateChanged(this);

      // WAIT is left before the switch runs, so a timeout already shows OFF before setDisabled
      // runs.
      if (mStatus == STATUS_WAIT) {
        mStatus = STATUS_OFF;
        updateWidget(MainApp.getInstance());
      }

      switch (msg.what) {
        case LOGIN_TIMEOUT:
          Toast.makeText(MainApp.getInstance(),
              R.string.switch_widget_timeout_info, Toast.LENGTH_SHORT).show();
          // A timed-out login also clears the enabled flag.
          setDisabled(MainApp.getInstance());
          break;

        case SERVICE_STATE_CHANGED:
          // A state change inside the 30 seconds cancels the pending timeout.
          removeMessages(LOGIN_TIMEOUT);

          AsyncResult ar = (AsyncResult) msg.obj;
          // A null result returns after the widget has already left WAIT.
          if (ar == null)
            return;

          DispatchServiceState state = (DispatchServiceState) ar.result;

          int mTechnologyType = state.getDispatchTechnology();
          boolean shouldForceIden = MainApp.getInstance()
              .shouldForceOutgoingOmicronCalls();

          // Every state other than in-service shows OFF.
          mStatus = (state.getState() == DispatchServiceState.STATE_IN_SERVICE) ? STATUS_ON
              : STATUS_OFF;
          updateWidget(MainApp.getInstance());

          // Login failure of the active dispatch technology
          if (((shouldForceIden && mTechnologyType == DispatchManager.DISPATCH_TECHNOLOGY_OMICRON)
              || (!shouldForceIden && mTechnologyType == DispatchManager.DISPATCH_TECHNOLOGY_NDM))
              && state.getState() == DispatchServiceState.STATE_OUT_OF_SERVICE
              && state.getOutOfServiceReason() == DispatchServiceState.REASON_NOT_AUTHORIZED) {

            Toast.makeText(MainApp.getInstance(),
                R.string.login_activity_loginfail_text_pwonly, Toast.LENGTH_SHORT)
                .show();
          }

          break;

        default:
          break;
      }
    }
  };

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    OLog.v(TAG, "onUpdate");
    // Each system update re-reads the status from dispatch instead of trusting the static value.
    mStatus = getMainServiceStatus();
    updateWidget(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    if (action.equals(SWITCHWIDGET_ACTION_CLICK)) {
      OLog.v(TAG, "onReceive.Click");
      int ndmExist = NdmAccount.getCurrentNdmAccount() != null ? 1 : 0;
      // Any one of the three conditions opens the app instead of toggling.
      if (ndmExist == 0 || hasWrongCredential(context)
          || !PermissionManager.hasMandatoryPermissions(context))
      {
        Intent mIntent = new Intent(context, MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
      } else {
        // Clicks during WAIT change nothing, though the press is still logged.
        switch (mStatus) {
          case STATUS_OFF:
            setEnabled(context);
            break;

          case STATUS_ON:
            setDisabled(context);
            break;

          case SwitchWidget.STATUS_WAIT:
          default:
            break;
        }

        AnalyticsWrapper.logWidgetPressed();
      }
    } else if (action.equals(SWITCHWIDGET_ACTION_STATUSCHANGE)) {
      OLog.v(TAG, "onReceive.change");
      // This broadcast makes the widget re-read the dispatch state.
      mStatus = getMainServiceStatus();
      updateWidget(context);
    }
  }

  private void setEnabled(Context context) {
    NdmAccount.setNdmEnabled(true);

    mStatus = STATUS_WAIT;
    updateWidget(context);

    // The timeout is 30000 ms.
    mHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 30000);
    MainApp.getInstance().getIpDispatch()
        .registerForDispatchServiceStateChanged(mHandler,
            SERVICE_STATE_CHANGED, null);
  }

  @Override
  public void onEnabled(Context context) {
    AnalyticsWrapper.logWidgetUsed();
  }

  private void setDisabled(Context context) {
    NdmAccount.setNdmEnabled(false);
    mStatus = STATUS_OFF;
    updateWidget(context);
  }

  private boolean hasWrongCredential(Context context) {
    SharedPreferences mSharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(context);

    // A stored attempt status of 2 counts as wrong credentials; a missing key reads as 0.
    return mSharedPreferences.getInt(
        "preference_login_attempt_status", 0) == 2;
  }

  private int getMainServiceStatus() {
    Dispatch dispatch = MainApp.getInstance().getIpDispatch();

    // A missing dispatch object counts as offline.
    boolean isOnline = (dispatch != null && dispatch
        .getDispatchServiceState().getState() == DispatchServiceState.STATE_IN_SERVICE) ? true
        : false;
    return (isOnline) ? STATUS_ON : STATUS_OFF;
  }

  private void updateWidget(Context context) {
    OLog.v(TAG, "updateWidget");
    int layout = 0;
    switch (mStatus) {
      case STATUS_OFF:
        layout = com.motorola.ptt.R.layout.switch_widget_layout_off;
        break;

      case SwitchWidget.STATUS_ON:
        layout = com.motorola.ptt.R.layout.switch_widget_layout_on;
        break;

      case SwitchWidget.STATUS_WAIT:
      default:
        layout = com.motorola.ptt.R.layout.switch_widget_layout_wait;
        break;
    }

    RemoteViews views = new RemoteViews(context.getPackageName(), layout);

    Intent intent = new Intent(SWITCHWIDGET_ACTION_CLICK);
    intent.setClass(context, SwitchWidget.class);
    // Request code 0 and flags 0 give the same PendingIntent on every update.
    PendingIntent pendingSwitch = PendingIntent.getBroadcast(context, 0,
        intent, 0);

    views.setOnClickPendingIntent(R.id.widgetly, pendingSwitch);

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName componentName = new ComponentName(context, this.getClass());
    // Applies the same views to every instance of this provider.
    appWidgetManager.updateAppWidget(componentName, views);
  }
}
