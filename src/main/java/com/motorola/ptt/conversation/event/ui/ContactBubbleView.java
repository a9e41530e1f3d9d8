/*
 * Shows a shared contact card as a bubble. bind reads the vCard attached to the item and shows a
 * display name, up to two action buttons and an avatar. Phone values are sorted into ufmi values
 * and ordinary numbers, which decide between a push-to-talk button and an SMS invite button.
 * Incoming bubbles also get a button that opens the card in another app. Buttons are reset on each
 * bind because views are reused, the avatar reloads only when the photo bytes change, and enter
 * moves focus to the buttons.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventAction;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.conversation.ui.ContactConversationListItem;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.InvitationUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;

import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContactBubbleView extends MediaBubbleView<ContactConversationListItem> {

    private PttContactBadge mContactAvatar;
    private TextView mContactName;
    private Button mFirstButton;
    private Button mSecondButton;
    private View mContentSeparator;
    private LinearLayout mButtonsLayout;
    /**
     * Hash of the photo bytes currently shown, or 0 after falling back to a generated avatar. Each
     * bind compares against it to skip reloading the same picture.
     */
    private int mImageHashCode;

    public ContactBubbleView(Context context) {
        super(context);
    }

    public ContactBubbleView(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    @Override
    protected void onCreate(final boolean isOutgoing) {
        super.onCreate(isOutgoing);
        // Looked up after super.onCreate has inflated the frame and content layouts, which contain
        // this row.
        mButtonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
    }

    @Override
    protected void onEnterPressed() {
        // Enter hands focus to the button row instead of running an action, leaving the user to
        // pick a button.
        mButtonsLayout.requestFocus();
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();
        mContactAvatar = (PttContactBadge) findViewById(R.id.contact_photo);
        mContactName = (TextView) findViewById(R.id.contact_name);
        mContentSeparator = findViewById(R.id.content_separator);
        mFirstButton = (Button) findViewById(R.id.first_button);
        mSecondButton = (Button) findViewById(R.id.second_button);
        mContactAvatar.setImageResource(R.drawable.ic_contact_picture_holo_light);

        // Outgoing bubbles draw on the theme color, so the name and both button labels are set to
        // white.
        if (mIsOutgoing) {
            final int textColor = ContextCompat.getColor(getContext(), android.R.color.white);
            mContactName.setTextColor(textColor);
            mFirstButton.setTextColor(textColor);
            mSecondButton.setTextColor(textColor);
        }
    }

    @Override
    public void bind(final ConversationAdapterData conversationAdapterData,
                     final ContactConversationListItem listItem, final Contact contact, final RecordingInfo visualData) {

        final VCard vCardContact = listItem.getVCardContact();
        super.bind(conversationAdapterData, listItem, contact, visualData);
        final Context context = getContext();

        // The name is shown as-is; getDisplayName never returns null or an empty string.
        final String contactFullName = getDisplayName(vCardContact);
        mContactName.setText(contactFullName);

        final List<Telephone> phones = vCardContact.getTelephoneNumbers();
        // Hidden up front so a reused view does not keep a button from its previous contact when
        // neither branch below shows one.
        mFirstButton.setVisibility(View.GONE);

        if (!phones.isEmpty()) {
            final List<String> ufmis = new ArrayList<>();
            final List<String> numbers = new ArrayList<>();

            // Each value lands in at most one list. A value that passes the ufmi check is not
            // tested as a phone, and values that pass neither check are dropped. For example, one
            // ufmi and two numbers give only the push-to-talk button, because the ufmi branch
            // wins.
            for (Telephone telephone : phones) {
                final String value = telephone.getText();
                if (DispatchNumberUtils.isValidUfmi(value)) {
                    ufmis.add(value);
                } else if (ContactUtils.isValidPhone(value)) {
                    numbers.add(value);
                }
            }

            if (!ufmis.isEmpty()) {
                mFirstButton.setVisibility(View.VISIBLE);
                mFirstButton.setText(R.string.contact_bubble_action_ptt);
                mFirstButton.setOnClickListener(
                        new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // An active dispatch call blocks opening another conversation and
                                // shows an error instead.
                                if (PttUtils.isDispatchCallActive()) {
                                    PttErrorMessage.showErrorMessageFromApp(context, PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                                } else {
                                    // A single address opens directly. Several addresses open a
                                    // picker whose row index i maps back to ufmis.get(i), since
                                    // the adapter shows the same list in order.
                                    if (ufmis.size() == 1) {
                                        openConversation(context, ufmis.get(0));
                                    } else {
                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                                                ufmis);
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                        alertDialogBuilder.setTitle(R.string.contact_bubble_action_ptt);
                                        alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                openConversation(context, ufmis.get(i));
                                            }
                                        });
                                        alertDialogBuilder.show();
                                    }
                                }
                            }
                        }
                );
            } else if (!numbers.isEmpty() && MainApp.isInviteFriendsFeatureOn()) {
                // Invite is offered only when there is no ufmi, at least one number passed the
                // phone check, and the invite feature is on.
                mFirstButton.setVisibility(View.VISIBLE);
                mFirstButton.setText(R.string.contact_bubble_action_invite);
                mFirstButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Same single-or-picker pattern as the push-to-talk button, with
                                // the chosen number sent to the SMS invite.
                                if (numbers.size() == 1) {
                                    inviteAddress(context, numbers.get(0));
                                } else {
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                                            numbers);
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                    alertDialogBuilder.setTitle(R.string.contact_bubble_action_invite);
                                    alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            inviteAddress(context, numbers.get(i));
                                        }
                                    });
                                    alertDialogBuilder.show();
                                }
                            }
                        }
                );
            }
        }

        // Only incoming bubbles get the add button; outgoing ones hide it.
        if (mIsOutgoing) {
            mSecondButton.setVisibility(View.GONE);
        } else {
            mSecondButton.setVisibility(View.VISIBLE);
            mSecondButton.setText(R.string.contact_bubble_action_add);
            mSecondButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the received card's file with ACTION_VIEW and grants the
                            // handler read permission; the MIME type is derived from the URI. With
                            // no handler a short toast is shown, and the add action is logged to
                            // analytics either way.
                            Uri vcard = mListItem.getNewestConversationEvent().getRemoteMedia().getPathUri();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(vcard, MediaUtils.getMimeType(context, vcard));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
                            }
                            AnalyticsWrapper.logContactBubbleAction(EventAction.ContactBubbleInteraction.ADDED);
                        }
                    }
            );
        }

        // The separator shows only when at least one button is visible.
        if (mFirstButton.getVisibility() == View.VISIBLE || mSecondButton.getVisibility() == View.VISIBLE) {
            mContentSeparator.setVisibility(View.VISIBLE);
        } else {
            mContentSeparator.setVisibility(View.GONE);
        }

        final List<Photo> photos = vCardContact.getPhotos();
        // With no photo, the avatar is built from the name alone and the hash is reset to 0. A
        // later bind with a photo then always loads it: going from photo hash h to no photo and
        // back to the same photo reloads, because 0 differs from h.
        if (photos.isEmpty()) {
            ProfileUtils.loadImage(new Profile("", contactFullName), mContactAvatar);
            mImageHashCode = 0;
        } else {
            // Only the first photo in the card is used.
            final Photo photo = photos.get(0);
            final int newImageHashCode = Arrays.hashCode(photo.getData());
            // Reload the avatar only when the photo data has changed
            if (mImageHashCode != newImageHashCode) {
                mImageHashCode = newImageHashCode;
                Glide
                        .with(context)
                        .asBitmap()
                        .load(photo.getData())
                        .into(mContactAvatar);
            }
        }
    }


    /**
     * Logs the open action, then hands the address to the shared conversation opener.
     */
    private void openConversation(Context context, String address) {
        AnalyticsWrapper.logContactBubbleAction(EventAction.ContactBubbleInteraction.OPEN_CONVERSATION);
        PttUtils.openConversation(context, address);
    }

    /**
     * Fills the invitation template with the download string and the dispatch id from the app's
     * ipDispatch. It logs a contact-bubble invite and an SMS-source invite, then opens the SMS app
     * with the message.
     */
    private void inviteAddress(Context context, String address) {
        AnalyticsWrapper.logContactBubbleAction(EventAction.ContactBubbleInteraction.INVITED);
        String msg = context.getString(R.string.invitation, context.getString(R.string.omega_server_download),
                MainApp.getInstance().ipDispatch.getDispatchId());
        AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.SMS);
        InvitationUtils.openSmsApp(context, address, msg);
    }

    /**
     * Falls back in order: the formatted name, the first telephone value, the first email, then a
     * fixed no-name string. An empty value at any step counts as missing. For example, a card with
     * an empty formatted name and one phone shows that phone value.
     */
    private String getDisplayName(final VCard card) {
        String contactFullName = null;
        if (card.getFormattedName() != null) {
            contactFullName = card.getFormattedName().getValue();
        }

        if (TextUtils.isEmpty(contactFullName) && !card.getTelephoneNumbers().isEmpty()) {
            contactFullName = card.getTelephoneNumbers().get(0).getText();
        }

        if (TextUtils.isEmpty(contactFullName) && !card.getEmails().isEmpty()) {
            contactFullName = card.getEmails().get(0).getValue();
        }

        if (TextUtils.isEmpty(contactFullName)) {
            contactFullName = getContext().getString(R.string.no_name_contact);
        }

        return contactFullName;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_contact;
    }
}
