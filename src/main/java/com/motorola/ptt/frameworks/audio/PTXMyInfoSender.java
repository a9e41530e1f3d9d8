package com.motorola.ptt.frameworks.audio;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class responsible for type-12 my info's extension(fmi) data packet transition.
 */
public class PTXMyInfoSender {
    private static final String TAG = PTXMyInfoSender.class.getSimpleName();

    private static final byte DATA_HEADER_ID = 0x01;

    private byte[][] mDataSegments;

    public PTXMyInfoSender() {
    }

    /**
     * Method that is called to send the data computed in loadMyInfo()
     */
    public void sendData() {
        OLog.v(TAG, "Sending Data...");

        // Stays null until the thread started by loadMyInfo has finished, so sendData called
        // before then only logs and sends nothing.
        if (mDataSegments != null) {
            MDTAudioSystem audioSystem = MDTAudioSystem.getInstance();
            // 1 enables the data exchange, 2 disables it
            if (audioSystem.iExSendCommand(1) == 0) {
                int status = 0;
                int i = 0;

                // The do-while sends at least one segment, which holds because prepareDataToSend
                // always creates one or more. The loop stops at the first segment whose status is
                // not 0.
                do {
                    status = audioSystem.iExSendData(mDataSegments[i]);
                    OLog.v(TAG,
                            "Sending data segment " + i + " " + getResultLog(status));
                    i++;
                } while (status == 0 && i < mDataSegments.length);

                // Disable is sent even after a failed segment, so every successful enable is
                // followed by a disable.
                status = audioSystem.iExSendCommand(2);

                if (status != 0) {
                    OLog.v(TAG, "Disable command failed.");
                }

            } else {
                OLog.v(TAG, "Enable command failed.");
            }
        } else {
            OLog.v(TAG, "No data to send.");
        }
    }

    public void loadMyInfo() {
        // Each call starts a new thread, whose result replaces any segments prepared earlier once
        // it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VMyInfo vmyInfo = new VMyInfo();
                String icardMyInfo = vmyInfo.toIcardStr();
                byte[] data = processMyInfoData(Base64.decode(icardMyInfo));
                mDataSegments = prepareDataToSend(data);
            }
        }).start();
    }

    /**
     * Prepares the given data packet to be sent to the native Dispatch Audio
     * Subsystem.
     * 
     * @param data
     *            The non-preformatted data that should be sent.
     * @return An array of (maximum) 18-bytes packet segments ready to be sent.
     */
    private byte[][] prepareDataToSend(byte[] data) {
        // each 18-bytes segment holds a 3-bytes header and up to 15 bytes of
        // data; the first one also holds 6 bytes of length and protocol id
        int segmentsCount = (int) Math.ceil(((data.length + 3 + 3) / 15.0));
        int segmentIndex;
        int dataIndex;

        // n segments hold 15n - 6 data bytes, hence ceil((length + 6) / 15). For example, 24 bytes
        // give 2 segments (9 + 15) and 25 bytes give 3.
        byte[][] dataSegments = new byte[segmentsCount][];
        // With both values 0 the header is 0x10, and clearing the MSB below leaves it 0x10.
        byte header = encodeDataHeader((byte) 0x00, (byte) 0x00);

        // Segment index and count are cast to one byte each, keeping only their low 8 bits.
        for (segmentIndex = 0, dataIndex = 0; segmentIndex < segmentsCount; segmentIndex++) {
            // Every segment is a full 18 bytes; unused tail bytes of the last one stay 0.
            byte[] segment = new byte[18];
            int bytesCount;
            int i = 0;

            // add the header
            segment[i++] = encodeExtension(header);
            // add number of this segment
            segment[i++] = (byte) segmentIndex;
            // add maximum number of segments
            segment[i++] = (byte) segmentsCount;

            // Only the first segment carries the 2-byte length, 0x00 0x01 and the 2-byte protocol
            // id, which leaves it room for 9 data bytes.
            if (segmentIndex == 0) {
                // my info protocol id
                byte[] idBytes = int2byte(6401);
                // 3 bytes for protocol id and data length.
                byte[] lenBytes = int2byte(data.length + 3 + 1);

                // The length counts the data plus the 4 bytes after it (0x00, 0x01 and the id).
                // For example, 24 data bytes give 28, sent big-endian as 0x00 0x1C, and 6401 is
                // sent as 0x19 0x01.
                segment[i++] = lenBytes[0];
                segment[i++] = lenBytes[1];

                segment[i++] = 0x00;
                segment[i++] = 0x01;
                segment[i++] = idBytes[0];
                segment[i++] = idBytes[1];
            }

            // Room left is 9 bytes in the first segment and 15 in the others. Once the data is
            // used up this is 0 and the segment keeps only its header.
            bytesCount = Math.min((data.length - dataIndex), (18 - i));

            System.arraycopy(data, dataIndex, segment, i, bytesCount);

            dataIndex = dataIndex + bytesCount;

            dataSegments[segmentIndex] = segment;
        }

        return dataSegments;
    }

    /**
     * Processes the my info data, only keeps the records that can be sent and
     * re-encodes them for transmission
     * 
     * @param data
     *            The data retrieved from ICard translation of myinfo
     * @return The resulting processed data
     */
    private byte[] processMyInfoData(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // no need to process the protocol id and version, just read them both
        int i = bis.read();
        // The first two bytes (protocol id and version) are copied through unchanged.
        int j = bis.read();
        baos.write(i);
        baos.write(j);

        j = bis.read() * 2; // in android, each character takes 2 bytes.
        byte[] alias = new byte[j];
        bis.read(alias, 0, j);
        // The byte length, not the character count, is written, and baos.write keeps only its low
        // 8 bits.
        baos.write(j);
        baos.write(alias, 0, j);

        // UFMI records are read as three 4-byte values and re-encoded
        int numRecords = bis.read();
        boolean hasUfmi = false;

        // At most 20 records are processed; any beyond are left unread.
        if (numRecords > 20) {
            numRecords = 20;
        }

        // Check for ufmi first, we wont know where this info is until after
        // alias is written.
        bis.mark(0);
        // Only the first record's identifier is inspected. 0x0c makes every record be read as a
        // 12-byte UFMI with no data-length byte.
        i = bis.read();

        // if it is not a (12 bcd) with ufmi, then it is rim or email
        if (i == 0x0c) {
            hasUfmi = true;
        }

        // ByteArrayInputStream ignores the mark limit, so reset returns to the first record.
        bis.reset();
        for (i = 0; i != numRecords; i++) {
            j = bis.read(); // obtain identifier
            int rdrLen = bis.read(); // obtain reader length
            int dataLen;

            if (!hasUfmi) {
                dataLen = bis.read(); // obtain datalength
            } else {
                dataLen = 12; // 12 for ufmi
            }

            // A length of 0, or -1 at end of stream, skips the record after its identifier and
            // reader length have been consumed.
            if (dataLen <= 0) {
                // do not write this one, the length is invalid, ignore the
                // entry
                // and go to the next
                continue;
            }

            // variables to write to baos
            int lenToWrite = dataLen;
            byte[] bytesToWrite = null;

            // hasUfmi checks for type 12 record
            if (hasUfmi) {
                // Three big-endian ints, 12 bytes in all, matching the fixed dataLen.
                int p = readInt(bis);
                int r = readInt(bis);
                int ctype = readInt(bis);

                // now convert to 3 dsfqn bytes
                bytesToWrite = encodeUFMI(p, r, ctype);

                // If ufmi is bad then set p=0
                if (bytesToWrite == null) {
                    // Retried with enterprise id 0 when the full UFMI cannot be encoded.
                    bytesToWrite = encodeUFMI(0, r, ctype);
                }

                if (bytesToWrite != null) {
                    lenToWrite = bytesToWrite.length;
                } else {
                    // If p is still bad then just skip it
                    lenToWrite = 0;
                    OLog.e(TAG, "Bad MyInfo UFMI found, ignoring entry.");
                }
            } else {
                // Non-UFMI records read exactly dataLen bytes, which keeps the stream aligned on
                // the next record.
                bytesToWrite = new byte[dataLen];
                // read in the data in for the record
                bis.read(bytesToWrite, 0, dataLen);

                // is it a type 11 or 7 record, we will just convert the radio
                // id
                // these are hex numbers
                if (j == 0x0b || j == 0x07) { // hex numbers,
                    // Needs at least 8 data bytes; only bytes 4 to 7 are kept.
                    lenToWrite = 4;
                    byte[] tmp = new byte[lenToWrite];

                    // keep only the 4 bytes following the first 4 bytes
                    System.arraycopy(bytesToWrite, 4, tmp, 0, 4);
                    bytesToWrite = tmp;
                } else if (j == 0x08) { // is it a sIdEntry number
                    // just write the data
                    lenToWrite = dataLen;
                } else if (isEmail(j)) {
                    // theres no need to change anything, write to baos
                    lenToWrite = dataLen;
                } else if (isRIM(j)) {
                    // they will keep these with 3 separate bytes
                    lenToWrite = dataLen;
                } else if (isPrivate(j)) {
                    // convert to UFMI
                    int p = bytes2int(bytesToWrite, 0);
                    // Private records need at least 12 data bytes for the three ints at offsets 0,
                    // 4 and 8.
                    int r = bytes2int(bytesToWrite, 4);
                    int ctype = bytes2int(bytesToWrite, 8);
                    byte[] fmi = encodeUFMI(p, r, ctype);

                    // If ufmi is bad then set p=0
                    if (fmi == null) {
                        fmi = encodeUFMI(0, r, ctype);
                    }

                    if (fmi != null) {
                        bytesToWrite = fmi;
                        lenToWrite = fmi.length;
                    } else {
                        // If p is still bad then just skip it
                        bytesToWrite = null;
                    }
                } else {
                    // use bcd encoding for all other values
                    byte[] bcdVal = encodeBCD(bytesToWrite);
                    if (bcdVal != null) {
                        bytesToWrite = bcdVal;
                        lenToWrite = bcdVal.length;
                    } else {
                        // bad record, will not be writing to baos
                        bytesToWrite = null;
                    }
                }
            }
            // A dropped record gets no identifier, reader length or data bytes.
            if (bytesToWrite != null) {
                baos.write(j);
                baos.write(rdrLen);
                baos.write(lenToWrite);
                baos.write(bytesToWrite, 0, lenToWrite);
            }
        }

        data = baos.toByteArray();

        try {
            // Closing a ByteArrayOutputStream has no effect; the catch only satisfies the declared
            // IOException.
            baos.close();
        } catch (IOException e) {
            OLog.e(TAG, e.getMessage());
        }

        return data;
    }

    private int readInt(ByteArrayInputStream bis) {
        int i = bis.read();
        int j = bis.read();
        int k = bis.read();
        int m = bis.read();
        // Big-endian; for example, bytes 00 00 01 2C give 300.
        return i << 24 | j << 16 | k << 8 | m;
    }

    /**
     * Converts the given parameters into a UFMI format
     * 
     * @param enterpriseId
     *            The enterprise id
     * @param region
     *            The region
     * @param id
     *            The id
     * @return The UFMI-formatted ID, or null if it could not be encoded.
     */
    private byte[] encodeUFMI(int enterpriseId, int region, int id) {

        return (DispatchNumberUtils.encodeUfmiId(enterpriseId, region, id));
    }

    private int bytes2int(byte[] bytes, int offset) {
        // Masking with 0xff stops sign extension, so byte 0x80 contributes 128, not -128.
        int i = bytes[offset++] & 0xff;
        int j = bytes[offset++] & 0xff;
        int k = bytes[offset++] & 0xff;
        int m = bytes[offset++] & 0xff;
        return i << 24 | j << 16 | k << 8 | m;
    }

    /**
     * Converts an array of bytes that could represent digits into packed BCD
     * format, two digits per byte, padding an odd digit count with 0xF and
     * adding 0x10 to each resulting byte. Leading zero bytes are skipped.
     * 
     * @param alias
     *            The bytes to convert
     * @return The resulting converted bytes, or null if there is nothing to
     *         convert
     */
    private byte[] encodeBCD(byte[] alias) {
        if (alias == null) {
            return null;
        }
        byte[] encodedId;
        int start, index;
        // Skips only 0x00 bytes, not the character '0'.
        for (start = 0; start != alias.length; start++) {
            if (alias[start] != 0) {
                break;
            }
        }

        int testbytesLength = alias.length - start;

        // An empty or all-0x00 input gives null, so the record is dropped.
        if (testbytesLength == 0) {
            return null;
        }

        if (testbytesLength % 2 == 1) {
            testbytesLength += 1;
        }

        encodedId = new byte[testbytesLength / 2];

        // An odd count pads the last low nibble with 0xF. For example, '1','2','3' become 0x12 and
        // 0x3F before 0x10 is added.
        for (index = 0; start < alias.length; start += 2, index++) {
            encodedId[index] =
                    (byte) ((((convertChar(alias[start])) & 0x0f) << 4) |
                            (((convertChar(start + 1 < alias.length ? alias[start + 1] : (byte) 0xF))) & 0x0f));
            // Adding 0x10 raises the high nibble by one, giving 0x22 and 0x4F for the example
            // above; a high nibble of 0xF wraps to 0x0.
            encodedId[index] += 0x10;
        }

        return encodedId;
    }

    /**
     * Maps '*', '#', 'P' and 'W' to 0x0A to 0x0D. Other bytes pass through and only their low
     * nibble is used, so '7' (0x37) becomes 7.
     */
    private byte convertChar(byte alias) {
        if (alias == '#') {
            return (0x0B);
        } else if (alias == 'P') {
            return (0x0C);
        } else if (alias == '*') {
            return (0x0A);
        } else if (alias == 'W') {
            return (0x0D);
        }

        return alias;
    }

    /**
     * Encodes the given values into a single header byte: the first value in
     * bits 0-1, the second in bits 2-3, and bit 4 always set.
     * 
     * @param modifiedVoiceTransmits
     *            Value stored in bits 0-1
     * @param visibleInTypeDownload
     *            Value stored in bits 2-3
     * @return The resulting header
     */
    private byte encodeDataHeader(byte modifiedVoiceTransmits, byte visibleInTypeDownload) {
        return (byte) ((modifiedVoiceTransmits & 3) | 0x10 | ((visibleInTypeDownload & 3) << 2));
    }

    /**
     * Encodes the given header to be used as part of the packet extension
     * 
     * @param header
     *            The header to encode
     * @return The header with its most significant bit cleared
     */
    private byte encodeExtension(byte header) {
        // Clear the MSB
        return (byte) (header & 0x7F);
    }

    private String getResultLog(int status) {
        return status == 0 ? "Success." : "Failed";
    }

    private byte[] int2byte(int i) {
        byte[] b = new byte[2];

        // Keeps only the low 16 bits, high byte first; for example, 6401 gives 0x19 0x01.
        b[0] = (byte) ((i >> 8) & 0xff);
        b[1] = (byte) (i & 0xff);

        return b;
    }

    /**
     * Method that returns true if the field read in is an email. If the field
     * were to be any one
     * of them then we will just write it to the baos
     * 
     * @param type
     *            the field to check
     * @return true if it is an email field
     */
    private boolean isEmail(int type) {
        switch (type) {
            case 0x0A:
            case 0x0F:
                return true;
            default:
                return false;
        }
    }

    /**
     * Method that returns true if the field read in is a private. If it is, we need
     * to change the private to this UFMI format
     * 
     * @param type
     *            the field to check
     * @return true if it is an private use field
     */
    private boolean isPrivate(int type) {
        switch (type) {
            case 0x01:
            case 0x0E:
            case 0x18:
                return true;
            default:
                return false;
        }
    }

    /**
     * Method that returns true if the field read in is a rim use field. These
     * fields are written unchanged.
     * 
     * @param type
     *            the field to check
     * @return true if it is a rim use field
     */
    private boolean isRIM(int type) {
        // Identifiers 0x97 to 0xC7 inclusive.
        if ((type >= 0x97) && (type < 0xC8)) {
            return true;
        }
        return false;
    }
}
