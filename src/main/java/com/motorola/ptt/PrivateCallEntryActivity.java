/*
 * Reads the contact data row named by the launching intent's URI and decides whether it asks for a
 * PTT private call or a call alert. It then queries that contact's phone and PTT profile rows
 * whose value has the starred form. With one usable number it opens a conversation or shows the
 * call-alert dialog; in the MULTI case it shows a MultipleTargetDialog over the filtered cursor;
 * with none it shows a toast. The activity finishes when that work or its dialog ends, and
 * whenever it is restarted. init runs only once contacts permission is present, either from
 * onCreate or from the permission callback. At its end, clearNewContact deletes the contact's
 * new-contact record on a background thread.
 */
package com.motorola.ptt;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

/**
 * Starts a PTT private call or a call alert for the contact data given in the
 * intent.
 */
public class PrivateCallEntryActivity extends BaseActivity {

  /** Constant TAG. */
  private static final String TAG = "PrivateCallEntryActivity";
  /** Request contact permission flag.*/
  private static final int REQUEST_CONTACT_PERMISSION = 1;

  /** Constant CONTACT_NO_PRIVATE_NUMBER. */
  private static final int CONTACT_NO_PRIVATE_NUMBER = 0;
  /** Constant CONTACT_ONE_PRIVATE_NUMBER. */
  private static final int CONTACT_ONE_PRIVATE_NUMBER = 1;
  /** Constant CONTACT_MULTI_PRIVATE_NUMBER. */
  private static final int CONTACT_MULTI_PRIVATE_NUMBER = 2;

  /** Constant PRIVATE_CALL_TYPE_PTT. */
  private final int PRIVATE_CALL_TYPE_PTT = 1;
  /** Constant PRIVATE_CALL_TYPE_ALERT.*/
  private final int PRIVATE_CALL_TYPE_ALERT = 2;

  /** The current private call number. */
  private String mPrivateCallNumber = null;

  /** The current private call type. */
  private int mPrivateCallType = 0;

  /** The PTT cursor. */
  private Cursor mPttCursor = null;

  /**
   * Assigned only in the MULTI case. onResume reads the dialog's alert flag to close the activity.
   */
  MultipleTargetDialog mMultiPttDialog = null;

  /**
   * The method onCreate gets called
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When this reports no permission, init is not run here. A grant reported later to
    // onRequestPermissionsResult under the same request code runs it from there.
    if (PermissionManager.hasContactsPermissions(this,
        REQUEST_CONTACT_PERMISSION)) {
      init();
    } else {
      OLog.v(TAG, "There isn't contact permission to send PTT or alert.");
    }
  }

  private void init() {
    // The counting method also sets mPrivateCallType and mPrivateCallNumber, which the cases below
    // read, so it must run first.
    switch (getContactPrivateNumberCountType()) {
      case CONTACT_ONE_PRIVATE_NUMBER: {
        if (TextUtils.isEmpty(mPrivateCallNumber)) {
          OLog.e(TAG, "init, invalid address");
          finish();
          break;
        }

        if (mPrivateCallType == PRIVATE_CALL_TYPE_PTT) {
          PttUtils.openConversation(PrivateCallEntryActivity.this,
              mPrivateCallNumber);
          finish();
        } else if (mPrivateCallType == PRIVATE_CALL_TYPE_ALERT) {
          // When a dialog is shown, the activity stays open until the dialog is dismissed. A null
          // dialog finishes the activity at once.
          Dialog mDialog = PttUtils.showCallAlertDialog(
              PrivateCallEntryActivity.this, mPrivateCallNumber);
          if (mDialog != null) {
          mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
              PrivateCallEntryActivity.this.finish();
            }
          });
          } else {
            finish();
          }
        }
        break;
      }
      case CONTACT_MULTI_PRIVATE_NUMBER: {
        // While a dispatch call is active, the number choice is refused with a toast.
        if (PttUtils.isDispatchCallActive()) {
          OLog.w(TAG,
              "init, ignoring dial request because another call is active");
          Toast.makeText(this, R.string.error_user_already_in_call,
              Toast.LENGTH_SHORT).show();
          finish();
          break;
        }

        // MULTI is also returned when no PTT cursor was obtained; in that case no dialog is shown.
        if (mPttCursor == null) {
          break;
        }

        // Tells the dialog whether the chosen number starts a call alert or a PTT call.
        boolean itLaunchPrivateCallAlert = (mPrivateCallType == PRIVATE_CALL_TYPE_ALERT ? true
            : false);
        mMultiPttDialog = new MultipleTargetDialog(this, mPttCursor,
            itLaunchPrivateCallAlert, true);
        // Back closes both the dialog and the activity. The dismiss listener below finishes the
        // activity for any other way the dialog closes.
        mMultiPttDialog.mDialog
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
              @Override
              public boolean onKey(DialogInterface dialog, int keyCode,
                  KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                  dialog.dismiss();
                  PrivateCallEntryActivity.this.finish();
                  return true;
                }
                return false;
              }
            });
        mMultiPttDialog.mDialog
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                PrivateCallEntryActivity.this.finish();
              }
            });

        mMultiPttDialog.show();
        break;
      }
      // NO covers a missing URI, an empty or null first query, and a data row whose MIME type is
      // neither PTT profile type.
      case CONTACT_NO_PRIVATE_NUMBER:
      default: {
        Toast.makeText(this, "No private number for this contacts",
            Toast.LENGTH_LONG).show();
        finish();
        break;
      }
    }

    // Called after every branch, but it acts only when a PTT cursor was produced.
    clearNewContact();
  }

  /**
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onRestart()
   */
  @Override
  protected void onRestart() {
    // Coming back to this activity after it was stopped closes it instead of repeating the call.
    super.onRestart();
    finish();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Once the number dialog has started a call alert, returning to the foreground ends the
    // activity.
    if (mMultiPttDialog != null && mMultiPttDialog.mDialogIsLaunchPrivateCallAlert) {
      finish();
    }
  }

  /**
   * get the current call type.
   * 
   * @return the int
   */
  private int getContactPrivateNumberCountType() {
    int mType = CONTACT_NO_PRIVATE_NUMBER;
    Uri mUri = getIntent().getData();

    String mUserName = null;

    if (mUri != null) {
      Cursor mCursor = getContentResolver().query(
          mUri,
          new String[] { ContactsContract.Data.MIMETYPE,
              ContactsContract.Data.CONTACT_ID }, null, null, null);

      try {
        if ((mCursor != null) && (mCursor.getCount() != 0)) {
          // Only the first row is used. Index 1 is CONTACT_ID and index 0 is MIMETYPE, in
          // projection order.
          mCursor.moveToFirst();

          long mContactId = mCursor.getLong(1);
          String mSelMimeType = mCursor.getString(0);

          // The profile type selects a PTT call and the profile-alert type selects a call alert.
          // Any other type returns NO at once, leaves mPrivateCallNumber unchanged and still
          // closes mCursor in the finally block.
          if (!"vnd.android.cursor.item/vnd.iden20.profile"
              .equals(mSelMimeType)) {
            if ("vnd.android.cursor.item/vnd.iden20.profile_alert"
                .equals(mSelMimeType)) {
              mPrivateCallType = PRIVATE_CALL_TYPE_ALERT;
            } else {
              return CONTACT_NO_PRIVATE_NUMBER;
            }
          } else {
            mPrivateCallType = PRIVATE_CALL_TYPE_PTT;
          }

          // The rows are then read from the whole contact through its data directory, not only
          // from the selected row.
          Uri mContactUri = ContentUris.withAppendedId(
              ContactsContract.Contacts.CONTENT_URI, mContactId);
          Uri mEntityUri = Uri.withAppendedPath(mContactUri,
              ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

          String mSelections = ContactsContract.Data.MIMETYPE
              + "='"
              + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
              + "' OR "
              + ContactsContract.Data.MIMETYPE
              + "='"
              + "vnd.android.cursor.item/vnd.iden20.profile"
              + "' OR "
              + ContactsContract.Data.MIMETYPE
              + "='"
              + "vnd.android.cursor.item/vnd.iden20.profile_alert"
              + "'";
          // Both branches keep values made of non-empty parts around two '*' and with no comma.
          // For example '1*22*333' passes and '1*2*3,4' fails. Without talk-group capability, rows
          // whose DATA1 starts with '#' are also admitted. Because that OR sits outside the
          // parentheses, such a row needs no listed MIME type.
          if (!DeviceProfile.mIdenTalkGroupCapable) {
            mSelections = " ( " + mSelections + ") AND "
                + ContactsContract.Data.DATA1 + " LIKE '_%*_%*_%' "
                + "AND " + ContactsContract.Data.DATA1 + " NOT LIKE '%,%' ";
            mSelections = mSelections + " OR "
                + ContactsContract.Data.DATA1 + " LIKE '#%'";
          } else {
            mSelections = " ( " + mSelections + ") AND "
                + ContactsContract.Data.DATA1 + " LIKE '_%*_%*_%' "
                + "AND " + ContactsContract.Data.DATA1 + " NOT LIKE '%,%' ";
          }

          // Projection order matters: clearNewContact reads CONTACT_ID at index 10.
          mPttCursor = getContentResolver().query(
              mEntityUri,
              new String[] { ContactsContract.Data._ID,
                  ContactsContract.Data.DATA1,
                  ContactsContract.Contacts.Entity.IS_SUPER_PRIMARY,
                  ContactsContract.CommonDataKinds.Phone.TYPE,
                  ContactsContract.CommonDataKinds.Phone.LABEL,
                  ContactsContract.Data.DATA5,
                  ContactsContract.Contacts.Entity.DISPLAY_NAME_PRIMARY,
                  ContactsContract.Contacts.Entity.PHOTO_ID,
                  ContactsContract.Contacts.Entity.RAW_CONTACT_ID,
                  ContactsContract.Data.MIMETYPE,
                  ContactsContract.Data.CONTACT_ID }, mSelections, null, null);

          if (mPttCursor != null) {
            // The filter is given the Phone.NUMBER column, which is DATA1, and its result replaces
            // the raw cursor.
            mPttCursor = ContactUtils.cursorFilterMultiData(mPttCursor,
                mPttCursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
          }

          if ((mPttCursor == null) || (mPttCursor.getCount() == 0)) {
            OLog.e(TAG, "getContactPrivateNumberCountType, no record found");
          } else {
            // A single row gives the number directly. With several rows, the contact's default PTT
            // data is used if one is returned.
            if ((mPttCursor.getCount() == 1) && (mPttCursor.moveToFirst())) {
              mUserName = mPttCursor.getString(mPttCursor
                  .getColumnIndex(ContactsContract.Data.DATA1));
            } else {
              mUserName = ContactUtils.getDefaultOmegaPttData(PrivateCallEntryActivity.this,
                  mContactId);
            }
          }

          // The name is also empty when no rows matched, so MULTI means no single number was
          // chosen, not that several rows exist.
          if (TextUtils.isEmpty(mUserName)) {
            mType = CONTACT_MULTI_PRIVATE_NUMBER;
          } else {
            mType = CONTACT_ONE_PRIVATE_NUMBER;
          }
        } else {
          OLog
              .e(TAG,
                  "getContactPrivateNumberCountType, cursor was null or empty");
        }
      } finally {
        if (mCursor != null) {
          mCursor.close();
        }
      }
    }

    // Also stores null when nothing was found.
    mPrivateCallNumber = mUserName;
    return mType;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Other request codes go only to the superclass.
    switch (requestCode) {
    case REQUEST_CONTACT_PERMISSION: {
      if (PermissionManager.verifyPermissions(grantResults)) {
        OLog.v(TAG, "Contact permission has now been granted.");
        init();
      } else {
        OLog.v(TAG, "Contact permission was not granted.");

        // If the user has blocked further prompts, a warning is shown before finishing.
        if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
          PermissionManager.showContactsWarning(this);
        }
        finish();
      }
      break;
    }
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * method to Clear New Contact
   */
  private void clearNewContact() {
    // Takes CONTACT_ID from the first row, projection index 10. The deletion runs on a new thread,
    // off the main thread.
    if (mPttCursor != null) {
      if (mPttCursor.moveToFirst()) {
        final long contactId = mPttCursor.getLong(10);
        Thread th = new Thread(new Runnable() {
          @Override
          public void run() {
            MainApp app = MainApp.getInstance();
            NewContactDAO newContactDAO = new NewContactDAO();
            newContactDAO.deleteNewContact(app, contactId);
          }
        });
        th.start();
      }
    }
  }
}
