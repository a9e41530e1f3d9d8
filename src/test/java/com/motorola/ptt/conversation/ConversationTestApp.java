package com.motorola.ptt.conversation;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;

import java.lang.reflect.Field;

/**
 * The application the conversation tests run in: MainApp's statics point at it and it holds the
 * app's own dispatch phone, owning {@link #OWN_ID}, with no service started and no call. None of
 * MainApp's other start-up runs.
 */
public class ConversationTestApp extends MainApp {
    public static final String OWN_ID = "1*2*9";

    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"sInstance", "mContext", "sPowerManager"}) {
                Field field = MainApp.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("sPowerManager") ? getSystemService(POWER_SERVICE) : this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sManifestPackage = "com.motorola.mototalk";
        getSharedPreferences(NdmRil.CFG_NAME, Context.MODE_PRIVATE).edit()
                .putString("ownUfmi", OWN_ID).commit();
        ipDispatch = new IdenDispatchPhone(this, new NdmRil(this), new XmppRil(this));
        mCapMgr = CapabilityManager.getInstance(this);
    }
}
