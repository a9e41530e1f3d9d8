/*
 * Builds the device owner's contact card in a compact binary form and reads such cards back. The
 * no-argument constructor fills a name and three entry lists (PTT numbers, phone numbers, emails)
 * from the stored profile, while the byte-array constructor fills the same lists by parsing a
 * card. toIcard writes the lists out again and toProfile turns them into a Profile. A card is a
 * type byte, a format byte, the name as a count of UTF-16 units plus little-endian text, an entry
 * count, then per entry a type byte, a format byte, a length byte and the data. The inner item
 * classes share one base whose writeToIcard emits an entry from each subclass's type code and
 * encoded data.
 */
package com.motorola.ptt.frameworks.audio;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Email;
import com.motorola.ptt.model.profile.Phone;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.model.profile.ProfileView;
import com.motorola.ptt.model.profile.Ufmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class VMyInfo {

    public static final String TAG = "VMyInfo";

    /**
     * Reserved type code; it appears only in toIcard's map of seen codes.
     */
    public static final int ICARD_NULL = 255;
    /**
     * Returned by the items' getIcardType when their type has no card code; toIcard leaves such
     * entries out.
     */
    public static final int ICARD_INVALID = -1;
    /**
     * Leading byte that toIcard writes before the format byte; the parsing constructor skips both
     * bytes without checking them.
     */
    public static final int ICARD_VCARD = 254;
    /**
     * Most UTF-16 units of the name that writeVCardName keeps; at two bytes per unit the name
     * takes at most 40 bytes.
     */
    public static final int VCARD_NAME_MAX_LENGTH = 20;

    public static final int CONTACT_NAME_COLUMN = 1;
    public static final int PTT_NUMBER_COLUMN = 1;
    public static final int PTT_IS_SUPER_PRIMARY_COLUMN = 2;

    /**
     * Per-entry type codes written as the first byte of each entry. The parser builds items only
     * for the PTT, phone and email codes; any other code's data is read and dropped.
     */
    public static final int ICARD_MAIN = 0;
    public static final int ICARD_HOME = 2;
    public static final int ICARD_WORK = 3;
    public static final int ICARD_MOBILE = 4;
    public static final int ICARD_FAX = 5;
    public static final int ICARD_PAGER = 6;
    public static final int ICARD_TALKGROUP = 7;
    public static final int ICARD_CHAT = 8;
    public static final int ICARD_OTHER = 9;

    /**
     * PTT codes: the first, second and Wi-Fi UFMI map to PttItem's PTT1, PTT2 and PTT_WIFI.
     */
    public static final int ICARD_PRIVATE = 1;
    public static final int ICARD_PRIVATE2 = 14;

    /**
     * Email codes for ContactMethodItem's home and work email types.
     */
    public static final int ICARD_EMAIL = 10;
    public static final int ICARD_EMAIL2 = 15;

    public static final int ICARD_HUB = 11;
    public static final int ICARD_SDG = 12;
    public static final int ICARD_SCR_PRIVATE = 13;

    public static final int ICARD_MSG_GROUP = 16;
    public static final int ICARD_UNKNOWN = 25;

    public static final int ICARD_PRIVATE_WIFI = 24;
            
    /* pb types max num */
    public static final int ICARD_PB_TYPE_MAX_NUM = 26;

    public static final int TYPE_PTT1 = 1;
    public static final int TYPE_PTT2 = 2;
    public static final int TYPE_WIFI = 3;

    /**
     * Entries in the order they were loaded or parsed; toProfile uses only the first two of each
     * list, and toIcard keeps the first entry per type code unless a later one is primary.
     */
    final ArrayList<PhoneItem> mPhoneEntries = new ArrayList<PhoneItem>();
    final ArrayList<ContactMethodItem> mContactMethodsEntries = new ArrayList<ContactMethodItem>();
    final ArrayList<PttItem> mPttEntries = new ArrayList<PttItem>();

    /**
     * Both constructors set it, and getName and toIcard dereference it.
     */
    PersonInfo mPerson;

    /**
     * Builds the card from the stored profile of the current dispatch id.
     */
    public VMyInfo() {
        loadMyProfile();
    }

    /**
     * Parses a card in the layout toIcard writes; unknown entry codes are skipped and a truncated
     * card ends the loop early.
     */
    public VMyInfo(byte[] array) {
        ByteArrayInputStream stream = new ByteArrayInputStream(array);
        // skip the vcard type and format bytes
        stream.skip(2);

        // Reads the name length byte and the UTF-16 name after it, leaving the stream at the entry
        // count.
        mPerson = new PersonInfo(stream);

        // number of entries
        int length = stream.read();
        for (int i = 0; i < length; i++) {

            PtxInfoGetterBase entry = null;
            int icardType = stream.read();
            int formated = stream.read();

            // Data length is one byte, so each entry carries at most 255 bytes.
            int dataLength = stream.read();
            // read() returns -1 once the stream is used up, so a truncated card stops here instead
            // of allocating an array of negative size.
            if (icardType < 0 || formated < 0 || dataLength < 0) {
                break;
            }
            byte[] dataArray = new byte[dataLength];

            // Data is consumed even for codes the switch ignores, so the next entry starts at the
            // right byte.
            stream.read(dataArray, 0, dataArray.length);

            switch (icardType) {
            case ICARD_PRIVATE:
            case ICARD_PRIVATE2:
            case ICARD_PRIVATE_WIFI:
                // A PTT entry is kept only if its decoded UFMI passes isValidEntry; phone and
                // email entries are kept as parsed.
                entry = new PttItem(icardType, formated, dataArray);
                if (((PttItem) entry).isValidEntry()) {
                    mPttEntries.add((PttItem) entry);
                }
                break;
            case ICARD_MAIN:
            case ICARD_HOME:
            case ICARD_WORK:
            case ICARD_MOBILE:
            case ICARD_FAX:
            case ICARD_PAGER:
            case ICARD_OTHER:
                entry = new PhoneItem(icardType, formated, dataArray);
                mPhoneEntries.add((PhoneItem) entry);
                break;
            case ICARD_EMAIL:
            case ICARD_EMAIL2:
                entry = new ContactMethodItem(icardType, formated, dataArray);
                mContactMethodsEntries.add((ContactMethodItem) entry);
                break;
            }
        }
    }

    /**
     * The name is always set, but UFMIs, phones and emails are filled only when at least one PTT
     * entry exists, since the first PTT number becomes the profile's UFMI and is passed to every
     * child record.
     */
    public Profile toProfile() {
        Profile profile = new Profile();

        profile.setName(getName());

        if (mPttEntries.size() > 0) {
            profile.setUfmi(mPttEntries.get(0).getData());
            List<Ufmi> ufmis = new ArrayList<Ufmi>();
            if (mPttEntries.size() > 1) {
                PttItem item = mPttEntries.get(1);
                // The second PTT number is stored as an extra Ufmi tied to the primary UFMI; a
                // third or later one is dropped.
                ufmis.add(new Ufmi(null, profile.getUfmi(), item.getData()));
            }
            List<Phone> phones = new ArrayList<Phone>();
            if (mPhoneEntries.size() > 0) {
                PhoneItem item = mPhoneEntries.get(0);
                // The type stored is PhoneItem's own code (HOME, MOBILE and so on), which
                // loadMyProfile passes back to the PhoneItem constructor unchanged.
                phones.add(new Phone(null, profile.getUfmi(), item.getData(), Integer.valueOf(item.getType())));
            }
            if (mPhoneEntries.size() > 1) {
                PhoneItem item = mPhoneEntries.get(1);
                phones.add(new Phone(null, profile.getUfmi(), item.getData(), Integer.valueOf(item.getType())));
            }
            List<Email> emails = new ArrayList<Email>();
            if (mContactMethodsEntries.size() > 0) {
                ContactMethodItem item = mContactMethodsEntries.get(0);
                // For parsed entries the type is TYPE_HOME_EMAIL or TYPE_WORK_EMAIL.
                emails.add(new Email(null, profile.getUfmi(), item.getData(), Integer.valueOf(item.getType())));
            }
            if (mContactMethodsEntries.size() > 1) {
                ContactMethodItem item = mContactMethodsEntries.get(1);
                emails.add(new Email(null, profile.getUfmi(), item.getData(), Integer.valueOf(item.getType())));
            }
            profile.setUfmis(ufmis);
            profile.setPhones(phones);
            profile.setEmails(emails);
        }
        return profile;
    }

    public String toIcardStr() {
        // Base64 text of the bytes toIcard returns.
        return Base64.encodeBytes(toIcard());
    }

    /**
     * Phone, PTT and email entries are gathered into one list in that order, at most one per type
     * code; then the header, the name, the count and each entry are written.
     */
    public byte[] toIcard() {
        int i;
        // Marks which codes already have a slot in list. Every code an item's getIcardType can
        // return other than ICARD_INVALID is put here first, so the unboxing get below never meets
        // a missing key.
        HashMap<Integer, Boolean> hasOwnersID = new HashMap<Integer, Boolean>();
        ArrayList<PtxInfoGetterBase> list = new ArrayList<PtxInfoGetterBase>();

        hasOwnersID.put(ICARD_MAIN, false);
        hasOwnersID.put(ICARD_PRIVATE, false);
        hasOwnersID.put(ICARD_HOME, false);
        hasOwnersID.put(ICARD_WORK, false);
        hasOwnersID.put(ICARD_MOBILE, false);
        hasOwnersID.put(ICARD_FAX, false);
        hasOwnersID.put(ICARD_PAGER, false);
        hasOwnersID.put(ICARD_TALKGROUP, false);
        hasOwnersID.put(ICARD_CHAT, false);
        hasOwnersID.put(ICARD_OTHER, false);
        hasOwnersID.put(ICARD_EMAIL, false);
        hasOwnersID.put(ICARD_HUB, false);
        hasOwnersID.put(ICARD_SDG, false);
        hasOwnersID.put(ICARD_SCR_PRIVATE, false);
        hasOwnersID.put(ICARD_PRIVATE2, false);
        hasOwnersID.put(ICARD_EMAIL2, false);
        hasOwnersID.put(ICARD_MSG_GROUP, false);
        hasOwnersID.put(ICARD_UNKNOWN, false);
        hasOwnersID.put(ICARD_PRIVATE_WIFI, false);
        hasOwnersID.put(ICARD_PB_TYPE_MAX_NUM, false);

        hasOwnersID.put(ICARD_VCARD, false);
        hasOwnersID.put(ICARD_NULL, false);

        for (i = 0; i < mPhoneEntries.size(); i++) {
            PhoneItem item = mPhoneEntries.get(i);
            if (item == null) {
                continue;
            }
            int icardType = item.getIcardType();
            // Entries whose type has no card code are left out.
            if (ICARD_INVALID != icardType) {
                boolean isAdevrd = hasOwnersID.get(icardType);
                // The first phone of a code takes its slot; a later phone of the same code
                // replaces it only if marked primary, keeping the slot's position in the list.
                if (!isAdevrd) {
                    list.add(item);
                    hasOwnersID.put(icardType, true);
                } else if (isAdevrd && item.isPrimary) {
                    // Finds the earlier entry with this code; there is exactly one, since the map
                    // allows one add per code.
                    for (int j = 0; j < list.size(); j++) {
                        PtxInfoGetterBase _item = list.get(j);
                        if (_item.getIcardType() == icardType) {
                            list.set(j, item);
                            break;
                        }
                    }
                }
            }
        }

        // PTT entries follow the phones. Ones built from the profile are primary, so a later one
        // of an already seen code replaces the earlier; parsed ones are not primary.
        for (i = 0; i < mPttEntries.size(); i++) {
            PttItem item = mPttEntries.get(i);
            if (item == null) {
                continue;
            }
            int icardType = item.getIcardType();
            if (ICARD_INVALID != icardType) {
                boolean isAdevrd = hasOwnersID.get(icardType);
                if (!isAdevrd) {
                    list.add(item);
                    hasOwnersID.put(icardType, true);
                } else if (isAdevrd && item.isPrimary) {
                    for (int j = 0; j < list.size(); j++) {
                        PtxInfoGetterBase _item = list.get(j);
                        if (_item.getIcardType() == icardType) {
                            list.set(j, item);
                            break;
                        }
                    }
                }
            }
        }

        // Emails come last and the primary flag is not consulted: only the first of each code is
        // written.
        for (i = 0; i < mContactMethodsEntries.size(); i++) {
            PtxInfoGetterBase item = mContactMethodsEntries.get(i);

            // An email whose kind or type has no card code gets ICARD_INVALID and is skipped.
            int icardType = item.getIcardType();
            if (ICARD_INVALID != icardType) {
                boolean isAdevrd = hasOwnersID.get(icardType);
                if (!isAdevrd) {
                    list.add(item);
                    hasOwnersID.put(icardType, true);
                }
            }
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Header bytes that the parsing constructor skips.
        stream.write(ICARD_VCARD);
        stream.write(0); // no format

        // The name goes before the entry count, which is the order PersonInfo expects when
        // reading.
        writeVCardName(stream, mPerson.getData());
        // One byte; ByteArrayOutputStream.write(int) keeps only the low eight bits.
        stream.write(list.size());

        for (i = 0; i < list.size(); i++) {
            list.get(i).writeToIcard(stream);
        }

        return stream.toByteArray();
    }

    /**
     * Base for all card items. Subclasses override the type code, validity and data accessors, and
     * writeToIcard combines them into one encoded entry; the defaults describe an item with type 0
     * and no data.
     */
    class PtxInfoGetterBase {

        public int getIcardType() {
            return 0;
        }

        public int getType() {
            return 0;
        }

        /**
         * Base entries count as valid; PhoneItem and PttItem override this with their own checks.
         */
        public boolean isValidEntry() {
            return true;
        }

        /**
         * @return the data (person name / UFMI):
         */
        public String getData() {
            return null;
        }

        /**
         * @return person name (unicode) / UFMI (encoded)
         */
        public byte[] getIcardData() {
            return null;
        }

        /**
         * Writes nothing for an invalid entry. The format byte is 1 when the readable data starts
         * with '+': for a phone +15551234 the bytes are the digits 15551234 with format 1, and the
         * PhoneItem parser adds the '+' back.
         */
        public void writeToIcard(ByteArrayOutputStream stream) {

            if (isValidEntry()) {
                stream.write(getIcardType()); // type
                String data = getData();
                if (data != null && data.startsWith("+")) {
                    stream.write(1); // format
                } else {
                    stream.write(0); // format
                }

                byte[] icardArray = getIcardData();

                if (icardArray != null) {
                    try {
                        // The length is one byte, so it stands for data of up to 255 bytes;
                        // write(byte[]) is declared to throw IOException, hence the catch.
                        stream.write(icardArray.length);
                        stream.write(icardArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * The card's name. toIcard writes it through writeVCardName, with its own length and
     * truncation rule, rather than through writeToIcard.
     */
    class PersonInfo extends PtxInfoGetterBase {

        String name;

        /**
         * Reads a count of UTF-16 units, then twice that many bytes. A count of -1 at end of
         * stream becomes an empty array through Math.max.
         */
        public PersonInfo(ByteArrayInputStream stream) {
            int nameLength = stream.read();
            byte[] array = new byte[Math.max(nameLength, 0) * 2];
            try {
                // read(byte[]) is declared to throw IOException, so it must be caught here.
                stream.read(array);
            } catch (IOException e) {
                OLog.e(TAG, e.getMessage());
            }

            name = getStringFromUnicode(array);
        }

        public int getType() {
            return 0;
        }

        /**
         * Null becomes an empty name, so getData and writeVCardName always receive a string.
         */
        public PersonInfo(String name) {
            this.name = name;
            if (name == null) {
                this.name = "";
            }
        }

        public String getData() {
            return name;
        }

        /**
         * Little-endian UTF-16 without a byte-order mark, two bytes per unit.
         */
        public byte[] getIcardData() {
            return getUnicodeArray(name);
        }
    }

    /**
     * One phone number with its type code. A leading '+' is kept in the stored number but sent as
     * format 1 rather than as a character.
     */
    class PhoneItem extends PtxInfoGetterBase {

        /**
         * Phone type codes stored in Profile phones; getIcardType and getTypeFromIcard map them to
         * and from card codes.
         */
        static public final int HOME = 1;
        static public final int MOBILE = 2;
        static public final int WORK = 3;
        static public final int WORK_FAX = 4;
        static public final int HOME_FAX = 5;
        static public final int PAPER = 6;
        static public final int OTHER = 7;

        /**
         * Longest number, in characters after dropping '+', that getIcardData writes.
         */
        static public final int PHONE_NUMBER_MAX_LENGTH = 64;
        /**
         * Cached card code; -1 means not yet computed, so an unmapped type is recomputed on each
         * call.
         */
        private int icardType = -1;

        public boolean isPrimary;
        private final int type;
        private String number;
        private String mPrefix = null;

        public PhoneItem(String number, int type) {
            // Separators are stripped before storing; null becomes an empty number, which
            // isValidEntry rejects.
            this.number = PhoneNumberUtils.stripSeparators(number != null ? number : "");
            this.type = type;
        }

        public PhoneItem(int icardType, int formated, byte[] numberArray) {
            type = getTypeFromIcard(icardType);
            // Decoded with the platform default charset, the same one getIcardData encodes with.
            this.number = new String(numberArray);
            // Format 1 means the leading '+' was not sent, so it is restored here.
            if (formated == 1 && !number.isEmpty()) { // E.164 format
                this.number = "+" + number;
            }

        }

        public String getPhonePrefix() {
            return mPrefix;
        }

        /**
         * HOME_FAX maps to ICARD_MAIN and getTypeFromIcard maps it back, so each of the seven
         * types survives a write and a read unchanged.
         */
        public int getIcardType() {
            if (icardType == -1) {
                switch (type) {
                case HOME:
                    icardType = ICARD_HOME;
                    break;
                case OTHER:
                    icardType = ICARD_OTHER;
                    break;
                case WORK_FAX:
                    icardType = ICARD_FAX;
                    break;
                case HOME_FAX:
                    icardType = ICARD_MAIN;
                    break;
                case MOBILE:
                    icardType = ICARD_MOBILE;
                    break;
                case WORK:
                    icardType = ICARD_WORK;
                    break;
                case PAPER:
                    icardType = ICARD_PAGER;
                    break;
                default:
                    icardType = -1;
                    break;
                }
            }
            return icardType;
        }

        public int getType() {
            return type;
        }

        public boolean isValidEntry() {
            return ((null != number) && (number.length() > 0));
        }

        public String getData() {
            return number;
        }

        /**
         * Prepends the prefix only when one is set; otherwise returns the number alone.
         */
        public String getPhoneNumber() {
            return (getPhonePrefix() != null) ? (getPhonePrefix() + getData()) : (getData());
        }

        /**
         * Drops one leading '+' and cuts to 64 characters, so +4915112345678 is sent as the 13
         * digits 4915112345678, with format 1 from writeToIcard.
         */
        public byte[] getIcardData() {
            String tempNum;
            if (number.startsWith("+")) {
                tempNum = number.substring(1);
            } else {
                tempNum = number;
            }
            if (tempNum.length() > PHONE_NUMBER_MAX_LENGTH) {
                tempNum = tempNum.substring(0, PHONE_NUMBER_MAX_LENGTH);
            }
            return tempNum.getBytes();
        }

        /**
         * Unknown card codes fall back to OTHER, so a parsed phone always has a type.
         */
        public int getTypeFromIcard(int icard) {
            switch (icard) {
            case ICARD_HOME:
                return HOME;
            case ICARD_MOBILE:
                return MOBILE;
            case ICARD_WORK:
                return WORK;
            case ICARD_FAX:
                return WORK_FAX;
            case ICARD_PAGER:
                return PAPER;
            case ICARD_MAIN:
                return HOME_FAX;
            case ICARD_OTHER:
                return OTHER;
            default:
                return OTHER;
            }
        }
    }

    /**
     * One UFMI (PTT number), held as '*'-separated decimal parts and sent as four big-endian bytes
     * per part.
     */
    class PttItem extends PtxInfoGetterBase {
        static public final int PTT1 = 1;
        static public final int PTT2 = 2;
        static public final int PTT_WIFI = 3;

        private final int type;
        private String number;
        public boolean isPrimary = false;

        /**
         * Profile-built entries are primary, which only affects toIcard's handling of two entries
         * with the same code.
         */
        public PttItem(int iden, String number) {
            type = iden;
            this.number = number;

            if (this.number == null) {
                this.number = "";
            }

            isPrimary = true;
        }

        public PttItem(int icardType, int formated, byte[] numberArray) {
            type = getTypeFromIcard(icardType);
            // decodeUfmiId pads the parts to three; the result then goes through
            // DispatchNumberUtils, and the parser checks it with isValidEntry.
            number = decodeUfmiId(numberArray);
            // Format 1 drops the first character of the decoded text.
            if (formated == 1 && !number.isEmpty()) { // E.164 format
                number = number.substring(1);
            }
            number = DispatchNumberUtils.amendNumberToDispatchNumber(number);
        }

        /**
         * Unknown types give -1 so toIcard skips the entry.
         */
        public int getIcardType() {
            switch (type) {
            case PTT1:
                return ICARD_PRIVATE;
            case PTT2:
                return ICARD_PRIVATE2;
            case PTT_WIFI:
                return ICARD_PRIVATE_WIFI;
            default:
                return -1;
            }
        }

        public int getTypeFromIcard(int icard) {
            switch (icard) {
            case ICARD_PRIVATE:
                return PTT1;
            case ICARD_PRIVATE2:
                return PTT2;
            case ICARD_PRIVATE_WIFI:
                return PTT_WIFI;
            default:
                return -1;
            }
        }

        public int getType() {
            return type;
        }

        public boolean isValidEntry() {
            return DispatchNumberUtils.isValidUfmi(number);
        }

        public String getData() {
            return number;
        }

        /**
         * Returns null if a part does not parse as an integer.
         */
        public byte[] getIcardData() {
            return encodeUfmiId(number);
        }
    }

    /**
     * An email address with a kind and type; only the home and work email types have card codes.
     */
    class ContactMethodItem extends PtxInfoGetterBase {
        public static final int KIND_EMAIL = 1;
        public static final int TYPE_HOME_EMAIL = 1;
        public static final int TYPE_WORK_EMAIL = 2;

        /**
         * Set directly by the profile constructor or by setTypeFromIcard; other card codes leave
         * kind and type at 0, which getIcardType turns into ICARD_INVALID.
         */
        int kind;
        int type;
        String data;
        String label;
        boolean isPrimary;
        long id;
        Uri uri;
        String auxData;

        private void setTypeFromIcard(int icard) {
            switch (icard) {
            case ICARD_EMAIL:
                kind = KIND_EMAIL;
                type = TYPE_HOME_EMAIL;
                break;
            case ICARD_EMAIL2:
                kind = KIND_EMAIL;
                type = TYPE_WORK_EMAIL;
                break;
            default:
                break;
            }
        }

        public int getIcardType() {
            if (kind == KIND_EMAIL) {
                if (type == TYPE_HOME_EMAIL) {
                    return ICARD_EMAIL;
                }
                else if (type == TYPE_WORK_EMAIL) {
                    return ICARD_EMAIL2;
                }
                else {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        public int getType() {
            return type;
        }

        public ContactMethodItem(int kind, int type, String data) {
            this.kind = kind;
            this.type = type;
            this.data = data;
        }

        /**
         * The text ends at the first 0x00 byte or at the end of the data, so a NUL-terminated
         * address loses its terminator.
         */
        public ContactMethodItem(int icardType, int formated, byte[] dataArray) {
            setTypeFromIcard(icardType);
            int index = 0;
            for (; index < dataArray.length; index++) {
                if (dataArray[index] == 0x00) {
                    break;
                }
            }
            // Decoded with the default charset. Format 1 drops the first character, pairing with
            // writeToIcard, which sets format 1 for an address starting with '+' but keeps the '+'
            // in the bytes.
            data = new String(dataArray, 0, index);
            if (formated == 1 && !data.isEmpty()) { // E.164 format
                data = data.substring(1);
            }
        }

        public String getData() {
            return data;

        }

        public byte[] getIcardData() {
            byte[] emailArray = data.getBytes();
            byte[] returnValue = new byte[emailArray.length];
            System.arraycopy(emailArray, 0, returnValue, 0, emailArray.length);
            return returnValue;
        }
    }

    public String getName() {
        return mPerson.getData();
    }

    /**
     * True when every PTT entry passes isValidEntry, and also when there are none. Parsed cards
     * keep only valid PTT entries, so a false result can come only from profile-built entries.
     */
    public boolean isValid() {
        for (int i = 0; i < mPttEntries.size(); i++) {
            if (!mPttEntries.get(i).isValidEntry()) {
                return false;
            }
        }
        return true;
    }

    // VCARD

    /**
     * @param ufmiArray
     *            IN... the Encoded UFMI
     * @return UFMI
     */
    private String decodeUfmiId(byte[] ufmiArray) {
        // Reads the array as four-byte big-endian integers joined by '*'. Bytes past the last
        // whole group of four are ignored, and fewer than three parts are padded with leading zero
        // parts.
        int idStart = 0;
        byte[] buf;
        int ufmiEncodeSize = 4;
        int iden = 0; // accumulates datas
        // For 8 bytes this is 2 parts, and zerosTofill below is 1; with more than 3 parts it goes
        // negative and no padding is added.
        int index = ufmiArray.length / ufmiEncodeSize; // the Number of ufmi
                                                       // entries
        int zerosTofill = 3 - index; // each part of ufmi id is separated by 4
                                     // bytes

        StringBuilder ufmi = new StringBuilder();
        for (int i = 0; i < index; i++) {
            buf = new byte[ufmiEncodeSize];
            idStart = i * ufmiEncodeSize;
            /*
             * Copies ufmiEncodeSize bytes from the byte array to
             * ufmiEncodeSize elements in the destination byte array.
             */
            System.arraycopy(ufmiArray, idStart, buf, 0, ufmiEncodeSize);

            for (int j = 0; j < buf.length; j++) {
                // iden is not reset per part: four shifts of eight bits push the previous part's
                // 32 bits out of the int, leaving only this part's bytes, so 00 00 01 C8 gives
                // 456.
                iden = (iden << 8) | (0x00ff & buf[j]); // accumulates datas
            }
            if (i > 0) {
                ufmi.append("*");
            }
            ufmi.append(iden);
        }

        // If the id is not complete yet
        if (index < 3) {
            for (int k = 0; k < zerosTofill; k++) {
                ufmi.insert(0, "0*");
            }
        }
        return ufmi.toString();
    }

    /**
     * Splits on '*' (StringTokenizer skips empty parts between repeated separators) and writes
     * each part as four big-endian bytes, so 0*123*456 becomes 00 00 00 00 00 00 00 7B 00 00 01
     * C8.
     */
    private byte[] encodeUfmiId(String id) {
        byte[] buf = null;
        try {

            int k = 0;
            StringTokenizer st = new StringTokenizer(id, "*", false);
            buf = new byte[st.countTokens() * 4];
            while (st.hasMoreTokens()) {
                int ufmi = Integer.parseInt(st.nextToken());

                for (int i = 0; i < 4; i++) {
                    buf[k++] = (byte) (ufmi >>> (24 - i * 8));
                }
            }
        } catch (Exception e) {
            // A part that is not an integer, or a null id, yields null instead of a partly filled
            // array.
            buf = null;
        }

        return buf;
    }

    /**
     * Encodes with the 'unicode' charset, drops the leading two-byte mark and swaps each byte
     * pair, giving little-endian UTF-16: "A" is encoded FE FF 00 41 and returned as 41 00. On
     * failure the empty array is returned.
     */
    private byte[] getUnicodeArray(String str) {
        byte[] bytes = new byte[0];

        try {
            byte[] temp = str.getBytes("unicode");
            bytes = new byte[temp.length - 2 /* the BOM bytes */];

            for (int i = 2; i < temp.length; i += 2) {
                bytes[i - 2] = temp[i + 1];
                bytes[i - 1] = temp[i];
            }
        } catch (Exception e) {
            OLog.e(TAG, e.getMessage());
        }
        return bytes;
    }

    /**
     * Inverse of getUnicodeArray: it prefixes a byte-order mark, decodes with the 'unicode'
     * charset and removes carriage returns. The input length must be even, as PersonInfo always
     * supplies; the result is null if the charset is unsupported.
     */
    private String getStringFromUnicode(byte[] unicode) {
        byte[] bytes = new byte[unicode.length + 2/*
                                                   * BOM
                                                   */];

        /*
         * BOM Bytes
         */
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xFE;

        // The pairs arrive little-endian, as getUnicodeArray writes them, which the FF FE mark
        // above declares.
        for (int i = 0; i < unicode.length; i += 2) {
            bytes[i + 2] = unicode[i];
            bytes[i + 3] = unicode[i + 1];

        }

        String value = null;
        try {
            value = new String(bytes, "unicode");
            value = value.replaceAll("\\r", ""); // strips carriage returns
        } catch (UnsupportedEncodingException e) {
            OLog.e(TAG, e.getMessage());
        }

        return value;
    }

    /**
     * @param stream
     *            out... the byte stream where vcard name is written
     * @param name
     *            vcard name, written UTF-16 encoded.
     */
    private boolean writeVCardName(ByteArrayOutputStream stream, String name) {
        // Writes the length in UTF-16 units, then two bytes per unit; a null or empty name writes
        // only a zero length byte.
        if (null == stream)
            return false;
        if (name == null || name.equals("")) {
            stream.write(0); // vcard_name_length
            return true;
        }
        // A 25-unit name is cut to 20, then written as the byte 20 followed by 40 bytes.
        if (name.length() > VCARD_NAME_MAX_LENGTH) {
            name = name.substring(0, VCARD_NAME_MAX_LENGTH);
        }
        stream.write(name.length()); // vcard_name_length
        byte[] array = getUnicodeArray(name);

        try {
            stream.write(array); // vcard_name
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Fills the name and lists from the database profile keyed by the current dispatch id. With no
     * profile the name is empty and the lists stay empty. Each entry is added only when its value
     * is non-empty and, for phones and emails, its type is set.
     */
    protected void loadMyProfile() {
        OLog.w(TAG, "Load myinfo");

        MainApp app = MainApp.getInstance();
        AppDatabase appDb = AppDatabase.getInstance(app);

        ProfileView profile = appDb.profileDao().selectProfile(app.getIpDispatch().getDispatchId());
        // An empty name instead of null keeps getName and toIcard working without a profile.
        mPerson = new PersonInfo(profile != null ? profile.getProfile().getName() : "");
        if (profile != null) {
            String ufmi = profile.getProfile().getUfmi();
            if (!TextUtils.isEmpty(ufmi)) {
                // The profile's own UFMI becomes PTT1, and the second element of its UFMI list
                // becomes PTT2.
                PttItem pttItem = new PttItem(PttItem.PTT1, ufmi);
                mPttEntries.add(pttItem);
            }
            if (profile.getUfmis().size() > 1) {
                Ufmi ufmi2 = profile.getUfmis().get(1);
                if (!TextUtils.isEmpty(ufmi2.getUfmi())) {
                    PttItem pttItem2 = new PttItem(PttItem.PTT2, ufmi2.getUfmi());
                    mPttEntries.add(pttItem2);
                }
            }
            if (profile.getPhones().size() > 0) {
                Phone phone1 = profile.getPhones().get(0);
                // getType() returns an Integer; the null check keeps its unboxing into PhoneItem's
                // int parameter from failing.
                if (!TextUtils.isEmpty(phone1.getNumber()) && phone1.getType() != null) {
                    PhoneItem phoneItem = new PhoneItem(phone1.getNumber(), phone1.getType());
                    mPhoneEntries.add(phoneItem);
                }
            }
            if (profile.getPhones().size() > 1) {
                Phone phone2 = profile.getPhones().get(1);
                if (!TextUtils.isEmpty(phone2.getNumber()) && phone2.getType() != null) {
                    PhoneItem phoneItem = new PhoneItem(phone2.getNumber(), phone2.getType());
                    mPhoneEntries.add(phoneItem);
                }
            }
            if (profile.getEmails().size() > 0) {
                Email email1 = profile.getEmails().get(0);
                // The same null check guards the unboxing of the email type into
                // ContactMethodItem's int parameter.
                if (!TextUtils.isEmpty(email1.getEmail()) && email1.getType() != null) {
                    ContactMethodItem emailItem = new ContactMethodItem(
                            ContactMethodItem.KIND_EMAIL, email1.getType(), email1.getEmail());
                    mContactMethodsEntries.add(emailItem);
                }
            }
            if (profile.getEmails().size() > 1) {
                Email email2 = profile.getEmails().get(1);
                if (!TextUtils.isEmpty(email2.getEmail()) && email2.getType() != null) {
                    ContactMethodItem emailItem = new ContactMethodItem(
                            ContactMethodItem.KIND_EMAIL, email2.getType(), email2.getEmail());
                    mContactMethodsEntries.add(emailItem);
                }
            }
        }
    }
}
