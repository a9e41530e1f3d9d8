/*
 * Reassembles segmented incoming messages in a 2-slot queue and turns each completed one into a
 * stored contact profile. processIncomingData parses the 3-byte packet header, starts a slot on
 * segment zero or appends to the slot matching message ID and segment count, and records each
 * arrival in a per-slot bitmap. When the last-numbered segment arrives, processRxData flags the
 * buffer if the bitmap check fails, and for the INT_STATIC protocol ID rebuilds the payload
 * through getVCardData into the layout VMyInfo reads. The resulting profile is keyed to the
 * current private call address or talkgroup talker and inserted into the app database.
 */
package com.motorola.ptt.frameworks.audio;

import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

class PtxHandler {

    private static final String TAG =
            PtxHandler.class.getSimpleName();

    private static final byte UFMI = 0x01;
    private static final byte INT_STATIC = 0x64;

    /**
     * Two reassembly slots shared by all calls; a slot is in use while mValid is true and is reset
     * after its last segment is processed.
     */
    final private RxDataItem[] mRxDataQueue = new RxDataItem[2];
    /**
     * Grows by one each time a message starts, so the slot with the smallest mStartOrder is the
     * oldest and the first evicted.
     */
    private long mRxStartCounter = 0;

    PtxHandler() {
        for(int i = 0; i < mRxDataQueue.length; i++) {
            mRxDataQueue[i] = new RxDataItem();
        }
    }

    /**
     * Packets shorter than 3 bytes are ignored, and a non-first segment with no matching slot is
     * dropped, so a message is collected only when its segment zero is seen first.
     */
    void processIncomingData(byte[] data) {
        if (data == null || data.length < 3) {
            return;
        }
        RxDataHeader rxDataHeader = new RxDataHeader();
        // Header byte 0 holds the segment type in bits 4-6, the extension flag in bit 7 and a
        // 2-bit message ID in bits 0-1; bytes 1 and 2 are the segment number and the segment
        // count.
        byte segmentType = (byte)((data[0] >>>4) & 0x07);
        byte extension = extension_check(data[0]);
        byte messageID = (byte)(data[0] & 0x03);
        byte currentPktNumber = data[1];
        byte totalSegmentsNumber = data[2];

        // Accepts only UFMI segments without the extension bit and with a number inside the count;
        // the row test caps the count at 96 because the bitmap has 12 rows of 8 bits, e.g. a count
        // of 97 puts segment 96 in row 12 and is rejected.
        if((segmentType == UFMI) && (extension == 0) && (totalSegmentsNumber > 0)
                && (currentPktNumber >= 0) && (currentPktNumber < totalSegmentsNumber)
                && (segmentRowMask((byte)(totalSegmentsNumber - 1)) < mRxDataQueue[0].mSegmentInfo.length)) {
            int qIndex = getDataQueueIndex(messageID, totalSegmentsNumber);

            // if existing RxDataItem is found
            if(qIndex >= 0) {
                RxDataItem cRxDataItem = mRxDataQueue[qIndex];

                // Each segment carries 15 bytes placed after the 18-byte prefix, and the last one
                // fills the rest of the buffer. Example: a length of 40 gives a 60-byte buffer;
                // with 3 segments they land at 18, 33 and 48, the last copying 12 bytes.
                int offset = 18 + currentPktNumber*15;
                boolean lastPacket = (currentPktNumber+1) >= totalSegmentsNumber;
                int bytesToCopy = lastPacket ? (cRxDataItem.mRxData.length - offset) : 15;
                // Drops a segment whose copy would run past the buffer or past the packet instead
                // of throwing; a repeated segment number passes and overwrites the same range.
                if (bytesToCopy < 0 || offset + bytesToCopy > cRxDataItem.mRxData.length
                        || 3 + bytesToCopy > data.length) {
                    return;
                }
                updateSegmentInfo(currentPktNumber, qIndex);
                System.arraycopy(data,3,cRxDataItem.mRxData, offset, bytesToCopy);
                // Processing is triggered by the last-numbered segment, not by all segments being
                // present, so earlier gaps remain only as clear bits in the bitmap.
                if(lastPacket) {
                    processRxData(qIndex);
                    cRxDataItem.reset();
                }
            } else if(currentPktNumber == 0) {
                // if rx data item is not found and it is segment zero
                qIndex = getEmptyDataQueueIndex();

                // process only if there is space in the queue
                if(qIndex >= 0) {
                    RxDataItem cRxDataItem = mRxDataQueue[qIndex];

                    // Segment zero must also hold the 2-byte message length and 2-byte app ID at
                    // data[3..6].
                    if (data.length < 7) {
                        return;
                    }
                    short length = bytes2short(data, 3);
                    boolean lastPacket = (currentPktNumber+1) >= totalSegmentsNumber;
                    // A single-segment message copies the length field plus length bytes,
                    // otherwise 15 bytes. Example: length 10 in one segment copies 12 bytes into
                    // offsets 18..29 of a 30-byte buffer.
                    int bytesToCopy = lastPacket ? (length + 2) : 15;
                    // Length is a signed big-endian short, so values from 0x8000 up are negative
                    // and rejected; the upper limit keeps 20 + length within a short for the cast
                    // below, and the third test needs a multi-segment message to be long enough
                    // for a full first segment.
                    if (length < 0 || length > Short.MAX_VALUE - 20
                            || 18 + bytesToCopy > 20 + length
                            || 3 + bytesToCopy > data.length) {
                        return;
                    }
                    rxDataHeader.mCrcIxversion = 0;
                    rxDataHeader.mSegmentType = 1; // UFMI
                    // Buffer layout: bytes 0-3 zero, 4-5 the header, 6-17 the segment bitmap, then
                    // from 18 the packet bytes starting with the length, app ID at 20 and protocol
                    // ID at 22.
                    cRxDataItem.mRxData = new byte[(short)(20 + length)];
                    cRxDataItem.mAppID = bytes2short(data, 5);
                    cRxDataItem.mValid = true;
                    cRxDataItem.mStartOrder = ++mRxStartCounter;
                    cRxDataItem.mMessageID = messageID;
                    cRxDataItem.mTotalSeg = totalSegmentsNumber;
                    cRxDataItem.mMessageLength = length;
                    System.arraycopy(new byte[]{0,0,0,0,},0,cRxDataItem.mRxData,0,4);
                    rxDataHeader.toData(cRxDataItem.mRxData, (short)4);
                    // The bitmap is still empty at this point; processRxData copies the final
                    // bitmap over it.
                    System.arraycopy(cRxDataItem.mSegmentInfo,0,cRxDataItem.mRxData,6,12);
                    updateSegmentInfo(currentPktNumber, qIndex);

                    System.arraycopy(data, 3 , cRxDataItem.mRxData,18, bytesToCopy);
                    if(lastPacket) {
                        processRxData(qIndex);
                        cRxDataItem.reset();
                    }
                }
            }
        }
    }

    /**
     * Sets one bit per received segment, row = number / 8 and bit counted from the high end.
     * Example: segment 13 sets 0x04 in row 1.
     */
    private void updateSegmentInfo(final byte currentPktNumber, int qIndex) {
        final byte[] segmentInfo = mRxDataQueue[qIndex].mSegmentInfo;
        int segmentMask = segmentRowMask(currentPktNumber);
        segmentInfo[segmentMask] |=  (byte)(0x80 >>> (currentPktNumber & 0x07));
    }

    /**
     * A slot matches only if it is in use and has the same message ID and segment count, so a
     * packet with the same ID but another count finds no slot.
     */
    private int getDataQueueIndex(final byte messageID, final byte totalSegmentsNumber) {
        int qIndex = -1;
        for(int i = 0; i < mRxDataQueue.length; i++) {
            if((mRxDataQueue[i].mMessageID == messageID) && (mRxDataQueue[i].mValid) &&
                    (mRxDataQueue[i].mTotalSeg == totalSegmentsNumber)) {
                qIndex = i;
                break;
            }
        }
        return (qIndex < mRxDataQueue.length) ? qIndex : -1;
    }

    /**
     * Returns the first unused slot; with every slot in use it resets the one with the smallest
     * mStartOrder and returns it. Example: start orders 5 and 7 evict the slot holding 5.
     */
    private int getEmptyDataQueueIndex() {
        int oldest = 0;
        for(int k = 0; k < mRxDataQueue.length; k++) {
            if(!mRxDataQueue[k].mValid) {
                return k;
            }
            if(mRxDataQueue[k].mStartOrder < mRxDataQueue[oldest].mStartOrder) {
                oldest = k;
            }
        }
        // queue full: drop the oldest unfinished message to make room
        mRxDataQueue[oldest].reset();
        return oldest;
    }

    private void processRxData(final int queueIndex ) {
        RxDataItem cRxDataItem = mRxDataQueue[queueIndex];
        // Refreshes the bitmap copy inside the buffer so it includes every segment received.
        System.arraycopy(cRxDataItem.mSegmentInfo,0, cRxDataItem.mRxData,6,12);

        if(!checkCrc(cRxDataItem)) {
            // A failed bitmap check sets bit 0x10 of the header byte at offset 4, but processing
            // continues.
            cRxDataItem.mRxData[4] |= 0x10;
        }

        // 24 bytes are needed to reach past the protocol ID at offset 22.
        if (cRxDataItem.mRxData.length < 24) {
            return;
        }


        short protoId = bytes2short(cRxDataItem.mRxData, 22);
        // The protocol ID is compared after dropping its low 6 bits; the payload from offset 24 to
        // the end goes to getVCardData.
        if((protoId >> 6) == INT_STATIC) {
            int ufmiPayloadLength = cRxDataItem.mRxData.length - 24;
            byte[] ufmiPayload = new byte[ufmiPayloadLength];
            System.arraycopy(cRxDataItem.mRxData,24,ufmiPayload,0,ufmiPayloadLength);
            byte[] data = getVCardData(ufmiPayload);

            if (data != null) {
                addMyInfoReceivedToProfile(new VMyInfo(data));
            }
        }
    }

    /**
     * Input is a run of fields, each [type][second byte][length][length bytes]. Output starts with
     * a type-254 block, then the member count, then each field's type and second byte followed by
     * a rewritten body. A zero field length, a failed UFMI or BCD decode, or a group field under 4
     * bytes returns null.
     */
    private byte[] getVCardData(byte[] ufmiData) {
        byte[] output = null;
        int pbType;
        boolean baseFieldIncluded = false;

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ByteArrayInputStream is =
                new ByteArrayInputStream(ufmiData);

        try {
            is.mark(0);
            pbType = is.read();

            if (pbType == 254) {
                int length =  0;
                result.write(pbType);
                pbType = is.read();
                result.write(pbType);
                length = is.read();
                if (length < 0) {
                    OLog.e(TAG, "bad field length");
                    return null;
                }
                // Written halved while the full length of bytes is copied after it. Example: a
                // length of 6 writes 3 and then 6 bytes.
                result.write(length/2);
                byte[] multiLanguageData = new byte[length];
                is.read(multiLanguageData, 0, length);
                result.write(multiLanguageData, 0, length);
            } else {
                // Without a leading 254 field the stream is rewound to the start so the loop reads
                // the first member, and a 254 0 0 block is written in its place.
                is.reset();
                result.write(254);
                result.write(0);
                result.write(0);
            }

            // The count walks the whole payload but skips type-254 fields, so it matches the
            // number of fields the loop reads after the header.
            int numberMembers = countVCard(ufmiData, 0);
            result.write(numberMembers);
            OLog.d(TAG, "Number of member in vcard: " + numberMembers);

            // peek at the first field type without consuming it
            is.mark(0);
            // When the first member's type is 12, every member is decoded as a UFMI and written as
            // 12 bytes with no length prefix.
            baseFieldIncluded = is.read() == 12;
            is.reset();
            for (int i = 0; i < numberMembers; i++) {
                pbType = is.read();
                result.write(pbType);
                int lengthField = is.read();
                result.write(lengthField);

                int pbFieldLength = is.read() & 0xFF;

                OLog.d(TAG, "pb type: " + pbType
                        + " length: " + pbFieldLength);
                if (pbFieldLength == 0) {
                    OLog.e(TAG, "bad field length");
                    return null;
                }

                byte[] pbField = new byte[pbFieldLength];
                is.read(pbField, 0, pbFieldLength);

                if (baseFieldIncluded) {
                    byte[] dummyData = decodeUFMI2Bytes(pbField);
                    if (dummyData == null) {
                        OLog.e(TAG, "bad ufmi");
                        return null;
                    }
                    result.write(dummyData, 0, dummyData.length);
                } else if (isPrivate(pbType)) {
                    byte[] dummyData = decodeUFMI2Bytes(pbField);
                    if (dummyData == null) {
                        OLog.e(TAG, "bad ufmi");
                        return null;
                    }
                    result.write(dummyData.length);
                    result.write(dummyData, 0, dummyData.length);
                } else if (isPhoneNumber(pbType)) {
                    // Phone number fields are rewritten from BCD to ASCII digits, prefixed with
                    // the digit count.
                    byte[] data = decodeBCD(pbField);
                    if (data == null) {
                        OLog.e(TAG, "bad number");
                        return null;
                    }
                    result.write(data.length);
                    result.write(data, 0, data.length);
                } else if (isGroup(pbType)) {
                    if (pbFieldLength < 4) {
                        OLog.e(TAG, "bad field length");
                        return null;
                    }
                    // Group fields become length 8: four zero bytes, then the first 4 bytes of the
                    // field.
                    result.write(8);
                    byte[] dummyData = new byte[]
                            {0, 0, 0, 0};
                    result.write(dummyData, 0, dummyData.length);
                    result.write(pbField, 0, 4);
                } else if (pbType != 254) {
                    // Remaining types, such as the email types 10 and 15, are copied unchanged
                    // with their length.
                    result.write(pbFieldLength);
                    result.write(pbField, 0, pbFieldLength);
                }

            }

            output = result.toByteArray();

        } finally {
            try {
                is.close();
                result.close();
            } catch (IOException ignore) {
            }
        }

        return output;
    }

    /**
     * Counts non-254 entries by hopping 3 + length bytes per entry until fewer than 3 bytes
     * remain. Example: bytes 1,0,4,a,b,c,d,254,0,2,x,y move the offset 0 to 7 to 12 and count one
     * member.
     */
    private int countVCard(byte[] vCard, int offset) {
        OLog.d(TAG, "counting number of VCARD members");
        int count = 0;
        OLog.d(TAG, "data length: " + vCard.length);

        while (offset + 2 < vCard.length) {
            int type = vCard[offset] & 0xFF;
            if (type != 254) {
                count++;
            }
            int length = vCard[offset + 2] & 0xFF;
            OLog.d(TAG, "type:" + type
                    + " size:" + length
                    + " offset:" + offset);
            offset = offset + length + 3;
        }

        return count;
    }

    /**
     * Packs the three UFMI parts as big-endian ints into 12 bytes, or returns null if decoding
     * fails.
     */
    private byte[] decodeUFMI2Bytes(byte[] bcd) {
        int[] integerValue = decodeUFMI2Int(bcd);
        byte[] dummyData = null;
        if (integerValue != null) {
            dummyData = new byte[12];
            int2bytes(integerValue[0], dummyData, 0);
            int2bytes(integerValue[1], dummyData, 4);
            int2bytes(integerValue[2], dummyData, 8);
        }

        return dummyData;
    }

    /**
     * Splits the decoded string on '*' into three ints, filling missing leading parts with 0.
     * Example: "12*345*6" gives 12,345,6; "345*6" gives 0,345,6; "6" gives 0,0,6. A non-numeric
     * part makes Integer.parseInt throw NumberFormatException.
     */
    private int[] decodeUFMI2Int(byte[] buffer) {
        String strUFMI = DispatchNumberUtils.decodeUfmiId(buffer);
        if (strUFMI == null) {
            return null;
        }

        int[] dummyData = new int[3];
        int index1 = strUFMI.indexOf('*');
        if (index1 != -1) {
            int index2 = strUFMI.indexOf('*', index1 + 1);
            if (index2 != -1) {
                //UFMI has 3 numbers
                dummyData[0] = Integer.parseInt(strUFMI.substring(0, index1));
                dummyData[1] = Integer.parseInt(strUFMI.substring(index1 + 1, index2));
                dummyData[2] = Integer.parseInt(strUFMI.substring(index2 + 1));
            } else {
                dummyData[0] = 0;
                dummyData[1] = Integer.parseInt(strUFMI.substring(0, index1));
                dummyData[2] = Integer.parseInt(strUFMI.substring(index1 + 1));
            }
        } else {
            dummyData[0] = 0;
            dummyData[1] = 0;
            dummyData[2] = Integer.parseInt(strUFMI);
        }
        return dummyData;
    }

    /**
     * Big-endian order: 0x01020304 gives 01 02 03 04.
     */
    private byte[] int2bytes(int integer) {
        byte[] buffer = new byte[4];
        buffer[0] = (byte)((integer >> 24) & 0xFF);
        buffer[1] = (byte)((integer >> 16) & 0xFF);
        buffer[2] = (byte)((integer >> 8)  & 0xFF);
        buffer[3] = (byte) (integer        & 0xff);
        return buffer;
    }

    private void int2bytes(final int integer, final byte[] dst, int offset) {
        System.arraycopy(int2bytes(integer), 0, dst, offset, 4);
    }

    /**
     * Reads a signed big-endian short, so 0x80 0x00 gives -32768.
     */
    private short bytes2short(final byte[] src, int offset) {
        short sh = (short)(((short)(src[offset] & 0xFF)) << 8);
        sh |= (short)(src[offset+1] & 0xFF);
        return sh;
    }

    /**
     * Any type that is not email, dispatch, 8 or 26 counts as a phone number.
     */
    private boolean isPhoneNumber(int pbType) {
        return (26 != pbType
                && 8 != pbType
                && !isEmail(pbType)
                && !isDispatch(pbType));
    }

    private boolean isEmail(int pbType) {
        return (10 == pbType
                || 15 == pbType);
    }

    private boolean isDispatch(int pbType) {
        return (1 == pbType
                || isGroup(pbType)
                || 13 == pbType
                || 14 == pbType
                || 24 == pbType);
    }

    private boolean isGroup(int pbType) {
        return (7 == pbType
                || 11 == pbType
                || 12 == pbType);
    }

    private boolean isPrivate(int pbType) {
        return (1 == pbType
                || 24 == pbType
                || 14 == pbType);
    }

    /**
     * Each byte gives two digits, high nibble first, after 0x10 is subtracted from it; a low
     * nibble of 0xF ends the number, which is why the output is one shorter when the last byte
     * ends in 0xF. Example: 0x23 0x4F become 0x13 and 0x3F, giving "133".
     */
    private byte[] decodeBCD(byte[] bcd) {

        if (bcd == null) {
            return null;
        }

        int temp = bcd[bcd.length - 1] & 0xF;
        byte[] data;

        if (temp == 0xF) {
            data = new byte[ bcd.length * 2 - 1 ];
        } else {
            data = new byte[ bcd.length * 2 ];
        }

        int index = 0;
        int position = 0;
        temp = 0;

        while (position < bcd.length) {
            // get binary value of byte
            temp = (bcd[position] & 0xFF) - 0x10;

            data[index++] = convertBCD((byte)(temp >> 4));

            if ((temp & 0xF) == 0xF) {
                break;
            }

            data[index++] = convertBCD((byte)(temp & 0xF));

            position++;
        }

        return data;
    }

    /**
     * Maps 0xA-0xD to '*', '#', 'P' and 'W'; any other nibble is ORed with 0x30, which gives
     * '0'-'9' for 0-9.
     */
    private byte convertBCD(byte data) {
        if (data == 0xA) {
            return '*';
        } else if (data == 0xB) {
            return '#';
        } else if (data == 0xC) {
            return 'P';
        } else if (data == 0xD) {
            return 'W';
        } else {
            return (byte)(data | 0x30);
        }
    }

    /**
     * Compares the bitmap row holding the last segment with the bitmask entry chosen by
     * segmentRowMask(mTotalSeg) and requires each earlier row to equal 0xFF; an index outside
     * either array yields false.
     */
    private boolean checkCrc(RxDataItem rxData) {
        boolean isValid;
        byte extra_segments_mask = segmentRowMask(((byte) (rxData.mTotalSeg - 1)));
        final byte[] bitmask = { (byte)0xFF, (byte)0x80, (byte)0xC0, (byte)0xE0, (byte)0xF0, (byte)0xF8, (byte)0xFC, (byte)0xFE, (byte)0xFF };
        int totalRow = segmentRowMask(rxData.mTotalSeg);
        if (extra_segments_mask < 0 || extra_segments_mask >= rxData.mSegmentInfo.length
                || totalRow >= bitmask.length) {
            return false;
        }
        isValid = ((rxData.mSegmentInfo[extra_segments_mask]) == bitmask[totalRow]);
        if(isValid && (extra_segments_mask > 0)) {
            for (int k = 0; k < extra_segments_mask; k++) {
                if ((rxData.mSegmentInfo[k]) != 0xFF) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * One reassembly slot: mSegmentInfo is allocated once and cleared in place by reset, while
     * mRxData is reallocated for each new message.
     */
    private class RxDataItem{
        boolean mValid;
        byte mMessageID;
        byte mCurrentPktNum;
        short mAppID;
        short mMessageLength;
        boolean mMessageSent;
        boolean mFirstMessageSent;
        byte mTotalSeg;
        long mStartOrder;
        final byte[] mSegmentInfo = new byte[12];
        byte[] mRxData;

        /**
         * mStartOrder is kept, and getEmptyDataQueueIndex returns an unused slot before it
         * compares start orders.
         */
        public void reset() {
            mValid = false;
            mMessageID = 0;
            mCurrentPktNum = 0;
            mAppID = 0;
            mMessageLength = 0;
            mMessageSent = false;
            mFirstMessageSent = false;
            mTotalSeg = 0;
            mRxData = null;
            Arrays.fill(mSegmentInfo, (byte)0);
        }
    }

    private class RxDataHeader{
        byte mCrcIxversion;
        byte mSegmentType;

        /**
         * Writes the two header bytes at buffer offsets 4 and 5.
         */
        void toData(final byte[] out, short offset) {
            out[offset] = mCrcIxversion;
            out[offset + 1] = mSegmentType;
        }
    }

    /**
     * Only private and talkgroup calls give an ID; any other address type leaves it empty and the
     * profile is not stored.
     */
    private void addMyInfoReceivedToProfile(VMyInfo vMyInfo) {
        String callId = null;
        String addr = PttUtils.getCurrentCallAddress();
        switch (PttUtils.getAddressType(addr)) {
            case Private:
                callId = addr;
                break;
            case TalkGroup:
                callId = PttUtils.getTgTalkerId();
                break;
        }
        if (!TextUtils.isEmpty(callId)) {
            newProfileReceived(callId, vMyInfo);
        }
    }

    /**
     * The call ID is used only when the decoded profile has no UFMI of its own, and a null profile
     * is not stored.
     */
    private void newProfileReceived(String ufmi, VMyInfo vmyInfo) {
        Profile profile = vmyInfo.toProfile();
        if(profile != null) {
            if(TextUtils.isEmpty(profile.getUfmi())){
                profile.setUfmi(ufmi);
            }
            AppDatabase.getInstance(MainApp.getInstance().getApplicationContext()).profileDao().insert(profile);
        }
    }

    /**
     * Bitmap row of a segment, i.e. number / 8 for non-negative numbers; e.g. 13 gives 1.
     */
    private byte segmentRowMask(final byte segmentNum) {
        return (byte)((segmentNum & 0xF8) >>> 3);
    }

    /**
     * Keeps only bit 7, so any nonzero result means the extension flag is set.
     */
    private byte extension_check(final byte mByte) {
        int extensionByte = 0;
        extensionByte = mByte & 0x80;
        return (byte)extensionByte;
    }

}
