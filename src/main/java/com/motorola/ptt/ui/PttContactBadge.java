/*
 * A QuickContactBadge that draws its image as an anti-aliased circle and changes what a click
 * does. assignContact stores the address that onClick later reads, so it must be called first. For
 * a crowd address a click opens the conversation screen with the member list. For any other
 * address the contact popup opens only with contacts permission and when no call to that address
 * is connecting or talking. The optional post-click listener runs after every click.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;

public final class PttContactBadge extends QuickContactBadge {
  private static final String TAG = "PttContactBadge";
  private String mAddress = null;
  /**
   * When false (the default), setPressed ignores every call, so the badge never looks pressed;
   * when true, it ignores presses only while the parent is pressed.
   */
  private boolean mDontPressWithParent = false;
  /**
   * Circular copy of the last image set; onDraw paints only this, so nothing is drawn until an
   * image is set.
   */
  private RoundedBitmapDrawable mRoundedBitmapDrawable;

  /**
   * Optional callback for click
   */
  private OnPostClickListener mOnPostClickEvent;

  public PttContactBadge(Context context) {
    super(context);
  }

  public PttContactBadge(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
  }

  public PttContactBadge(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public interface OnPostClickListener {
    void onPostClick();
  }

  public void setOnPostClickEvent(OnPostClickListener listener) {
    mOnPostClickEvent = listener;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    // Null and non-bitmap drawables are dropped, and the previous image stays in place.
    if (drawable instanceof BitmapDrawable) {
      setRoundedBitmap(((BitmapDrawable) drawable).getBitmap());
    }
  }

  @Override
  public void setImageResource(int resId) {
    final Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
    setRoundedBitmap(source);
  }

  private void setRoundedBitmap(Bitmap source) {
    // Every image is rebuilt as a circular, anti-aliased drawable, and invalidate makes onDraw
    // paint the new one.
    mRoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), source);
    mRoundedBitmapDrawable.setCircular(true);
    mRoundedBitmapDrawable.setAntiAlias(true);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mRoundedBitmapDrawable != null) {
      // Bounds are recomputed on every draw to fit inside the padding; a 48x48 view with 4 px
      // padding on all sides gets the square from (4,4) to (44,44).
      mRoundedBitmapDrawable.setBounds(getPaddingStart(), getPaddingTop(),
              getWidth() - getPaddingEnd(),
              getHeight() - getPaddingBottom());
      mRoundedBitmapDrawable.draw(canvas);
    }
  }

  @Override
  public void setAlpha(int alpha) {
    if (mRoundedBitmapDrawable != null) {
      mRoundedBitmapDrawable.setAlpha(alpha);
    }
    // Invalidated even with no drawable yet, so the call is always followed by a redraw.
    invalidate();
  }

  @Override
  public void setAlpha(float alpha) {
    if (mRoundedBitmapDrawable != null) {
      // Maps the 0..1 float onto the drawable's 0..255 range; 0.5 gives 127.5, truncated to 127.
      mRoundedBitmapDrawable.setAlpha((int) (alpha * 255));
    }
    invalidate();
  }

  public void setDontPressWithParent(boolean value) {
    mDontPressWithParent = value;
  }

  @Override
  public void setPressed(boolean pressed) {
    if (!mDontPressWithParent) {
      return;
    }

    if (pressed && ((View) getParent()).isPressed()) {
      return;
    }
    super.setPressed(pressed);
  }

  /**
   * Assign the contact uri information to this PttContactBadge.
   *
   * @deprecated Use {@link #assignContact(Uri, String)}
   */
  @Deprecated
  public void assignCrowdGroupFromAddress(String address) {
    assignContact(null, address);
  }

  /**
   * Assign the contact uri information to this PttContactBadge.
   */
  public void assignContact(Uri contactUri, String address) {
    mAddress = address;
    // An invalid address only disables the badge and keeps the current image. A crowd gets the
    // group icon and no contact Uri.
    switch (PttUtils.getAddressType(address)) {
      case Invalid:
        setEnabled(false);
        break;
      case Crowd:
        setImageResource(R.drawable.ic_menu_group_call);
        setEnabled(true);
        assignContactUri(null);
        break;
      default:
        if (contactUri != null) {
          assignContactUri(contactUri);
        } else {
          // With lazy lookup set, the phone-number query runs only when the badge is clicked; the
          // Bundle is empty.
          assignContactFromPhone(address, true, new Bundle());
        }
        setEnabled(true);
        break;
    }
  }


  @Override
  public void onClick(View view) {
    if (PttUtils.getAddressType(mAddress) == AddressType.Crowd) {
      Intent intent = new Intent(MainApp.getInstance().getApplicationContext(), ConversationActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("address", mAddress);
      intent.putExtra("show_member_list_crowd", true);
      view.getContext().startActivity(intent);
    } else if (PermissionManager.hasContactsPermissions(view.getContext())) {
      DispatchCall.State callState = PttUtils.getCallState(mAddress);
      // While a call to this address is connecting or talking, the contact popup is not opened.
      if (callState != DispatchCall.State.CONNECTING && callState != DispatchCall.State.TALKING) {
        super.onClick(view);
      }
    } else {
      OLog.v(TAG, "Contact permission has not been granted to PttContactBadge");
    }

    // Runs on every click path, including those that opened nothing.
    if (mOnPostClickEvent != null) {
      mOnPostClickEvent.onPostClick();
    }
  }
}
